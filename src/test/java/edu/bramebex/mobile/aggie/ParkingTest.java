/*
 * Tests the Maps section's parking tab. openParking builds MainActivity, opens Maps, switches to
 * the second tab and waits until its map and marker rows exist. markers then reads the lot titles
 * from those rows, skipping the camera row. Each permit button toggles one permit, and a lot shows
 * as a marker while any chosen permit is one of its own. A lot's page is built from the intent its
 * marker starts. The failing-server test counts toasts, so the parking tab's error has to come on
 * top of the search tab's.
 */
package edu.bramebex.mobile.aggie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import edu.bramebex.mobile.aggie.activities.MainActivity;
import edu.bramebex.mobile.aggie.activities.ParkingLotActivity;
import edu.bramebex.mobile.aggie.feed.ParkingLot;
import edu.bramebex.mobile.aggie.service.PreferenceService;

/**
 * The Maps section's parking tab: lots from the server as markers, the permit toggles and a lot's
 * page.
 */
public class ParkingTest extends AppTestSupport {

    /**
     * Choosing the C permit alone shows Lot 25 and Lot 40.
     */
    @Test
    public void permitShowsLotsAndLotOpensItsPage() {
        MainActivity activity = openParking();
        activity.findViewById(R.id.maps_parking_c).performClick();
        waitFor("the C lots", () -> markers(activity).equals(Arrays.asList("Lot 25", "Lot 40")));

        // Child 1 is the first marker, Lot 25, because child 0 is the camera row.
        markerRows(activity).getChildAt(1).performClick();
        Intent intent = started(activity, ParkingLotActivity.class);
        ParkingLotActivity lotActivity = Robolectric.buildActivity(ParkingLotActivity.class, intent).setup().get();
        assertEquals("Parking Lot", lotActivity.getTitle().toString());
        assertEquals("Lot 25", ((TextView) lotActivity.findViewById(R.id.parking_lot_name)).getText().toString());
        assertEquals("Behind the Science Library",
                ((TextView) lotActivity.findViewById(R.id.parking_lot_location)).getText().toString());
        ListView permits = lotActivity.findViewById(R.id.parking_lot_permits);
        // Lot 25 carries the two permits C and L, listed in that order.
        assertEquals(2, permits.getAdapter().getCount());
        assertEquals("C", permits.getAdapter().getItem(0));
        assertEquals("L", permits.getAdapter().getItem(1));
    }

    /** A lot shows while any chosen permit is one of its own (exact keys, true values); none shows nothing. */
    @Test
    public void permitFilter() throws Exception {
        MainActivity activity = openParking();
        // Visitor plus L gives Lot 1 and Lot 25; adding A below adds Lot 40, so the shown set is
        // the union of the chosen permits.
        activity.findViewById(R.id.maps_parking_visitor).performClick();
        activity.findViewById(R.id.maps_parking_l).performClick();
        waitFor("the visitor and L lots", () -> markers(activity).equals(Arrays.asList("Lot 1", "Lot 25")));

        activity.findViewById(R.id.maps_parking_a).performClick();
        assertEquals(Arrays.asList("Lot 1", "Lot 25", "Lot 40"), markers(activity));

        // A second click on each of the three permits turns it off, and with no permit chosen no
        // lot shows.
        activity.findViewById(R.id.maps_parking_visitor).performClick();
        activity.findViewById(R.id.maps_parking_l).performClick();
        activity.findViewById(R.id.maps_parking_a).performClick();
        assertEquals(Arrays.asList(), markers(activity));

        // Lot 9's permits are Visitor true, a false and c true.
        ParkingLot lot = new ParkingLot(new JSONObject(
                "{name:'Lot 9',description:'East',lat:1,lng:2,permits:{Visitor:true,a:false,c:true}}"));
        // All three fail: "visitor" and "C" differ in case from the keys "Visitor" and "c", and
        // "a" is false, so the result is false.
        assertFalse(lot.hasAnyPermit(Arrays.asList("visitor", "a", "C")));
        // "c" matches a key whose value is true, so one hit is enough for true.
        assertTrue(lot.hasAnyPermit(Arrays.asList("a", "c")));
    }

    /** The server failing: the parking tab shows the error, after the search tab's own. */
    @Test
    public void failingServerShowsError() {
        useServer(server.url() + "/down");
        // Opens on the Maps section at start, so the search tab's load fails and shows the first
        // toast during setup.
        PreferenceService.getInstance().getPreferences().edit().putInt("last_used", 4).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(activity.getString(R.string.error_cannot_load_data), latestToast());
        // The count is taken here, so the wait below needs a toast beyond the search tab's own.
        int shown = ShadowToast.shownToastCount();
        ((TabHost) activity.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
        waitFor("the parking tab's error", () -> ShadowToast.shownToastCount() == shown + 1);
        assertEquals(activity.getString(R.string.error_cannot_load_data), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Every test here starts from this state: Maps open on the parking tab, with its markers
     * readable.
     */
    private static MainActivity openParking() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        openSection(activity, activity.getString(R.string.drawer_item_title_maps));
        ((TabHost) activity.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
        // Both conditions are needed, because markers reads the rows and would fail on a missing
        // container or missing rows.
        waitFor("the parking tab", () -> activity.findViewById(R.id.maps_parking_map_container) != null
                && markerRows(activity) != null);
        return activity;
    }

    /** The parking map's rows: the camera, then one per marker. */
    private static ViewGroup markerRows(MainActivity activity) {
        return mapRows(activity.findViewById(R.id.maps_parking_map_container));
    }

    private static List<String> markers(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        ViewGroup rows = markerRows(activity);
        // Starts at 1 to skip the camera row; each marker row is read as a TextView holding the
        // lot title.
        for (int i = 1; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i)).getText().toString());
        }
        return titles;
    }
}
