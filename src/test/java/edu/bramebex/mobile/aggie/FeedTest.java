/*
 * Runs MainActivity against local HTTP servers to check feed paging, section filtering, the cache
 * and error handling. The first test serves 60 items, waits for a first page of 50 and scrolls to
 * the last row to get the remaining 10. It then filters to one section. Next it destroys that
 * activity and starts a new one against an unreachable server, where items from both pages must
 * still show alongside an error toast. The second test points at a failing path and checks the
 * toast, the empty view's text and a count of zero.
 */
package edu.bramebex.mobile.aggie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import edu.bramebex.mobile.aggie.activities.MainActivity;
import edu.bramebex.mobile.aggie.stub.CampusServer;

/**
 * The feed: items from the server, the next page at the end of the list, the drawer's filters,
 * the cached items on a start without the server, and a server error.
 */
public class FeedTest extends AppTestSupport {

    /** A stand-in whose feed holds the sample activities six times over (60 items). */
    private static CampusServer startSixfoldServer() throws Exception {
        // The sample feed is read by a path relative to the working directory.
        JSONObject data = new JSONObject(Files.readString(new File("stubs/server/data/campus-feed.json").toPath()));
        JSONArray activities = data.getJSONArray("activities");
        // With the 10-item sample, i runs from 10 to 59 and copies entry i % 10, renamed p10 to
        // p59 so that ids stay distinct.
        for (int i = activities.length(); i < 60; i++) {
            activities.put(new JSONObject(activities.getJSONObject(i % 10).toString()).put("id", "p" + i));
        }
        // The server gets a fresh temporary directory along with the enlarged feed text.
        return serverWithFeed(Files.createTempDirectory("feed").toFile(), data.toString());
    }

    @Test
    public void feedPagesFiltersAndShowsCachedItemsWithoutServer() throws Exception {
        CampusServer sixfold = startSixfoldServer();
        try {
            useServer(sixfold.url());
            ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = first.get();
            waitFor("the first page", () -> count(feedPage(activity, false)) == 50);
            assertTrue(titles(feedPage(activity, false)).contains("Registration opens for next term"));

            // Selecting the 50th row reaches the end of the list, which is expected to request the
            // next page.
            feedPage(activity, false).getListView().setSelection(49);
            waitFor("the next page", () -> count(feedPage(activity, false)) == 60);

            openSection(activity, "Campus Life");
            // Campus Life holds 30 of the 60 items, and the staff survey is not among them.
            waitFor("the campus life items", () -> count(feedPage(activity, false)) == 30);
            assertFalse(titles(feedPage(activity, false)).contains("Staff survey: parking"));
            // The first activity is torn down fully before the offline start below.
            first.pause().stop().destroy();
        } finally {
            sixfold.stop();
        }

        // The next start reaches no server, so any items it shows must come from what the first
        // run stored.
        useServer(unreachableServer());
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both pages went into the cache, so more than the second page's 10 items show.
        waitFor("the cached items", () -> count(feedPage(again, false)) > 10);
        assertTrue(titles(feedPage(again, false)).contains("Registration opens for next term"));
        // The failed request is still reported even though cached items fill the list.
        waitFor("the error toast", () -> "Could not load data.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void serverErrorShowsToastAndEmptyFeed() {
        // The /down path on the shared server is expected to fail.
        useServer(server.url() + "/down");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Could not load data.", latestToast());
        TextView empty = (TextView) feedPage(activity, false).getListView().getEmptyView();
        assertEquals("No items to show.", empty.getText().toString());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(0, count(feedPage(activity, false)));
    }
}
