/*
 * Stand-in for the campus servers, for tests and the start; not the real service.
 *
 * The bulletin API (host bulletin.campus.example) and the sign-in page (login.example), computed
 * from campus-feed.json. Tickets are "ST-<loginId>", tokens "MT-<loginId>". Subscriptions live in
 * memory. Dates: an activity carries either fixed UTC "start"/"end" ("yyyy-MM-ddTHH:mm:ss") or
 * "daily": "HH:mm-HH:mm"; a daily one is placed on the requested day, counted from esd (the
 * device's local midnight) when given, else from the server's local midnight today.
 */
package edu.bramebex.mobile.aggie.stub;

import static edu.bramebex.mobile.aggie.stub.CampusServer.*;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;

/**
 * Serves the bulletin API and the sign-in page from campus-feed.json, with its state kept only in
 * memory. answer() takes a token of "MT-" plus a known login id as that user. Subscriptions change
 * only in the subscribed map and are lost when the server stops. Activity lists are filtered,
 * sorted newest first and sliced by page(). answer() and loginPage() are synchronized because the
 * server's four handler threads share these maps.
 */
final class Feed {

    private static final DateTimeFormatter UTC =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final String SUBSCRIPTION = "/api/v1/subscription/";

    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, Set<String>> subscribed = new LinkedHashMap<>();
    private final Map<String, JSONObject> sources = new LinkedHashMap<>();
    private final JSONArray activities;

