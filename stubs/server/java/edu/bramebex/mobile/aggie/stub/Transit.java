/*
 * Stand-in for the campus servers, for tests and the start; not the real service.
 *
 * Transit from campus-transit.json: service JSON (app-api.example), predictions and vehicle XML
 * (retro.umoiq.com, gzipped). Trips leave a route's first stop every "every" minutes from "first"
 * to "last" and reach each stop "minutes" later; the shape joins the stops. Predictions and
 * vehicles use the server's clock and zone (-Duser.timezone) and the services running that day.
 */
package edu.bramebex.mobile.aggie.stub;

import static edu.bramebex.mobile.aggie.stub.CampusServer.*;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;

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
        int last = route.has("first") ? LocalTime.parse(route.getString("last")).toSecondOfDay() : -1;
        for (int t = last < 0 ? 0 : LocalTime.parse(route.getString("first")).toSecondOfDay(); t <= last;
                t += 60 * route.getInt("every")) {
            out.add(LocalTime.ofSecondOfDay(t));
        }
        return out;
    }

    /** Whether one of the route's services runs on that day. */
    private boolean runs(JSONObject route, LocalDate day) throws Exception {
        String ymd = YMD.format(day);
        for (String id : strings(route.getJSONArray("services"))) {
            JSONObject s = find("services", id);
            JSONObject exceptions = s.getJSONObject("exceptions");
            boolean on = exceptions.has(ymd) ? exceptions.getBoolean(ymd)
                    : ymd.compareTo(s.getString("start")) >= 0 && ymd.compareTo(s.getString("end")) <= 0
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
                JSONObject stop = data.getJSONObject("stops").getJSONObject(stops.getString(k));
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
            for (String id : strings(r.getJSONArray("services"))) {
                services.put(id, new JSONObject().put("shape", String.join("+", points)).put("stops", stops).put("trips", trips));
            }
            routes.put(r.getString("id"), new JSONObject().put("name", r.getString("name"))
                    .put("color", r.getString("color")).put("services", services));
        }
        JSONObject services = new JSONObject();
        list = data.getJSONArray("services");
        for (int i = 0; i < list.length(); i++) {
            JSONObject s = list.getJSONObject(i);
            JSONObject out = new JSONObject().put("start", s.getString("start")).put("end", s.getString("end"))
                    .put("exceptions", s.getJSONObject("exceptions"));
            for (String day : DAYS) {
                out.put(day, s.getString("days").contains(day));
            }
            services.put(s.getString("id"), out);
        }
        return json(new JSONObject().put("routes", routes).put("services", services).put("stops", data.getJSONObject("stops")), false);
    }

    /** GET /service/publicXMLFeed?command=predictions|vehicleLocations&r=...[&s=...]. */
    Reply feed(Map<String, List<String>> q) throws Exception {
        JSONObject route = find("routes", String.valueOf(one(q, "r")));
        String command = String.valueOf(one(q, "command"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<body>");
        ZoneId zone = ZoneId.systemDefault();
        ZonedDateTime now = ZonedDateTime.now(zone);
        int at = route == null ? -1 : strings(route.getJSONArray("stops")).indexOf(String.valueOf(one(q, "s")));
        if (command.equals("predictions") && at >= 0) {
            xml.append(String.format("<predictions routeTag=\"%s\" stopTag=\"%s\" stopTitle=\"%s\">", esc(route.getString("id")),
                    esc(one(q, "s")), esc(data.getJSONObject("stops").getJSONObject(one(q, "s")).getString("name"))));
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
                    // Predictions here come only from the timetable: at most three, from today and
                    // tomorrow, each with just minutes and seconds. The public feed bases its
                    // predictions on live vehicle positions and also gives attributes such as
                    // epochTime on each prediction.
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
            // lastTime is simply the server's current time in this stub, whereas the public feed
            // gives the time of the newest vehicle report.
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
        JSONObject all = data.getJSONObject("stops");
        JSONArray stops = route.getJSONArray("stops");
        JSONArray minutes = route.getJSONArray("minutes");
        List<LocalTime> deps = departures(route);
        for (int trip = 0; trip < deps.size(); trip++) {
            double run = Duration.between(now.toLocalDate().atTime(deps.get(trip)).atZone(now.getZone()), now).getSeconds() / 60.0;
            for (int k = 0; k + 1 < stops.length(); k++) {
                double from = minutes.getInt(k);
                double to = minutes.getInt(k + 1);
                if (run >= from && run < to) {
                    JSONObject a = all.getJSONObject(stops.getString(k));
                    JSONObject b = all.getJSONObject(stops.getString(k + 1));
                    double f = (run - from) / (to - from);
                    double north = b.getDouble("lat") - a.getDouble("lat");
                    double east = b.getDouble("lng") - a.getDouble("lng");
                    double lat = a.getDouble("lat") + f * north;
                    double lng = a.getDouble("lng") + f * east;
                    north *= 111.2;
                    east *= 111.2 * Math.cos(Math.toRadians(lat));
                    long heading = Math.round((Math.toDegrees(Math.atan2(east, north)) + 360) % 360);
                    long speed = Math.round(Math.hypot(north, east) / ((to - from) / 60.0));
                    // secsSinceReport is always 0 in this stub, whereas the public feed gives how
                    // many seconds old each vehicle's last reported position is. Positions here
                    // are interpolated from the timetable rather than reported by vehicles.
                    xml.append(String.format(Locale.US, "<vehicle id=\"%s%02d\" routeTag=\"%s\" lat=\"%.6f\" lon=\"%.6f\" "
                            + "secsSinceReport=\"0\" heading=\"%d\" speedKmHr=\"%d\"/>", esc(route.getString("id")), trip,
                            esc(route.getString("id")), lat, lng, heading, speed));
                }
            }
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
