// A stand-in for the app's IPTV API server (http://api.streaming.example), for tests and the local
// start only. It answers tvapi.php?q=ch / ?q=ch&id=N / ?q=epg&id=N from channels.json and the clock,
// and serves the stream files (media/) and logos (logos/) of that folder. Clients reach it as an
// HTTP proxy: start() sets http.proxyHost/http.proxyPort, so the app keeps its real URLs.
package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class ApiStub {
    public static final String BASE = "http://api.streaming.example";
    private static final long BEFORE = 2 * 3600, AFTER = 12 * 3600; // guide window around now, seconds
    private static int port = -1;

    static class Prog { String name, descr; int minutes; }
    static class Channel { String id, name, cat, cat_id, logo, stream; List<Prog> programmes; }

    /** Starts the server once per JVM on 127.0.0.1, makes it the HTTP proxy, returns its port. */
    public static synchronized int start() {
        if (port < 0) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                server.createContext("/", ApiStub::handle);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "ApiStub");
                    t.setDaemon(true);
                    return t;
                }));
                // Started from a daemon thread so that the server's own thread is a daemon too
                // and does not keep the JVM alive after the tests or the local start.
                Thread starter = new Thread(server::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
                port = server.getAddress().getPort();
            } catch (IOException | InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return port;
    }

    static Path dir() { return Path.of(System.getProperty("stubs.dir", "stubs")); }

    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/tvapi.php")) {
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                String json = answer(q.get("q"), q.get("id"));
                if (json == null) send(ex, 400, "text/plain", "bad query".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
                return;
            }
            Path file = dir().resolve(path.substring(1)).normalize();
            boolean allowed = (path.startsWith("/media/") || path.startsWith("/logos/")) && !path.contains("..");
            if (!allowed || !Files.isRegularFile(file)) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(ex, 200, contentType(path), Files.readAllBytes(file));
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    static String contentType(String path) {
        if (path.endsWith(".mp4")) return "video/mp4";
        if (path.endsWith(".ts")) return "video/mp2t";
        if (path.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (path.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                             URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static List<Channel> channels() throws IOException {
        try (Reader r = Files.newBufferedReader(dir().resolve("channels.json"), StandardCharsets.UTF_8)) {
            return List.of(new Gson().fromJson(r, Channel[].class));
        }
    }

    /** Computes the JSON for ?q=ch, ?q=ch&id=N and ?q=epg&id=N; null for any other query. */
    static String answer(String q, String id) throws IOException {
        long now = Instant.now().getEpochSecond();
        if ("ch".equals(q)) {
            List<Object> list = new ArrayList<>();
            for (Channel c : channels()) {
                if (id != null && !id.equals(c.id)) continue;
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", c.id);
                m.put("name", c.name);
                m.put("url", BASE + c.stream);
                m.put("logo", c.logo == null || c.logo.isEmpty() ? "" : BASE + c.logo);
                m.put("cat", c.cat);
                m.put("cat_id", c.cat_id);
                for (Map<String, Object> p : guide(c, now, now + 1)) { // the programme on air
                    m.put("epg_name", p.get("name"));
                    m.put("time", p.get("time"));
                    m.put("time_to", p.get("time_to"));
                    m.put("duration", p.get("duration"));
                    m.put("descr", p.get("descr"));
                    m.put("epg_id", p.get("id"));
                }
                list.add(m);
            }
            return json(list);
        }
        if ("epg".equals(q) && id != null) {
            List<Object> list = new ArrayList<>();
            for (Channel c : channels()) if (c.id.equals(id)) list.addAll(guide(c, now - BEFORE, now + AFTER));
            return json(Map.of(id, list));
        }
        return null;
    }

    /**
     * Programmes of a channel overlapping [from, to) (epoch seconds). The channel's list repeats
     * in a loop from the Unix epoch, so some programme is always on air and the ids are stable.
     */
    static List<Map<String, Object>> guide(Channel c, long from, long to) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (c.programmes == null || c.programmes.isEmpty()) return out;
        long cycle = 0;
        for (Prog p : c.programmes) cycle += p.minutes * 60L;
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
        long t = Math.floorDiv(from, cycle) * cycle;
        for (int i = 0; t < to; i = (i + 1) % c.programmes.size()) {
            Prog p = c.programmes.get(i);
            long end = t + p.minutes * 60L;
            if (end > from) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", c.id + "-" + t / 60);
                m.put("time", fmt.format(Instant.ofEpochSecond(t)));
                m.put("time_to", fmt.format(Instant.ofEpochSecond(end)));
                m.put("name", p.name);
                m.put("duration", String.valueOf(end - t));
                m.put("descr", p.descr);
                m.put("ch_id", c.id);
                out.add(m);
            }
            t = end;
        }
        return out;
    }

    /** A minimal JSON writer for maps, lists, strings and null. */
    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Map<?, ?> map) {
            sb.append('{');
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (sb.length() > 1) sb.append(',');
                sb.append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            }
            sb.append('}');
        } else if (o instanceof List<?> list) {
            sb.append('[');
            for (Object x : list) {
                if (sb.length() > 1) sb.append(',');
                sb.append(json(x));
            }
            sb.append(']');
        } else {
            sb.append('"');
            for (char ch : o.toString().toCharArray()) {
                if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
                else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
                else sb.append(ch);
            }
            sb.append('"');
        }
        return sb.toString();
    }
}
