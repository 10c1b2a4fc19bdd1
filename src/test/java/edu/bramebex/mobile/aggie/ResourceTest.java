/*
 * Tests the drawer's Resources section. openResources runs setup on a controller the caller keeps,
 * so the first test can tear that activity down and start a new one with the server unreachable.
 * resourceList waits for rows, and rows renders them as text for comparison with DIRECTORY.
 * resolvable registers a handler for each outside intent before a detail screen is built, so those
 * intents resolve in the package manager. The tests cover the directory and its detail actions,
 * the cached list, the error with nothing cached, and section headers inserted by calling the
 * fragment's private method through reflection.
 */
package edu.bramebex.mobile.aggie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import edu.bramebex.mobile.aggie.activities.MainActivity;
import edu.bramebex.mobile.aggie.activities.ResourceDetailActivity;
import edu.bramebex.mobile.aggie.feed.ResourceItem;
import edu.bramebex.mobile.aggie.fragments.ResourceListFragment;

/**
 * The drawer's Resources section: the directory by section, from the server and from the cache, and
 * a resource's detail with call, website and add-contact.
 */
public class ResourceTest extends AppTestSupport {

    /** Starts MainActivity and opens the drawer's Resources section. */
    private static MainActivity openResources(ActivityController<MainActivity> controller) {
        // Setup is run on the caller's controller rather than a new one, so that the caller can
        // later pause, stop and destroy this same activity.
        MainActivity activity = controller.setup().get();
        openSection(activity, activity.getString(R.string.drawer_item_title_resources));
        return activity;
    }

    private static ListFragment resourceList(MainActivity activity) {
        // Assumes the Resources section is a ListFragment; the wait for rows follows because they
        // arrive after the section opens.
        ListFragment list = (ListFragment) section(activity);
        waitFor("the resource rows", () -> count(list) > 0);
        return list;
    }

