/*
 * Stand-in for the campus servers, for tests and the start; not the real service.
 *
 * One JDK HttpServer on 127.0.0.1 answers for every host the app calls: the app rewrites
 * https://HOST/PATH?QUERY to http://127.0.0.1:PORT/HOST/PATH?QUERY, so the first path segment picks
 * the handler. Answers are computed from the request and campus-feed.json, campus-transit.json and
 * campus-portal.json (read from a folder, or from the class path when the folder is null).
 * By hand: java ... CampusServer [port, default 8099] [data folder, default stubs/server/data].
 */
package edu.bramebex.mobile.aggie.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeParseException;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

public final class CampusServer {

    /** A computed answer: status, Content-Type, body and whether the body goes out gzipped. */
    record Reply(int status, String type, byte[] body, boolean gzip) {
    }

    private final HttpServer server;
    private final ExecutorService pool;
    private final Feed feed;
    private final Transit transit;
    private final JSONObject portal;

    private CampusServer(File dataDir, int port) throws Exception {
        System.setProperty("java.awt.headless", "true");
        feed = new Feed(load(dataDir, "campus-feed.json"));
        transit = new Transit(load(dataDir, "campus-transit.json"));
        portal = load(dataDir, "campus-portal.json");
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "campus-stub");
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on a free port with the data files of dataDir (null: from the class path). */
    public static CampusServer start(File dataDir) throws Exception {
        return new CampusServer(dataDir, 0);
    }

    /** Starts on the given port (0: a free one) with the data files of dataDir (null: class path). */
    public static CampusServer start(File dataDir, int port) throws Exception {
        return new CampusServer(dataDir, port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT", the prefix the app puts before "/HOST/PATH". */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 1 ? args[1] : "stubs/server/data");
        CampusServer s = start(dir.isDirectory() ? dir : null, args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("Campus stand-in at " + s.url());
    }

    private static JSONObject load(File dir, String name) throws Exception {
        try (InputStream in = dir != null ? new FileInputStream(new File(dir, name))
                : CampusServer.class.getResourceAsStream("/" + name)) {
            if (in == null) {
                throw new IllegalStateException("no data file " + name);
            }
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange ex) {
        Reply r;
        try {
            String path = ex.getRequestURI().getRawPath();
            int slash = path.indexOf('/', 1);
            String host = slash < 0 ? path.substring(1) : path.substring(1, slash);
            String rest = slash < 0 ? "/" : path.substring(slash);
            String method = ex.getRequestMethod();
            Map<String, List<String>> q = query(ex.getRequestURI().getRawQuery());
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("MobileToken ") ? auth.substring(12).trim() : null;
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!host.equals("bulletin.campus.example") && !method.equals("GET")) {
                r = text(405, "method not allowed");
            } else {
                r = switch (host) {
                    case "bulletin.campus.example" -> feed.answer(method, rest, q, token, body);
                    case "app-api.example" -> rest.equals("/unitrans/service/3.0/") ? transit.service() : null;
                    case "retro.umoiq.com" -> rest.equals("/service/publicXMLFeed") ? transit.feed(q) : null;
                    case "portal.campus.example" -> portal(rest);
                    case "login.example" -> rest.equals("/cas/login") ? feed.loginPage(one(q, "service")) : null;
                    // Unlike a real image host, which serves stored pictures, this answers any
                    // path with a freshly drawn PNG of one flat colour taken from the path's hash.
                    // It is 96x96 unless the path holds a "WxH" size, and each side is held
                    // between 1 and 2000.
                    case "newsboard.example", "aggiefeed.bramebex.edu", "newsfeed.example" -> image(path);
                    default -> null;
                };
            }
            r = r != null ? r : text(404, "not found: " + path);
        } catch (IllegalArgumentException | DateTimeParseException e) {
            r = text(400, "bad request: " + e.getMessage());
        } catch (Exception e) {
            r = text(500, "stand-in failed: " + e);
        }
        try {
            byte[] out = r.body;
            if (r.gzip) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
                    gz.write(out);
                }
                out = bytes.toByteArray();
                ex.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            if (r.type != null) {
                ex.getResponseHeaders().set("Content-Type", r.type);
            }
            ex.sendResponseHeaders(r.status, out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
        } catch (Exception ignored) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    static Reply json(Object value, boolean gzip) {
        return new Reply(200, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8), gzip);
    }

    static Reply text(int status, String text) {
        return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8), false);
    }

    /** Query values, decoded where they decode and raw otherwise (the app does not encode them). */
    static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> q = new HashMap<>();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = part.split("=", 2);
            q.computeIfAbsent(decode(kv[0]), k -> new ArrayList<>()).add(kv.length > 1 ? decode(kv[1]) : "");
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static String one(Map<String, List<String>> q, String key) {
        return q.containsKey(key) ? q.get(key).get(0) : null;
    }

    static List<String> strings(JSONArray array) throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            out.add(array.getString(i));
        }
        return out;
    }

    /** Portal lists regrouped from the flat data: locations by category, resources by section. */
    private Reply portal(String rest) throws Exception {
        boolean places = rest.equals("/locations/");
        if (!places && !rest.equals("/resources") && !rest.equals("/parking/lots/")) {
            return null;
        }
        JSONArray out = new JSONArray();
        JSONArray items = portal.getJSONArray(places ? "locations" : rest.equals("/resources") ? "resources" : "lots");
        Map<String, JSONArray> groups = new LinkedHashMap<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            if (places) {
                JSONObject loc = new JSONObject().put("name", it.getString("name")).put("icon", it.getString("icon"))
                        .put("lat", String.valueOf(it.getDouble("lat"))).put("lng", String.valueOf(it.getDouble("lng")));
                groups.computeIfAbsent(it.getString("category"), k -> new JSONArray())
                        .put(it.has("link") ? loc.put("link", it.getString("link")) : loc);
            } else if (it.has("section")) {
                JSONArray section = groups.computeIfAbsent(it.getString("section"), k -> new JSONArray());
                String kind = it.has("link") ? "link" : "phone";
                JSONObject res = new JSONObject().put("ordinal", section.length() + 1).put("name", it.getString("name"))
                        .put("info", it.getString("info")).put("kind", kind).put("content", it.getString(kind));
                section.put(kind.equals("link") ? res.put("url", it.getString("link")) : res);
            } else {
                JSONObject permits = new JSONObject();
                for (String code : new String[] {"visitor", "a", "c", "l"}) {
                    permits.put(code, ("," + it.getString("permits") + ",").contains("," + code + ","));
                }
                out.put(new JSONObject().put("name", it.getString("name")).put("description", it.getString("description"))
                        .put("lat", it.getDouble("lat")).put("lng", it.getDouble("lng")).put("permits", permits));
            }
        }
        for (Map.Entry<String, JSONArray> e : groups.entrySet()) {
            JSONObject group = new JSONObject().put("name", e.getKey()).put(places ? "locations" : "resources", e.getValue());
            out.put(places ? group : group.put("ordinal", out.length() + 1));
        }
        return json(out, false);
    }

    /** A PNG of one colour taken from the path's hash; a "WxH" in the path sets its size. */
    static Reply image(String path) throws Exception {
        Matcher m = Pattern.compile("(\\d{1,4})x(\\d{1,4})").matcher(path);
        boolean sized = m.find();
        int w = sized ? Math.max(1, Math.min(2000, Integer.parseInt(m.group(1)))) : 96;
        int h = sized ? Math.max(1, Math.min(2000, Integer.parseInt(m.group(2)))) : 96;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(new Color(path.hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return new Reply(200, "image/png", png.toByteArray(), false);
    }
}
