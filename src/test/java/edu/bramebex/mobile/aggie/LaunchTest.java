/*
 * Tests MainActivity's start with a user kept in preferences under "user". The first test builds
 * the activity and waits for the drawer to gain its role filters. It then checks the drawer's
 * entries and the feed shown first, and switches to the staff filter and then to Bus. A second
 * activity then checks that Bus comes back as the shown and checked section. The second test holds
 * the user request on a local HTTP server until the first activity is destroyed, then releases it
 * and lets time run, so the answer is handled only after the activity is gone.
 */
package edu.bramebex.mobile.aggie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import edu.bramebex.mobile.aggie.activities.MainActivity;
import edu.bramebex.mobile.aggie.fragments.BusPagerFragment;
import edu.bramebex.mobile.aggie.fragments.FeedPagerFragment;
import edu.bramebex.mobile.aggie.service.PreferenceService;

/**
 * Launch: the drawer's sections and feed filters, role filters for a signed-in user, the section
 * used last reopening on the next start, and a start left before the user's answer came.
 */
public class LaunchTest extends AppTestSupport {

    @Test
    public void drawerSectionsFiltersAndLastUsedSection() {
        // Stored before the activity is built, so that its start finds a signed-in user; the
        // groups list in this copy is empty.
        PreferenceService.getInstance().getPreferences().edit()
                .putString("user", "{\"loginId\":\"pmorgan\",\"authToken\":\"MT-pmorgan\",\"groups\":[]}").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // "Staff" is not in the drawer right after setup, so the full-list check below would race
        // without this wait.
        waitFor("the role filters", () -> drawerSections(activity).contains("Staff"));

        // Order matters: "Feed" first, then the feed filters up to "Staff", then the other
        // sections, ending with "Resources"; index 0 is "Feed", which is why the checked position
        // below is 0.
        assertEquals(List.of("Feed", "All", "Campus Life", "Academic", "Faculty", "Staff", "Bus", "Courses",
                "Email", "Maps", "Canvas", "Aggie Dish", "Resources"), drawerSections(activity));
        assertTrue(section(activity) instanceof FeedPagerFragment);
        assertEquals(0, drawerList(activity).getCheckedItemPosition());
        openSection(activity, "Staff");
        // Four items is the size of the staff feed that the test server serves.
        waitFor("the staff feed", () -> count(feedPage(activity, false)) == 4);
        openSection(activity, "Bus");
        waitFor("the bus section", () -> section(activity) instanceof BusPagerFragment);

        // Built with no openSection call, so showing Bus here can only come from the section used
        // last by the first activity.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the role filters", () -> drawerSections(again).contains("Staff"));
        assertTrue(section(again) instanceof BusPagerFragment);
        // The checked position is mapped back through the drawer's own entries, so the check holds
        // only if the checked row and the listed order agree.
        assertEquals("Bus", drawerSections(again).get(drawerList(again).getCheckedItemPosition()));
    }

    /** The drawer drops the user's answer when it comes after the start was left. */
    @Test
    public void userAnswerAfterTheStartWasLeftIsDropped() throws Exception {
        // The same JSON is stored locally and served as the server's answer, this time with the
        // "staff" group.
        String user = "{\"loginId\":\"pmorgan\",\"authToken\":\"MT-pmorgan\",\"groups\":[\"staff\"]}";
        PreferenceService.getInstance().getPreferences().edit().putString("user", user).commit();
        // Released only after the activity is torn down, which guarantees the user answer arrives
        // after destroy.
        CountDownLatch left = new CountDownLatch(1);
        // Port 0 lets the system pick a free port; the chosen one is read back when the app is
        // pointed at this server.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            byte[] body = user.getBytes(StandardCharsets.UTF_8);
            // Only the user request is held back; every other path gets a 404 with no body, since
            // a length of -1 means no response body.
            if (exchange.getRequestURI().getPath().endsWith("/api/v1/user")) {
                try {
                    left.await();
                } catch (InterruptedException e) {
                    // Rethrown as an assertion error so that an interrupted wait cannot pass
                    // unnoticed.
                    throw new AssertionError(e);
                }
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        // A cached pool gives each exchange its own thread, so the blocked user request does not
        // hold up the other requests.
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.start();
        try {
            useServer("http://127.0.0.1:" + slow.getAddress().getPort());
            ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
            // Teardown must come before countDown, or the answer could reach a live activity and
            // the case under test would not happen.
            start.pause().stop().destroy();
            left.countDown();
            // No assertion follows: the test passes if handling the late answer during this second
            // throws nothing.
            runFor(1000);
        } finally {
            // Stopped in finally with no grace period, so the server closes even when something
            // above fails.
            slow.stop(0);
        }
    }
}
