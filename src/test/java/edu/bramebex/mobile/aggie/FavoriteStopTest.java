/*
 * Checks the bus favourites page from start to finish. Two stops of route A are saved through
 * BusService before MainActivity is built, so the favourites page finds both when it loads. The
 * test then taps a row and checks the BusStopDetailActivity intent. It removes that row from its
 * context menu and checks, after a pause and resume, that only the other stop is left. save does
 * not return until its listener reports the stop as saved, so the stops are stored in that order
 * before the activity starts.
 */
package edu.bramebex.mobile.aggie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import edu.bramebex.mobile.aggie.activities.BusStopDetailActivity;
import edu.bramebex.mobile.aggie.activities.MainActivity;
import edu.bramebex.mobile.aggie.data.ListenerAdapter;
import edu.bramebex.mobile.aggie.feed.BusStop;
import edu.bramebex.mobile.aggie.fragments.BusFavoriteStopListFragment;
import edu.bramebex.mobile.aggie.fragments.BusRouteListFragment;
import edu.bramebex.mobile.aggie.service.BusService;

/**
 * The favourites tab: its list, opening a favourite and deleting one from its context menu.
 */
public class FavoriteStopTest extends AppTestSupport {

    @Test
    public void favouritesListOpenAndDelete() throws Exception {
        save("22000", "{\"name\":\"North Terminal\",\"lat\":38.544,\"lng\":-121.762}");
        save("22002", "{\"name\":\"Main Library\",\"lat\":38.5395,\"lng\":-121.749}");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        openSection(main.get(), "Bus");
        ListFragment routes = page(main.get(), BusRouteListFragment.class::isInstance);
        ListFragment favourites = page(main.get(), BusFavoriteStopListFragment.class::isInstance);
        // The route page is expected to reach 2 rows and the favourites page the 2 saved stops,
        // and both fill only after setup returns.
        waitFor("the lists", () -> count(routes) == 2 && count(favourites) == 2);
        ListView list = favourites.getListView();
        assertEquals("A Line", text(list, 0, R.id.list_item_bus_stop_line_name));
        String first = text(list, 0, R.id.list_item_bus_stop_name);
        String second = text(list, 1, R.id.list_item_bus_stop_name);
        // The test does not fix the order of the rows, so the two names are joined in sorted
        // order. "Main Library" sorts before "North Terminal", which gives one fixed string
        // whichever row came first.
        assertEquals("Main Library North Terminal", first.compareTo(second) < 0 ? first + " " + second : second + " " + first);

        click(list, 0);
        Intent intent = started(main.get(), BusStopDetailActivity.class);
        BusStop opened = intent.getParcelableExtra("bus_stop");
        assertEquals(first, opened.getDescription());
        // The trips extra is expected to be JSON text in which the opened stop's id maps to a
        // string starting with "00:".
        assertTrue(intent.getStringExtra("bus_route_trips").contains("\"" + opened.getId() + "\":\"00:"));

        list.showContextMenuForChild(list.getChildAt(0));
        // The context menu opened on the first row is read back as the latest AlertDialog, and its
        // first entry must be the remove action.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove from favorites", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        waitFor("the row removed", () -> count(favourites) == 1);
        // The check is made again after a pause and resume, with the main looper idled so queued
        // work has run. This shows the removed stop does not come back, and the remaining row must
        // be the second stop.
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, favourites.getListAdapter().getCount());
        assertEquals(second, text(list, 0, R.id.list_item_bus_stop_name));
    }

    /** Saves a stop of route A as a favourite, as the stop screen's button does. */
    private static void save(String id, String json) throws Exception {
        BusStop stop = new BusStop(id, new JSONObject(json));
        stop.setRouteName("A");
        // The one-element array lets the anonymous listener set a flag that the lambda below
        // reads, since captured locals must be effectively final.
        boolean[] saved = new boolean[1];
        BusService.getInstance().saveBusStopFavorite(stop, new ListenerAdapter<BusStop>() {
            // A failed save does not set the flag, so the wait below is not met by it.
            @Override
            public void onError() {
            }

            @Override
            public void onItemLoaded(BusStop item) {
                saved[0] = true;
            }
        });
        waitFor("the favourite saved", () -> saved[0]);
    }
}
