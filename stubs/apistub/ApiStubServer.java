/*
 * Stands in for the app's own backend (the API server, the bridge live-update stream and the
 * Google places calls of the missing task classes), as described in shared/API.md. Plain JDK
 * HTTP server on 127.0.0.1, state in memory, data files (cities, fleet, gazetteer, catalog)
 * loaded from the class path under /apistub/.
 *
 * Transport (API.md §1.7): always HTTP 200 with a JSON body, errors only as
 * {"status":false,"code":n}, parameters read from the query and the form body for every verb,
 * routes served with and without a leading /v1, unknown paths answered {"status":true,"payload":{}},
 * no X-H-ENDPOINT-* headers.
 */
package apistub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

public final class ApiStubServer {

    static final Gson GSON = new Gson();

    /** One lock guards all state; handlers, the dispatcher clock and the streams use it. */
    final Object lock = new Object();
    final World world;
    final Accounts accounts;
    final Rides rides;
    private final Map<String, Handler> routes = new HashMap<String, Handler>();
    private final Map<String, List<Map<String, String>>> records = new LinkedHashMap<String, List<Map<String, String>>>();
    private final HttpServer http;
    private final ExecutorService pool;
    private final ScheduledExecutorService clock;
    private volatile boolean stopped;
    private volatile long stepMillis;
    private long messageSeq;

    interface Handler {
        JsonObject handle(Req r) throws Exception;
    }

    /** Thrown by handlers: answered as {"status":false,"code":code}. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code) {
            super("code " + code, null, false, false);
            this.code = code;
        }
    }

    /** One pushed live-update message, kept until the app acknowledges it. */
    static final class Msg {
        String id;
        String line;
        boolean acked;
    }

