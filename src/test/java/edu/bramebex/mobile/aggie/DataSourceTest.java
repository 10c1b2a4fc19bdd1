/*
 * Writes through DataSource and reads the data back through its callback getters, with read
 * mapping each row to a string for comparison. Writing resources or campus locations replaces all
 * earlier rows. The event cache is filled from the public feed loaded through FeedService, then
 * checked by label, start-time order, offset and limit.
 */
package edu.bramebex.mobile.aggie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import edu.bramebex.mobile.aggie.data.DataSource;
import edu.bramebex.mobile.aggie.feed.CampusLocation;
import edu.bramebex.mobile.aggie.feed.FeedItem;
import edu.bramebex.mobile.aggie.feed.ResourceItem;
import edu.bramebex.mobile.aggie.service.CallbackAdapter;
import edu.bramebex.mobile.aggie.service.DbService;
import edu.bramebex.mobile.aggie.service.FeedService;

/**
 * What DataSource writes comes back from its reads: resources without header rows, campus locations
 * by category, and happening-today events by label.
 */
public class DataSourceTest extends AppTestSupport {

    private DataSource db;

    @Before
    public void openDataSource() {
        // A fresh reference is taken before each test from DbService's single instance.
        db = DbService.getInstance().getDataSource();
    }

    private static ResourceItem resource(String section, String name) throws Exception {
        // Every field except section and name is fixed, so rows differ only by those two.
        return new ResourceItem(new JSONObject().put("ordinal", 1).put("name", name).put("info", "i").put("kind", "phone")
                .put("content", "555").put("resourceSection", section).put("resourceSectionOrd", 1));
    }

    @Test
    public void resourcesComeBackWithoutTheirHeaderRows() throws Exception {
        // Section-only ResourceItems act as headers; the read returns just the three named rows.
        db.replaceResources(Arrays.asList(new ResourceItem("Health"), resource("Health", "Clinic"),
                resource("Health", "Pharmacy"), new ResourceItem("Safety"), resource("Safety", "Police")));
        assertEquals(Arrays.asList("Health/Clinic", "Health/Pharmacy", "Safety/Police"),
                read(db::getResources, r -> r.getResourceSection() + "/" + r.getName()));

        // A second replace removes every earlier resource, the Health rows included.
        db.replaceResources(Arrays.asList(new ResourceItem("Safety"), resource("Safety", "Escort")));
        assertEquals(Arrays.asList("Safety/Escort"), read(db::getResources, r -> r.getResourceSection() + "/" + r.getName()));
    }

    @Test
    public void campusLocationsComeBackByCategoryAndAreReplaced() throws Exception {
        db.replaceCampusLocations(Arrays.asList(
                new CampusLocation("Libraries", new JSONObject().put("name", "Main Library").put("icon", "book")
                        .put("lat", "38.5").put("lng", "-121.7")),
                new CampusLocation("Dining", new JSONObject().put("name", "Dining Commons").put("icon", "res_dining")
                        .put("lat", "38.6").put("lng", "-121.8"))));
        // Rows come back with Dining before Libraries, the reverse of the order written, with each
        // lat and lng joined by getLatLngString.
        assertEquals(Arrays.asList("Dining/Dining Commons/38.6,-121.8", "Libraries/Main Library/38.5,-121.7"),
                read(db::getCampusLocations, l -> l.getCategory() + "/" + l.getName() + "/" + l.getLatLngString()));

        // An empty list clears every location, and the read then yields an empty list.
        db.replaceCampusLocations(new ArrayList<CampusLocation>());
        assertEquals(new ArrayList<String>(), read(db::getCampusLocations, CampusLocation::getName));
    }

    @Test
    public void happeningTodayCacheReturnsTheLabelsEventsByStartTime() {
        List<FeedItem> feed = new ArrayList<>();
        // Offset 0, limit 50 and an empty filter are used; onError fails the test instead of
        // leaving the wait to run out.
        FeedService.getInstance().getPublicActivities(0, 50, "", new CallbackAdapter<FeedItem>() {
            @Override
            public void onError() {
                fail("the stand-in's feed did not load");
            }

            @Override
            public void onSuccess(List<FeedItem> items) {
                feed.addAll(items);
            }
        });
        waitFor("the public feed", () -> !feed.isEmpty());

        FeedItem sculpture = null;
        FeedItem lunch = null;
        // The whole feed is scanned, so if a title repeats, the later item is kept.
        for (FeedItem item : feed) {
            sculpture = item.getTitle().equals("Sculpture exhibition") ? item : sculpture;
            lunch = item.getTitle().equals("Faculty research lunch") ? item : lunch;
        }

        // all and academic are saved through saveHFeedItems and stream through saveSFeedItems; the
        // empty read for stream shows getEventFeedItems returns only rows saved the first way.
        db.saveHFeedItems(feed, "all", true);
        db.saveHFeedItems(Arrays.asList(lunch), "academic", true);
        db.saveSFeedItems(feed, "stream", true);
        assertEquals(Arrays.asList("Sculpture exhibition", "Spring concert", "Faculty research lunch", "Basketball home game"),
                read(l -> db.getEventFeedItems(0, 50, "all", l), FeedItem::getTitle));
        // Offset 1 with limit 2 skips the first event in start-time order and returns the next
        // two.
        assertEquals(Arrays.asList("Spring concert", "Faculty research lunch"),
                read(l -> db.getEventFeedItems(1, 2, "all", l), FeedItem::getTitle));
        assertEquals(Arrays.asList("Faculty research lunch"), read(l -> db.getEventFeedItems(0, 50, "academic", l), FeedItem::getTitle));
        assertEquals(new ArrayList<String>(), read(l -> db.getEventFeedItems(0, 50, "stream", l), FeedItem::getTitle));

        // Saving just the sculpture under all leaves only it, so a save replaces that label's
        // earlier rows.
        db.saveHFeedItems(Arrays.asList(sculpture), "all", true);
        assertEquals(Arrays.asList("Sculpture exhibition"), read(l -> db.getEventFeedItems(0, 50, "all", l), FeedItem::getTitle));
    }
}
