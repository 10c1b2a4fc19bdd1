/*
 * Checks the feed's Happening Today tab against servers whose events recur every day, so that any
 * day's list has the same shape. Each test switches the default zone to UTC first and puts back
 * the saved zone afterwards. startOnHappeningToday builds MainActivity, closes the drawer and
 * clicks the second tab. rows renders every adapter row to one string, so whole lists can be
 * compared. The tests cover picking a day with distances from a simulated GPS fix, the location
 * permission flow, grouping and collapsing by start time, and loading a day's next page.
 */
package edu.bramebex.mobile.aggie;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import edu.bramebex.mobile.aggie.activities.MainActivity;
import edu.bramebex.mobile.aggie.feed.FeedItem;
import edu.bramebex.mobile.aggie.service.PreferenceService;
import edu.bramebex.mobile.aggie.stub.CampusServer;

/**
 * The feed's "Happening Today" tab: events of today or of a picked day, grouped under start-time
 * headers, with distances once a location is known.
 */
public class HappeningTodayTest extends AppTestSupport {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final TimeZone zone = TimeZone.getDefault();

    /** Daily stand-in events are placed from local midnight, so days without a clock change keep the times. */
    @Before
    public void useZoneWithoutClockChanges() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * A day picked from the menu reloads the tab for that day, grouped, with distances; back
     * on the tab, the location is read again.
     */
    @Test
    public void pickedDayShowsEventsUnderStartTimesWithDistance() throws Exception {
        // gpsOn gives the LocationManager whose fixes are simulated below.
        LocationManager locationManager = gpsOn();
        ActivityController<MainActivity> screen = startOnHappeningToday();
        MainActivity activity = screen.get();
        ListFragment list = feedPage(activity, true);
        // Today's list has 6 rows, headers included.
        waitFor("today's events", () -> count(list) == 6);

        shadowOf(locationManager).simulateLocation(fix(38.5400, -121.7550));
        waitFor("the location", () -> activity.getUserLocation() != null);

        // The date picker opens from the menu item, and idling the looper lets its dialog appear
        // before it is read.
        menu(activity, R.id.action_pick_date);
        shadowOf(Looper.getMainLooper()).idle();
        // The day is two days ahead. MM/dd/yyyy is the same form the event start dates use, so row
        // 3's date can be matched against it.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 2);
        String date = new SimpleDateFormat("MM/dd/yyyy").format(day.getTime());
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The picked day also gives 6 rows, so row 3's start date is checked as well to be sure
        // the new day has loaded.
        waitFor("the picked day's events", () -> count(list) == 6
                && ((FeedItem) list.getListAdapter().getItem(3)).getEventStartDate(true).startsWith(date));

        TabHost tabs = list.getParentFragment().getView().findViewById(R.id.feed_tabhost);
        // The second tab's label is expected to carry the picked date.
        assertEquals("Happening " + date, ((TextView) tabs.getTabWidget().getChildAt(1).findViewById(android.R.id.title)).getText().toString());
        // The all-day header and its event come first, then a header per start time, each followed
        // by its event and the distance from the fix.
        assertEquals(List.of("All Day", "Sculpture exhibition 0.1 mi away", "12:00 PM", "Faculty research lunch 0.1 mi away",
                "07:00 PM", "Basketball home game 0.4 mi away"), rows(list));

        // After a pause and resume, a new fix at another latitude must be taken up, which shows
        // the location is requested again on return.
        screen.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(locationManager).simulateLocation(fix(38.5500, -121.7550));
        waitFor("the new location", () -> activity.getUserLocation().getLatitude() == 38.55);

        PreferenceService.getInstance().getPreferences().edit().putBoolean("happening_today_show_distance", false).commit();
        // With distances turned off, the same row shows only the title. rows inflates fresh views,
        // so no reload is awaited.
        assertEquals("Faculty research lunch", rows(list).get(3));
    }

    /** The first time, the permission dialog pauses the tab; once granted, the location is read. */
    @Test
    public void locationReadOnceThePermissionDialogGrantsIt() throws Exception {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is on but the permission has not been granted yet, so the app is expected to ask for
        // it.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<MainActivity> screen = startOnHappeningToday();
        MainActivity activity = screen.get();
        waitFor("the permission request", () -> shadowOf(activity).getLastRequestedPermission() != null);
        screen.pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The result is handed to the activity by hand, using the request's own code and
        // permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        screen.resume();
        // Resuming after the grant and idling the looper is expected to start location updates.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(locationManager).simulateLocation(fix(38.5400, -121.7550));
        waitFor("the location", () -> activity.getUserLocation() != null);
    }

