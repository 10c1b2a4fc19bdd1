package edu.bramebex.mobile.aggie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import edu.bramebex.mobile.aggie.activities.BusRouteDetailActivity;
import edu.bramebex.mobile.aggie.activities.MainActivity;
import edu.bramebex.mobile.aggie.feed.FeedSection;
import edu.bramebex.mobile.aggie.fragments.BusPagerFragment;
import edu.bramebex.mobile.aggie.fragments.BusRouteListFragment;
import edu.bramebex.mobile.aggie.service.PreferenceService;

/**
 * Job 7: the drawer's Bus section, its routes list, a route's map and the not-in-service notice.
 */
public class BusRouteTest extends AppTestSupport {

    @Test
    public void routesListRouteMapAndNotInServiceNotice() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openBusSection(main);
        assertEquals("Bus", main.getSupportActionBar().getTitle().toString());
        View linesTab = ((TabHost) main.findViewById(R.id.bus_tabhost)).getTabWidget().getChildTabViewAt(1);
        assertEquals("Lines", ((TextView) linesTab.findViewById(android.R.id.title)).getText().toString());
        linesTab.performClick();
        waitFor("the Lines page", () -> ((ViewPager) main.findViewById(R.id.bus_pager)).getCurrentItem() == 1);
        ListFragment routes = page(main, BusRouteListFragment.class);
        waitFor("the routes", () -> routes.getListAdapter() != null && routes.getListAdapter().getCount() == 2);
        ListView list = routes.getListView();
        assertEquals("A Line", text(list, 0, R.id.list_item_bus_route_name));
        assertEquals("Campus / Downtown", text(list, 0, R.id.list_item_bus_line_description));
        assertTrue(PreferenceService.getInstance().getPreferences().getLong("bus_last_cached_date", 0) > 0);

        click(list, 0);
        Intent intent = started(main, BusRouteDetailActivity.class);
        BusRouteDetailActivity detail = Robolectric.buildActivity(BusRouteDetailActivity.class, intent).setup().get();
        // The stand-in's last bus of the day ends its run at 23:52, so none is under way after that.
        boolean running = LocalTime.now().isBefore(LocalTime.of(23, 51));
        waitFor("stops and vehicles on the map", () -> rows(detail).contains("Downtown Depot")
                && (!running || rows(detail).stream().anyMatch(row -> row.matches("Heading \\w+ at [0-9.]+ mph"))));
        assertEquals("Line A", detail.getTitle().toString());
        assertTrue(rows(detail).containsAll(List.of("North Terminal", "Student Union", "Main Library")));

        click(list, 1);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(notice);
        assertEquals("Z is not in service today.", shadowOf(notice).getMessage().toString());

        // Within a day the list comes from the app's database, even with the service gone.
        PreferenceService.getInstance().getPreferences().edit().putString("server", server.url() + "/gone").commit();
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        openBusSection(later);
        ListFragment cached = page(later, BusRouteListFragment.class);
        waitFor("the cached routes", () -> cached.getListAdapter() != null && cached.getListAdapter().getCount() == 2);
        assertEquals("Z Line", text(cached.getListView(), 1, R.id.list_item_bus_route_name));
    }

    static void openBusSection(MainActivity main) {
        ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        for (int i = 0; i < drawer.getCount(); i++) {
            if ("Bus".equals(((FeedSection) drawer.getItemAtPosition(i)).getSectionName())) {
                click(drawer, i);
            }
        }
        waitFor("the bus section", () -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof BusPagerFragment);
    }

    /** The bus pager's page of the given class, once it is shown. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T page(MainActivity main, Class<T> type) {
        Object[] found = new Object[1];
        waitFor(type.getSimpleName(), () -> {
            for (Fragment section : main.getSupportFragmentManager().getFragments()) {
                for (Fragment page : section.getChildFragmentManager().getFragments()) {
                    if (type.isInstance(page) && page.getView() != null) {
                        found[0] = page;
                        return true;
                    }
                }
            }
            return false;
        });
        return (T) found[0];
    }

    /** The next Intent that the activity started for the given activity class. */
    static Intent started(Activity activity, Class<? extends Activity> type) {
        Intent[] found = new Intent[1];
        waitFor(type.getSimpleName(), () -> {
            for (Intent next; found[0] == null && (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        waitFor("the click", () -> true);
    }

    static String text(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** The texts shown in the activity, e.g. the stand-in map's rows. */
    static List<String> rows(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (View view : views(activity)) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    static List<View> views(Activity activity) {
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
}
