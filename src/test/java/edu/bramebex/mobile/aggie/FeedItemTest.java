/*
 * Checks, from JSON built in memory in the server's format, what FeedItem and FeedSource parse and
 * how FeedItemAdapter binds a recycled row. item gives only the required keys. event adds content
 * and an event start and end under ucdEdusModel. image builds a contentImage with a normal size
 * and, if asked, a high one. The Wi-Fi state and the image preference are set before each FeedItem
 * is built, since items built under different settings give different image URLs. Changes to the
 * default time zone are undone in finally blocks, so later tests keep the JVM default.
 */
package edu.bramebex.mobile.aggie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.View;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import edu.bramebex.mobile.aggie.adapter.FeedItemAdapter;
import edu.bramebex.mobile.aggie.feed.FeedItem;
import edu.bramebex.mobile.aggie.feed.FeedSource;
import edu.bramebex.mobile.aggie.service.PreferenceService;

/**
 * FeedItem's rules: what it reads from the server's JSON, which content image it picks, how it
 * shows its dates, which day it runs all day, and how a recycled row shows it.
 */
public class FeedItemTest extends AppTestSupport {

    /**
     * Matches the server's date text, which has no zone, and is used to write start times relative
     * to the current UTC time.
     */
    private static final DateTimeFormatter SERVER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /** An item as the server sends it, with only the required keys. */
    private static JSONObject item(String type, String start) throws Exception {
        // The title keeps the entity "&amp;" and the icon name has spaces around it. The test
        // below expects the title back unchanged and the padded icon name to map to
        // R.string.fa_rss.
        return new JSONObject().put("title", "T &amp; U").put("icon", " icon-rss ").put("priority", 1)
                .put("actor", new JSONObject().put("displayName", "Campus News"))
                .put("ucdEdusMeta", new JSONObject().put("startDate", start).put("endDate", "2099-01-01T00:00:00"))
                .put("object", new JSONObject().put("id", "x1").put("objectType", type)
                        .put("ucdEdusModel", new JSONObject()));
    }

    /** An item of type with the event's start and end and, unless null, content. */
    private static FeedItem event(String type, String start, Object end, String content) throws Exception {
        JSONObject json = item(type, start);
        // JSONObject.put with a null value removes the key, so a null content gives an item with
        // no content. A JSONObject.NULL end is kept as an explicit null.
        json.getJSONObject("object").put("content", content).getJSONObject("ucdEdusModel")
                .put("event", new JSONObject().put("startDate", start).put("endDate", end));
        return new FeedItem(json);
    }

    private static JSONObject image(String source, boolean high) throws Exception {
        // The normal size is 400×300 and the high size 800×600, so a width of 800 marks the high
        // choice and a height of 300 the normal one.
        JSONObject dims = new JSONObject()
                .put("normal", new JSONObject().put("url", "/img/n.png").put("width", 400).put("height", 300));
        if (high) {
            dims.put("high", new JSONObject().put("url", "/img/h.png").put("width", 800).put("height", 600));
        }
        return new JSONObject().put("source", source).put("dimensions", dims);
    }

