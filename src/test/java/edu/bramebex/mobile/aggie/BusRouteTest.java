/*
 * Drives MainActivity to the Bus section's Lines tab and checks the two route rows and the stored
 * cache date. It opens the first route's map and taps the second route, which shows a
 * not-in-service dialog instead. A second map then has its background tasks held in a list until
 * it is paused and stopped, so its first load finishes while it is off screen. Only the map that
 * is restarted and resumed may raise an error toast once requests go to /gone. Last, a fresh
 * MainActivity must still list both routes from the database.
 */
package edu.bramebex.mobile.aggie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import edu.bramebex.mobile.aggie.activities.BusRouteDetailActivity;
import edu.bramebex.mobile.aggie.activities.MainActivity;
import edu.bramebex.mobile.aggie.fragments.BusRouteListFragment;
import edu.bramebex.mobile.aggie.service.PreferenceService;

/**
 * The drawer's Bus section, its routes list, a route's map and the not-in-service notice.
 */
public class BusRouteTest extends AppTestSupport {

    @Test
    public void routesListRouteMapAndNotInServiceNotice() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openSection(main, "Bus");
        assertEquals("Bus", main.getSupportActionBar().getTitle().toString());
        // Tab index 1 is taken to be Lines, and its title is checked before the click so a
        // reordered tab widget fails here rather than in the pager wait.
        View linesTab = ((TabHost) main.findViewById(R.id.bus_tabhost)).getTabWidget().getChildTabViewAt(1);
        assertEquals("Lines", ((TextView) linesTab.findViewById(android.R.id.title)).getText().toString());
        linesTab.performClick();
        // The click only asks the pager to move, so the fragment lookup below waits until page 1
        // is current.
        waitFor("the Lines page", () -> ((ViewPager) main.findViewById(R.id.bus_pager)).getCurrentItem() == 1);
        ListFragment routes = page(main, BusRouteListFragment.class::isInstance);
        waitFor("the routes", () -> count(routes) == 2);
        ListView list = routes.getListView();
        assertEquals("A Line", text(list, 0, R.id.list_item_bus_route_name));
        assertEquals("Campus / Downtown", text(list, 0, R.id.list_item_bus_line_description));
        // A value above the default 0 shows that loading the routes recorded when they were
        // cached.
        assertTrue(PreferenceService.getInstance().getPreferences().getLong("bus_last_cached_date", 0) > 0);

        click(list, 0);
        // The Intent MainActivity fired is replayed through buildActivity so the chosen route
        // opens, and it is reused for the second map below.
        Intent intent = started(main, BusRouteDetailActivity.class);
        ActivityController<BusRouteDetailActivity> shown = Robolectric.buildActivity(BusRouteDetailActivity.class, intent).setup();
        BusRouteDetailActivity detail = shown.get();
        // The stand-in's last bus of the day ends its run at 23:52, so none is under way after that.
        boolean running = LocalTime.now().isBefore(LocalTime.of(23, 51));
        // Vehicle rows are required only while running is true; later in the day only the stop
        // name is awaited, so the wait cannot hang on buses that are not out.
        waitFor("stops and vehicles on the map", () -> texts(detail).contains("Downtown Depot")
                && (!running || texts(detail).stream().anyMatch(row -> row.matches("Heading \\w+ at [0-9.]+ mph"))));
        assertEquals("Line A", detail.getTitle().toString());
        assertTrue(texts(detail).containsAll(List.of("North Terminal", "Student Union", "Main Library")));

        click(list, 1);
        // The second route opens no screen, so its dialog is taken straight after the click as the
        // latest one shown.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(notice);
        assertEquals("Z is not in service today.", shadowOf(notice).getMessage().toString());

        // A map left before its route loaded (its first read held until then) asks for no vehicles;
        // the map shown before, back from a stop's screen, asks again 20 s later, which with the feed
        // gone is an error.
        List<Runnable> held = new ArrayList<>();
        // Every AsyncTask started while the executor is overridden is added to held rather than
        // run, so the second map's first load cannot finish before pause and stop.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<BusRouteDetailActivity> left = Robolectric.buildActivity(BusRouteDetailActivity.class, intent).setup();
        left.pause().stop();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The executor is restored first so that anything these tasks start runs normally; the
        // held tasks now run on the real pool while the map is stopped.
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        waitFor("the left map's stops", () -> texts(left.get()).contains("Downtown Depot"));
        runFor(1000);
        shown.pause().stop().restart().resume();
        useServer(server.url() + "/gone");
        // The loop polls every 100 ms for up to 30 s, longer than the 20 s delay, for a toast from
        // the detail screen.
        long end = System.currentTimeMillis() + 30000;
        while (!toastsFrom().contains(detail) && System.currentTimeMillis() < end) {
            runFor(100);
        }
        // Three more seconds give the left map time to raise a toast of its own, so the
        // assertFalse below can catch one.
        runFor(3000);
        assertTrue(toastsFrom().contains(detail));
        assertFalse(toastsFrom().contains(left.get()));
        shown.pause().stop().destroy();
        left.destroy();

        // Within a day the list comes from the app's database, even with the service gone.
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        openSection(later, "Bus");
        ListFragment cached = page(later, BusRouteListFragment.class::isInstance);
        waitFor("the cached routes", () -> count(cached) == 2);
        assertEquals("Z Line", text(cached.getListView(), 1, R.id.list_item_bus_route_name));
    }

    /** The screens that showed the toasts so far. */
    private static List<Object> toastsFrom() {
        // A toast's mContext field, read by reflection, is the Context it was built with, so
        // comparing it to activity instances shows which screen raised it.
        return shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream().map(toast -> ReflectionHelpers.getField(toast, "mContext"))
                .collect(Collectors.toList());
    }
}
