/*
 * Opens each of four drawer web sections in turn on one MainActivity and checks the action bar
 * title, the loading toast and the URL its WebView loaded. It then reports a host lookup error
 * through that WebView's own client and checks that the offline HTML page names the section and
 * that an error toast follows.
 */
package edu.bramebex.mobile.aggie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import edu.bramebex.mobile.aggie.activities.MainActivity;

/**
 * The web sections: each loads its site, and a load error shows the offline page with a toast.
 */
public class WebSectionTest extends AppTestSupport {

    @Test
    public void webSectionsLoadTheirSitesAndShowOfflinePageOnError() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each row holds the drawer title's string resource, the WebView id, the expected URL and
        // the name the offline page must mention.
        Object[][] sections = {
                {R.string.drawer_item_title_courses, R.id.courses_web_view, "https://my.bramebex.edu/schedulebuilder/index.cfm?sb", "Schedule Builder"},
                {R.string.drawer_item_title_email, R.id.email_web_view, "https://mail.bramebex.edu", "email"},
                {R.string.drawer_item_title_canvas, R.id.canvas_web_view, "https://canvas.bramebex.edu", "Canvas"},
                {R.string.drawer_item_title_aggie_dish, R.id.aggie_dish_web_view, "https://housing.university.example/dining", "Aggie Dish"},
        };
        // Sections share one activity, so the latest toast always belongs to the section just
        // opened.
        for (Object[] section : sections) {
            openSection(activity, activity.getString((Integer) section[0]));
            assertEquals(activity.getString((Integer) section[0]), activity.getSupportActionBar().getTitle().toString());
            assertEquals("Loading\u2026", ShadowToast.getTextOfLatestToast());
            WebView web = activity.findViewById((Integer) section[1]);
            assertEquals(section[2], shadowOf(web).getLastLoadedUrl());

            WebViewClient client = shadowOf(web).getWebViewClient();
            // The four-argument onReceivedError is called directly, with the failing URL equal to
            // the one that was loaded.
            client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", (String) section[2]);
            // Holds the content last given to the WebView through loadData.
            ShadowWebView.LoadData offline = shadowOf(web).getLastLoadData();
            assertEquals("text/html", offline.mimeType);
            // offline.data is passed as the message, so a failing check prints the page.
            assertTrue(offline.data, offline.data.contains("Unable to access ") && offline.data.contains((String) section[3]));
            assertEquals("Could not load data.", ShadowToast.getTextOfLatestToast());
        }
    }
}
