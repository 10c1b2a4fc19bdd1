/*
 * Drives MainActivity under Robolectric through its options menu to check the settings screen's
 * summaries and the feedback chooser. openSettings builds a fresh SettingsActivity from the intent
 * MainActivity started and returns the fragment in container_settings, which summary reads and tap
 * clicks. rows, imageOf and distances read the feed pages' adapters directly, building each row
 * view as the list would, so the tests see every row without scrolling. The resolution test taps
 * two preferences and then takes MainActivity through stop and restart before it checks the new
 * image and distances.
 */
package edu.bramebex.mobile.aggie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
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

    /** Opens the settings screen through MainActivity's menu and returns its preference fragment. */
    private static PreferenceFragment openSettings(MainActivity main) {
        menu(main, R.id.action_settings);
        Intent intent = started(main, SettingsActivity.class);
        // setup() runs create, start and resume, so the preference fragment is attached before it
        // is looked up.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.container_settings);
    }

    private static String summary(PreferenceFragment settings, String key) {
        // Throws NullPointerException if the key names no preference or the preference has no
        // summary.
        return settings.findPreference(key).getSummary().toString();
    }

    /** Taps the settings row of the preference key, as the user does. */
    private static void tap(PreferenceFragment settings, String key) {
        ListView list = settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter's items are the Preference objects themselves, so identity picks the
            // exact row; the loop does not break, so a preference listed twice would be clicked
            // twice.
            if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
                click(list, i);
            }
        }
    }

    /** The rows of a feed page, as its list would draw them, that show an item's title. */
    private static List<View> rows(MainActivity main, boolean happening) {
        List<View> rows = new ArrayList<>();
        FeedListFragment page = feedPage(main, happening);
        for (int i = 0; i < count(page); i++) {
            // A null convertView makes the adapter build a new row on every call, with the page's
            // list as parent.
            View row = page.getListAdapter().getView(i, null, page.getListView());
            // Rows of other layouts have no title view and are left out.
            if (row.findViewById(R.id.list_item_feed_title) != null) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The content image the stream page chose for the item titled title, or null. */
    private static String imageOf(MainActivity main, String title) {
        FeedListFragment page = feedPage(main, false);
        for (int i = 0; i < count(page); i++) {
            FeedItem item = (FeedItem) page.getListAdapter().getItem(i);
            // Calling equals on title keeps items without a title from throwing; the first match
            // wins.
            if (title.equals(item.getTitle())) {
                return item.getContentImageUrl();
            }
        }
        // null, not an exception, lets waitFor keep polling until the page has loaded the item.
        return null;
    }

    /** The distance lines shown on the happening list's rows. */
    private static List<String> distances(MainActivity main) {
        List<String> shown = new ArrayList<>();
        for (View row : rows(main, true)) {
            TextView distance = row.findViewById(R.id.list_item_feed_distance);
            // Hidden or gone distance views are skipped, so an empty result means no row shows a
            // distance.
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
        Intent login = started(main, LoginActivity.class);
        // The login result, with its ticket extra, is handed back directly without running the
        // login page.
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("cas_ticket", "ST-jrivera"));
        // Sign-in finishes asynchronously, so the toast is checked only once a user is stored.
        waitFor("the sign-in", () -> UserService.getInstance().getUser() != null);
        assertEquals("Jamie Rivera", ShadowToast.getTextOfLatestToast());

        // A new settings screen is built so its summary is read after the sign-in.
        settings = openSettings(main);
        assertEquals("jrivera (Jamie Rivera)", summary(settings, "user"));
        assertEquals("1.0", summary(settings, "version"));
    }

    @Test
    public void changesOnTheSettingsScreenReachImageResolutionAndDistance() {
        ((WifiManager) MainApplication.getContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        LocationManager locations = gpsOn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity main = controller.setup().get();
        Location here = fix(38.5382, -121.7617);
        // The fix is sent again on every poll, so it still arrives if MainActivity registers for
        // updates only after the first try.
        waitFor("the location fix", () -> {
            shadowOf(locations).simulateLocation(here);
            return main.getUserLocation() != null;
        });
        // Both the image and the distances must have loaded before the low-resolution image is
        // taken as the baseline.
        waitFor("the images and distances", () -> imageOf(main, "Sculpture exhibition") != null && !distances(main).isEmpty());
        assertEquals("https://newsfeed.example/img/sculpture-400x300.png", imageOf(main, "Sculpture exhibition"));

        PreferenceFragment settings = openSettings(main);
        tap(settings, "feed_image_resolution");
        tap(settings, "happening_today_show_distance");
        // The lifecycle cycle gives MainActivity the chance to read the changed preferences before
        // the checks.
        controller.pause().stop().restart().start().resume();
        waitFor("the high resolution image", () -> "https://newsfeed.example/img/sculpture-800x600.png".equals(imageOf(main, "Sculpture exhibition")));
        // Rows must still be there, so the empty distance list below means the distances are
        // hidden, not that the list is empty.
        assertTrue(!rows(main, true).isEmpty());
        assertEquals(new ArrayList<String>(), distances(main));
    }

    @Test
    public void feedbackOpensAnEmailChooserWithTheVersionInTheSubject() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu(main, R.id.action_feedback);
        Intent chooser = nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send feedback with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("Aggie feedback (version 1.0)", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("feedback@support.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
