/*
 * Shows one parking lot: the string from the "parking_lot_data" extra goes to a ParkingLotFragment
 * in the activity's container. The action bar's Up button finishes the activity, and each start is
 * reported to the tracking service.
 */
package edu.bramebex.mobile.aggie.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import edu.bramebex.mobile.aggie.R;
import edu.bramebex.mobile.aggie.fragments.ParkingLotFragment;
import edu.bramebex.mobile.aggie.service.TrackingService;

public class ParkingLotActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_lot);

        Bundle bundle = getIntent().getExtras();

        // Read on every creation; the launching intent must carry extras, since the bundle is used
        // directly.
        String parkingLotData = bundle.getString("parking_lot_data");

        setTitle(R.string.maps_parking_lot_title);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft;
        Fragment fragment = fm.findFragmentById(R.id.container_parking_lot);

        // After recreation the fragment manager restores the existing fragment, so a new one is
        // added only on first creation and is never doubled.
        if (fragment == null) {
            fragment = ParkingLotFragment.newInstance(parkingLotData);

            ft = fm.beginTransaction();
            ft.add(R.id.container_parking_lot, fragment);
            ft.commit();
        }

        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        actionBar.setDisplayHomeAsUpEnabled(true);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Up closes this activity and returns to whichever screen launched it.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        TrackingService.getInstance().trackScreen(ParkingLotActivity.class.getSimpleName());
    }

}
