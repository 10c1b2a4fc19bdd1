package edu.bramebex.mobile.aggie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import edu.bramebex.mobile.aggie.activities.MainActivity;
import edu.bramebex.mobile.aggie.feed.FeedItem;
import edu.bramebex.mobile.aggie.fragments.FeedListFragment;
import edu.bramebex.mobile.aggie.fragments.FeedPagerFragment;
import edu.bramebex.mobile.aggie.service.PreferenceService;
import edu.bramebex.mobile.aggie.stub.CampusServer;

/**
 * The feed: items from the server, the next page at the end of the list, the drawer's filters,
 * the cached items on a start without the server, and a server error.
 */
public class FeedTest extends AppTestSupport {

    /** The feed section's first page, the section's full list. */
    static FeedListFragment feedPage(MainActivity activity) {
        FeedPagerFragment pager = (FeedPagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        ViewPager viewPager = (ViewPager) pager.getView().findViewById(R.id.feed_pager);
        return (FeedListFragment) ((FragmentStatePagerAdapter) viewPager.getAdapter()).getItem(0);
    }

    static int count(FeedListFragment page) {
        return page.getView() == null || page.getListAdapter() == null ? 0 : page.getListAdapter().getCount();
    }

    static List<String> titles(FeedListFragment page) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < count(page); i++) {
            titles.add(((FeedItem) page.getListAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    static MainActivity startWithFeed(int items) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(items + " feed items", () -> count(feedPage(activity)) == items);
        return activity;
    }

    /** A stand-in whose feed holds the sample activities six times over (60 items). */
    private static CampusServer startSixfoldServer() throws Exception {
        File dir = Files.createTempDirectory("feed").toFile();
        for (String name : new String[] {"campus-portal.json", "campus-transit.json"}) {
            Files.copy(new File("stubs/server/data", name).toPath(), new File(dir, name).toPath());
        }
        JSONObject data = new JSONObject(Files.readString(new File("stubs/server/data/campus-feed.json").toPath()));
        JSONArray activities = data.getJSONArray("activities");
        for (int i = activities.length(); i < 60; i++) {
            activities.put(new JSONObject(activities.getJSONObject(i % 10).toString()).put("id", "p" + i));
        }
        Files.writeString(new File(dir, "campus-feed.json").toPath(), data.toString());
        return CampusServer.start(dir);
    }

    @Test
    public void feedPagesFiltersAndShowsCachedItemsWithoutServer() throws Exception {
        CampusServer sixfold = startSixfoldServer();
        try {
            PreferenceService.getInstance().getPreferences().edit().putString("server", sixfold.url()).commit();
            ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = first.get();
            waitFor("the first page", () -> count(feedPage(activity)) == 50);
            assertTrue(titles(feedPage(activity)).contains("Registration opens for next term"));

            feedPage(activity).getListView().setSelection(49);
            waitFor("the next page", () -> count(feedPage(activity)) == 60);

            LaunchTest.select(activity, "Campus Life");
            waitFor("the campus life items", () -> count(feedPage(activity)) == 30);
            assertFalse(titles(feedPage(activity)).contains("Staff survey: parking"));
            first.pause().stop().destroy();
        } finally {
            sixfold.stop();
        }

        try (ServerSocket socket = new ServerSocket(0)) {
            PreferenceService.getInstance().getPreferences().edit()
                    .putString("server", "http://127.0.0.1:" + socket.getLocalPort()).commit();
        }
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both pages went into the cache, so more than the second page's 10 items show.
        waitFor("the cached items", () -> count(feedPage(again)) > 10);
        assertTrue(titles(feedPage(again)).contains("Registration opens for next term"));
        waitFor("the error toast", () -> "Could not load data.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void serverErrorShowsToastAndEmptyFeed() {
        PreferenceService.getInstance().getPreferences().edit().putString("server", server.url() + "/down").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the error toast", () -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Could not load data.", ShadowToast.getTextOfLatestToast());
        TextView empty = (TextView) feedPage(activity).getListView().getEmptyView();
        assertEquals("No items to show.", empty.getText().toString());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(0, count(feedPage(activity)));
    }
}
