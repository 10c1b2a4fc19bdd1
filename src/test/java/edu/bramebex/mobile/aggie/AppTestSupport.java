package edu.bramebex.mobile.aggie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import edu.bramebex.mobile.aggie.activities.MainActivity;
import edu.bramebex.mobile.aggie.data.ListenerAdapter;
import edu.bramebex.mobile.aggie.data.ResultListener;
import edu.bramebex.mobile.aggie.feed.FeedItem;
import edu.bramebex.mobile.aggie.feed.FeedSection;
import edu.bramebex.mobile.aggie.fragments.FeedListFragment;
import edu.bramebex.mobile.aggie.service.Callback;
import edu.bramebex.mobile.aggie.service.CallbackAdapter;
import edu.bramebex.mobile.aggie.service.PreferenceService;
import edu.bramebex.mobile.aggie.stub.CampusServer;

/**
 * Runs each test against the campus server stand-in, which the app reaches through its "server"
 * setting, with the app's singletons made anew for the test's application. The helpers below are
 * shared by the test classes: the user's steps through MainActivity and what the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    private static final String[] SINGLETONS = {"BusService", "DbService", "FeedService", "LocationService",
            "ParkingService", "PreferenceService", "ResourceListService", "TrackingService", "UserService",
            "VolleyService"};

    protected static CampusServer server;

    @Before
    public void pointAppAtServer() throws Exception {
        if (server == null) {
            server = CampusServer.start(new File("stubs/server/data"));
        }
        for (String name : SINGLETONS) {
            for (Field field : Class.forName("edu.bramebex.mobile.aggie.service." + name).getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()
                        && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        useServer(server.url());
    }

    /** Runs the main looper until condition holds, for at most 15 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for millis of real time, so that answers under way come back. */
    public static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Points the app's "server" setting at url. */
    protected static void useServer(String url) {
        PreferenceService.getInstance().getPreferences().edit().putString("server", url).commit();
    }

    /** The address of a local port where no server listens. */
    protected static String unreachableServer() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    /** Starts a stand-in in dir that serves feedJson as its feed and the sample data for the rest. */
    protected static CampusServer serverWithFeed(File dir, String feedJson) throws Exception {
        for (String name : new String[] {"campus-portal.json", "campus-transit.json"}) {
            Files.copy(new File("stubs/server/data", name).toPath(), new File(dir, name).toPath());
        }
        Files.writeString(new File(dir, "campus-feed.json").toPath(), feedJson);
        return CampusServer.start(dir);
    }

    /** Grants the location permission and turns the GPS provider on; feed fixes to the returned manager. */
    protected static LocationManager gpsOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return manager;
    }

    /** A GPS fix at the given place, taken now. */
    protected static Location fix(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        return here;
    }

    /** The navigation drawer's list. */
    protected static ListView drawerList(MainActivity activity) {
        return (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
    }

    /** The names of the drawer's rows: its sections and the feed's filters. */
    protected static List<String> drawerSections(MainActivity activity) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < drawerList(activity).getAdapter().getCount(); i++) {
            names.add(((FeedSection) drawerList(activity).getAdapter().getItem(i)).getSectionName());
        }
        return names;
    }

    /** Ends the drawer's closing (it is open at a first start) as its slide would end, so the menu is built anew. */
    protected static void closeDrawer(MainActivity activity) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
    }

    /** Taps the drawer row named name, as the user does, and waits for its section in the container. */
    protected static void openSection(MainActivity activity, String name) {
        Fragment before = section(activity);
        click(drawerList(activity), drawerSections(activity).indexOf(name));
        closeDrawer(activity);
        waitFor("the section " + name, () -> section(activity) != before);
    }

    /** The fragment of the section on screen. */
    protected static Fragment section(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Closes the drawer and taps the item id of the options menu, which must show it. */
    protected static void menu(MainActivity activity, int id) {
        closeDrawer(activity);
        waitFor("the menu", () -> shadowOf(activity).getOptionsMenu().findItem(id) != null);
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(id).isVisible());
        shadowOf(activity).clickMenuItem(id);
    }

    /** The page of the section's pager that which accepts, once the page has its view. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T page(MainActivity activity, Predicate<Fragment> which) {
        Fragment[] found = new Fragment[1];
        waitFor("the section's page", () -> {
            for (Fragment page : section(activity).getChildFragmentManager().getFragments()) {
                if (which.test(page) && page.getView() != null) {
                    found[0] = page;
                    return true;
                }
            }
            return false;
        });
        return (T) found[0];
    }

    /** The feed section's stream page (happening false) or its "Happening Today" page. */
    protected static FeedListFragment feedPage(MainActivity activity, boolean happening) {
        return page(activity, page -> page instanceof FeedListFragment
                && page.getArguments().getBoolean("is_happening_today") == happening);
    }

    /** The number of rows a list page shows, 0 while it has no view or no list. */
    protected static int count(ListFragment page) {
        return page.getView() == null || page.getListAdapter() == null ? 0 : page.getListAdapter().getCount();
    }

    /** The titles of a feed page's items. */
    protected static List<String> titles(FeedListFragment page) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < count(page); i++) {
            titles.add(((FeedItem) page.getListAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    /** Starts MainActivity and waits until the feed's stream page shows this many items. */
    protected static MainActivity startWithFeed(int items) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(items + " feed items", () -> count(feedPage(activity, false)) == items);
        return activity;
    }

    /** Taps the list's row at position, as the user does, and lets the main looper run. */
    protected static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the text view id in the list's row at position. */
    protected static String text(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** The next activity Intent started, past the feed's location permission requests, or null. */
    protected static Intent nextStarted(Activity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && intent.getAction() != null && intent.getAction().endsWith("REQUEST_PERMISSIONS"));
        return intent;
    }

    /** Waits for the next activity Intent started (as nextStarted) and checks that it opens type. */
    protected static Intent started(Activity activity, Class<? extends Activity> type) {
        Intent[] found = new Intent[1];
        waitFor(type.getSimpleName(), () -> (found[0] = nextStarted(activity)) != null);
        assertEquals(type.getName(), found[0].getComponent().getClassName());
        return found[0];
    }

    /** Every view in the activity's window, the decor view first. */
    protected static List<View> views(Activity activity) {
        List<View> all = new ArrayList<>();
        all.add(activity.getWindow().getDecorView());
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof ViewGroup) {
                for (int k = 0; k < ((ViewGroup) all.get(i)).getChildCount(); k++) {
                    all.add(((ViewGroup) all.get(i)).getChildAt(k));
                }
            }
        }
        return all;
    }

    /** The texts shown in the activity, e.g. the stand-in map's rows. */
    protected static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (View view : views(activity)) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    /** The stand-in map's rows in its container: the camera, then one per marker; null before the map is there. */
    protected static ViewGroup mapRows(ViewGroup container) {
        return container.getChildCount() == 0 ? null : (ViewGroup) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
    }

    /** Waits for a toast and returns the text of the latest one. */
    protected static String latestToast() {
        waitFor("a toast", () -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Runs a read and returns the items it hands to its listener, each as shown gives it; null after onError. */
    protected static <T, R> List<R> read(Consumer<ResultListener<T>> query, Function<T, R> shown) {
        List<List<R>> result = new ArrayList<>();
        query.accept(new ListenerAdapter<T>() {
            @Override
            public void onError() {
                result.add(null);
            }

            @Override
            public void onItemsLoaded(List<T> items) {
                List<R> out = new ArrayList<>();
                for (T item : items) {
                    out.add(shown.apply(item));
                }
                result.add(out);
            }
        });
        waitFor("the read", () -> !result.isEmpty());
        return result.get(0);
    }

    /** Runs a service call and returns the item it reports; null after onError. */
    @SuppressWarnings("unchecked")
    protected static <T> T fetch(Consumer<Callback<T>> call) {
        Object[] found = new Object[1];
        boolean[] done = new boolean[1];
        call.accept(new CallbackAdapter<T>() {
            @Override
            public void onError() {
                done[0] = true;
            }

            @Override
            public void onItem(T result) {
                found[0] = result;
                done[0] = true;
            }
        });
        waitFor("the answer", () -> done[0]);
        return (T) found[0];
    }
}