    /**
     * sortAndGroupFeed puts the all-day events first, then one header per start time in
     * chronological order (9 AM, 12 PM, 1 PM), and shows only 3 events of a larger section until
     * its header is tapped.
     */
    @Test
    public void eventsAreGroupedByStartTimeInOrderAndLargeSectionsCollapse() throws Exception {
        // Four daily events start at 09:00, and one starts at each of 12:00 and 13:00. The
        // Exhibition has fixed dates from 2024 to 2099, so it spans today and is expected under
        // All Day.
        CampusServer own = serverWithFeed(folder.newFolder(), "{\"users\":[],\"sources\":[{\"id\":\"s\","
                + "\"name\":\"Arts Center\",\"label\":\"Arts\",\"type\":\"event\",\"icon\":\"icon-calendar\"}],\"activities\":["
                + String.join(",", event("Film", "13:00-15:00"), event("Lunch talk", "12:00-12:45"),
                        event("Book fair", "09:00-17:00"), event("Tour", "09:00-11:00"), event("Choir", "09:00-09:50"),
                        event("Yoga", "09:00-10:00"), "{\"id\":\"x\",\"source\":\"s\",\"type\":\"event\",\"title\":"
                        + "\"Exhibition\",\"start\":\"2024-01-01T16:00:00\",\"end\":\"2099-12-31T01:00:00\"}") + "]}");
        try {
            useServer(own.url());
            ListFragment list = feedPage(startOnHappeningToday().get(), true);
            // The 10 rows are the All Day header and Exhibition, the 09:00 header with 3 of its 4
            // events, then two headers with one event each.
            waitFor("today's events", () -> count(list) == 10);
            assertEquals(List.of("All Day", "Exhibition", "09:00 AM Show more (1)", "Yoga", "Choir", "Tour",
                    "12:00 PM", "Lunch talk", "01:00 PM", "Film"), rows(list));

            // Row 2 is the 09:00 header; tapping it shows Book fair and turns the toggle to "Show
            // fewer".
            click(list.getListView(), 2);
            assertEquals(List.of("09:00 AM Show fewer", "Yoga", "Choir", "Tour", "Book fair", "12:00 PM"), rows(list).subList(2, 8));
            // A second tap collapses the section again to the same three events.
            click(list.getListView(), 2);
            assertEquals(List.of("09:00 AM Show more (1)", "Yoga", "Choir", "Tour", "12:00 PM"), rows(list).subList(2, 7));
        } finally {
            own.stop();
        }
    }

    /**
     * The end of a day's first 500 events brings the next 500, which are added below, and a
     * collapsed section keeps its hidden events.
     */
    @Test
    public void nextPageOfTheDayAddsItsEventsAndKeepsCollapsedOnes() throws Exception {
        List<String> events = new ArrayList<>();
        // 27 events share 23:00, so that section holds more than 3 and collapses.
        for (int i = 0; i < 27; i++) {
            events.add(event("Late " + i, "23:00-23:30"));
        }
        // 523 more events start one minute apart, from 22:59 back to 14:17 (1380 − 523 = 857
        // minutes), each at its own start time, for 550 events in all.
        for (int i = 1; i <= 523; i++) {
            LocalTime start = LocalTime.of(23, 0).minusMinutes(i);
            events.add(event("At " + start, start + "-" + start.plusMinutes(1)));
        }
        CampusServer own = serverWithFeed(folder.newFolder(), "{\"users\":[],\"sources\":[{\"id\":\"s\","
                + "\"name\":\"Arts Center\",\"label\":\"Arts\",\"type\":\"event\",\"icon\":\"icon-calendar\"}],"
                + "\"activities\":[" + String.join(",", events) + "]}");
        try {
            useServer(own.url());
            ListFragment list = feedPage(startOnHappeningToday().get(), true);
            // 473 one-event sections, then 23:00 with 3 of its 27 events shown
            waitFor("the first 500 events", () -> count(list) == 950);
            // Selecting the last row reaches the end of the list, which is expected to load the
            // remaining 50 of the 550 events as 50 more rows.
            list.getListView().setSelection(949);
            waitFor("the next 50 events", () -> count(list) == 1000);
            // Row 946, after 473 header-and-event pairs, is the 23:00 header. Expanding it adds
            // its 24 hidden events, so 1000 + 24 = 1024.
            click(list.getListView(), 946);
            assertEquals(1024, count(list));
        } finally {
            own.stop();
        }
    }

    /** A stand-in event that takes place every day at the given local times. */
    private static String event(String title, String daily) {
        // The title doubles as the id, so titles must be distinct within one feed.
        return "{\"id\":\"" + title + "\",\"source\":\"s\",\"type\":\"event\",\"title\":\"" + title
                + "\",\"daily\":\"" + daily + "\"}";
    }

    /** Starts the app, closes the drawer and opens the feed's "Happening Today" tab. */
    private static ActivityController<MainActivity> startOnHappeningToday() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        closeDrawer(screen.get());
        TabHost tabs = feedPage(screen.get(), true).getParentFragment().getView().findViewById(R.id.feed_tabhost);
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        return screen;
    }

    /** Each row as shown: a header's time and toggle text, or an event's title and distance. */
    private static List<String> rows(ListFragment list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is inflated fresh with no convertView, so nothing carries over from another
            // row.
            View row = adapter.getView(i, null, list.getListView());
            rows.add((text(row, R.id.list_item_happening_today_header_name) + text(row, R.id.list_item_happening_today_header_show_more)
                    + text(row, R.id.list_item_feed_title) + text(row, R.id.list_item_feed_distance)).trim());
        }
        return rows;
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // findViewById gives null for a view that is not in this row's layout, so header rows and
        // event rows can share this helper.
        return view != null && view.getVisibility() == View.VISIBLE ? " " + view.getText() : "";
    }
}
