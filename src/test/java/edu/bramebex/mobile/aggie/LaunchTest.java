package edu.bramebex.mobile.aggie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import edu.bramebex.mobile.aggie.activities.MainActivity;
import edu.bramebex.mobile.aggie.fragments.BusPagerFragment;
import edu.bramebex.mobile.aggie.fragments.FeedPagerFragment;
import edu.bramebex.mobile.aggie.service.PreferenceService;

/**
 * Launch: the drawer's sections and feed filters, role filters for a signed-in user, and the
 * section used last reopening on the next start.
 */
public class LaunchTest extends AppTestSupport {

    @Test
    public void drawerSectionsFiltersAndLastUsedSection() {
        PreferenceService.getInstance().getPreferences().edit()
                .putString("user", "{\"loginId\":\"pmorgan\",\"authToken\":\"MT-pmorgan\",\"groups\":[]}").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the role filters", () -> drawerSections(activity).contains("Staff"));

        assertEquals(List.of("Feed", "All", "Campus Life", "Academic", "Faculty", "Staff", "Bus", "Courses",
                "Email", "Maps", "Canvas", "Aggie Dish", "Resources"), drawerSections(activity));
        assertTrue(section(activity) instanceof FeedPagerFragment);
        assertEquals(0, drawerList(activity).getCheckedItemPosition());
        openSection(activity, "Staff");
        waitFor("the staff feed", () -> count(feedPage(activity, false)) == 4);
        openSection(activity, "Bus");
        waitFor("the bus section", () -> section(activity) instanceof BusPagerFragment);

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the role filters", () -> drawerSections(again).contains("Staff"));
        assertTrue(section(again) instanceof BusPagerFragment);
        assertEquals("Bus", drawerSections(again).get(drawerList(again).getCheckedItemPosition()));
    }
}
