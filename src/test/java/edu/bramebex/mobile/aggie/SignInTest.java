package edu.bramebex.mobile.aggie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import edu.bramebex.mobile.aggie.activities.LoginActivity;
import edu.bramebex.mobile.aggie.activities.MainActivity;
import edu.bramebex.mobile.aggie.data.ListenerAdapter;
import edu.bramebex.mobile.aggie.feed.FeedItem;
import edu.bramebex.mobile.aggie.feed.FeedSection;
import edu.bramebex.mobile.aggie.feed.User;
import edu.bramebex.mobile.aggie.service.FeedService;
import edu.bramebex.mobile.aggie.service.UserService;

/**
 * Signing in through the login page's ticket, and signing out again.
 */
public class SignInTest extends AppTestSupport {

    /** Job 5: sign in shows the user's name, role filters and feed; sign out clears user and cache. */
    @Test
    public void signInShowsUsersFeedAndSignOutClearsIt() throws Exception {
        MainActivity activity = start();
        waitFor("the public feed", () -> titles(activity).size() == 10);

        signIn(activity, "https://app.example/?ticket=ST-jrivera");
        waitFor("the welcome toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Jamie Rivera", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Feed", "All", "Campus Life", "Academic", "Student Life", "Bus"), drawer(activity).subList(0, 6));
        waitFor("the user's feed", () -> titles(activity).size() == 3);
        assertEquals(List.of("Basketball home game", "Which dining hours suit you best?", "Library hours extended"), titles(activity));
        assertEquals(List.of("Basketball home game"), cachedEvents());

        shadowOf(activity).clickMenuItem(R.id.action_feed_sign_out);
        assertEquals(List.of(), cachedEvents());
        assertNull(UserService.getInstance().getUser());
        assertFalse(drawer(activity).contains("Student Life"));
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_feed_sign_in).isVisible());
        waitFor("the public feed again", () -> titles(activity).size() == 10);
    }

    /** Rule: a login that brings back an empty or unknown ticket ends in the error toast. */
    @Test
    public void emptyOrUnknownTicketShowsAuthError() throws Exception {
        MainActivity activity = start();
        signIn(activity, "https://app.example/?ticket=");
        waitFor("the error toast", () -> ShadowToast.shownToastCount() == 1);
        signIn(activity, "https://app.example/?ticket=ST-nobody");
        waitFor("the second error toast", () -> ShadowToast.shownToastCount() == 2);
        assertEquals(activity.getString(R.string.login_auth_error), ShadowToast.getTextOfLatestToast());
        assertNull(UserService.getInstance().getUser());
        assertFalse(drawer(activity).contains("Student Life"));
    }

    /** Rule: a stored user's groups, as the server reports them, become the drawer's role filters. */
    @Test
    public void storedUsersGroupsBecomeDrawerRoleFilters() throws Exception {
        UserService.getInstance().saveUser(new User("{\"loginId\":\"pmorgan\",\"authToken\":\"MT-pmorgan\",\"groups\":[]}"));
        MainActivity activity = start();
        waitFor("the role filters", () -> drawer(activity).size() == 13);
        assertEquals(List.of("Feed", "All", "Campus Life", "Academic", "Faculty", "Staff", "Bus"), drawer(activity).subList(0, 7));
    }

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
        waitFor("the menu", () -> shadowOf(activity).getOptionsMenu().findItem(R.id.action_feed_sign_in) != null);
        return activity;
    }

    /** Taps "Sign in" and lets the login page navigate to url, then hands its result back. */
    private static void signIn(MainActivity activity, String url) {
        shadowOf(activity).clickMenuItem(R.id.action_feed_sign_in);
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        LoginActivity page = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        WebView web = page.findViewById(R.id.login_web_view);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        assertTrue(page.isFinishing());
        shadowOf(activity).receiveResult(login, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }

    private static List<String> drawer(MainActivity activity) {
        ListAdapter adapter = ((ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView()).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((FeedSection) adapter.getItem(i)).getSectionName());
        }
        return names;
    }

    /** Titles of the feed's first page ("All"). */
    private static List<String> titles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        for (Fragment section : activity.getSupportFragmentManager().getFragments()) {
            for (Fragment page : section.getChildFragmentManager().getFragments()) {
                if (!page.getArguments().getBoolean("is_happening_today") && page.getView() != null
                        && ((ListFragment) page).getListAdapter() != null) {
                    ListAdapter adapter = ((ListFragment) page).getListAdapter();
                    for (int i = 0; i < adapter.getCount(); i++) {
                        titles.add(((FeedItem) adapter.getItem(i)).getTitle());
                    }
                }
            }
        }
        return titles;
    }

    /** The events the feed has cached for "All", read as the feed reads its cache. */
    private static List<String> cachedEvents() {
        List<String> titles = new ArrayList<>();
        List<Boolean> done = new ArrayList<>();
        FeedService.getInstance().loadCachedActivities(0, 50, "", new ListenerAdapter<FeedItem>() {
            @Override
            public void onItemsLoaded(List<FeedItem> items) {
                for (FeedItem item : items) {
                    titles.add(item.getTitle());
                }
                done.add(true);
            }

            @Override
            public void onError() {
                done.add(false);
            }
        });
        waitFor("the cache", () -> !done.isEmpty());
        return titles;
    }
}