    @Test
    public void readsServerFieldsAndMissingOptionalOnes() throws Exception {
        FeedItem bare = new FeedItem(item("notification", "2024-05-01T16:00:00"));
        assertEquals("T &amp; U", bare.getTitle());
        assertEquals("Campus News", bare.getDisplayName());
        assertEquals("x1", bare.getObjectId());
        // Going by these assertions, types are numbered notification 0, event 1 and poll 2.
        assertEquals(0, bare.getFeedItemType());
        assertEquals(R.string.fa_rss, bare.getIconResourceId());
        // Missing optional keys give empty strings, except the URL link, which gives null.
        assertEquals("", bare.getContent());
        assertNull(bare.getUrlHtmlLink());
        assertEquals("", bare.getAttachmentsHtml());
        assertFalse(bare.hasContentImage());
        assertFalse(bare.hasLocation());
        // Without an event block, the start date reads "Not available" while the end date is
        // empty.
        assertEquals("Not available", bare.getEventStartDate(true));
        assertEquals("", bare.getEventEndDate(true));

        JSONObject full = item("event", "2024-05-01T16:00:00");
        full.getJSONObject("object").put("content", "<p>Hi</p>")
                .put("location", new JSONObject().put("geo", new JSONObject().put("latitude", "38.5").put("longitude", "-121.7")))
                .getJSONObject("ucdEdusModel").put("url", "https://a.example/x?a=1&b=2").put("urlDisplayName", "More")
                .put("attachments", new JSONArray().put("https://files.example/docs/guide.pdf"))
                .put("event", new JSONObject().put("location", "Hall").put("startDate", "2024-05-01T17:00:00")
                        .put("endDate", JSONObject.NULL));
        FeedItem event = new FeedItem(full);
        assertEquals(1, event.getFeedItemType());
        assertEquals("<p>Hi</p>", event.getContent());
        // The & in the link's query is written as &amp; inside the href, and urlDisplayName
        // becomes the link text.
        assertEquals("<a href='https://a.example/x?a=1&amp;b=2'>More</a>", event.getUrlHtmlLink());
        // Each attachment link is labelled with the last path segment of its URL.
        assertEquals("Attachments:<br/><a href='https://files.example/docs/guide.pdf'>guide.pdf</a><br/>",
                event.getAttachmentsHtml());
        assertTrue(event.hasLocation());
        // The map link takes the geo latitude and longitude and uses the event's location text as
        // its label.
        assertEquals("<a href='http://maps.google.com/maps?q=38.5,-121.7'>Hall</a>", event.getLocationHtml());
        // A JSON null end date gives an empty string, the same as having no event block.
        assertEquals("", event.getEventEndDate(true));
        assertEquals(2, new FeedItem(item("poll", "2024-05-01T16:00:00")).getFeedItemType());
    }

    @Test
    public void choosesContentImageResolution() throws Exception {
        WifiManager wifi = (WifiManager) MainApplication.getContext().getSystemService(Context.WIFI_SERVICE);
        JSONObject json = item("news", "2024-05-01T16:00:00");
        json.getJSONObject("object").put("contentImage", image("aggiefeed", true));

        // With Wi-Fi on, the high image is chosen, which shows as the /img/h.png path and a width
        // of 800.
        wifi.setWifiEnabled(true);
        FeedItem onWifi = new FeedItem(json);
        // A relative URL from the "aggiefeed" source gets the news host put in front of it.
        assertEquals("https://newsfeed.example/img/h.png", onWifi.getContentImageUrl());
        assertEquals(800, onWifi.getContentImageWidth());

        wifi.setWifiEnabled(false);
        FeedItem mobile = new FeedItem(json);
        assertEquals("https://newsfeed.example/img/n.png", mobile.getContentImageUrl());
        assertEquals(300, mobile.getContentImageHeight());

        // Wi-Fi is still off here, so the preference alone brings back the high image.
        PreferenceService.getInstance().getPreferences().edit().putBoolean("feed_image_resolution", true).commit();
        assertEquals("https://newsfeed.example/img/h.png", new FeedItem(json).getContentImageUrl());

        json.getJSONObject("object").put("contentImage", image("other", false));
        // For any other source the URL is used as given, and since there is no high entry the
        // normal one is taken.
        assertEquals("/img/n.png", new FeedItem(json).getContentImageUrl());
    }

