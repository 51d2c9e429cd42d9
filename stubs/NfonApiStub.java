// Stand-in for the NFON phone-extension API (REST + SSE), for running and testing the CA on this machine.
// Not the real service.
//
// Run:  java -cp "target/lib/*" stubs/NfonApiStub.java [--port 8089] [--user demo] [--password secret]
//            [--customer c100] [--token-lifetime 3600] [--extensions stubs/extensions.json]
// Uses only com.sun.net.httpserver and Gson. Listens on 127.0.0.1. State (tokens, line states,
// calls) is kept in memory for the life of the process.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class NfonApiStub {

    private static final String CALLS = "/extensions/phone/calls";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();

    /** One extension from the data file, with its current line state. */
    private static final class Ext {
        final String uuid, number, name;
        volatile String line;
        Ext(String uuid, String number, String name, String line) {
            this.uuid = uuid; this.number = number; this.name = name; this.line = line;
        }
    }

    /** A call placed via POST; ended is set (under the call's lock) by a hangup. */
    private static final class Call {
        final String uuid, caller, callerContext, callee, calleeContext;
        final Ext callerExt, calleeExt;
        boolean ended;
        Call(String uuid, String caller, String callerContext, String callee, String calleeContext,
             Ext callerExt, Ext calleeExt) {
            this.uuid = uuid; this.caller = caller; this.callerContext = callerContext;
            this.callee = callee; this.calleeContext = calleeContext;
            this.callerExt = callerExt; this.calleeExt = calleeExt;
        }
    }

    /** An open SSE response. The handler thread waits on done until the stream ends. */
    private static final class Sink {
        final HttpExchange ex;
        final CountDownLatch done = new CountDownLatch(1);
        Sink(HttpExchange ex) { this.ex = ex; }

        synchronized boolean send(String text) {
            if (done.getCount() == 0) return false;
            try {
                OutputStream out = ex.getResponseBody();
                out.write(text.getBytes(StandardCharsets.UTF_8));
                out.flush();
                return true;
            } catch (IOException e) {
                close();
                return false;
            }
        }

        void close() {
            done.countDown();
            ex.close();
        }
    }

    private final String user, password, customer;
    private final long tokenLifetime;
    private final List<Ext> extensions = new ArrayList<>();
    private final Map<String, Ext> byNumber = new ConcurrentHashMap<>();
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<>(); // token -> exp (epoch s)
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Call> calls = new ConcurrentHashMap<>();
    private final List<Sink> stateSinks = new CopyOnWriteArrayList<>();
    private final List<Sink> callSinks = new CopyOnWriteArrayList<>();
    private final Object stateLock = new Object();
    private final ExecutorService pool = Executors.newCachedThreadPool(daemon("stub-worker"));
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemon("stub-timer"));
    private HttpServer server;

    private NfonApiStub(String user, String password, String customer, long tokenLifetime) {
        this.user = user; this.password = password; this.customer = customer; this.tokenLifetime = tokenLifetime;
    }

    public static NfonApiStub start(int port, String user, String password, String customer,
                                    long tokenLifetimeSeconds, Path extensionsFile) throws IOException {
        NfonApiStub stub = new NfonApiStub(user, password, customer, tokenLifetimeSeconds);
        stub.load(extensionsFile != null ? extensionsFile : Path.of("stubs/extensions.json"));
        stub.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        stub.server.createContext("/", stub::handle);
        stub.server.setExecutor(stub.pool);
        stub.server.start();
        stub.timer.scheduleAtFixedRate(stub::keepAlive, 15, 15, TimeUnit.SECONDS);
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        for (Sink s : stateSinks) s.close();
        for (Sink s : callSinks) s.close();
        stateSinks.clear();
        callSinks.clear();
        server.stop(0);
        timer.shutdownNow();
        pool.shutdownNow();
    }

    /** Places a call as POST /extensions/phone/calls does; the events follow on a background thread. */
    public String call(String caller, String callerContext, String callee, String calleeContext, String extension) {
        Call c = new Call(UUID.randomUUID().toString(), caller, callerContext, callee, calleeContext,
                find(caller), find(callee));
        calls.put(c.uuid, c);
        pool.execute(() -> runCall(c));
        return c.uuid;
    }

    /** Ends a call as DELETE /extensions/phone/calls/{uuid} does; false if the uuid is unknown. */
    public boolean hangup(String uuid) {
        Call c = uuid == null ? null : calls.remove(uuid);
        if (c == null) return false;
        synchronized (c) {
            c.ended = true;
            if (c.callerExt != null) callEvent(c, c.callerExt, "outbound", "hangup");
            if (c.calleeExt != null) callEvent(c, c.calleeExt, "inbound", "hangup");
        }
        try {
            timer.schedule(() -> {
                for (Ext e : new Ext[] {c.callerExt, c.calleeExt}) {
                    if (e != null && !inAnyCall(e)) setLine(e, "idle");
                }
            }, 100, TimeUnit.MILLISECONDS);
        } catch (RuntimeException stopped) {
            // timer already shut down by stop()
        }
        return true;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            if (!method.equals("POST")) {
                ex.getRequestBody().readAllBytes(); // drain and ignore any body (PUT /login sends none)
            }
            if (path.equals("/login") && method.equals("POST")) {
                login(ex);
            } else if (path.equals("/login") && method.equals("PUT")) {
                refresh(ex);
            } else if (path.startsWith("/extensions/") && !authorized(ex)) {
                reply(ex, 401, null);
            } else if (path.equals("/extensions/phone/data") && method.equals("GET")) {
                JsonArray arr = new JsonArray();
                for (Ext e : extensions) {
                    JsonObject o = new JsonObject();
                    o.addProperty("uuid", e.uuid);
                    o.addProperty("extension_number", e.number);
                    o.addProperty("name", e.name);
                    arr.add(o);
                }
                reply(ex, 200, arr.toString());
            } else if (path.equals("/extensions/phone/states") && method.equals("GET")) {
                stream(ex, stateSinks, true);
            } else if (path.equals(CALLS) && method.equals("GET")) {
                stream(ex, callSinks, false);
            } else if (path.equals(CALLS) && method.equals("POST")) {
                JsonObject body = jsonBody(ex);
                if (body == null) {
                    reply(ex, 400, null);
                    return;
                }
                String uuid = call(str(body, "caller"), str(body, "caller_context"), str(body, "callee"),
                        str(body, "callee_context"), str(body, "extension"));
                JsonObject o = new JsonObject();
                o.addProperty("uuid", uuid);
                reply(ex, 200, o.toString());
            } else if (path.startsWith(CALLS + "/") && method.equals("DELETE")
                    && path.length() > CALLS.length() + 1 && path.indexOf('/', CALLS.length() + 1) < 0) {
                reply(ex, hangup(path.substring(CALLS.length() + 1)) ? 204 : 404, null);
            } else {
                reply(ex, 404, null);
            }
        } catch (IOException e) {
            ex.close();
        } catch (RuntimeException e) {
            System.err.println("NFON API stand-in: " + e);
            try {
                reply(ex, 500, null);
            } catch (IOException | RuntimeException ignored) {
                ex.close();
            }
        }
    }

    private void login(HttpExchange ex) throws IOException {
        JsonObject body = jsonBody(ex);
        if (body == null) {
            reply(ex, 400, null);
        } else if (user.equals(str(body, "username")) && password.equals(str(body, "password"))) {
            reply(ex, 200, newTokens());
        } else {
            reply(ex, 401, null);
        }
    }

    private void refresh(HttpExchange ex) throws IOException {
        String token = bearer(ex);
        if (token != null && refreshTokens.remove(token)) {
            reply(ex, 200, newTokens());
        } else {
            reply(ex, 401, null);
        }
    }

    private String newTokens() {
        long exp = Instant.now().getEpochSecond() + tokenLifetime;
        JsonObject header = new JsonObject();
        header.addProperty("alg", "HS256");
        header.addProperty("typ", "JWT");
        JsonObject payload = new JsonObject();
        payload.addProperty("sub", user);
        payload.addProperty("customer", customer);
        payload.addProperty("iat", Instant.now().getEpochSecond());
        payload.addProperty("exp", exp);
        // The third segment is 32 random bytes, not an HS256 signature over the header and payload
        // as the JWT standard defines for this header. The token can be decoded but not verified,
        // and this stub accepts it only by finding it in accessTokens.
        String access = b64(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + b64(payload.toString().getBytes(StandardCharsets.UTF_8)) + "." + randomString(32);
        String refresh = randomString(32);
        accessTokens.put(access, exp);
        refreshTokens.add(refresh);
        JsonObject o = new JsonObject();
        o.addProperty("access-token", access);
        o.addProperty("refresh-token", refresh);
        return o.toString();
    }

    private boolean authorized(HttpExchange ex) {
        String token = bearer(ex);
        Long exp = token == null ? null : accessTokens.get(token);
        if (exp == null) return false;
        if (Instant.now().getEpochSecond() >= exp) {
            accessTokens.remove(token);
            return false;
        }
        return true;
    }

    private void stream(HttpExchange ex, List<Sink> sinks, boolean withStates) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        Sink sink = new Sink(ex);
        if (withStates) {
            synchronized (stateLock) { // no change may slip in between the snapshot and the add
                for (Ext e : extensions) {
                    if (!sink.send(lineEvent(e))) return;
                }
                sinks.add(sink);
            }
        } else {
            sinks.add(sink);
        }
        try {
            sink.done.await();
        } catch (InterruptedException e) {
            sink.close();
        }
        sinks.remove(sink);
    }

    private void keepAlive() {
        broadcast(stateSinks, ": keep-alive\n\n");
        broadcast(callSinks, ": keep-alive\n\n");
    }

    private static void broadcast(List<Sink> sinks, String text) {
        for (Sink s : sinks) {
            if (!s.send(text)) sinks.remove(s);
        }
    }

    // ---- calls and line states ----

    private void runCall(Call c) {
        Ext a = c.callerExt, b = c.calleeExt;
        if (a != null) {
            if (!step(c, () -> setLine(a, "busy"))) return;
            for (String state : new String[] {"caller-dial", "caller-answer", "dial"}) {
                if (!pause(150) || !step(c, () -> callEvent(c, a, "outbound", state))) return;
            }
            if (!pause(150) || !step(c, () -> {
                if (b != null) setLine(b, "busy");
                callEvent(c, a, "outbound", "ring");
                if (b != null) callEvent(c, b, "inbound", "ring");
            })) return;
            if (!pause(150)) return;
            step(c, () -> {
                callEvent(c, a, "outbound", "answer");
                if (b != null) callEvent(c, b, "inbound", "answer");
            });
        } else if (b != null) {
            if (!step(c, () -> {
                setLine(b, "busy");
                callEvent(c, b, "inbound", "ring");
            })) return;
            if (!pause(300)) return;
            step(c, () -> callEvent(c, b, "inbound", "answer"));
        }
    }

    /** Runs one step unless the call has been hung up; false once it has. */
    private static boolean step(Call c, Runnable r) {
        synchronized (c) {
            if (c.ended) return false;
            r.run();
            return true;
        }
    }

    private static boolean pause(long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private void setLine(Ext e, String line) {
        synchronized (stateLock) {
            if ("offline".equals(e.line)) return; // offline lines stay offline
            e.line = line;
            broadcast(stateSinks, lineEvent(e));
        }
    }

    private boolean inAnyCall(Ext e) {
        for (Call c : calls.values()) {
            if (c.callerExt == e || c.calleeExt == e) return true;
        }
        return false;
    }

    private String lineEvent(Ext e) {
        JsonObject o = new JsonObject();
        o.addProperty("customer", customer);
        o.addProperty("extension", e.number);
        o.addProperty("line", e.line);
        o.addProperty("presence", "offline".equals(e.line) ? "offline" : "available");
        o.addProperty("updated", Instant.now().toString());
        return "data: " + o + "\n\n";
    }

    private void callEvent(Call c, Ext e, String direction, String state) {
        JsonObject o = new JsonObject();
        o.addProperty("uuid", c.uuid);
        o.addProperty("caller", c.caller);
        o.addProperty("caller_context", c.callerContext);
        o.addProperty("callee", c.callee);
        o.addProperty("callee_context", c.calleeContext);
        o.addProperty("state", state);
        o.addProperty("updated", Instant.now().toString());
        o.addProperty("extension", e.number);
        o.addProperty("customer", customer);
        o.addProperty("direction", direction);
        broadcast(callSinks, "data: " + o + "\n\n");
    }

    private Ext find(String number) {
        if (number == null) return null;
        return byNumber.get(number.startsWith("+") ? number.substring(1) : number);
    }

    // ---- helpers ----

    private void load(Path file) throws IOException {
        JsonArray arr = JsonParser.parseString(Files.readString(file)).getAsJsonArray();
        for (JsonElement el : arr) {
            JsonObject o = el.getAsJsonObject();
            String line = str(o, "line");
            Ext e = new Ext(str(o, "uuid"), str(o, "extension_number"), str(o, "name"), line == null ? "idle" : line);
            extensions.add(e);
            byNumber.put(e.number, e);
        }
    }

    private static JsonObject jsonBody(HttpExchange ex) throws IOException {
        try {
            JsonElement el = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            return el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement el = o.get(key);
        return el == null || el.isJsonNull() ? null : el.getAsString();
    }

    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        String token = h.substring(7).trim();
        return token.isEmpty() ? null : token;
    }

    private static void reply(HttpExchange ex, int code, String json) throws IOException {
        if (json == null) {
            ex.sendResponseHeaders(code, -1);
        } else {
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(code, bytes.length);
            ex.getResponseBody().write(bytes);
        }
        ex.close();
    }

    private static String b64(byte[] bytes) {
        return B64.encodeToString(bytes);
    }

    private static String randomString(int size) {
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return b64(bytes);
    }

    private static ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    public static void main(String[] args) throws IOException {
        int port = 8089;
        String user = "demo", password = "secret", customer = "c100";
        long lifetime = 3600;
        Path file = Path.of("stubs/extensions.json");
        try {
            if (args.length % 2 != 0) throw new IllegalArgumentException("missing value for " + args[args.length - 1]);
            for (int i = 0; i < args.length; i += 2) {
                String v = args[i + 1];
                switch (args[i]) {
                    case "--port": port = Integer.parseInt(v); break;
                    case "--user": user = v; break;
                    case "--password": password = v; break;
                    case "--customer": customer = v; break;
                    case "--token-lifetime": lifetime = Long.parseLong(v); break;
                    case "--extensions": file = Path.of(v); break;
                    default: throw new IllegalArgumentException("unknown option " + args[i]);
                }
            }
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.err.println("usage: NfonApiStub [--port 8089] [--user demo] [--password secret] [--customer c100]"
                    + " [--token-lifetime 3600] [--extensions stubs/extensions.json]");
            System.exit(2);
        }
        NfonApiStub stub = start(port, user, password, customer, lifetime, file);
        System.out.println("NFON API stand-in on http://127.0.0.1:" + stub.getPort());
    }
}
