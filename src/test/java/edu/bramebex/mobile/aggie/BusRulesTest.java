/*
 * Exercises BusService, BusRoute and DataSource directly, below the list screens. Service records
 * cached through cacheBusServices decide getCurrentServiceId, and a route whose services all miss
 * today opens its map on its first service. Predictions are parsed from gzipped XML served by a
 * local HttpServer, shape strings become paths and bounds, and a version-1 database file is
 * upgraded when favourites are read. Service IDs and predictions arrive through callbacks that
 * fetch waits on, and favourites through read.
 */
package edu.bramebex.mobile.aggie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLngBounds;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import edu.bramebex.mobile.aggie.activities.BusRouteDetailActivity;
import edu.bramebex.mobile.aggie.feed.BusPredictions;
import edu.bramebex.mobile.aggie.feed.BusRoute;
import edu.bramebex.mobile.aggie.feed.BusStop;
import edu.bramebex.mobile.aggie.service.BusService;
import edu.bramebex.mobile.aggie.service.DbService;

/**
 * The rules under the bus screens: today's service, the predictions feed, route shapes and the
 * upgrade of an older favourites table.
 */
public class BusRulesTest extends AppTestSupport {

    /**
     * One day in milliseconds, used to format yesterday's and tomorrow's yyyyMMdd strings from the
     * current time.
     */
    private static final long DAY = 86400000L;

    @Test
    public void todaysServiceFromExceptionsWeekdaysAndDates() throws Exception {
        SimpleDateFormat ymd = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String today = ymd.format(new Date());
        String yesterday = ymd.format(new Date(System.currentTimeMillis() - DAY));
        String tomorrow = ymd.format(new Date(System.currentTimeMillis() + DAY));
        // The lower-case English weekday name matches the monday to sunday keys that service()
        // writes, so weekly runs today only through its own weekday flag.
        String weekday = new SimpleDateFormat("EEEE", Locale.US).format(new Date()).toLowerCase(Locale.US);
        // Each service brackets today differently: off has no days, extra adds today as a true
        // exception, cancelled runs every day but excepts today, weekly runs on today's weekday,
        // ended stopped yesterday, future starts tomorrow, and oneday starts and ends today.
        JSONObject services = new JSONObject()
                .put("off", service(yesterday, tomorrow, false, null, false))
                .put("extra", service(yesterday, tomorrow, false, today, true))
                .put("cancelled", service(yesterday, tomorrow, true, today, false))
                .put("weekly", service(yesterday, tomorrow, false, null, false).put(weekday, true))
                .put("ended", service(yesterday, yesterday, true, null, false))
                .put("future", service(tomorrow, tomorrow, true, null, false))
                .put("oneday", service(today, today, true, null, false));
        BusService.getInstance().cacheBusServices(services);

        // An adding exception beats a service with no days, and a weekday flag is enough. A date
        // range that excludes today gives an empty string even with every day set, while a one-day
        // range of today counts.
        assertEquals("extra", serviceOf("off", "extra"));
        assertEquals("weekly", serviceOf("cancelled", "weekly"));
        assertEquals("", serviceOf("ended", "future"));
        assertEquals("oneday", serviceOf("oneday", "ended"));

        // With no service running today a route's map falls back to its first service, whose
        // stops show even without a shape.
        JSONObject stops = new JSONObject().put("22000", new JSONObject("{\"name\":\"North Terminal\",\"lat\":38.544,\"lng\":-121.762}"))
                .put("22001", new JSONObject("{\"name\":\"Student Union\",\"lat\":38.542,\"lng\":-121.75}"));
        // ended lists stop 22000_ar and has no shape, while future has a shape and lists 22001.
        // Seeing North Terminal without Student Union shows the map chose ended and that the _ar
        // suffix still finds stop 22000.
        JSONObject routeServices = new JSONObject()
                .put("ended", new JSONObject()
                        .put("stops", new JSONArray("[\"22000_ar\"]")).put("trips", new JSONArray()))
                .put("future", new JSONObject().put("shape", "38.544,-121.762+38.542,-121.75")
                        .put("stops", new JSONArray("[\"22001\"]")).put("trips", new JSONArray()));
        BusService.getInstance().cacheBusRoutes(List.of(new BusRoute("Q", "Quiet Line", "000000", routeServices)));
        BusService.getInstance().cacheBusStops(stops);
        // The route is picked by the bus_route_name extra, so Q must already be cached with its
        // stops before setup.
        ActivityController<BusRouteDetailActivity> shown = Robolectric.buildActivity(BusRouteDetailActivity.class,
                new Intent().putExtra("bus_route_name", "Q")).setup();
        BusRouteDetailActivity map = shown.get();
        waitFor("the route's stops", () -> texts(map).contains("North Terminal"));
        assertFalse(texts(map).contains("Student Union"));
        shown.pause().stop().destroy();
    }

