// Stand-in for the app's server (part 1), for tests and the start command: manifest, sign-in,
// library service, preview images (previews.example), demo start page and a help page, on the JDK's
// own HttpServer/HttpsServer. Data: stubs/data/library.json (see StubLibrary).
//
// The JVM that runs the app against it needs:
//   -Djdk.net.hosts.file=stubs/data/hosts   (on the command line: InetAddress reads it once, early)
//   trust for target/stub-truststore.p12: call StubServer.trustThisServer() before the app's first
//   HTTPS request (the app's own SSLContexts and HttpClient take the default trust store, and a
//   provider may cache it), or pass -Djavax.net.ssl.trustStore=target/stub-truststore.p12
//   -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12.
// Paths are relative to the working directory (the project's base directory).
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StubServer {
    public static final String[] HOSTS = {"us.cloud.example", "eu.cloud.example", "previews.example", "help.example"};
    public static final String FORM = "username-and-password", ANONYMOUS = "anonymous", INTEGRATED = StubAuth.INTEGRATED, OAUTH2 = StubAuth.OAUTH2;
    static final Path KEYSTORE = Paths.get("target/stub-server.p12"), TRUSTSTORE = Paths.get("target/stub-truststore.p12");
    static final Path DATA = Paths.get("stubs/data/library.json");
    private static final String PASSWORD = "changeit", SESSION_COOKIE = "JSESSIONID";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Routes added later (analysis pages ...): path under the root segment, e.g. "wp/OpenAnalysis". */
    public interface Route { void handle(Call call) throws IOException; }
    private static final Map<String, Route> ROUTES = new ConcurrentHashMap<>();

    // State shared by every copy of this class in the JVM (each Robolectric sandbox loads its own copy):
    // the main server on port 443, sessions (id -> host + "\n" + user) and the XSRF tokens handed out.
    private static final Map<String, Object> GLOBAL = home();
    @SuppressWarnings("unchecked")
    private static final Map<String, String> SESSIONS = (Map<String, String>) GLOBAL.computeIfAbsent("sessions", k -> new ConcurrentHashMap<String, String>());
    @SuppressWarnings("unchecked")
    private static final Set<String> TOKENS = (Set<String>) GLOBAL.computeIfAbsent("tokens", k -> ConcurrentHashMap.newKeySet());
    private static StubServer main;
    private static final java.util.concurrent.atomic.AtomicInteger ANSWERING = new java.util.concurrent.atomic.AtomicInteger();

    private final HttpServer server;
    private final ExecutorService pool;
    private final boolean https;
    private final List<String> modes;
    private final StubLibrary library;
    private volatile long delayMillis;

    private StubServer(HttpServer running, boolean https, int port, List<String> modes, SSLContext tls) {
        this.https = https;
        this.modes = List.copyOf(modes);
        try {
            library = StubLibrary.load(DATA);
            if (running != null) {
                server = running;
                pool = null;
                server.removeContext("/");
            } else {
                // the main server listens where the hosts file puts its names (127.0.0.1, or another loopback address)
                InetSocketAddress address = new InetSocketAddress(port == 443 ? InetAddress.getByName(HOSTS[0]) : InetAddress.getLoopbackAddress(), port);
                server = https ? HttpsServer.create(address, 0) : HttpServer.create(address, 0);
                if (https) ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(tls != null ? tls : serverContext()));
                pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
                server.setExecutor(pool);
                server.start();
            }
            server.createContext("/", this::handle);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Starts (once) HTTPS on 127.0.0.1:443 for all HOSTS, form login; later calls return the same server. */
    public static synchronized StubServer start() {
        if (main == null || GLOBAL.get("owner") != main) {
            main = new StubServer((HttpServer) GLOBAL.get("server"), true, 443, List.of(FORM), null);
            GLOBAL.put("server", main.server);
            GLOBAL.put("owner", main);
        }
        return main;
    }

    /** Stops the main server: its port then refuses connections until start() is called again. */
    public static synchronized void stop() {
        HttpServer running = (HttpServer) GLOBAL.remove("server");
        GLOBAL.remove("owner");
        if (running != null) running.stop(0);
        if (main != null && main.pool != null) main.pool.shutdownNow();
        main = null;
    }

    /** An extra server on 127.0.0.1 (port 0 = a free one) with the given authentication modes. */
    public static StubServer startInstance(boolean https, int port, String... modes) {
        return new StubServer(null, https, port, List.of(modes), null);
    }

    /** An extra HTTPS server on 127.0.0.1 (free port) whose certificate no trust store holds. */
    public static StubServer startUntrusted(String... modes) {
        return new StubServer(null, true, 0, List.of(modes), StubAuth.untrustedContext());
    }

    public static void addRoute(String subpath, Route route) {
        ROUTES.put(subpath.toLowerCase(Locale.ROOT), route);
    }

    /** e.g. https://127.0.0.1:40123 (the app adds the root segment itself). */
    public String url() {
        return (https ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Delays every answer of this server (0 = none), e.g. past the app's connection_timeout. */
    public void setDelay(long millis) {
        delayMillis = millis;
    }

    /** Stops this server (an extra instance, or the main one's own thread pool). */
    public void close() {
        if (pool != null) {
            server.stop(0);
            pool.shutdownNow();
        }
    }

    /** Makes the JVM trust the server's certificate (system properties, default SSLContext and HTTPS factory). */
    public static synchronized void trustThisServer() {
        try {
            KeyStore trust = ensureKeystore(true);
            System.setProperty("javax.net.ssl.trustStore", TRUSTSTORE.toAbsolutePath().toString());
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            SSLContext.setDefault(context);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (IOException | GeneralSecurityException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) {
        trustThisServer();
        start();
        System.out.println("stub server on https://127.0.0.1:443 for " + String.join(", ", HOSTS));
    }

    //------------------------------------------------------------------------------
    /** How many requests this copy's servers are answering right now (tests wait for 0). */
    public static int answering() {
        return ANSWERING.get();
    }

    private void handle(HttpExchange exchange) {
        ANSWERING.incrementAndGet();
        try {
            if (delayMillis > 0) Thread.sleep(delayMillis);
            Call call = new Call(exchange, https);
            if (call.host.equals("previews.example")) {
                byte[] png = call.path.matches("/[^/]+\\.png") ? library.preview(call.path.substring(1, call.path.length() - 4)) : null;
                call.send(png == null ? 404 : 200, png == null ? "text/plain" : "image/png", png == null ? "not found".getBytes() : png);
            } else if (call.host.equals("help.example")) {
                call.send(200, "text/html; charset=utf-8", ("<html><head><title>Help</title></head><body><h1>Help</h1><p>"
                        + call.path.replaceAll("[<>&\"]", "") + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                api(call);
            }
        } catch (IOException | InterruptedException e) {
            // the client gave up (e.g. its timeout) or the server was stopped
        } catch (RuntimeException e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
                // the answer had already started
            }
        } finally {
            exchange.close();
            ANSWERING.decrementAndGet();
        }
    }

    private void api(Call call) throws IOException {
        String sub = call.sub.toLowerCase(Locale.ROOT);
        String xsrf = call.header("X-XSRF-TOKEN"), xsrfCookie = call.cookie("XSRF-TOKEN");
        if (call.root.isEmpty()) {
            call.json(404, error("not found"));
        } else if (xsrf != null && (!TOKENS.contains(xsrf) || (xsrfCookie != null && !xsrf.equals(xsrfCookie)))) {
            call.json(403, error("XSRF token mismatch"));
        } else if (StubAuth.handle(call, modes, library)) {
            return; // integrated and OAuth2 sign-in (StubAuth)
        } else if (ROUTES.containsKey(sub)) {
            ROUTES.get(sub).handle(call);
        } else if (call.is("GET", "manifest")) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<manifest><server-info><authentication-modes>");
            modes.forEach(m -> xml.append('<').append(m).append("/>"));
            xml.append("</authentication-modes>").append(StubAuth.serverInfo(modes, call.root)).append("</server-info><public-endpoints><public-endpoint>").append(call.origin())
                    .append("/</public-endpoint></public-endpoints></manifest>\n");
            call.send(200, "application/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
        } else if (call.is("POST", "sf_security_check")) {
            Map<String, String> form = call.form();
            String user = form.getOrDefault("sf_username", ""), password = form.getOrDefault("sf_password", "");
            if (form.isEmpty()) {
                user = call.user();
            } else if (user.isEmpty() && password.isEmpty()) {
                user = modes.contains(ANONYMOUS) ? "" : null;
            } else if (!modes.contains(FORM) || !library.checkPassword(user, password)) {
                user = null;
            }
            if (user == null) {
                call.json(401, error("invalid credentials"));
            } else {
                if (!form.isEmpty()) call.login(user);
                JsonObject ok = new JsonObject();
                ok.addProperty("user", user);
                call.json(200, ok);
            }
        } else if (call.is("GET", "wp/startPage")) {
            if (call.user() == null) call.login("");
            call.send(200, "text/html; charset=utf-8", "<html><head><title>Start page</title></head><body><div id=\"library\"></div></body></html>".getBytes(StandardCharsets.UTF_8));
        } else if (!sub.startsWith("rest/library/")) {
            call.json(404, error("not found"));
        } else if (call.user() == null) {
            call.json(401, error("not signed in"));
        } else if (call.is("POST", "rest/library/search") || call.is("POST", "rest/library/folderInfo")) {
            JsonObject q;
            try {
                q = JsonParser.parseString(call.body).getAsJsonObject();
            } catch (RuntimeException e) {
                call.json(400, error("bad request body"));
                return;
            }
            if (sub.endsWith("search")) {
                call.json(200, library.search(string(q, "searchQuery"), q.get("types"),
                        q.has("maxResults") ? q.get("maxResults").getAsInt() : 100, string(q, "pathId"), call.root));
            } else {
                JsonObject folder = library.folderInfo(string(q, "folderId"), q.get("types"), call.root);
                call.json(folder == null ? 404 : 200, folder == null ? error("no such folder") : folder);
            }
        } else if (call.method.equals("GET") && sub.startsWith("rest/library/renderpreview/")) {
            byte[] png = library.preview(call.sub.substring("rest/library/renderPreview/".length()));
            if (png == null) call.json(404, error("no preview")); else call.send(200, "image/png", png);
        } else {
            call.json(404, error("not found"));
        }
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    /** One request: its parts, the session, and the answer (session cookie first, a new XSRF-TOKEN cookie last). */
    public static final class Call {
        public final HttpExchange exchange;
        public final String method, host, path, root, sub, body;
        private final boolean https;
        private final List<String> cookies = new ArrayList<>();

        Call(HttpExchange exchange, boolean https) throws IOException {
            this.exchange = exchange;
            this.https = https;
            method = exchange.getRequestMethod();
            String hostHeader = exchange.getRequestHeaders().getFirst("Host");
            host = hostHeader == null ? "" : hostHeader.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
            path = exchange.getRequestURI().getRawPath();
            String[] parts = path.replaceFirst("^/", "").split("/", 2);
            root = parts[0];
            sub = parts.length > 1 ? parts[1].replaceAll("/+$", "") : "";
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }

        public boolean is(String m, String subpath) {
            return method.equals(m) && sub.equalsIgnoreCase(subpath);
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public String cookie(String name) {
            for (String line : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
                for (String pair : line.split(";")) {
                    String[] kv = pair.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equalsIgnoreCase(name)) return kv[1];
                }
            }
            return null;
        }

        /** scheme://Host as the client addressed this server. */
        public String origin() {
            return (https ? "https" : "http") + "://" + header("Host");
        }

        /** The signed-in user of this request's session ("" = anonymous), or null. */
        public String user() {
            String bearer = StubAuth.bearerUser(header("Authorization"));
            if (bearer != null) return bearer;
            String id = cookie(SESSION_COOKIE), s = id == null ? null : SESSIONS.get(id);
            return s != null && s.startsWith(header("Host") + "\n") ? s.substring(s.indexOf('\n') + 1) : null;
        }

        public void login(String user) {
            String id = HexFormat.of().formatHex(randomBytes());
            SESSIONS.put(id, header("Host") + "\n" + user);
            cookies.add(SESSION_COOKIE + "=" + id + "; Path=/; HttpOnly");
        }

        public Map<String, String> form() {
            Map<String, String> form = new HashMap<>();
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                if (!kv[0].isEmpty()) form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            return form;
        }

        public void json(int status, JsonElement json) throws IOException {
            send(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public void send(int status, String type, byte[] data) throws IOException {
            String xsrf = cookie("XSRF-TOKEN");
            if (status / 100 == 2 && !root.isEmpty() && !host.endsWith("previews.example") && !host.endsWith("help.example")
                    && (xsrf == null || !TOKENS.contains(xsrf))) {
                String token = HexFormat.of().formatHex(randomBytes());
                TOKENS.add(token);
                cookies.add("XSRF-TOKEN=" + token + "; Path=/");
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            for (String c : cookies) exchange.getResponseHeaders().add("Set-Cookie", c);
            exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
    }

    private static byte[] randomBytes() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        return b;
    }

    //------------------------------------------------------------------------------
    @SuppressWarnings("unchecked")
    private static Map<String, Object> home() {
        try {
            Class<?> home = Class.forName(StubServer.class.getName(), true, ClassLoader.getSystemClassLoader());
            if (home != StubServer.class) {
                java.lang.reflect.Field field = home.getDeclaredField("GLOBAL");
                field.setAccessible(true);
                return (Map<String, Object>) field.get(null);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // this class is not on the system class path: this copy keeps its own state
        }
        return new ConcurrentHashMap<>();
    }

    private static SSLContext serverContext() throws IOException {
        try {
            ensureKeystore(false);
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(KEYSTORE)) {
                keys.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(keys, PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** Makes the self-signed certificate with keytool if missing, and the trust store holding it; returns the trust store. */
    private static synchronized KeyStore ensureKeystore(boolean loadTrust) throws IOException, GeneralSecurityException, InterruptedException {
        if (!Files.exists(KEYSTORE)) {
            Files.createDirectories(KEYSTORE.toAbsolutePath().getParent());
            String san = "SAN=dns:" + String.join(",dns:", HOSTS) + ",dns:localhost,ip:127.0.0.1";
            Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=us.cloud.example, O=Stub server", "-ext", san, "-storetype", "PKCS12",
                    "-keystore", KEYSTORE.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (p.waitFor() != 0) throw new IOException("keytool failed to make " + KEYSTORE);
            Files.deleteIfExists(TRUSTSTORE);
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        if (!Files.exists(TRUSTSTORE)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(KEYSTORE)) {
                keys.load(in, PASSWORD.toCharArray());
            }
            trust.load(null, null);
            trust.setCertificateEntry("stub", keys.getCertificate("stub"));
            try (OutputStream out = Files.newOutputStream(TRUSTSTORE)) {
                trust.store(out, PASSWORD.toCharArray());
            }
        } else if (loadTrust) {
            try (InputStream in = Files.newInputStream(TRUSTSTORE)) {
                trust.load(in, PASSWORD.toCharArray());
            }
        }
        return trust;
    }
}