    private ApiStubServer(int port) throws IOException {
        world = new World();
        accounts = new Accounts(this);
        rides = new Rides(this);
        accounts.register();
        rides.register();
        world.register(this);
        on("PUT", "/messaging/bridge-token", this::ack);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "apistub-http");
            t.setDaemon(true);
            return t;
        });
        clock = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "apistub-dispatcher");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        clock.scheduleWithFixedDelay(() -> {
            long step = stepMillis;
            if (step > 0) {
                synchronized (lock) {
                    rides.tick(System.currentTimeMillis(), step);
                }
            }
        }, 200, 200, TimeUnit.MILLISECONDS);
    }

    /** Starts on 127.0.0.1 at a free port. The dispatcher is manual until setStepMillis. */
    public static ApiStubServer start() throws IOException {
        return start(0);
    }

    public static ApiStubServer start(int port) throws IOException {
        return new ApiStubServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** e.g. http://127.0.0.1:PORT (the bridge base, API.md §1.2 secondary slot). */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** baseUrl() + "/v1" (the plain and secure API bases, primary and tertiary slots). */
    public String apiUrl() {
        return baseUrl() + "/v1";
    }

    public void stop() {
        stopped = true;
        synchronized (lock) {
            lock.notifyAll();
        }
        clock.shutdownNow();
        http.stop(0);
        pool.shutdownNow();
    }

    /**
     * Points the app at this server through its settings object (CustomerPreferences, by
     * reflection so this folder compiles without the app): primary and tertiary slots get
     * apiUrl(), the secondary (bridge) slot baseUrl(), for the current release type.
     */
    public void pointApp(Object settings) throws ReflectiveOperationException {
        Class<?> c = settings.getClass();
        Object rt = c.getMethod("getReleaseType").invoke(settings);
        c.getMethod("setPrimaryString", int.class, String.class).invoke(settings, rt, apiUrl());
        c.getMethod("setTertiaryString", int.class, String.class).invoke(settings, rt, apiUrl());
        c.getMethod("setSecondaryString", int.class, String.class).invoke(settings, rt, baseUrl());
    }

    /**
     * 0 (the default): orders only move on advanceOrder. Above 0: the dispatcher moves every
     * running order one step each time that many milliseconds have passed since its last step.
     */
    public void setStepMillis(long millis) {
        stepMillis = millis;
    }

    /**
     * Changes the prebooking rules: earliest and latest pickup (seconds ahead) and blackout
     * periods (pairs of epoch seconds). Nearby-driver answers carry them from then on and prebook
     * requests are checked against them (5505 too early, 5510 in a blackout period).
     */
    public void setPrebookRules(long fromSeconds, long toSeconds, long... blackouts) {
        synchronized (lock) {
            JsonObject prebook = world.cityData.getAsJsonObject("prebook");
            prebook.add("window", obj("from", fromSeconds, "to", toSeconds));
            JsonArray periods = new JsonArray();
            for (int i = 0; i + 1 < blackouts.length; i += 2) {
                periods.add(obj("from", blackouts[i], "to", blackouts[i + 1]));
            }
            prebook.add("blackoutPeriods", periods);
        }
    }

    /** Moves the order one step (allocate, arrive, on board, complete, charge); returns its state. */
    public String advanceOrder(String orderId) {
        synchronized (lock) {
            return rides.advance(orderId, System.currentTimeMillis());
        }
    }

    /** Id of the latest order or prebooking created, or null. */
    public String lastOrderId() {
        synchronized (lock) {
            return rides.lastOrderId();
        }
    }

    /** The last SMS code "sent" to the phone (registration, phone change, password reset). */
    public String smsCode(String phone) {
        synchronized (lock) {
            return accounts.smsCode(phone);
        }
    }

    /**
     * What the server stored, by kind: event, feedback, feedback-survey, survey, rating, tip, annotate,
     * cancel, checkin, geocode-usage, ab-ack, neardrivers (each the request's parameters), ack (live-update
     * messages the app acknowledged: id).
     */
    public List<Map<String, String>> records(String kind) {
        synchronized (lock) {
            List<Map<String, String>> l = records.get(kind);
            return l == null ? Collections.<Map<String, String>>emptyList() : new ArrayList<Map<String, String>>(l);
        }
    }

    public static void main(String[] args) throws Exception {
        ApiStubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        s.setStepMillis(args.length > 1 ? Long.parseLong(args[1]) : 8000);
        System.out.println("API stand-in on " + s.baseUrl() + " (API base " + s.apiUrl() + ")");
        Thread.currentThread().join();
    }

    // ---- helpers shared by the handlers

    void on(String verb, String path, Handler h) {
        routes.put(verb + " " + path, h);
    }

    void record(String kind, Map<String, String> params) {
        List<Map<String, String>> l = records.get(kind);
        if (l == null) {
            records.put(kind, l = new ArrayList<Map<String, String>>());
        }
        if (l.size() >= 500) {
            l.remove(0);
        }
        l.add(new LinkedHashMap<String, String>(params));
    }

    /** Queues a live-update message for the customer (API.md §4); the caller holds the lock. */
    void push(Accounts.Customer c, JsonObject data) {
        Msg m = new Msg();
        m.id = "msg-" + (++messageSeq);
        JsonArray sn = new JsonArray();
        sn.add(messageSeq);
        m.line = obj("id", m.id, "sn", sn, "t", data.get("type").getAsString(), "d", data.toString(),
                "p", data, "ttl", 300, "cid", data.has("oid") ? data.get("oid").getAsString() : null).toString();
        c.outbox.removeIf(x -> x.acked);
        c.outbox.add(m);
        lock.notifyAll();
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            put(o, (String) kv[i], kv[i + 1]);
        }
        return o;
    }

    static void put(JsonObject o, String key, Object value) {
        if (value != null) {
            o.add(key, value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
        }
    }

    static JsonArray arr(Iterable<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) {
            a.add(e);
        }
        return a;
    }

    static JsonObject ok(Object payload) {
        return obj("status", true, "payload", payload == null ? new JsonObject() : payload);
    }

    static JsonObject fail(int code) {
        return obj("status", false, "code", code, "message", "error " + code);
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/v1/") || path.equals("/v1")) {
                path = path.substring(3);
            }
            while (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            Req r = new Req(this, ex.getRequestMethod().toUpperCase(), path);
            r.parseForm(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex);
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{") || text.startsWith("[")) {
                r.body = text;
            } else {
                r.parseForm(text);
            }
            if ("GET /messaging/bridge-token".equals(r.method + " " + path)) {
                stream(ex, r);
                return;
            }
            if (path.startsWith("/photos/")) {
                photo(ex, path);
                return;
            }
            Handler h = routes.get(r.method + " " + path);
            JsonObject out;
            if (h == null) {
                System.out.println("[apistub] no route for " + r.method + " " + path + ", answering an empty payload");
                out = ok(null);
            } else {
                try {
                    synchronized (lock) {
                        out = h.handle(r);
                    }
                } catch (ApiError e) {
                    out = fail(e.code);
                } catch (Exception e) {
                    e.printStackTrace();
                    out = fail(500);
                }
            }
            send(ex, out.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        } finally {
            ex.close();
        }
    }

    private static byte[] readAll(HttpExchange ex) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) {
            b.write(buf, 0, n);
        }
        return b.toByteArray();
    }

    private static void send(HttpExchange ex, byte[] bytes, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.flush();
    }

    /** Driver and vehicle photos named in orders, and shop photos: a small plain picture coloured by its name. */
    private static void photo(HttpExchange ex, String path) throws IOException {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = 0x404040 | (path.hashCode() & 0x7f7f7f);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        send(ex, png.toByteArray(), "image/png");
    }

    /**
     * GET /messaging/bridge-token: keeps the response open and writes one message per line; a
     * plain "keep-alive" line every 15 s keeps the app's 60 s read timeout away. Unacknowledged
     * messages are sent again on each new connection.
     */
    private void stream(HttpExchange ex, Req r) throws IOException {
        Accounts.Customer c;
        synchronized (lock) {
            c = accounts.byToken(r.s("apiToken"));
            if (c == null) {
                c = accounts.byId(r.s("userId"));
            }
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, 0);
        OutputStream os = ex.getResponseBody();
        Set<Msg> sent = new HashSet<Msg>();
        long lastWrite = System.currentTimeMillis();
        try {
            while (!stopped) {
                StringBuilder lines = new StringBuilder();
                synchronized (lock) {
                    if (c != null) {
                        for (Msg m : c.outbox) {
                            if (!m.acked && sent.add(m)) {
                                lines.append(m.line).append('\n');
                            }
                        }
                    }
                    long idle = System.currentTimeMillis() - lastWrite;
                    if (lines.length() == 0 && idle < 15000) {
                        lock.wait(15000 - idle);
                        continue;
                    }
                }
                os.write((lines.length() == 0 ? "keep-alive\n" : lines.toString()).getBytes(StandardCharsets.UTF_8));
                os.flush();
                lastWrite = System.currentTimeMillis();
            }
        } catch (InterruptedException | IOException e) {
            // the app went away or the server stops
        } finally {
            ex.close();
        }
    }

    /** PUT /messaging/bridge-token: body {"t":"ack","id":"<message id>",...}. */
    private JsonObject ack(Req r) {
        Accounts.Customer c = accounts.byToken(r.s("apiToken"));
        if (c == null) {
            c = accounts.byId(r.s("userId"));
        }
        String id = null;
        if (r.body != null && r.body.startsWith("{")) {
            JsonObject b = JsonParser.parseString(r.body).getAsJsonObject();
            id = b.has("id") && !b.get("id").isJsonNull() ? b.get("id").getAsString() : null;
        }
        boolean found = false;
        if (c != null) {
            for (Msg m : c.outbox) {
                if (m.id.equals(id)) {
                    m.acked = found = true;
                    record("ack", Collections.singletonMap("id", id));
                }
            }
        }
        return found ? ok(obj("acked", id)) : fail(404);
    }

    /** Parameters of one request: query and form body merged, first value wins. */
    static final class Req {
        final ApiStubServer server;
        final String method;
        final String path;
        final Map<String, String> p = new LinkedHashMap<String, String>();
        final long now = System.currentTimeMillis();
        String body;

        Req(ApiStubServer server, String method, String path) {
            this.server = server;
            this.method = method;
            this.path = path;
        }

        void parseForm(String raw) {
            if (raw == null || raw.isEmpty()) {
                return;
            }
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = decode(eq < 0 ? pair : pair.substring(0, eq));
                if (!k.isEmpty() && !p.containsKey(k)) {
                    p.put(k, eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }

        /** The value, or null when absent or empty. */
        String s(String k) {
            String v = p.get(k);
            return v == null || v.trim().isEmpty() ? null : v.trim();
        }

        String s(String k, String dflt) {
            String v = s(k);
            return v == null ? dflt : v;
        }

        String need(String k, int code) {
            String v = s(k);
            if (v == null) {
                throw new ApiError(code);
            }
            return v;
        }

        int i(String k, int dflt) {
            double d = d(k, Double.NaN);
            return Double.isNaN(d) ? dflt : (int) Math.round(d);
        }

        double d(String k, double dflt) {
            try {
                String v = s(k);
                return v == null ? dflt : Double.parseDouble(v);
            } catch (NumberFormatException e) {
                return dflt;
            }
        }

        /** "1" or "true" (any case). */
        boolean b(String k) {
            String v = s(k);
            return "1".equals(v) || "true".equalsIgnoreCase(v);
        }

        /** A "lat,lng" value, or null. */
        double[] ll(String k) {
            String v = s(k);
            if (v != null) {
                String[] parts = v.split(",");
                try {
                    if (parts.length >= 2) {
                        return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
                    }
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            return null;
        }

        /** lat and lng from two separate keys, or null. */
        double[] ll(String latKey, String lngKey) {
            double lat = d(latKey, Double.NaN);
            double lng = d(lngKey, Double.NaN);
            return Double.isNaN(lat) || Double.isNaN(lng) ? null : new double[]{lat, lng};
        }
    }
}