    @Test
    public void predictionsFromTheFeed() throws Exception {
        // A one-element array lets the handler lambda read a body the test changes between
        // requests, since a lambda may capture only effectively final locals.
        String[] xml = new String[1];
        // Port 0 takes any free port, which is read back through getAddress when the server URL is
        // set.
        HttpServer feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        feed.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Closing the gzip stream in try-with-resources writes its trailer before body.size()
            // is taken, and that compressed size is the length sent below.
            try (GZIPOutputStream gzip = new GZIPOutputStream(body)) {
                gzip.write(xml[0].getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            exchange.sendResponseHeaders(200, body.size());
            exchange.getResponseBody().write(body.toByteArray());
            exchange.close();
        });
        feed.start();
        try {
            useServer("http://127.0.0.1:" + feed.getAddress().getPort());
            // Element names vary in case, one prediction has seconds but no minutes, and the
            // message text is escaped. The assertions show matching that ignores case, the last
            // direction title kept, null for missing minutes, and entities and accented text
            // decoded.
            xml[0] = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><body><predictions routeTag=\"A\">"
                    + "<direction title=\"To North Terminal\"><prediction minutes=\"2\"/></direction>"
                    + "<Direction title=\"To Downtown Depot\"><PREDICTION minutes=\"4\"/><prediction seconds=\"9\"/></Direction>"
                    + "<message text=\"Stop moved &amp; &lt;b&gt;closed&lt;/b&gt; – d\u00e9tour\"/></predictions></body>";
            BusPredictions found = predictions("22001");
            assertEquals("To Downtown Depot", found.getDirection());
            assertEquals(Arrays.asList("2", "4", null), found.getPredictions());
            assertEquals(List.of("Stop moved & <b>closed</b> – d\u00e9tour"), found.getMessages());

            // A well-formed Error reply still reaches onSuccess, with a null direction and empty
            // lists, because a null result would fail on getDirection.
            xml[0] = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><body><Error shouldRetry=\"false\">no stop</Error></body>";
            found = predictions("22002");
            assertNull(found.getDirection());
            assertTrue(found.getPredictions().isEmpty() && found.getMessages().isEmpty());

            // The unclosed direction and predictions elements make the XML malformed, so the
            // callback gets onError and predictions returns null.
            xml[0] = "<body><predictions><direction title=\"x\"></body>";
            assertNull(predictions("22003"));
        } finally {
            // A delay of 0 frees the port at once, even after a failed assertion.
            feed.stop(0);
        }
    }

