package edu.bramebex.mobile.aggie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import edu.bramebex.mobile.aggie.activities.MainActivity;
import edu.bramebex.mobile.aggie.activities.PersonalizeFeedActivity;
import edu.bramebex.mobile.aggie.feed.User;
import edu.bramebex.mobile.aggie.service.UserService;

/**
 * Personalising the feed: the sources to explore and the subscribed ones, search, subscribe and
 * unsubscribe.
 */
public class PersonalizeFeedTest extends AppTestSupport {

    /**
     * A searched source is subscribed and unsubscribed, moving between the two pages, and
     * stays on its new page once the search is closed. Back on the screen or after it is made
     * anew, the pages show their sources once and still move them, and Explore's end still brings
     * its next page.
     */
    @Test
    public void searchedSourceMovesBetweenPagesOnSubscribeAndUnsubscribe() throws Exception {
        UserService.getInstance().saveUser(new User("{\"loginId\":\"jrivera\",\"authToken\":\"MT-jrivera\",\"groups\":[]}"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu(main, R.id.action_personalize_feed);
        Intent intent = nextStarted(main);
        ActivityController<PersonalizeFeedActivity> screen = Robolectric.buildActivity(PersonalizeFeedActivity.class, intent).setup();
        waitFor("both pages", () -> names(screen.get(), 0).size() == 10 && names(screen.get(), 1).size() == 3);
        assertEquals(List.of("Campus News", "Athletics", "Student Polls"), names(screen.get(), 1));
        assertTrue(names(screen.get(), 0).contains("Arts Center"));

        screen.pause().resume();
        runFor(1000);
        assertEquals(10, names(screen.get(), 0).size());
        PersonalizeFeedActivity activity = screen.recreate().get();
        waitFor("both pages anew", () -> names(activity, 0).size() == 10 && names(activity, 1).size() == 3);
        card(activity, 0).findViewById(R.id.card_view_explore_feeds_subscribe).performClick();
        waitFor("a subscribed source", () -> names(activity, 0).size() == 9 && names(activity, 1).size() == 4);
        list(activity, 0).scrollBy(0, 10000);
        waitFor("Explore's next page", () -> names(activity, 0).size() == 10);
        assertFalse(names(activity, 0).contains(names(activity, 1).get(0)));
        card(activity, 1).findViewById(R.id.card_view_explore_feeds_unsubscribe).performClick();
        waitFor("the source unsubscribed", () -> names(activity, 1).size() == 3);

        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.explore_feeds_action_search).getActionView();
        search.setQuery("arts", true);
        waitFor("the search results", () -> names(activity, 0).equals(List.of("Arts Center")) && names(activity, 1).isEmpty());

        card(activity, 0).findViewById(R.id.card_view_explore_feeds_subscribe).performClick();
        waitFor("the subscribed source", () -> names(activity, 0).isEmpty() && names(activity, 1).equals(List.of("Arts Center")));
        assertTrue(serverSubscriptions().contains("s05"));

        // closing the search (clear the text, then close): each source shows on its page again
        View close = search.findViewById(R.id.search_close_btn);
        close.performClick();
        close.performClick();
        waitFor("the pages after the search", () -> names(activity, 0).size() == 10 && names(activity, 1).size() == 4);
        assertEquals(List.of("Campus News", "Athletics", "Arts Center", "Student Polls"), names(activity, 1));
        assertFalse(names(activity, 0).contains("Arts Center"));

        search.setQuery("arts", true);
        waitFor("the search again", () -> names(activity, 0).isEmpty() && names(activity, 1).equals(List.of("Arts Center")));
        card(activity, 1).findViewById(R.id.card_view_explore_feeds_unsubscribe).performClick();
        waitFor("the unsubscribed source", () -> names(activity, 0).equals(List.of("Arts Center")) && names(activity, 1).isEmpty());
        assertFalse(serverSubscriptions().contains("s05"));
    }

    private static RecyclerView list(PersonalizeFeedActivity activity, int type) {
        Fragment pager = activity.getSupportFragmentManager().findFragmentById(R.id.container_feed_personalize);
        for (Fragment page : pager.getChildFragmentManager().getFragments()) {
            if (page.getArguments().getInt("feed_source_type") == type && page.getView() != null) {
                return page.getView().findViewById(R.id.fragment_explore_feeds_recyclerview);
            }
        }
        return null;
    }

    /** The names of the sources on a page (0 explore, 1 subscribed), as their cards show them. */
    private static List<String> names(PersonalizeFeedActivity activity, int type) {
        List<String> names = new ArrayList<>();
        RecyclerView list = list(activity, type);
        RecyclerView.Adapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder card = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(card, i);
            names.add(((TextView) card.itemView.findViewById(R.id.card_view_explore_feeds_name)).getText().toString());
        }
        return names;
    }

    /** The first card shown on a page, once the page is laid out. */
    private static View card(PersonalizeFeedActivity activity, int type) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list(activity, type).getChildAt(0);
    }

    /** The user's subscriptions as the server now has them. */
    private static List<String> serverSubscriptions() {
        return fetch(UserService.getInstance()::fetchUser).getSubscribedSourceIds();
    }
}
