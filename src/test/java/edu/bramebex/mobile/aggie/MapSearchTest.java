/*
 * Tests the Maps section's search tab from a simulated GPS fix. The tab's four server locations
 * are narrowed by a query to two libraries. Tapping a result shows the map and a marker, and
 * tapping the marker starts the location's page, which is then built from the captured intent. Its
 * walking and driving buttons must start Google Maps URLs running from the fix to the location. A
 * second test seeds one location in the database and points the app at a failing server path. A
 * third checks how CampusLocation picks an icon from the file name the server gives.
 */
package edu.bramebex.mobile.aggie;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import edu.bramebex.mobile.aggie.activities.CampusLocationInfoActivity;
import edu.bramebex.mobile.aggie.activities.MainActivity;
import edu.bramebex.mobile.aggie.feed.CampusLocation;
import edu.bramebex.mobile.aggie.service.DbService;
import edu.bramebex.mobile.aggie.service.PreferenceService;

/**
 * The drawer's Maps section, search tab: campus locations from the server, the search field, the
 * marker and the location's page with its directions.
 */
public class MapSearchTest extends AppTestSupport {

    @Test
    public void searchLocationAndOpenDirections() {
        // The fix 38.54, -121.75 becomes the saddr of both direction URLs checked at the end.
        shadowOf(gpsOn()).simulateLocation(fix(38.54, -121.75));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        openSection(activity, activity.getString(R.string.drawer_item_title_maps));
        waitFor("the search tab", () -> activity.findViewById(R.id.maps_search_result) != null);
        ListView results = activity.findViewById(R.id.maps_search_result);
        // Four is the number of campus locations the test server returns.
        waitFor("the locations", () -> results.getCount() == 4);

        ((SearchView) views(activity).stream().filter(SearchView.class::isInstance).findFirst().get()).setQuery("library", false);
        // "library" matches "Main Library" and "Science Library" despite the capital L, so the
        // filter does not depend on letter case.
        waitFor("the filtered list", () -> results.getCount() == 2);
        ViewGroup map = activity.findViewById(R.id.maps_search_map_container);
        // While results are listed the map is hidden; picking a result makes it visible.
        assertEquals(View.GONE, map.getVisibility());
        assertEquals("Main Library", text(results, 0, R.id.list_item_location_search_title));
        assertEquals("Science Library", text(results, 1, R.id.list_item_location_search_title));

        // Row 0 is "Main Library", which is the marker title and the page checked next.
        click(results, 0);
        waitFor("the marker", () -> activity.findViewById(R.id.map_info_window_title) != null);
        assertEquals(View.VISIBLE, map.getVisibility());
        assertEquals("Main Library", ((TextView) activity.findViewById(R.id.map_info_window_title)).getText().toString());

        // The map's rows: the camera, then the marker, whose tap is the info window's.
        mapRows(map).getChildAt(1).performClick();
        // Only the intent is captured here; the page is built from it by hand below.
        Intent info = started(activity, CampusLocationInfoActivity.class);

        CampusLocationInfoActivity infoActivity = Robolectric.buildActivity(CampusLocationInfoActivity.class, info)
                .setup().get();
        // Runs the work posted during setup, so the page's views hold their text before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Location", infoActivity.getTitle().toString());
        assertEquals("Main Library",
                ((TextView) infoActivity.findViewById(R.id.campus_location_name)).getText().toString());
        assertEquals("https://library.campus.example",
                ((TextView) infoActivity.findViewById(R.id.campus_location_url)).getText().toString());

        infoActivity.findViewById(R.id.campus_location_direction_walking).performClick();
        // saddr is the GPS fix and daddr is Main Library's coordinates; t=m stays fixed, and
        // dirflg is w for walking or d for driving.
        assertEquals("http://maps.google.com/maps?saddr=38.54,-121.75&daddr=38.5395,-121.749&t=m&dirflg=w",
                shadowOf(infoActivity).getNextStartedActivity().getDataString());
        infoActivity.findViewById(R.id.campus_location_direction_driving).performClick();
        assertEquals("http://maps.google.com/maps?saddr=38.54,-121.75&daddr=38.5395,-121.749&t=m&dirflg=d",
                shadowOf(infoActivity).getNextStartedActivity().getDataString());
    }

    /** The server failing: an error toast, and the list keeps the copy saved in the database. */
    @Test
    public void failingServerShowsErrorAndSavedLocations() throws Exception {
        // Seeded before start, so this saved copy is what the list can fall back on when loading
        // fails.
        DbService.getInstance().getDataSource().replaceCampusLocations(Collections.singletonList(new CampusLocation(
                "Libraries", new JSONObject("{name:'Main Library',icon:'Book.png',lat:'38.5395',lng:'-121.749'}"))));
        // Requests under "/down" fail, which drives the error path.
        useServer(server.url() + "/down");
        // This stored last-used value makes the activity open straight on the section holding the
        // search list, with no openSection call.
        PreferenceService.getInstance().getPreferences().edit().putInt("last_used", 4).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No wait is needed: the failure has already shown its toast by the end of setup.
        assertEquals(activity.getString(R.string.error_cannot_load_data), latestToast());
        ListView results = activity.findViewById(R.id.maps_search_result);
        // The failed load leaves the one saved location in place rather than emptying the list.
        assertEquals(1, results.getCount());
        assertEquals("Main Library", text(results, 0, R.id.list_item_location_search_title));
    }

    /** Icons by the file names the server gives; any other or none falls back to the building. */
    @Test
    public void locationIconsFallBackToBuilding() throws Exception {
        // Only the exact name "RetailDining.png" gives retail_dining; the lowercase name and a
        // missing icon both give building, so the match is case-sensitive.
        assertEquals(R.drawable.retail_dining, new CampusLocation("Dining",
                new JSONObject("{name:'Cafe',icon:'RetailDining.png',lat:'1',lng:'2'}")).getIconResource());
        assertEquals(R.drawable.building, new CampusLocation("Dining",
                new JSONObject("{name:'Cafe',icon:'retaildining.png',lat:'1',lng:'2'}")).getIconResource());
        assertEquals(R.drawable.building, new CampusLocation("Dining",
                new JSONObject("{name:'Cafe',lat:'1',lng:'2'}")).getIconResource());
    }
}
