/*
 * Shows detail for one campus location. onCreate passes the name, URL and lat/lng string from the
 * intent extras to a CampusLocationFragment, which does the displaying. The activity itself only
 * sets a fixed title, the up button and screen tracking.
 */
package edu.bramebex.mobile.aggie.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import edu.bramebex.mobile.aggie.R;
import edu.bramebex.mobile.aggie.fragments.CampusLocationFragment;
import edu.bramebex.mobile.aggie.service.TrackingService;

/**
 * Activity for displaying detail campus location
 */
public class CampusLocationInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campus_location_info);

        Bundle extras = getIntent().getExtras();
        String locationName = extras.getString("location_name");
        String locationUrl = extras.getString("location_url");
        String locationLatLng = extras.getString("location_lat_lng");

        // update activity title
        setTitle(getString(R.string.maps_location_info_title));

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Added only into an empty container, so a recreated activity keeps its restored fragment
        // and that fragment's state instead of getting a second one.
        if (fragmentManager.findFragmentById(R.id.container_campus_location_info) == null) {
            CampusLocationFragment fragmentCampusLocation = CampusLocationFragment.newInstance(locationName, locationUrl, locationLatLng);

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.container_campus_location_info, fragmentCampusLocation);
            fragmentTransaction.commit();
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the activity, returning to whichever screen opened it rather than to a
        // declared parent.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Tracked on each start, including returns from other screens.
        TrackingService.getInstance().trackScreen("CampusLocationInfoActivity");
    }

}
