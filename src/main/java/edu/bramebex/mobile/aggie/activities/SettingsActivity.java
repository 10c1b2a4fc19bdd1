/*
 * Shows the settings screen. A SettingsFragment is added to the container through the framework
 * fragment manager on first creation only, the action bar shows an Up arrow, and each start is
 * reported to the tracking service.
 */
package edu.bramebex.mobile.aggie.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import edu.bramebex.mobile.aggie.R;
import edu.bramebex.mobile.aggie.fragments.SettingsFragment;
import edu.bramebex.mobile.aggie.service.TrackingService;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // This is the framework FragmentManager, not the support one, so the container holds
        // android.app fragments.
        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.container_settings);

        // After recreation the restored fragment is reused, so only first creation adds one.
        if (fragment == null) {
            fragment = SettingsFragment.newInstance();
            fm.beginTransaction().add(R.id.container_settings, fragment).commit();
        }

        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        actionBar.setDisplayHomeAsUpEnabled(true);
    }


    @Override
    public void onStart() {
        super.onStart();
        TrackingService.getInstance().trackScreen(SettingsActivity.class.getSimpleName());
    }
}
