/*
 * Reaches a stop screen the way a user does, through MainActivity's Bus section and route A's map.
 * It then checks the stop's direction, predictions, messages, title, map label and favourite
 * button. The favourite is stored, since a second activity built from the same intent shows it.
 * Once requests go to /gone, the screen's timed refresh must set all three text fields to Not
 * available.
 */
package edu.bramebex.mobile.aggie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import edu.bramebex.mobile.aggie.activities.BusRouteDetailActivity;
import edu.bramebex.mobile.aggie.activities.BusStopDetailActivity;
import edu.bramebex.mobile.aggie.activities.MainActivity;
import edu.bramebex.mobile.aggie.fragments.BusRouteListFragment;

/**
 * A stop opened from its route's map: live predictions and messages, their timed refresh,
 * the stop's map and the favourite button.
 */
public class BusStopTest extends AppTestSupport {

    @Test
    public void stopPredictionsRefreshMapAndFavouriteButton() throws Exception {
        Intent intent = stopIntent("Main Library");
        BusStopDetailActivity stop = Robolectric.buildActivity(BusStopDetailActivity.class, intent).setup().get();
        TextView direction = stop.findViewById(R.id.bus_stop_direction);
        TextView predictions = stop.findViewById(R.id.bus_stop_prediction);
        TextView messages = stop.findViewById(R.id.bus_stop_message);
        Button favourite = stop.findViewById(R.id.bus_stop_favorite_button);
        // Waiting on both the direction and the button text makes sure the prediction load and the
        // favourite lookup have each finished.
        waitFor("the predictions", () -> direction.getText().toString().equals("To Downtown Depot")
                && favourite.getText().toString().equals("Add to Favorites"));
        assertEquals("Line A", stop.getTitle().toString());
        // The check requires three whole-minute values joined by ", ", so only their shape is
        // tested and not the numbers.
        assertTrue(predictions.getText().toString(), predictions.getText().toString().matches("\\d+ m, \\d+ m, \\d+ m"));
        assertTrue(messages.getText().toString().contains("The Main Library stop is moved 20 m north during works."));
        assertTrue(messages.getText().toString().contains("Buses run the same timetable every day."));
        assertTrue(texts(stop).contains("Main Library"));

        favourite.performClick();
        waitFor("the stop saved", () -> favourite.getText().toString().equals("Remove from Favorites"));
        // A second activity from the same intent has to read the saved favourite, not the first
        // screen's in-memory state.
        Button again = Robolectric.buildActivity(BusStopDetailActivity.class, intent).setup().get()
                .findViewById(R.id.bus_stop_favorite_button);
        waitFor("the saved state", () -> again.getText().toString().equals("Remove from Favorites"));
        // Clicking the first screen's button again switches it back to Add to Favorites; the
        // second activity is left alone.
        favourite.performClick();
        waitFor("the stop removed", () -> favourite.getText().toString().equals("Add to Favorites"));

        // The timer asks again after 20 s; with the feed gone, that answer is "not available".
        useServer(server.url() + "/gone");
        // The loop runs for up to 30 s, past the 20 s timer. It idles the main looper so posted
        // results reach the views, and sleeps between passes so background work can finish.
        long end = System.currentTimeMillis() + 30000;
        while (!predictions.getText().toString().equals("Not available") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals("Not available", predictions.getText().toString());
        assertEquals("Not available", direction.getText().toString());
        assertEquals("Not available", messages.getText().toString());
    }

    /** Follows MainActivity's Bus section to route A's map and taps the named stop's row there. */
    private static Intent stopIntent(String stopName) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        openSection(main.get(), "Bus");
        ListFragment routes = page(main.get(), BusRouteListFragment.class::isInstance);
        waitFor("the routes", () -> count(routes) == 2);
        click(routes.getListView(), 0);
        // Each screen is paused and stopped before the next is built, as when leaving it, and the
        // next Intent is read from what that screen started.
        main.pause().stop();
        ActivityController<BusRouteDetailActivity> route = Robolectric.buildActivity(BusRouteDetailActivity.class,
                started(main.get(), BusRouteDetailActivity.class)).setup();
        waitFor("the stops on the map", () -> texts(route.get()).contains(stopName));
        // Every TextView whose text equals the name is clicked, so a name shown in more than one
        // row is clicked once for each.
        for (View row : views(route.get())) {
            if (row instanceof TextView && ((TextView) row).getText().toString().equals(stopName)) {
                row.performClick();
            }
        }
        route.pause().stop();
        return started(route.get(), BusStopDetailActivity.class);
    }
}
