package edu.bramebex.mobile.aggie;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import edu.bramebex.mobile.aggie.activities.MainActivity;

public class LaunchTest extends AppTestSupport {

    @Test
    public void launchShowsDrawerAndFeed() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = activity.findViewById(R.id.navigation_drawer).findViewById(android.R.id.list);
        waitFor("feed items", () -> {
            for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
                System.out.println("F " + f);
            }
            return false;
        });
    }
}
