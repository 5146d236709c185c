package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

/**
 * Stands in for the publisher's backend that the kiosk app talks to (channel index, book packages,
 * covers and previews, news slider, RSS feeds, book and product search, the basket's product
 * lookups, login, subscription validation, newsletter sign-up, info and product pages). A small
 * HTTP server on 127.0.0.1 that builds every answer from the data files in its folder
 * (stubs/server/data, or the folder named by the system property "stubserver.data"). Binary
 * samples (page PDFs, thumbnails, covers, previews, media files, the EPUB) are generated at start
 * into a temporary folder. Text in the data may carry "{{server}}", which becomes the scheme and
 * host the request was sent to.
 */
public class StubServer {

    public static final int DEFAULT_PORT = 18765;

    private static final String SERVER_NAME = "kiosk-stubserver";

    private static StubServer instance;

    private final HttpServer http;
    private final ExecutorService executor;
    private final File dataDir;
    private final File cacheDir;

    final Properties settings = new Properties();
    final long startTime = System.currentTimeMillis();
    final Books books;
    final Feeds feeds;
    final Shop shop;
    final Accounts accounts;

    /**
     * Starts the server on 127.0.0.1:DEFAULT_PORT once per JVM and returns it. When the port is
     * already served by a stub server (started by another class loader of this JVM, such as a
     * Robolectric sandbox next to plain tests, or by a launcher), the returned object uses that
     * one and does not own it.
     */
    public static synchronized StubServer ensureStarted() {
        if (instance == null) {
            File data = new File(System.getProperty("stubserver.data", "stubs/server/data"));
            try {
                instance = new StubServer(data, DEFAULT_PORT);
            } catch (BindException e) {
                if (!answersAsStubServer(DEFAULT_PORT)) {
                    throw new IllegalStateException("port " + DEFAULT_PORT + " is taken by another program", e);
                }
                instance = new StubServer(data);
            } catch (IOException e) {
                throw new IllegalStateException("stub server could not start: " + e.getMessage(), e);
            }
        }
        return instance;
    }

    public static void main(String[] args) {
        StubServer server = ensureStarted();
        System.out.println("stub server on http://127.0.0.1:" + DEFAULT_PORT + "/ with data from " + server.dataDir().getAbsolutePath());
    }