    @Test
    public void showsRelativeTimeAndEventDates() throws Exception {
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        // Each pair is a number of seconds ago and the expected text, rounded down: 90 s gives 1m,
        // 9000 s (2.5 h) gives 2h, 302400 s (3.5 d) gives 3d, and 1296000 s (15 d) gives 2w.
        String[][] ages = {{"90", "1m"}, {"9000", "2h"}, {"302400", "3d"}, {"1296000", "2w"}};
        for (String[] age : ages) {
            String start = now.minusSeconds(Long.parseLong(age[0])).format(SERVER);
            assertEquals(age[1], new FeedItem(item("news", start)).getRelativeTime());
        }
        // Under a minute shows seconds. 20 s is matched as "2" plus any digit, because time passes
        // between writing the start and reading it back.
        assertTrue(new FeedItem(item("news", now.minusSeconds(20).format(SERVER))).getRelativeTime().matches("2\\ds"));

        TimeZone saved = TimeZone.getDefault();
        // Los Angeles is UTC-7 in May, so the server's 17:00 shows as 10:00 AM, and 05:30 the next
        // day shows as 10:30 PM on May 1.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        try {
            JSONObject json = item("event", "2024-05-01T16:00:00");
            json.getJSONObject("object").getJSONObject("ucdEdusModel").put("event",
                    new JSONObject().put("startDate", "2024-05-01T17:00:00").put("endDate", "2024-05-02T05:30:00"));
            FeedItem event = new FeedItem(json);
            assertEquals("05/01/2024 10:00 AM", event.getEventStartDate(true));
            assertEquals("05/01/2024 10:30 PM", event.getEventEndDate(true));
            // With false, the server's text comes back unformatted.
            assertEquals("2024-05-01T17:00:00", event.getEventStartDate(false));
        } finally {
            // The zone is restored even when an assertion fails.
            TimeZone.setDefault(saved);
        }
    }

    /** An item or a source that lacks a required key fails to parse, and its whole answer with it. */
    @Test
    public void itemsAndSourcesMissingARequiredKeyFailToParse() throws Exception {
        JSONObject noIcon = item("news", "2024-05-01T16:00:00");
        // Without the icon key, the constructor is expected to throw JSONException.
        noIcon.remove("icon");
        assertThrows(JSONException.class, () -> new FeedItem(noIcon));
        // This source has an id, a name, a label and an empty activityTypes array, and FeedSource
        // is still expected to reject it with JSONException.
        JSONObject noTypes = new JSONObject().put("sourceId", "s1").put("sourceName", "Campus News")
                .put("sourceLabel", new JSONObject().put("name", "News")).put("activityTypes", new JSONArray());
        assertThrows(JSONException.class, () -> new FeedSource(noTypes));
    }

    /** On a day, an event runs "all day" when under way at its start and still at its end. */
    @Test
    public void eventRunsAllDayOnlyWhenUnderWayAcrossTheDay() throws Exception {
        TimeZone saved = TimeZone.getDefault();
        // In UTC the server times are read as written, so May 10 runs from 00:00 to 24:00.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            Date day = Date.from(Instant.parse("2024-05-10T12:00:00Z"));
            // Starts the day before and ends the day after, so it is under way at both ends of May
            // 10.
            assertTrue(event("event", "2024-05-09T18:00:00", "2024-05-11T02:00:00", null).isEventOnDay(day));
            // A null end counts as still running, so an event that began the day before covers the
            // day.
            assertTrue(event("event", "2024-05-09T18:00:00", JSONObject.NULL, null).isEventOnDay(day));
            // Starting at 18:00 on the day itself and running past midnight is also expected to
            // count.
            assertTrue(event("event", "2024-05-10T18:00:00", "2024-05-11T02:00:00", null).isEventOnDay(day));
            // Starts and ends within the morning, so it does not count.
            assertFalse(event("event", "2024-05-10T09:00:00", "2024-05-10T10:00:00", null).isEventOnDay(day));
            // Ended the day before.
            assertFalse(event("event", "2024-05-08T18:00:00", "2024-05-09T02:00:00", null).isEventOnDay(day));
            // Falls on a different date entirely.
            assertFalse(event("event", "2025-01-05T09:00:00", "2025-01-05T10:00:00", null).isEventOnDay(day));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    /** A recycled row shows the new item's content and end date, though its item before had none. */
    @Test
    public void recycledRowsShowTheNewItemsContentAndEndDate() throws Exception {
        // A plain Activity gives the adapter a context to inflate rows from the notification
        // layout.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FeedItemAdapter adapter = new FeedItemAdapter(activity, R.layout.list_item_feed_notification, List.of(
                event("event", "2024-05-01T16:00:00", JSONObject.NULL, null),
                event("event", "2024-05-01T16:00:00", "2024-05-01T18:00:00", "Free entry."),
                event("notification", "2024-05-01T16:00:00", JSONObject.NULL, null),
                event("notification", "2024-05-01T16:00:00", JSONObject.NULL, "Check your pass time.")));
        // Item 0 has no end date, so its row hides the end date view; that row is then passed back
        // in as convertView.
        View row = adapter.getView(0, null, null);
        assertEquals(View.GONE, row.findViewById(R.id.list_item_feed_event_end_date).getVisibility());
        // Reusing item 0's row for item 1 checks that views hidden before are shown again when the
        // new item has content and an end.
        row = adapter.getView(1, row, null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.list_item_feed_content).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.list_item_feed_event_end_date).getVisibility());
        // When the end date is shown, the start date view is expected to have no bottom padding.
        assertEquals(0, row.findViewById(R.id.list_item_feed_event_start_date).getPaddingBottom());

        // The row of item 2, a notification without content, is recycled for item 3, whose content
        // must then be visible.
        row = adapter.getView(3, adapter.getView(2, null, null), null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.list_item_feed_content).getVisibility());
    }
}