    @Test
    public void routeShapeToPathsAndBounds() throws Exception {
        // The shape holds two paths split by ';' with points joined by '+' as lat,lng. Skipping
        // oops and the three-number 1,2,3 leaves four points, giving latitudes 38.45 to 38.60 and
        // longitudes -121.80 to -121.65.
        JSONObject services = new JSONObject().put("wk", new JSONObject()
                .put("shape", "38.50,-121.70+38.60,-121.80;38.55,-121.75+oops+1,2,3+38.45,-121.65"));
        BusRoute route = new BusRoute("A", "Campus / Downtown", "C62828", services);

        assertEquals(2, route.getPaths("wk").size());
        LatLngBounds bounds = route.getBounds("wk");
        assertEquals(38.45, bounds.southwest.latitude, 1e-9);
        assertEquals(-121.80, bounds.southwest.longitude, 1e-9);
        assertEquals(38.60, bounds.northeast.latitude, 1e-9);
        assertEquals(-121.65, bounds.northeast.longitude, 1e-9);

        // A shape with no valid point gives null bounds, yet its single segment still counts as
        // one path.
        BusRoute pointless = new BusRoute("B", "", "C62828", new JSONObject().put("wk", new JSONObject().put("shape", "oops")));
        assertNull(pointless.getBounds("wk"));
        assertEquals(1, pointless.getPaths("wk").size());
    }

    @Test
    public void favouritesKeptWhenAVersion1DatabaseIsUpgraded() throws Exception {
        // The old file is written at the app's own database path, so reading favourites afterwards
        // has to open and upgrade it.
        File file = MainApplication.getContext().getDatabasePath("aggiemobile.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
        // In the version-1 layout, favourites store lat and lng as JSON strings, and a separate
        // bus_stop table keys its rows with an s prefix.
        v1.execSQL("create table bus_favorite_stop(_id text primary key, bus_route_name text not null, json text)");
        v1.execSQL("create table bus_stop(_id text primary key, bus_line_name text, json text)");
        v1.execSQL("insert into bus_favorite_stop values (?, ?, ?)",
                new Object[] {"22002", "A", "{\"name\":\"Main Library\",\"lat\":\"38.5395\",\"lng\":\"-121.749\"}"});
        v1.execSQL("insert into bus_stop values (?, ?, ?)",
                new Object[] {"s22003", "A", "{\"name\":\"Downtown Depot\",\"lat\":38.5445,\"lng\":-121.73}"});
        // The user_version of 1 is what marks the file as the old schema.
        v1.setVersion(1);
        v1.close();

        // The first read opens and upgrades the file, and the second must still see exactly two
        // rows.
        favourites();
        List<BusStop> kept = favourites();
        assertEquals(2, kept.size());
        List<String> seen = new ArrayList<>();
        for (BusStop stop : kept) {
            seen.add(stop.getRouteName() + " " + stop.getId() + " " + stop.getDescription() + " " + stop.getLatLng().latitude);
        }
        // Both the favourite with string coordinates and the bus_stop row come back, the latter as
        // 22003 without its prefix; seen is passed as the message so a failure prints what was
        // read.
        assertTrue(seen.toString(), seen.containsAll(List.of("A 22002 Main Library 38.5395", "A 22003 Downtown Depot 38.5445")));
    }

    /**
     * Builds one service record with start and end dates, an exceptions object mapping at most one
     * date to exception, and every weekday key set to allDays.
     */
    private static JSONObject service(String start, String end, boolean allDays, String exceptionDay, boolean exception)
            throws Exception {
        JSONObject s = new JSONObject().put("start", start).put("end", end)
                .put("exceptions", exceptionDay == null ? new JSONObject() : new JSONObject().put(exceptionDay, exception));
        for (String day : new String[] {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"}) {
            s.put(day, allDays);
        }
        return s;
    }

    private static String serviceOf(String... ids) {
        // The IDs go into a JSONArray in the given order, and the result is the service ID passed
        // to the callback.
        return fetch(callback -> BusService.getInstance().getCurrentServiceId(new JSONArray(List.of(ids)), callback));
    }

    /** The parsed predictions for route A at the stop, or null after onError. */
    private static BusPredictions predictions(String stopId) {
        return fetch(callback -> BusService.getInstance().getBusPrediction("A", stopId, callback));
    }

    private static List<BusStop> favourites() {
        return read(DbService.getInstance().getDataSource()::getBusFavoriteStops, stop -> stop);
    }
}
