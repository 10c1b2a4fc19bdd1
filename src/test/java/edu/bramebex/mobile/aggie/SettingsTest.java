package edu.bramebex.mobile.aggie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import edu.bramebex.mobile.aggie.activities.LoginActivity;
import edu.bramebex.mobile.aggie.activities.MainActivity;
import edu.bramebex.mobile.aggie.activities.SettingsActivity;
import edu.bramebex.mobile.aggie.feed.FeedItem;
import edu.bramebex.mobile.aggie.fragments.FeedListFragment;
import edu.bramebex.mobile.aggie.service.UserService;

/**
 * Settings (menu action_settings): the signed-in user, the version and the two preferences, and
 * feedback (menu action_feedback).
 */
public class SettingsTest extends AppTestSupport {

    /** Closes the drawer (open at a first start) and taps the item id of the options menu, which must show it. */
    private static void menu(MainActivity main, int id) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(main).getOptionsMenu().findItem(id).isVisible());
        shadowOf(main).clickMenuItem(id);
    }

    /** Opens the settings screen through MainActivity's menu and returns its preference fragment. */
    private static PreferenceFragment openSettings(MainActivity main) {
        menu(main, R.id.action_settings);
        Intent intent = ResourceTest.nextStarted(main);
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.container_settings);
    }

    private static String summary(PreferenceFragment settings, String key) {
        return settings.findPreference(key).getSummary().toString();
    }

    /** Taps the settings row of the preference key, as the user does. */
    private static void tap(PreferenceFragment settings, String key) {
        ListView list = settings.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == settings.findPreference(key)) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
            }
        }
    }

    /** The feed section's page on screen: the stream (happening false) or the happening list. */
    private static FeedListFragment feedPage(MainActivity main, boolean happening) {
        Fragment section = main.getSupportFragmentManager().findFragmentById(R.id.container);
        for (Fragment page : section.getChildFragmentManager().getFragments()) {
            if (page instanceof FeedListFragment && page.getArguments().getBoolean("is_happening_today") == happening) {
                return (FeedListFragment) page;
            }
        }
        return null;
    }

    /** The rows of a feed page, as its list would draw them, that show an item's title. */
    private static List<View> rows(MainActivity main, boolean happening) {
        List<View> rows = new ArrayList<>();
        FeedListFragment page = feedPage(main, happening);
        if (page != null && page.getView() != null && page.getListAdapter() != null) {
            for (int i = 0; i < page.getListAdapter().getCount(); i++) {
                View row = page.getListAdapter().getView(i, null, page.getListView());
                if (row.findViewById(R.id.list_item_feed_title) != null) {
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** The content image the stream page chose for the item titled title, or null. */
    private static String imageOf(MainActivity main, String title) {
        FeedListFragment page = feedPage(main, false);
        for (int i = 0; page != null && page.getListAdapter() != null && i < page.getListAdapter().getCount(); i++) {
            FeedItem item = (FeedItem) page.getListAdapter().getItem(i);
            if (title.equals(item.getTitle())) {
                return item.getContentImageUrl();
            }
        }
        return null;
    }

    /** The distance lines shown on the happening list's rows. */
    private static List<String> distances(MainActivity main) {
        List<String> shown = new ArrayList<>();
        for (View row : rows(main, true)) {
            TextView distance = row.findViewById(R.id.list_item_feed_distance);
            if (distance != null && distance.getVisibility() == View.VISIBLE) {
                shown.add(distance.getText().toString());
            }
        }
        return shown;
    }

    @Test
    public void settingsShowTheSignedInUserAndTheVersion() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreferenceFragment settings = openSettings(main);
        assertEquals("Not signed in", summary(settings, "user"));
        assertEquals("1.0", summary(settings, "version"));

        menu(main, R.id.action_feed_sign_in);
        Intent login = ResourceTest.nextStarted(main);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("cas_ticket", "ST-jrivera"));
        waitFor("the sign-in", () -> UserService.getInstance().getUser() != null);
        assertEquals("Jamie Rivera", ShadowToast.getTextOfLatestToast());

        settings = openSettings(main);
        assertEquals("jrivera (Jamie Rivera)", summary(settings, "user"));
        assertEquals("1.0", summary(settings, "version"));
    }

    @Test
    public void changesOnTheSettingsScreenReachImageResolutionAndDistance() {
        ((WifiManager) MainApplication.getContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) MainApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity main = controller.setup().get();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(38.5382);
        here.setLongitude(-121.7617);
        here.setTime(System.currentTimeMillis());
        waitFor("the location fix", () -> {
            shadowOf(locations).simulateLocation(here);
            return main.getUserLocation() != null;
        });
        waitFor("the images and distances", () -> imageOf(main, "Sculpture exhibition") != null && !distances(main).isEmpty());
        assertEquals("https://newsfeed.example/img/sculpture-400x300.png", imageOf(main, "Sculpture exhibition"));

        PreferenceFragment settings = openSettings(main);
        tap(settings, "feed_image_resolution");
        tap(settings, "happening_today_show_distance");
        controller.pause().stop().restart().start().resume();
        waitFor("the high resolution image", () -> "https://newsfeed.example/img/sculpture-800x600.png".equals(imageOf(main, "Sculpture exhibition")));
        assertTrue(!rows(main, true).isEmpty());
        assertEquals(new ArrayList<String>(), distances(main));
    }

    @Test
    public void feedbackOpensAnEmailChooserWithTheVersionInTheSubject() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu(main, R.id.action_feedback);
        Intent chooser = ResourceTest.nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send feedback with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("Aggie feedback (version 1.0)", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("feedback@support.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
