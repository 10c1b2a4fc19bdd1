/*
 * Stand-in for the campus servers, for tests and the start; not the real service.
 *
 * Transit answers computed from campus-transit.json: the service JSON (app-api.example), and the
 * predictions and vehicle locations XML (retro.umoiq.com, gzipped). A route's trips leave its
 * first stop every "every" minutes from "first" to "last" (local times) and reach each stop
 * "minutes" later; the shape joins its stops. Predictions and vehicles use the server's clock and
 * zone (set with -Duser.timezone), and the services that run today by dates, weekdays and exceptions.
 */
package edu.bramebex.mobile.aggie.stub;

import static edu.bramebex.mobile.aggie.stub.CampusServer.json;
import static edu.bramebex.mobile.aggie.stub.CampusServer.one;

import edu.bramebex.mobile.aggie.stub.CampusServer.Reply;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Transit {

    private static final String[] DAYS = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};
    private static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyyMMdd");

    private final JSONObject data;

    Transit(JSONObject data) {
        this.data = data;
    }

    private JSONObject find(String list, String id) throws Exception {
        JSONArray all = data.getJSONArray(list);
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("id").equals(id)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    /** Departure times from the route's first stop. */
    private static List<LocalTime> departures(JSONObject route) throws Exception {
        List<LocalTime> out = new ArrayList<>();
        if (!route.has("first")) {
            return out;
        }
        LocalTime last = LocalTime.parse(route.getString("last"));
        for (LocalTime t = LocalTime.parse(route.getString("first")); !t.isAfter(last); t = t.plusMinutes(route.getInt("every"))) {
            out.add(t);
            if (t.plusMinutes(route.getInt("every")).isBefore(t)) {
                break;
            }
        }
        return out;
    }

    /** Whether one of the route's services runs on that day. */
    private boolean runs(JSONObject route, LocalDate day) throws Exception {
        String ymd = YMD.format(day);
        JSONArray ids = route.getJSONArray("services");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject s = find("services", ids.getString(i));
            JSONObject exceptions = s.optJSONObject("exceptions");
            boolean on = exceptions != null && exceptions.has(ymd) ? exceptions.getBoolean(ymd)
                    : ymd.compareTo(s.getString("start")) >= 0 && ymd.compareTo(s.getString("end")) < 0
                    && s.getString("days").contains(DAYS[day.getDayOfWeek().getValue() - 1]);
            if (on) {
                return true;
            }
        }
        return false;
    }

    /** GET /unitrans/service/3.0/?format=json: routes with shapes, stops and trips; services; stops. */
    Reply service() throws Exception {
        JSONObject routes = new JSONObject();
        JSONArray list = data.getJSONArray("routes");
        for (int i = 0; i < list.length(); i++) {
            JSONObject r = list.getJSONObject(i);
            JSONArray stops = r.getJSONArray("stops");
            List<String> points = new ArrayList<>();
            for (int k = 0; k < stops.length(); k++) {
                JSONObject stop = find("stops", stops.getString(k));
                points.add(stop.getDouble("lat") + "," + stop.getDouble("lng"));
            }
            JSONArray trips = new JSONArray();
            for (LocalTime dep : departures(r)) {
                JSONObject trip = new JSONObject();
                for (int k = 0; k < stops.length(); k++) {
                    trip.put(stops.getString(k), dep.plusMinutes(r.getJSONArray("minutes").getInt(k)) + ":00");
                }
                trips.put(trip);
            }
            JSONObject services = new JSONObject();
            for (int k = 0; k < r.getJSONArray("services").length(); k++) {
                services.put(r.getJSONArray("services").getString(k), new JSONObject()
                        .put("shape", String.join("+", points)).put("stops", stops).put("trips", trips));
            }
            routes.put(r.getString("id"), new JSONObject().put("name", r.getString("name"))
                    .put("color", r.getString("color")).put("services", services));
        }
        JSONObject services = new JSONObject();
        list = data.getJSONArray("services");
        for (int i = 0; i < list.length(); i++) {
            JSONObject s = list.getJSONObject(i);
            JSONObject out = new JSONObject().put("start", s.getString("start")).put("end", s.getString("end"))
                    .put("exceptions", s.optJSONObject("exceptions") == null ? new JSONObject() : s.getJSONObject("exceptions"));
            for (String day : DAYS) {
                out.put(day, s.getString("days").contains(day));
            }
            services.put(s.getString("id"), out);
        }
        JSONObject stops = new JSONObject();
        list = data.getJSONArray("stops");
        for (int i = 0; i < list.length(); i++) {
            JSONObject s = list.getJSONObject(i);
            stops.put(s.getString("id"), new JSONObject().put("name", s.getString("name"))
                    .put("lat", s.getDouble("lat")).put("lng", s.getDouble("lng")));
        }
        return json(new JSONObject().put("routes", routes).put("services", services).put("stops", stops), false);
    }

    /** GET /service/publicXMLFeed?command=predictions|vehicleLocations&r=...[&s=...]. */
    Reply feed(Map<String, List<String>> q) throws Exception {
        JSONObject route = find("routes", String.valueOf(one(q, "r")));
        String command = String.valueOf(one(q, "command"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<body>");
        ZoneId zone = ZoneId.systemDefault();
        ZonedDateTime now = ZonedDateTime.now(zone);
        int at = route == null ? -1 : indexOf(route.getJSONArray("stops"), String.valueOf(one(q, "s")));
        if (command.equals("predictions") && at >= 0) {
            xml.append(String.format("<predictions routeTag=\"%s\" stopTag=\"%s\" stopTitle=\"%s\">", esc(route.getString("id")),
                    esc(one(q, "s")), esc(find("stops", one(q, "s")).getString("name"))));
            List<Long> waits = new ArrayList<>();
            for (int d = 0; d < 2; d++) {
                LocalDate day = now.toLocalDate().plusDays(d);
                for (LocalTime dep : runs(route, day) ? departures(route) : List.<LocalTime>of()) {
                    long s = Duration.between(now, day.atTime(dep).atZone(zone)
                            .plusMinutes(route.getJSONArray("minutes").getInt(at))).getSeconds();
                    if (s >= 0 && waits.size() < 3) {
                        waits.add(s);
                    }
                }
            }
            if (!waits.isEmpty()) {
                xml.append("<direction title=\"").append(esc(route.getString("direction"))).append("\">");
                for (long s : waits) {
                    xml.append(String.format("<prediction minutes=\"%d\" seconds=\"%d\"/>", s / 60, s));
                }
                xml.append("</direction>");
            }
            JSONArray messages = data.getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject m = messages.getJSONObject(i);
                if (m.optString("route", route.getString("id")).equals(route.getString("id"))
                        && m.optString("stop", one(q, "s")).equals(one(q, "s"))) {
                    xml.append("<message text=\"").append(esc(m.getString("text"))).append("\"/>");
                }
            }
            xml.append("</predictions>");
        } else if (command.equals("vehicleLocations") && route != null) {
            vehicles(route, now, xml);
            xml.append("<lastTime time=\"").append(now.toInstant().toEpochMilli()).append("\"/>");
        } else {
            xml.append("<Error shouldRetry=\"false\">No such command, route or stop</Error>");
        }
        return new Reply(200, "text/xml; charset=utf-8",
                xml.append("</body>\n").toString().getBytes(StandardCharsets.UTF_8), true);
    }

    /** Each trip under way now, placed between the two stops it runs between, by elapsed time. */
    private void vehicles(JSONObject route, ZonedDateTime now, StringBuilder xml) throws Exception {
        if (!runs(route, now.toLocalDate())) {
            return;
        }
        JSONArray stops = route.getJSONArray("stops");
        JSONArray minutes = route.getJSONArray("minutes");
        List<LocalTime> deps = departures(route);
        for (int trip = 0; trip < deps.size(); trip++) {
            double run = Duration.between(now.toLocalDate().atTime(deps.get(trip)).atZone(now.getZone()), now).getSeconds() / 60.0;
            for (int k = 0; k + 1 < stops.length(); k++) {
                double from = minutes.getInt(k);
                double to = minutes.getInt(k + 1);
                if (run >= from && run < to) {
                    JSONObject a = find("stops", stops.getString(k));
                    JSONObject b = find("stops", stops.getString(k + 1));
                    double f = (run - from) / (to - from);
                    double lat = a.getDouble("lat") + f * (b.getDouble("lat") - a.getDouble("lat"));
                    double lng = a.getDouble("lng") + f * (b.getDouble("lng") - a.getDouble("lng"));
                    double north = (b.getDouble("lat") - a.getDouble("lat")) * 111.2;
                    double east = (b.getDouble("lng") - a.getDouble("lng")) * 111.2 * Math.cos(Math.toRadians(lat));
                    long heading = Math.round((Math.toDegrees(Math.atan2(east, north)) + 360) % 360);
                    long speed = Math.round(Math.hypot(north, east) / ((to - from) / 60.0));
                    xml.append(String.format(Locale.US, "<vehicle id=\"%s%02d\" routeTag=\"%s\" lat=\"%.6f\" lon=\"%.6f\" "
                            + "secsSinceReport=\"0\" heading=\"%d\" speedKmHr=\"%d\"/>", esc(route.getString("id")), trip,
                            esc(route.getString("id")), lat, lng, heading, speed));
                }
            }
        }
    }

    private static int indexOf(JSONArray ids, String id) throws Exception {
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getString(i).equals(id)) {
                return i;
            }
        }
        return -1;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