    Feed(JSONObject data) throws Exception {
        JSONArray list = data.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            JSONObject u = list.getJSONObject(i);
            users.put(u.getString("loginId"), u);
            subscribed.put(u.getString("loginId"), new LinkedHashSet<>(strings(u.getJSONArray("subscribed"))));
        }
        list = data.getJSONArray("sources");
        for (int i = 0; i < list.length(); i++) {
            sources.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
        }
        activities = data.getJSONArray("activities");
    }

    synchronized Reply answer(String method, String path, Map<String, List<String>> q, String token,
            String body) throws Exception {
        String user = token != null && token.startsWith("MT-") && users.containsKey(token.substring(3))
                ? token.substring(3) : null;
        boolean get = method.equals("GET");
        Reply denied = text(401, "no user for this token");
        if (path.equals("/api/v1/mobile/auth") && method.equals("POST")) {
            String ticket;
            try {
                ticket = new JSONObject(body).optString("ticket");
            } catch (Exception e) {
                ticket = "";
            }
            // Any "ST-" ticket that names a known user is accepted, and as often as it is sent,
            // whereas a CAS service ticket is good for one validation only.
            String id = ticket.startsWith("ST-") ? ticket.substring(3) : "";
            return users.containsKey(id) ? json(user(id), false) : text(401, "unknown ticket");
        } else if (path.equals("/api/v1/user") && get) {
            return user != null ? json(user(user), false) : denied;
        } else if (path.equals("/api/v1/source") && get) {
            return json(page(sources(q, user), q, 10), true);
        } else if (path.equals("/api/v1/activity/public") && get) {
            return json(page(activities(q, null), q, 50), true);
        } else if (path.equals("/api/v1/activity") && get) {
            return user != null ? json(page(activities(q, user), q, 50), true) : denied;
        } else if (path.startsWith(SUBSCRIPTION) && (method.equals("POST") || method.equals("DELETE"))) {
            String id = path.substring(SUBSCRIPTION.length());
            if (user == null) {
                return denied;
            } else if (!sources.containsKey(id)) {
                return text(404, "no source " + id);
            } else if (method.equals("POST")) {
                subscribed.get(user).add(id);
            } else {
                subscribed.get(user).remove(id);
            }
            return new Reply(204, null, new byte[0], false);
        }
        return null;
    }

    /** The sign-in page: one link per user, to the service URL with that user's ticket. */
    synchronized Reply loginPage(String service) {
        String base = service == null ? "" : service.replaceAll("/+$", "") + "/";
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta name=\"viewport\" "
                + "content=\"width=device-width\"><title>Sign in (stand-in)</title></head><body><h1>Sign in</h1>");
        // Unlike a CAS login page, this asks for no credentials: each user gets a link straight
        // back to the service that carries that user's ticket.
        for (JSONObject u : users.values()) {
            String id = u.optString("loginId");
            html.append("<p><a href=\"").append(base).append("?ticket=ST-").append(id).append("\">")
                    .append(u.optString("firstName")).append(' ').append(u.optString("lastName"))
                    .append(" (").append(id).append(")</a></p>");
        }
        return new Reply(200, "text/html; charset=utf-8",
                html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8), false);
    }

    private JSONObject user(String id) throws Exception {
        JSONObject u = users.get(id);
        return new JSONObject().put("loginId", id).put("firstName", u.getString("firstName"))
                .put("lastName", u.getString("lastName")).put("authToken", "MT-" + id)
                .put("groups", u.getJSONArray("groups")).put("subscribedSourceIds", new JSONArray(subscribed.get(id)));
    }

    /** Sources by es (explore: not subscribed, subscribed: subscribed) and by q in name or label. */
    private List<Object> sources(Map<String, List<String>> q, String user) throws Exception {
        String es = one(q, "es");
        String text = one(q, "q") == null ? "" : one(q, "q").toLowerCase();
        Set<String> mine = user == null ? Set.of() : subscribed.get(user);
        List<Object> out = new ArrayList<>();
        for (JSONObject s : sources.values()) {
            boolean sub = mine.contains(s.getString("id"));
            if (("explore".equals(es) && sub) || ("subscribed".equals(es) && !sub)
                    || !(s.getString("name") + " " + s.getString("label")).toLowerCase().contains(text)) {
                continue;
            }
            out.add(new JSONObject().put("sourceId", s.getString("id")).put("sourceName", s.getString("name"))
                    .put("sourceLabel", new JSONObject().put("name", s.getString("label")))
                    .put("activityTypes", new JSONArray().put(new JSONObject().put("id", s.getString("type"))
                            .put("icon", s.getString("icon")))));
        }
        return out;
    }

    /**
     * Activities, newest start first: a user's come from the sources they subscribe to; m values
     * ("~tag", ORed) keep items carrying one of those tags; esd/eed keep events overlapping that range.
     */
    private List<Object> activities(Map<String, List<String>> q, String user) throws Exception {
        List<String> tags = new ArrayList<>();
        for (String m : q.getOrDefault("m", List.of())) {
            tags.add(m.startsWith("~") ? m.substring(1) : m);
        }
        Instant esd = one(q, "esd") == null ? null : Instant.parse(one(q, "esd"));
        Instant eed = one(q, "eed") == null ? null : Instant.parse(one(q, "eed"));
        Instant day = esd != null ? esd : LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant();
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < activities.length(); i++) {
            JSONObject a = activities.getJSONObject(i);
            boolean tagged = tags.isEmpty() || !Collections.disjoint(tags, strings(a.getJSONArray("tags")));
            Instant[] when = when(a, day);
            boolean inRange = (esd == null && eed == null) || (a.getString("type").equals("event")
                    && (eed == null || !when[0].isAfter(eed)) && (esd == null || !when[1].isBefore(esd)));
            if (tagged && inRange && (user == null || subscribed.get(user).contains(a.getString("source")))) {
                out.add(item(a, when));
            }
        }
        out.sort(Comparator.comparing(o -> ((JSONObject) o).optJSONObject("ucdEdusMeta").optString("startDate")));
        Collections.reverse(out);
        return out;
    }

    private static Instant[] when(JSONObject a, Instant day) throws Exception {
        if (a.has("daily")) {
            String[] t = a.getString("daily").split("-");
            Instant start = day.plusSeconds(LocalTime.parse(t[0]).toSecondOfDay());
            Instant end = day.plusSeconds(LocalTime.parse(t[1]).toSecondOfDay());
            return new Instant[] {start, end.isAfter(start) ? end : end.plus(Duration.ofDays(1))};
        }
        return new Instant[] {LocalDateTime.parse(a.getString("start")).toInstant(ZoneOffset.UTC),
                LocalDateTime.parse(a.getString("end")).toInstant(ZoneOffset.UTC)};
    }

    /** One FeedItem JSON as the app parses it, built from an activity and its source. */
    private JSONObject item(JSONObject a, Instant[] when) throws Exception {
        JSONObject src = sources.get(a.getString("source"));
        JSONObject model = new JSONObject();
        if (a.has("url")) {
            model.put("url", a.getString("url")).put("urlDisplayName", a.getString("urlName"));
        }
        if (a.has("attachments")) {
            model.put("attachments", a.getJSONArray("attachments"));
        }
        JSONObject object = new JSONObject().put("id", a.getString("id")).put("objectType", a.getString("type"))
                .put("content", a.optString("content")).put("ucdEdusModel", model);
        JSONObject place = a.optJSONObject("place");
        if (a.getString("type").equals("event")) {
            model.put("event", new JSONObject().put("location", place == null ? "" : place.getString("name"))
                    .put("startDate", UTC.format(when[0])).put("endDate", UTC.format(when[1])));
        }
        if (place != null) {
            object.put("location", new JSONObject().put("displayName", place.getString("name"))
                    .put("geo", new JSONObject().put("latitude", String.valueOf(place.getDouble("lat")))
                            .put("longitude", String.valueOf(place.getDouble("lng")))));
        }
        if (a.has("image")) {
            String img = a.getString("image");
            object.put("contentImage", new JSONObject().put("source", "aggiefeed").put("dimensions", new JSONObject()
                    .put("normal", new JSONObject().put("url", img + "-400x300.png").put("width", 400).put("height", 300))
                    .put("high", new JSONObject().put("url", img + "-800x600.png").put("width", 800).put("height", 600))));
        }
        return new JSONObject().put("title", a.getString("title")).put("icon", a.optString("icon", src.getString("icon")))
                .put("priority", a.optDouble("priority", 0))
                .put("actor", new JSONObject().put("id", src.getString("id")).put("displayName", src.getString("name")))
                .put("ucdEdusMeta", new JSONObject().put("startDate", UTC.format(when[0])).put("endDate", UTC.format(when[1])))
                .put("object", object);
    }

    /** The slice [s, s + l) of the list, as a JSON array. */
    private static JSONArray page(List<Object> all, Map<String, List<String>> q, int defaultLimit) {
        int s = Math.max(0, one(q, "s") == null ? 0 : Integer.parseInt(one(q, "s")));
        int l = Math.max(0, one(q, "l") == null ? defaultLimit : Integer.parseInt(one(q, "l")));
        return new JSONArray(all.subList(Math.min(s, all.size()), Math.min(all.size(), s + l)));
    }
}
