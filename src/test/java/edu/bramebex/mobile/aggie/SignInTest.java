package edu.bramebex.mobile.aggie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import edu.bramebex.mobile.aggie.activities.LoginActivity;
import edu.bramebex.mobile.aggie.activities.MainActivity;
import edu.bramebex.mobile.aggie.feed.FeedItem;
import edu.bramebex.mobile.aggie.feed.User;
import edu.bramebex.mobile.aggie.service.FeedService;
import edu.bramebex.mobile.aggie.service.UserService;

/**
 * Signing in through the login page's ticket, and signing out again.
 */
public class SignInTest extends AppTestSupport {

    /** Sign in shows the user's name, role filters and feed; sign out clears user and cache. */
    @Test
    public void signInShowsUsersFeedAndSignOutClearsIt() throws Exception {
        MainActivity activity = start();
        waitFor("the public feed", () -> titles(feedPage(activity, false)).size() == 10);

        signIn(activity, "https://app.example/?ticket=ST-jrivera");
        assertEquals("Jamie Rivera", latestToast());
        assertEquals(List.of("Feed", "All", "Campus Life", "Academic", "Student Life", "Bus"), drawerSections(activity).subList(0, 6));
        waitFor("the user's feed", () -> titles(feedPage(activity, false)).size() == 3);
        assertEquals(List.of("Basketball home game", "Which dining hours suit you best?", "Library hours extended"), titles(feedPage(activity, false)));
        assertEquals(List.of("Basketball home game"), cachedEvents());

        shadowOf(activity).clickMenuItem(R.id.action_feed_sign_out);
        assertEquals(List.of(), cachedEvents());
        assertNull(UserService.getInstance().getUser());
        assertFalse(drawerSections(activity).contains("Student Life"));
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_feed_sign_in).isVisible());
        waitFor("the public feed again", () -> titles(feedPage(activity, false)).size() == 10);
    }

    /** A login that brings back an empty or unknown ticket ends in the error toast. */
    @Test
    public void emptyOrUnknownTicketShowsAuthError() throws Exception {
        MainActivity activity = start();
        signIn(activity, "https://app.example/?ticket=");
        waitFor("the error toast", () -> ShadowToast.shownToastCount() == 1);
        signIn(activity, "https://app.example/?ticket=ST-nobody");
        waitFor("the second error toast", () -> ShadowToast.shownToastCount() == 2);
        assertEquals(activity.getString(R.string.login_auth_error), ShadowToast.getTextOfLatestToast());
        assertNull(UserService.getInstance().getUser());
        assertFalse(drawerSections(activity).contains("Student Life"));
    }

    /** A stored user's groups, as the server reports them, become the drawer's role filters. */
    @Test
    public void storedUsersGroupsBecomeDrawerRoleFilters() throws Exception {
        UserService.getInstance().saveUser(new User("{\"loginId\":\"pmorgan\",\"authToken\":\"MT-pmorgan\",\"groups\":[]}"));
        MainActivity activity = start();
        waitFor("the role filters", () -> drawerSections(activity).size() == 13);
        assertEquals(List.of("Feed", "All", "Campus Life", "Academic", "Faculty", "Staff", "Bus"), drawerSections(activity).subList(0, 7));
    }

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        closeDrawer(activity);
        waitFor("the menu", () -> shadowOf(activity).getOptionsMenu().findItem(R.id.action_feed_sign_in) != null);
        return activity;
    }

    /**
     * Taps "Sign in" and lets the login page navigate to its help, which it loads itself, and then
     * to url, then hands its result back.
     */
    private static void signIn(MainActivity activity, String url) {
        shadowOf(activity).clickMenuItem(R.id.action_feed_sign_in);
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        LoginActivity page = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        WebView web = page.findViewById(R.id.login_web_view);
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://login.example/cas/help"));
        assertFalse(page.isFinishing());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        assertTrue(page.isFinishing());
        shadowOf(activity).receiveResult(login, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }

    /** The events the feed has cached for "All", read as the feed reads its cache. */
    private static List<String> cachedEvents() {
        return read(listener -> FeedService.getInstance().getCachedHappeningTodayPublicActivities(0, 50, "", listener), FeedItem::getTitle);
    }
}
