/*
 * Shows one bus stop. onCreate reads the parcelled stop and the route's trips JSON from the intent
 * extras, titles the screen with the stop's route name and hosts a BusStopDetailFragment built
 * from both.
 */
package edu.bramebex.mobile.aggie.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import edu.bramebex.mobile.aggie.R;
import edu.bramebex.mobile.aggie.feed.BusStop;
import edu.bramebex.mobile.aggie.fragments.BusStopDetailFragment;
import edu.bramebex.mobile.aggie.service.TrackingService;

/**
 * Activity for displaying bus stop details
 */
public class BusStopDetailActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_stop_detail);

        Bundle extras = getIntent().getExtras();
        BusStop busStop = extras.getParcelable("bus_stop");
        String routeTrips = extras.getString("bus_route_trips");

        // update activity title
        setTitle(getString(R.string.bus_line) + " " + busStop.getRouteName());

        FragmentManager fragmentManager = getSupportFragmentManager();

        // After recreation the FragmentManager restores the existing fragment, so a new one is
        // added only into an empty container; without this check the fragments would stack.
        if (fragmentManager.findFragmentById(R.id.container_bus_stop_detail) == null) {
            BusStopDetailFragment fragmentBusStopDetail = BusStopDetailFragment.newInstance(routeTrips, busStop);

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.container_bus_stop_detail, fragmentBusStopDetail);
            fragmentTransaction.commit();
        }

        ActionBar actionBar = getSupportActionBar();
        // With a theme that has no action bar this is null, and the up-button setup is skipped.
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes the activity, which returns to the route map that opened it.
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The view is tracked on every start, so coming back to this screen counts again.
        TrackingService.getInstance().trackScreen("BusStopDetailActivity");
    }
}