    private StubServer(File dataDir, int port) throws IOException {
        // bind first: nothing is generated when the port is taken
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        try {
            this.dataDir = dataDir.getCanonicalFile();
            if (!new File(this.dataDir, "server.properties").isFile()) {
                throw new IOException("no server.properties in " + this.dataDir);
            }
            try (Reader reader = Files.newBufferedReader(new File(this.dataDir, "server.properties").toPath(), StandardCharsets.UTF_8)) {
                settings.load(reader);
            }
            cacheDir = Files.createTempDirectory("stubserver").toFile();
            books = new Books(this, new File(this.dataDir, "books"), cacheDir);
            feeds = new Feeds(this);
            shop = new Shop(this);
            accounts = new Accounts(this);
        } catch (IOException | RuntimeException e) {
            http.stop(0);
            throw e;
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
        Runtime.getRuntime().addShutdownHook(new Thread(this::deleteCache));
    }

    /**
     * A handle on a stub server that runs elsewhere on the port.
     */
    private StubServer(File dataDir) {
        this.dataDir = dataDir.getAbsoluteFile();
        http = null;
        executor = null;
        cacheDir = null;
        books = null;
        feeds = null;
        shop = null;
        accounts = null;
    }

    private static boolean answersAsStubServer(int port) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port + "/").openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            connection.getResponseCode();
            return SERVER_NAME.equals(connection.getHeaderField("Server"));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Stops the server if this object started it.
     */
    public void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            deleteCache();
        }
        synchronized (StubServer.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    public File dataDir() {
        return dataDir;
    }

    private void deleteCache() {
        if (cacheDir == null || !cacheDir.exists()) {
            return;
        }
        try (Stream<java.nio.file.Path> walk = Files.walk(cacheDir.toPath())) {
            walk.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        } catch (IOException ignored) {
        }
    }

    // ---- requests

    /**
     * One request: path, decoded query/form parameters, the base URL the client used.
     */
    static final class Request {
        final HttpExchange exchange;
        final String path;
        final Map<String, String> params = new LinkedHashMap<>();
        final String base;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.path = exchange.getRequestURI().getPath();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if ("POST".equals(exchange.getRequestMethod()) && type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            this.base = "http://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort());
        }

        String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        int intParam(String name, int fallback) {
            try {
                return Integer.parseInt(param(name).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    static final class Answer {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Answer(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Answer text(int status, String contentType, String body) {
            return new Answer(status, contentType + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
        }

        static Answer xml(String body) {
            return text(200, "application/xml", body);
        }

        static Answer json(String body) {
            return text(200, "application/json", body);
        }

        static Answer notFound(String what) {
            return text(404, "text/plain", "nicht gefunden: " + what);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            Request request = new Request(exchange);
            answer = route(request);
        } catch (Exception e) {
            answer = Answer.text(500, "text/plain", "Fehler: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        exchange.getResponseHeaders().set("Server", SERVER_NAME);
        for (Map.Entry<String, String> header : answer.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(answer.status, head ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(answer.body);
            }
        }
    }

    private Answer route(Request r) throws Exception {
        String p = r.path;
        if (p.equals("/channelindex.xml")) {
            return authorized(r) ? Answer.xml(books.channelIndex(r.base)) : unauthorized();
        }
        if (p.startsWith("/books/") && p.endsWith(".zip")) {
            if (!authorized(r)) {
                return unauthorized();
            }
            byte[] zip = books.bookPackage(between(p, "/books/", ".zip"), r.base);
            return zip == null ? Answer.notFound(p) : new Answer(200, "application/zip", zip);
        }
        if (p.startsWith("/covers/") && p.endsWith(".jpg")) {
            return file(books.cover(between(p, "/covers/", ".jpg")), "image/jpeg", p);
        }
        if (p.startsWith("/previews/") && p.endsWith(".jpg")) {
            String[] parts = between(p, "/previews/", ".jpg").split("/");
            return parts.length == 2 ? file(books.preview(parts[0], parts[1]), "image/jpeg", p) : Answer.notFound(p);
        }
        if (p.startsWith("/images/") && p.endsWith(".jpg")) {
            return new Answer(200, "image/jpeg", Media.placeholderJpeg(between(p, "/images/", ".jpg")));
        }
        if (p.startsWith("/slider/") && p.endsWith(".xml")) {
            String xml = feeds.slider(between(p, "/slider/", ".xml"), r.base);
            return xml == null ? Answer.notFound(p) : Answer.xml(xml);
        }
        if (p.startsWith("/rss/") && p.endsWith(".xml")) {
            String xml = feeds.rss(between(p, "/rss/", ".xml"), r.base);
            return xml == null ? Answer.notFound(p) : Answer.text(200, "application/rss+xml", xml);
        }
        if (p.matches("/backend/app/[^/]+/search/editions")) {
            return Answer.json(books.search(r.param("searchterm"), r.intParam("page", 0), r.intParam("pageSize", 3), r.base));
        }
        if (p.matches("/backend/app/[^/]+/productsearch/titleOrBarcode")) {
            return Answer.json(shop.search(r.param("searchTerm"), r.intParam("page", 0), r.intParam("pageSize", 20), r.param("lang"), r.base));
        }
        if (p.matches("/backend/app/[^/]+/productsearch/product")) {
            return Answer.json(shop.lookup(r.param("searchTerm"), false, r.base));
        }
        if (p.matches("/backend/app/[^/]+/productsearch/productGroup")) {
            return Answer.json(shop.lookup(r.param("searchTerm"), true, r.base));
        }
        if (p.startsWith("/products/")) {
            return shop.document(p.substring("/products/".length()), r.base);
        }
        if (p.equals("/login")) {
            return accounts.login(r.param("username"), r.param("password"));
        }
        if (p.equals("/subscriptions")) {
            if (!authorized(r)) {
                return unauthorized();
            }
            return accounts.validateSubscriptions(r.param("data"));
        }
        if (p.equals("/sys/newsletter.aspx")) {
            return accounts.newsletter(r.param("email"), r.param("liste"), r.param("checksum"));
        }
        if (p.matches("/(info|external)/[A-Za-z0-9_-]+\\.html")) {
            File page = new File(dataDir, p.substring(1));
            return page.isFile() ? Answer.text(200, "text/html", substitute(read(page), r.base)) : Answer.notFound(p);
        }
        return Answer.notFound(p);
    }

    private boolean authorized(Request r) {
        String header = r.exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String expected = settings.getProperty("auth.username") + ":" + settings.getProperty("auth.password");
        String given = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        return expected.equals(given);
    }

    private static Answer unauthorized() {
        Answer answer = Answer.text(401, "text/plain", "Anmeldung erforderlich");
        answer.headers.put("WWW-Authenticate", "Basic realm=\"kiosk\"");
        return answer;
    }

    private static Answer file(File file, String type, String path) throws IOException {
        return file != null && file.isFile() ? new Answer(200, type, Files.readAllBytes(file.toPath())) : Answer.notFound(path);
    }

    // ---- helpers shared by the parts

    static String between(String s, String prefix, String suffix) {
        return s.substring(prefix.length(), s.length() - suffix.length());
    }

    static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static String substitute(String text, String base) {
        return text == null ? null : text.replace("{{server}}", base);
    }

    static String xmlEscape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * A date given as days (may be fractional) from midnight (UTC) of the day the server started:
     * 0.375 is 09:00 UTC today, -1 midnight yesterday.
     */
    long relative(double days) {
        long day = 24 * 3600_000L;
        return (startTime / day) * day + Math.round(days * day);
    }
}