    /** The shown rows as "# Section" for headers and "name: content" for resources. */
    private static String rows(ListAdapter adapter) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            ResourceItem item = (ResourceItem) adapter.getItem(i);
            // Headers and resources are told apart by the item's own header flag, not by their
            // place in the list.
            out.append(item.getIsResourceListSectionHeader() ? "# " + item.getResourceSection()
                    : item.getName() + ": " + item.getContent()).append('\n');
        }
        return out.toString();
    }

    /** Lets some app (a dialer, contacts, a browser) handle each intent. */
    private static void resolvable(Intent... intents) {
        for (Intent intent : intents) {
            // Each intent gets its own ResolveInfo with a made-up package and class, enough for
            // the package manager to report a handler.
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "handler";
            info.activityInfo.name = "Handler";
            shadowOf(MainApplication.getContext().getPackageManager()).addResolveInfoForIntent(intent, info);
        }
    }

    /**
     * Two sections with two resources each; with headers counted, row 0 is the Health header, row
     * 1 the health center's phone and row 2 the portal's link.
     */
    private static final String DIRECTORY = "# Health\n"
            + "Student Health Center: 555-010-0100\n"
            + "Health Portal: https://health.campus.example\n"
            + "# Safety\n"
            + "Campus Police: 555-010-0111\n"
            + "Safety Escort: https://safety.campus.example/escort\n";

    @Test
    public void directoryBySectionWithDetailsAndFromTheCacheWhenTheServerIsUnreachable() throws Exception {
        // Kept so that this first activity can be destroyed before the second start.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = openResources(controller);
        ListFragment list = resourceList(activity);
        assertEquals(DIRECTORY, rows(list.getListAdapter()));
        assertEquals("Resources", activity.getSupportActionBar().getTitle().toString());
        click(list.getListView(), 0);
        // Row 0 is a header, and clicking it starts nothing.
        assertEquals(null, nextStarted(activity));

        click(list.getListView(), 1);
        Intent detailIntent = started(activity, ResourceDetailActivity.class);
        // The shown number "555-010-0100" is dialed as "tel:5550100100", with its dashes dropped.
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:5550100100"));
        Intent insert = new Intent(Intent.ACTION_INSERT).setType(ContactsContract.Contacts.CONTENT_TYPE);
        Intent site = new Intent(Intent.ACTION_VIEW, Uri.parse("https://health.campus.example"));
        // Registered before the detail activity is built, since the checks below expect these
        // intents to be started.
        resolvable(dial, insert, site);
        ResourceDetailActivity detail = Robolectric.buildActivity(ResourceDetailActivity.class, detailIntent).setup().get();
        assertEquals("Student Health Center", ((TextView) detail.findViewById(R.id.resource_detail_contact_header)).getText().toString());
        TextView number = detail.findViewById(R.id.resource_detail_contact_number);
        assertEquals("555-010-0100", number.getText().toString());
        number.performClick();
        // filterEquals compares action, data, type, class and categories but not extras, so the
        // contact's extras are checked one by one below.
        assertTrue(dial.filterEquals(shadowOf(detail).getNextStartedActivity()));
        shadowOf(detail).clickMenuItem(R.id.action_resource_detail_contact_create);
        Intent contact = shadowOf(detail).getNextStartedActivity();
        assertTrue(insert.filterEquals(contact));
        assertEquals("Student Health Center", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("555-010-0100", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        // Row 2 is a link resource: its detail starts the browser on the site's address and then
        // finishes itself.
        click(list.getListView(), 2);
        ResourceDetailActivity link = Robolectric.buildActivity(ResourceDetailActivity.class, nextStarted(activity)).setup().get();
        assertTrue(site.filterEquals(shadowOf(link).getNextStartedActivity()));
        assertTrue(link.isFinishing());

        // The first activity is destroyed before the second is built, so the second can only get
        // the list from what was stored.
        controller.pause().stop().destroy();
        useServer(unreachableServer());
        MainActivity second = openResources(Robolectric.buildActivity(MainActivity.class));
        // With the server unreachable, the same text coming back shows that the cached copy is
        // being used.
        assertEquals(DIRECTORY, rows(resourceList(second).getListAdapter()));
        // Only the stored list's own refresh goes to the server, and its failure shows no error.
        runFor(1000);
        assertFalse(ShadowToast.showedToast("Can't load data. Check your connection."));
    }

    @Test
    public void failingRequestWithEmptyCacheShowsErrorToast() throws Exception {
        // Nothing has been cached in this test, so the failure has no stored list to fall back on.
        useServer(unreachableServer());
        MainActivity activity = openResources(Robolectric.buildActivity(MainActivity.class));
        // The toast comes after the failed request, not during setup, hence the wait.
        waitFor("the error toast", () -> ShadowToast.showedToast("Can't load data. Check your connection."));
        // With nothing to show, no adapter is set at all, rather than an empty one.
        assertEquals(null, ((ListFragment) section(activity)).getListAdapter());
    }

    @Test
    public void sectionHeadersOneBeforeEachSectionInOrder() throws Exception {
        ResourceListFragment fragment = ResourceListFragment.newInstance(8);
        // mResourceList and insertSectionHeaders are private, so they are reached through
        // reflection and opened with setAccessible.
        Field list = ResourceListFragment.class.getDeclaredField("mResourceList");
        Method insert = ResourceListFragment.class.getDeclaredMethod("insertSectionHeaders");
        list.setAccessible(true);
        insert.setAccessible(true);
        List<ResourceItem> items = new ArrayList<>();
        // Sections are given in order, with Safety three times in a row; each item's content is
        // its section's first letter, so the output shows which section each row belongs to.
        for (String section : new String[] {"Health", "Safety", "Safety", "Safety", "Transit", "Visitors"}) {
            items.add(new ResourceItem(new JSONObject().put("ordinal", 1).put("name", "r").put("info", "i").put("kind", "phone")
                    .put("content", section.substring(0, 1)).put("resourceSection", section).put("resourceSectionOrd", 1)));
        }
        list.set(fragment, items);
        // Headers are inserted into the very list that was set, which is why items is read below
        // and not the field.
        insert.invoke(fragment);
        StringBuilder shown = new StringBuilder();
        for (ResourceItem item : items) {
            shown.append(item.getIsResourceListSectionHeader() ? "#" + item.getResourceSection() + " " : item.getContent() + " ");
        }
        // One header comes before each run of a section: Safety gets a single header for its three
        // rows.
        assertEquals("#Health H #Safety S S S #Transit T #Visitors V ", shown.toString());

        // An empty list stays empty: no header is added when there are no items.
        list.set(fragment, new ArrayList<ResourceItem>());
        insert.invoke(fragment);
        assertEquals(0, ((List<?>) list.get(fragment)).size());
    }
}
