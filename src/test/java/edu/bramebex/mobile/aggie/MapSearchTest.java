package edu.bramebex.mobile.aggie;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import edu.bramebex.mobile.aggie.activities.CampusLocationInfoActivity;
import edu.bramebex.mobile.aggie.activities.MainActivity;
import edu.bramebex.mobile.aggie.feed.CampusLocation;
import edu.bramebex.mobile.aggie.feed.FeedSection;
import edu.bramebex.mobile.aggie.fragments.NavigationDrawerFragment;
import edu.bramebex.mobile.aggie.service.DbService;
import edu.bramebex.mobile.aggie.service.PreferenceService;

/**
 * The drawer's Maps section, search tab: campus locations from the server, the search field, the
 * marker and the location's page with its directions.
 */
public class MapSearchTest extends AppTestSupport {

    @Test
    public void searchLocationAndOpenDirections() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(38.54);
        here.setLongitude(-121.75);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(here);

        MainActivity activity = openMaps();
        ListView results = activity.findViewById(R.id.maps_search_result);
        waitFor("the locations", () -> results.getAdapter().getCount() == 4);

        find(activity.getWindow().getDecorView(), SearchView.class).setQuery("library", false);
        waitFor("the filtered list", () -> results.getAdapter().getCount() == 2);
        ViewGroup map = activity.findViewById(R.id.maps_search_map_container);
        assertEquals(View.GONE, map.getVisibility());
        assertEquals("Main Library", rowTitle(results, 0));
        assertEquals("Science Library", rowTitle(results, 1));

        shadowOf(results).performItemClick(0);
        waitFor("the marker", () -> activity.findViewById(R.id.map_info_window_title) != null);
        assertEquals(View.VISIBLE, map.getVisibility());
        assertEquals("Main Library", ((TextView) activity.findViewById(R.id.map_info_window_title)).getText().toString());

        // The map's rows: the camera, then the marker, whose tap is the info window's.
        ((ViewGroup) ((ViewGroup) map.getChildAt(0)).getChildAt(0)).getChildAt(1).performClick();
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(CampusLocationInfoActivity.class.getName(), info.getComponent().getClassName());

        CampusLocationInfoActivity infoActivity = Robolectric.buildActivity(CampusLocationInfoActivity.class, info)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Location", infoActivity.getTitle().toString());
        assertEquals("Main Library",
                ((TextView) infoActivity.findViewById(R.id.campus_location_name)).getText().toString());
        assertEquals("https://library.campus.example",
                ((TextView) infoActivity.findViewById(R.id.campus_location_url)).getText().toString());

        infoActivity.findViewById(R.id.campus_location_direction_walking).performClick();
        assertEquals("http://maps.google.com/maps?saddr=38.54,-121.75&daddr=38.5395,-121.749&t=m&dirflg=w",
                shadowOf(infoActivity).getNextStartedActivity().getDataString());
        infoActivity.findViewById(R.id.campus_location_direction_driving).performClick();
        assertEquals("http://maps.google.com/maps?saddr=38.54,-121.75&daddr=38.5395,-121.749&t=m&dirflg=d",
                shadowOf(infoActivity).getNextStartedActivity().getDataString());
    }

    /** The server failing: an error toast, and the list keeps the copy saved in the database. */
    @Test
    public void failingServerShowsErrorAndSavedLocations() throws Exception {
        DbService.getInstance().getDataSource().replaceCampusLocations(Collections.singletonList(new CampusLocation(
                "Libraries", new JSONObject("{name:'Main Library',icon:'Book.png',lat:'38.5395',lng:'-121.749'}"))));
        PreferenceService.getInstance().getPreferences().edit()
                .putString("server", server.url() + "/down").putInt("last_used", 4).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("a toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.error_cannot_load_data), ShadowToast.getTextOfLatestToast());
        ListView results = activity.findViewById(R.id.maps_search_result);
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("Main Library", rowTitle(results, 0));
    }

    /** Icons by the file names the server gives; any other or none falls back to the building. */
    @Test
    public void locationIconsFallBackToBuilding() throws Exception {
        assertEquals(R.drawable.retail_dining, new CampusLocation("Dining",
                new JSONObject("{name:'Cafe',icon:'RetailDining.png',lat:'1',lng:'2'}")).getIconResource());
        assertEquals(R.drawable.building, new CampusLocation("Dining",
                new JSONObject("{name:'Cafe',icon:'retaildining.png',lat:'1',lng:'2'}")).getIconResource());
        assertEquals(R.drawable.building, new CampusLocation("Dining",
                new JSONObject("{name:'Cafe',lat:'1',lng:'2'}")).getIconResource());
    }

    private static String rowTitle(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list)
                .findViewById(R.id.list_item_location_search_title)).getText().toString();
    }

    /** Starts MainActivity and picks Maps in the drawer's list. */
    static MainActivity openMaps() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((NavigationDrawerFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer)).getView();
        String maps = activity.getString(R.string.drawer_item_title_maps);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (maps.equals(((FeedSection) list.getAdapter().getItem(i)).getSectionName())) {
                shadowOf(list).performItemClick(i);
            }
        }
        // The drawer's closing slide does not run without drawing; end it as it would end.
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
        waitFor("the search tab", () -> activity.findViewById(R.id.maps_search_result) != null);
        return activity;
    }

    /** The first view of the given class in the tree under view, or null. */
    private static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
