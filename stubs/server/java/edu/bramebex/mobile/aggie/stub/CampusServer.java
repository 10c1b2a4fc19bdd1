/*
 * Stand-in for the campus servers, for tests and the start; not the real service.
 *
 * One JDK HttpServer on 127.0.0.1 answers for every host the app calls. The app rewrites
 * https://HOST/PATH?QUERY to http://127.0.0.1:PORT/HOST/PATH?QUERY, so the first path segment names
 * the host and picks the handler. Every answer is computed from the request and the data files
 * campus-feed.json, campus-transit.json and campus-portal.json (from a folder, or from the class
 * path when no folder is given). Subscriptions change in memory only. Run by hand with
 * "java ... CampusServer [port] [dataDir]".
 */
package edu.bramebex.mobile.aggie.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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

    /** Arguments: [port, default 8099] [data folder, default stubs/server/data]. Runs until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        File dir = new File(args.length > 1 ? args[1] : "stubs/server/data");
        CampusServer s = start(dir.isDirectory() ? dir : null, port);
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
                    case "newsboard.example", "aggiefeed.bramebex.edu", "newsfeed.example" -> image(path);
                    default -> null;
                };
            }
            if (r == null) {
                r = text(404, "not found: " + path);
            }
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
            if (out.length > 0) {
                ex.getResponseBody().write(out);
            }
        } catch (Exception ignored) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    static Reply json(Object value, boolean gzip) {
        return new Reply(200, "application/json; charset=utf-8",
                value.toString().getBytes(StandardCharsets.UTF_8), gzip);
    }

    static Reply text(int status, String text) {
        return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8), false);
    }

    /** Query values decoded where they decode, raw otherwise (the app does not encode them). */
    static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> q = new HashMap<>();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            int eq = part.indexOf('=');
            if (!part.isEmpty()) {
                q.computeIfAbsent(decode(eq < 0 ? part : part.substring(0, eq)), k -> new ArrayList<>())
                        .add(eq < 0 ? "" : decode(part.substring(eq + 1)));
            }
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
        List<String> values = q.get(key);
        return values == null ? null : values.get(0);
    }

    /** Portal lists, regrouped from the flat data: locations by category, sections by first use. */
    private Reply portal(String rest) throws Exception {
        JSONArray out = new JSONArray();
        switch (rest) {
            case "/locations/" -> {
                Map<String, JSONArray> byCategory = new LinkedHashMap<>();
                JSONArray places = portal.getJSONArray("locations");
                for (int i = 0; i < places.length(); i++) {
                    JSONObject p = places.getJSONObject(i);
                    JSONObject loc = new JSONObject().put("name", p.getString("name")).put("icon", p.getString("icon"))
                            .put("lat", String.valueOf(p.getDouble("lat"))).put("lng", String.valueOf(p.getDouble("lng")));
                    if (p.has("link")) {
                        loc.put("link", p.getString("link"));
                    }
                    byCategory.computeIfAbsent(p.getString("category"), k -> new JSONArray()).put(loc);
                }
                for (Map.Entry<String, JSONArray> e : byCategory.entrySet()) {
                    out.put(new JSONObject().put("name", e.getKey()).put("locations", e.getValue()));
                }
            }
            case "/parking/lots/" -> {
                JSONArray lots = portal.getJSONArray("lots");
                for (int i = 0; i < lots.length(); i++) {
                    JSONObject lot = lots.getJSONObject(i);
                    String held = "," + lot.getString("permits") + ",";
                    JSONObject permits = new JSONObject();
                    for (String code : new String[] {"visitor", "a", "c", "l"}) {
                        permits.put(code, held.contains("," + code + ","));
                    }
                    out.put(new JSONObject().put("name", lot.getString("name"))
                            .put("description", lot.getString("description"))
                            .put("lat", lot.getDouble("lat")).put("lng", lot.getDouble("lng")).put("permits", permits));
                }
            }
            case "/resources" -> {
                Map<String, JSONArray> bySection = new LinkedHashMap<>();
                JSONArray items = portal.getJSONArray("resources");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject it = items.getJSONObject(i);
                    JSONArray section = bySection.computeIfAbsent(it.getString("section"), k -> new JSONArray());
                    boolean link = it.has("link");
                    JSONObject res = new JSONObject().put("ordinal", section.length() + 1).put("name", it.getString("name"))
                            .put("info", it.getString("info")).put("kind", link ? "link" : "phone")
                            .put("content", it.getString(link ? "link" : "phone"));
                    section.put(link ? res.put("url", it.getString("link")) : res);
                }
                int ord = 0;
                for (Map.Entry<String, JSONArray> e : bySection.entrySet()) {
                    out.put(new JSONObject().put("name", e.getKey()).put("ordinal", ++ord).put("resources", e.getValue()));
                }
            }
            default -> {
                return null;
            }
        }
        return json(out, false);
    }

    /** A PNG of one colour taken from the path's hash; a "WxH" in the path sets its size. */
    static Reply image(String path) throws Exception {
        Matcher m = Pattern.compile("(\\d{1,4})x(\\d{1,4})").matcher(path);
        int w = 96;
        int h = 96;
        if (m.find()) {
            w = Math.max(1, Math.min(2000, Integer.parseInt(m.group(1))));
            h = Math.max(1, Math.min(2000, Integer.parseInt(m.group(2))));
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = path.hashCode() & 0xFFFFFF;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return new Reply(200, "image/png", png.toByteArray(), false);
    }
}
