package edu.bramebex.mobile.aggie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import edu.bramebex.mobile.aggie.activities.MainActivity;
import edu.bramebex.mobile.aggie.feed.FeedSection;
import edu.bramebex.mobile.aggie.fragments.BusPagerFragment;
import edu.bramebex.mobile.aggie.fragments.FeedPagerFragment;
import edu.bramebex.mobile.aggie.service.PreferenceService;

/**
 * Launch: the drawer's sections and feed filters, role filters for a signed-in user, and the
 * section used last reopening on the next start.
 */
public class LaunchTest extends AppTestSupport {

    static ListView drawer(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.navigation_drawer);
    }

    static List<String> rows(MainActivity activity) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < drawer(activity).getAdapter().getCount(); i++) {
            names.add(((FeedSection) drawer(activity).getAdapter().getItem(i)).getSectionName());
        }
        return names;
    }

    /** Taps the drawer row with this name, as the user does. */
    static void select(MainActivity activity, String name) {
        ListView list = drawer(activity);
        int row = rows(activity).indexOf(name);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    private static Fragment section(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void drawerSectionsFiltersAndLastUsedSection() {
        PreferenceService.getInstance().getPreferences().edit()
                .putString("user", "{\"loginId\":\"pmorgan\",\"authToken\":\"MT-pmorgan\",\"groups\":[]}").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the role filters", () -> rows(activity).contains("Staff"));

        assertEquals(List.of("Feed", "All", "Campus Life", "Academic", "Faculty", "Staff", "Bus", "Courses",
                "Email", "Maps", "Canvas", "Aggie Dish", "Resources"), rows(activity));
        assertTrue(section(activity) instanceof FeedPagerFragment);
        assertEquals(0, drawer(activity).getCheckedItemPosition());
        select(activity, "Staff");
        waitFor("the staff feed", () -> FeedTest.count(FeedTest.feedPage(activity)) == 4);
        select(activity, "Bus");
        waitFor("the bus section", () -> section(activity) instanceof BusPagerFragment);

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the role filters", () -> rows(again).contains("Staff"));
        assertTrue(section(again) instanceof BusPagerFragment);
        assertEquals("Bus", rows(again).get(drawer(again).getCheckedItemPosition()));
    }
}
