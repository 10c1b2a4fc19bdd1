/*
 * Checks that tapping a feed row opens FeedDetailActivity with the detail fragment that suits the
 * item's kind. open finds the row by its title, clicks it and takes the intent MainActivity
 * started from it. It then builds the detail activity from that intent and checks that the action
 * bar and the title view both show the title. Each case then checks the fragment class in the
 * detail container and, through the local text helper, which views are shown and what they read.
 */
package edu.bramebex.mobile.aggie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import edu.bramebex.mobile.aggie.activities.FeedDetailActivity;
import edu.bramebex.mobile.aggie.activities.MainActivity;
import edu.bramebex.mobile.aggie.fragments.FeedEventDetailFragment;
import edu.bramebex.mobile.aggie.fragments.FeedListFragment;
import edu.bramebex.mobile.aggie.fragments.FeedNotificationDetailFragment;
import edu.bramebex.mobile.aggie.fragments.FeedPollDetailFragment;

/**
 * Feed item detail: a tap on a feed row opens FeedDetailActivity with the detail of a
 * notification, an event or a poll.
 */
public class FeedDetailTest extends AppTestSupport {

    private static FeedDetailActivity open(MainActivity activity, String title) {
        FeedListFragment page = feedPage(activity, false);
        // indexOf gives -1 when no row carries the title, so each title passed in must be among
        // the feed's rows.
        click(page.getListView(), titles(page).indexOf(title));
        Intent intent = started(activity, FeedDetailActivity.class);
        // The intent MainActivity started is only recorded, so the detail activity is built here
        // from that same intent.
        FeedDetailActivity detail = Robolectric.buildActivity(FeedDetailActivity.class, intent).setup().get();
        assertEquals(title, detail.getSupportActionBar().getTitle());
        assertEquals(title, text(detail, R.id.feed_detail_title));
        return detail;
    }

    /** The text of a shown text view, null while it is hidden. */
    private static String text(FeedDetailActivity detail, int id) {
        TextView view = (TextView) detail.findViewById(id);
        // INVISIBLE and GONE views both give null, so a test can assert that a view is absent with
        // assertNull.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static Class<?> fragment(FeedDetailActivity detail) {
        // Gives the class of whatever fragment fills the detail container; if the container is
        // empty, the call on null throws.
        return detail.getSupportFragmentManager().findFragmentById(R.id.container_feed_detail).getClass();
    }

    @Test
    public void tappedRowsOpenTheirDetail() {
        // All three detail screens are opened in turn from this one MainActivity.
        MainActivity activity = startWithFeed(10);

        FeedDetailActivity notice = open(activity, "Registration opens for next term");
        assertEquals(FeedNotificationDetailFragment.class, fragment(notice));
        assertEquals("Academic Senate", text(notice, R.id.feed_detail_display_name));
        assertEquals("Check your pass time.", text(notice, R.id.feed_detail_content));
        assertEquals("Pass times", text(notice, R.id.feed_detail_url));
        // A notification has no event location, so that view is expected to be hidden.
        assertNull(text(notice, R.id.feed_detail_event_location));

        FeedDetailActivity event = open(activity, "Sculpture exhibition");
        assertEquals(FeedEventDetailFragment.class, fragment(event));
        assertEquals("Arts Center", text(event, R.id.feed_detail_display_name));
        assertEquals("Open daily.", text(event, R.id.feed_detail_content));
        assertEquals("Gallery", text(event, R.id.feed_detail_url));
        // Unlike the plain URL text above, the event's location view shows the place with a
        // "Where: " prefix.
        assertEquals("Where: Gallery", text(event, R.id.feed_detail_event_location));
        // An event is expected to show its content image and both its start and end date views.
        assertEquals(View.VISIBLE, event.findViewById(R.id.feed_detail_content_image).getVisibility());
        assertEquals(View.VISIBLE, event.findViewById(R.id.feed_detail_event_start_date).getVisibility());
        assertEquals(View.VISIBLE, event.findViewById(R.id.feed_detail_event_end_date).getVisibility());

        FeedDetailActivity poll = open(activity, "Staff survey: parking");
        assertEquals(FeedPollDetailFragment.class, fragment(poll));
        assertEquals("Take the poll", text(poll, R.id.feed_detail_content));
    }
}
