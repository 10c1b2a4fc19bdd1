package edu.bramebex.mobile.aggie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import edu.bramebex.mobile.aggie.activities.MainActivity;
import edu.bramebex.mobile.aggie.activities.ResourceDetailActivity;
import edu.bramebex.mobile.aggie.feed.FeedSection;
import edu.bramebex.mobile.aggie.feed.ResourceItem;
import edu.bramebex.mobile.aggie.fragments.ResourceListFragment;
import edu.bramebex.mobile.aggie.service.PreferenceService;

/**
 * The drawer's Resources section: the directory by section, from the server and from the cache, and
 * a resource's detail with call, website and add-contact.
 */
public class ResourceTest extends AppTestSupport {

    /** Starts MainActivity, opens the drawer section titled titleRes and returns the activity. */
    static MainActivity openSection(ActivityController<MainActivity> controller, int titleRes) {
        MainActivity activity = controller.setup().get();
        select(activity, titleRes);
        return activity;
    }

    /** Taps the drawer row titled titleRes and waits for its section in the container. */
    static void select(MainActivity activity, int titleRes) {
        ListView drawer = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        Fragment before = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((FeedSection) drawer.getAdapter().getItem(i)).getSectionName().equals(activity.getString(titleRes))) {
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
            }
        }
        waitFor("the section", () -> activity.getSupportFragmentManager().findFragmentById(R.id.container) != before);
    }

    private static ListFragment resourceList(MainActivity activity) {
        ListFragment list = (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        waitFor("the resource rows", () -> list.getListAdapter() != null && list.getListAdapter().getCount() > 0);
        return list;
    }

    /** The shown rows as "# Section" for headers and "name: content" for resources. */
    private static String rows(ListAdapter adapter) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            ResourceItem item = (ResourceItem) adapter.getItem(i);
            out.append(item.getIsResourceListSectionHeader() ? "# " + item.getResourceSection()
                    : item.getName() + ": " + item.getContent()).append('\n');
        }
        return out.toString();
    }

    private static String unreachableServer() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    /** The next activity started by activity, past the feed's location permission request. */
    static Intent nextStarted(android.app.Activity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && intent.getAction() != null && intent.getAction().endsWith("REQUEST_PERMISSIONS"));
        return intent;
    }

    /** Lets some app (a dialer, contacts, a browser) handle each intent. */
    private static void resolvable(Intent... intents) {
        for (Intent intent : intents) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "handler";
            info.activityInfo.name = "Handler";
            shadowOf(MainApplication.getContext().getPackageManager()).addResolveInfoForIntent(intent, info);
        }
    }

    private static final String DIRECTORY = "# Health\n"
            + "Student Health Center: 555-010-0100\n"
            + "Health Portal: https://health.campus.example\n"
            + "# Safety\n"
            + "Campus Police: 555-010-0111\n"
            + "Safety Escort: https://safety.campus.example/escort\n";

    @Test
    public void directoryBySectionWithDetailsAndFromTheCacheWhenTheServerIsUnreachable() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = openSection(controller, R.string.drawer_item_title_resources);
        ListFragment list = resourceList(activity);
        assertEquals(DIRECTORY, rows(list.getListAdapter()));
        assertEquals("Resources", activity.getSupportActionBar().getTitle().toString());
        list.getListView().performItemClick(null, 0, 0);
        assertEquals(null, nextStarted(activity));

        list.getListView().performItemClick(null, 1, 1);
        Intent detailIntent = nextStarted(activity);
        assertEquals(ResourceDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:5550100100"));
        Intent insert = new Intent(Intent.ACTION_INSERT).setType(ContactsContract.Contacts.CONTENT_TYPE);
        Intent site = new Intent(Intent.ACTION_VIEW, Uri.parse("https://health.campus.example"));
        resolvable(dial, insert, site);
        ResourceDetailActivity detail = Robolectric.buildActivity(ResourceDetailActivity.class, detailIntent).setup().get();
        assertEquals("Student Health Center", ((TextView) detail.findViewById(R.id.resource_detail_contact_header)).getText().toString());
        TextView number = detail.findViewById(R.id.resource_detail_contact_number);
        assertEquals("555-010-0100", number.getText().toString());
        number.performClick();
        assertTrue(dial.filterEquals(shadowOf(detail).getNextStartedActivity()));
        shadowOf(detail).clickMenuItem(R.id.action_resource_detail_contact_create);
        Intent contact = shadowOf(detail).getNextStartedActivity();
        assertTrue(insert.filterEquals(contact));
        assertEquals("Student Health Center", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("555-010-0100", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        list.getListView().performItemClick(null, 2, 2);
        ResourceDetailActivity link = Robolectric.buildActivity(ResourceDetailActivity.class, nextStarted(activity)).setup().get();
        assertTrue(site.filterEquals(shadowOf(link).getNextStartedActivity()));
        assertTrue(link.isFinishing());

        controller.pause().stop().destroy();
        PreferenceService.getInstance().getPreferences().edit().putString("server", unreachableServer()).commit();
        MainActivity second = openSection(Robolectric.buildActivity(MainActivity.class), R.string.drawer_item_title_resources);
        assertEquals(DIRECTORY, rows(resourceList(second).getListAdapter()));
    }

    @Test
    public void failingRequestWithEmptyCacheShowsErrorToast() throws Exception {
        PreferenceService.getInstance().getPreferences().edit().putString("server", unreachableServer()).commit();
        MainActivity activity = openSection(Robolectric.buildActivity(MainActivity.class), R.string.drawer_item_title_resources);
        waitFor("the error toast", () -> ShadowToast.showedToast("Can't load data. Check your connection."));
        assertEquals(null, ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).getListAdapter());
    }

    @Test
    public void sectionHeadersOneBeforeEachSectionInOrder() throws Exception {
        ResourceListFragment fragment = ResourceListFragment.newInstance(8);
        Field list = ResourceListFragment.class.getDeclaredField("mResourceList");
        Method insert = ResourceListFragment.class.getDeclaredMethod("insertSectionHeaders");
        list.setAccessible(true);
        insert.setAccessible(true);
        List<ResourceItem> items = new ArrayList<>();
        for (String section : new String[] {"Health", "Safety", "Safety", "Safety", "Transit", "Visitors"}) {
            items.add(new ResourceItem(new JSONObject().put("ordinal", 1).put("name", "r").put("info", "i").put("kind", "phone")
                    .put("content", section.substring(0, 1)).put("resourceSection", section).put("resourceSectionOrd", 1)));
        }
        list.set(fragment, items);
        insert.invoke(fragment);
        StringBuilder shown = new StringBuilder();
        for (ResourceItem item : items) {
            shown.append(item.getIsResourceListSectionHeader() ? "#" + item.getResourceSection() + " " : item.getContent() + " ");
        }
        assertEquals("#Health H #Safety S S S #Transit T #Visitors V ", shown.toString());

        list.set(fragment, new ArrayList<ResourceItem>());
        insert.invoke(fragment);
        assertEquals(0, ((List<?>) list.get(fragment)).size());
    }
}
