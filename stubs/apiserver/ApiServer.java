// Stands in for the app's own back end on a loopback port: the API server (v1/...), its static
// files (v1/static/...), the ad server (/query, /impression, /click, /metric), the usage-event
// collector (/usage), the issue tracker (/rest/api/2/...) and the images and article pages that
// items link to. All state is in memory (Store), loaded from a small data file.
package apiserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ApiServer {

    /** The data file the start command hands over, relative to the project root. */
    public static final String DEFAULT_DATA_FILE = "stubs/apiserver/sample-data.json";

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    final Store store = new Store();
    private final Api api = new Api(this, store);
    private HttpServer server;
    private ExecutorService executor;
    private String baseUrl;
    /** The app's own service id; taken from the "app" parameter of the first API call unless set. */
    private volatile String service;
    private final List<String> calls = new ArrayList<>();
    private final Map<String, String[]> staticVersions = new HashMap<>(); // name -> {etag, last-modified}

    public ApiServer() {
    }

    /** Loads a data file (topics, sources, items, ...) into the server's state. */
    public ApiServer load(Path dataFile) throws IOException {
        return loadJson(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
    }

    public ApiServer loadJson(String json) {
        synchronized (store) {
            store.load(json);
        }
        return this;
    }

    /** Loads DEFAULT_DATA_FILE from the working directory, else from the class path. */
    public ApiServer loadDefault() throws IOException {
        Path p = Paths.get(DEFAULT_DATA_FILE);
        if (Files.exists(p)) {
            return load(p);
        }
        try (InputStream in = ApiServer.class.getResourceAsStream("sample-data.json")) {
            if (in == null) {
                throw new IOException("no data file at " + p.toAbsolutePath());
            }
            return loadJson(new String(Req.readAll(in), StandardCharsets.UTF_8));
        }
    }

    /** Starts on 127.0.0.1 (port 0 picks a free one) and returns "http://127.0.0.1:PORT". */
    public synchronized String start(int port) throws IOException {
        if (server != null) {
            return baseUrl;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "apiserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        return baseUrl;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public String baseUrl() {
        return baseUrl;
    }

    /** The issue tracker's base as the app's Retrofit client needs it (with trailing slash). */
    public String issueTrackerUrl() {
        return baseUrl + "/rest/api/2/";
    }

    /** Sets the app's own service id instead of learning it from the first API call. */
    public void setService(String service) {
        this.service = service;
    }

    String service() {
        return service;
    }

    // ---- accessors for tests -----------------------------------------------------------------

    /** The calls made so far, in order: each one's API method and the sections it asks for. */
    public List<String> calls() {
        synchronized (store) {
            return new ArrayList<>(calls);
        }
    }

    public List<JsonElement> usageEvents() {
        synchronized (store) {
            return new ArrayList<>(store.usageEvents);
        }
    }

    public List<Map<String, String>> adEvents() {
        synchronized (store) {
            return new ArrayList<>(store.adEvents);
        }
    }

    public List<Map<String, String>> flags() {
        synchronized (store) {
            return new ArrayList<>(store.flags);
        }
    }

    public Store.User user(long uid) {
        synchronized (store) {
            return store.users.get(uid);
        }
    }

    public Store.User userByEmail(String email) {
        synchronized (store) {
            return store.userByLogin(email);
        }
    }

    /** Whether one user follows another. */
    public boolean follows(long follower, long followee) {
        synchronized (store) {
            return store.following(follower, followee);
        }
    }

    /** Item ids of a section's feed as the section's owner would see it, newest first. */
    public List<String> feedItemIds(String remoteId) {
        synchronized (store) {
            return api.feedItemIds(remoteId);
        }
    }

    public int likeCount(String itemId) {
        synchronized (store) {
            return store.likeCount(itemId);
        }
    }

    public List<Store.Comment> comments(String itemId) {
        synchronized (store) {
            List<Store.Comment> out = new ArrayList<>();
            for (Store.Comment c : store.comments.values()) {
                if (c.itemId.equals(itemId)) {
                    out.add(c);
                }
            }
            return out;
        }
    }

    public List<Store.Notification> notifications(long uid) {
        synchronized (store) {
            List<Store.Notification> out = new ArrayList<>();
            for (Store.Notification n : store.notifications) {
                if (n.recipient == uid) {
                    out.add(n);
                }
            }
            return out;
        }
    }

    /** A topic, magazine, community group or board by its remote id ("magazine/m1"); null when there is none. */
    public Store.Section section(String remoteId) {
        synchronized (store) {
            return store.sections.get(remoteId);
        }
    }

    public Store.Item item(String itemId) {
        synchronized (store) {
            return store.items.get(itemId);
        }
    }

    /** Creates a public magazine owned by a user, as createMagazine would; returns its remote id. */
    public String createMagazine(long uid, String title) {
        synchronized (store) {
            Store.Section s = store.addSection("magazine", store.nextId("m"));
            s.ownerUid = uid;
            s.title = title;
            s.color = Store.colorFor(s.key.hashCode());
            s.sortKey = -System.nanoTime();
            s.members.add(uid);
            return api.rid(s);
        }
    }

    /** Creates a signed-in account, as sign-up would. */
    public long createAccount(String email, String password, String name) {
        synchronized (store) {
            Store.User u = store.newUser();
            store.makeAccount(u, email, password, name);
            return u.uid;
        }
    }

    /** Issues a sign-in token for a user, as getApiToken would. */
    public String issueSignInToken(long uid) {
        synchronized (store) {
            return api.issueToken(uid);
        }
    }

    /** Registers a web-session token that the app can authorise by scanning it (authorizeToken). */
    public String createWebSessionToken() {
        synchronized (store) {
            String token = store.nextId("web") + Long.toHexString(System.nanoTime());
            store.webSessionTokens.put(token, 0L);
            return token;
        }
    }

    /** The uid that authorised a web-session token (0 while pending), or null for an unknown token. */
    public Long webSessionOwner(String token) {
        synchronized (store) {
            return store.webSessionTokens.get(token);
        }
    }

    /** Whether a password is the user's current one. */
    public boolean passwordMatches(long uid, String password) {
        synchronized (store) {
            Store.User u = store.users.get(uid);
            return u != null && store.passwordMatches(u, password);
        }
    }

    // ---- dispatch ----------------------------------------------------------------------------

    /** One answer: status, content type, body and extra headers. */
    static final class Out {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        final Map<String, String> headers = new LinkedHashMap<>();

        static Out json(Object value) {
            Out o = new Out();
            o.body = GSON.toJson(value).getBytes(StandardCharsets.UTF_8);
            return o;
        }

        /** One JSON value per line, no blank lines. */
        static Out lines(List<?> values) {
            StringBuilder sb = new StringBuilder();
            for (Object v : values) {
                sb.append(GSON.toJson(v)).append('\n');
            }
            Out o = new Out();
            o.body = sb.toString().getBytes(StandardCharsets.UTF_8);
            return o;
        }

        static Out text(int status, String type, String text) {
            Out o = new Out();
            o.status = status;
            o.type = type;
            o.body = text.getBytes(StandardCharsets.UTF_8);
            return o;
        }

        static Out bytes(String type, byte[] body) {
            Out o = new Out();
            o.type = type;
            o.body = body;
            return o;
        }

        static Out redirect(String location) {
            Out o = text(302, "text/plain", location);
            o.headers.put("Location", location);
            return o;
        }

        static Out status(int status, Object json) {
            Out o = json(json);
            o.status = status;
            return o;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Out out;
        try {
            Req req = new Req(exchange);
            String app = req.get("app");
            if (service == null && app != null && !app.isEmpty() && !app.equals("briefingplus")) {
                service = app;
            }
            synchronized (store) {
                calls.add(req.apiMethod() + " " + String.join(",", req.all("sections")));
                out = route(req);
            }
        } catch (Exception e) {
            e.printStackTrace();
            out = Out.status(500, Api.m("success", false, "code", 500, "errormessage", String.valueOf(e)));
        }
        for (Map.Entry<String, String> h : out.headers.entrySet()) {
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        if (out.type != null && out.body.length > 0) {
            exchange.getResponseHeaders().set("Content-Type", out.type);
        }
        boolean noBody = out.body.length == 0 || out.status == 304 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(out.status, noBody ? -1 : out.body.length);
        if (!noBody) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out.body);
            }
        }
        exchange.close();
    }

    private Out route(Req req) throws IOException {
        List<String> seg = req.segments;
        String first = seg.isEmpty() ? "" : seg.get(0);
        switch (first) {
            case "v1":
                if (seg.size() >= 3 && seg.get(1).equals("static")) {
                    return staticFile(req, seg.get(2));
                }
                return api.handle(req);
            case "query":
            case "impression":
            case "click":
            case "metric":
                return adServer(req, first);
            case "usage":
                return usage(req);
            case "rest":
                return issueTracker(req);
            case "img":
                return image(seg.size() > 1 ? seg.get(1) : "");
            case "upload":
                return upload(seg.size() > 1 ? seg.get(1) : "");
            case "article":
                return api.articlePage(seg.size() > 1 ? seg.get(1) : "");
            case "legal":
                return Out.text(200, "text/html; charset=utf-8", "<html><body><h1>" + (seg.size() > 1 ? seg.get(1) : "legal")
                        + "</h1><p>Test server terms page.</p></body></html>");
            default:
                return Out.status(404, Api.m("success", false, "code", 404, "errormessage", "not found"));
        }
    }

    // ---- static files ------------------------------------------------------------------------

    private Out staticFile(Req req, String name) {
        Object content = api.staticContent(name, req);
        if (content == null) {
            return Out.status(404, Api.m("success", false, "code", 404, "errormessage", "no such file"));
        }
        Out out = Out.json(content);
        String etag = "\"" + sha1(out.body) + "\"";
        String[] version = staticVersions.get(name);
        if (version == null || !version[0].equals(etag)) {
            version = new String[]{etag, httpDate(new Date())};
            staticVersions.put(name, version);
        }
        String ifNoneMatch = req.header("If-None-Match");
        String ifModifiedSince = req.header("If-Modified-Since");
        // If-None-Match is compared as one exact string here, so a list of tags, a weak tag
        // (W/"...") or "*" never yields 304, although HTTP allows all three. As in HTTP,
        // If-Modified-Since counts only when If-None-Match is absent.
        boolean unchanged = ifNoneMatch != null ? ifNoneMatch.equals(etag)
                : ifModifiedSince != null && !parseHttpDate(ifModifiedSince).before(parseHttpDate(version[1]));
        if (unchanged) {
            out = new Out();
            out.status = 304;
        }
        out.headers.put("ETag", etag);
        out.headers.put("Last-Modified", version[1]);
        out.headers.put("X-" + service + "-Server", "apiserver");
        return out;
    }

    static String httpDate(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(d);
    }

    static Date parseHttpDate(String s) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return f.parse(s);
        } catch (Exception e) {
            return new Date(0);
        }
    }

    static String sha1(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- ad server ---------------------------------------------------------------------------

    private Out adServer(Req req, String action) {
        Map<String, String> event = new LinkedHashMap<>();
        event.put("action", action);
        for (Map.Entry<String, List<String>> e : req.form.entrySet()) {
            event.put(e.getKey(), String.join(",", e.getValue()));
        }
        for (Map.Entry<String, List<String>> e : req.query.entrySet()) {
            event.putIfAbsent(e.getKey(), String.join(",", e.getValue()));
        }
        store.adEvents.add(event);
        Map<String, Object> reply = Api.m("success", true, "code", 200, "time", System.currentTimeMillis());
        if (action.equals("query")) {
            reply.put("ads", List.of(Api.m("ad_type", "no-ad", "no_ad_impression_value", "noad-" + store.adEvents.size())));
        }
        return Out.json(reply);
    }

    // ---- usage events ------------------------------------------------------------------------

    private Out usage(Req req) {
        String data = req.get("data");
        if (data == null) {
            return Out.status(400, Api.m("success", false, "errormessage", "no data"));
        }
        JsonElement parsed = JsonParser.parseString(data);
        if (parsed.isJsonArray()) {
            for (JsonElement e : parsed.getAsJsonArray()) {
                store.usageEvents.add(e);
            }
        } else {
            store.usageEvents.add(parsed);
        }
        Out out = new Out();
        out.status = 200;
        return out;
    }

    // ---- issue tracker -----------------------------------------------------------------------

    private Out issueTracker(Req req) {
        List<String> seg = req.segments;   // rest, api, 2, ...
        List<String> tail = seg.size() > 3 ? seg.subList(3, seg.size()) : Collections.emptyList();
        if (tail.size() == 2 && tail.get(0).equals("user") && tail.get(1).equals("search")) {
            String q = req.get("username", "").toLowerCase(Locale.ROOT);
            List<Object> found = new ArrayList<>();
            for (Map<String, String> r : store.reporters) {
                if (!q.isEmpty() && (r.get("name").toLowerCase(Locale.ROOT).contains(q)
                        || r.get("emailAddress").toLowerCase(Locale.ROOT).contains(q))) {
                    found.add(r);
                }
            }
            for (Store.User u : store.users.values()) {
                if (!u.anonymous && u.email != null && !q.isEmpty()
                        && (u.email.equalsIgnoreCase(q) || q.equalsIgnoreCase(u.username))) {
                    found.add(Api.m("name", u.username, "emailAddress", u.email, "key", u.username));
                }
            }
            return Out.json(found);
        }
        if (tail.size() == 1 && tail.get(0).equals("issue") && req.method.equals("POST")) {
            JsonObject issue = JsonParser.parseString(new String(req.body, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject fields = issue.has("fields") ? issue.getAsJsonObject("fields") : null;
            if (fields == null || !fields.has("summary") || !fields.has("project")) {
                return Out.status(400, Api.m("errorMessages", List.of("fields.summary and fields.project are required")));
            }
            String projectKey = fields.getAsJsonObject("project").get("key").getAsString();
            int number = store.issues.size() + 1;
            String key = projectKey + "-" + number;
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("id", String.valueOf(10000 + number));
            record.put("key", key);
            record.put("issue", issue);
            record.put("reporterUid", req.header("FlUserID"));
            record.put("backend", req.header("FlBackendHost"));
            record.put("attachments", new ArrayList<Map<String, Object>>());
            store.issues.add(record);
            return Out.status(201, Api.m("id", record.get("id"), "key", key, "self", baseUrl + "/rest/api/2/issue/" + record.get("id")));
        }
        if (tail.size() == 3 && tail.get(0).equals("issue") && tail.get(2).equals("attachments")) {
            Map<String, Object> record = null;
            for (Map<String, Object> r : store.issues) {
                if (r.get("key").equals(tail.get(1)) || r.get("id").equals(tail.get(1))) {
                    record = r;
                }
            }
            if (record == null) {
                return Out.status(404, Api.m("errorMessages", List.of("Issue does not exist")));
            }
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> attachments = (List<Map<String, Object>>) record.get("attachments");
            List<Object> reply = new ArrayList<>();
            for (Map<String, Object> part : multipart(req)) {
                attachments.add(part);
                reply.add(Api.m("self", baseUrl + "/rest/api/2/attachment/" + attachments.size(), "filename", part.get("filename"),
                        "mimeType", part.get("mimeType"), "size", String.valueOf(((byte[]) part.get("content")).length),
                        "created", httpDate(new Date())));
            }
            return Out.json(reply);
        }
        return Out.status(404, Api.m("errorMessages", List.of("not found")));
    }

    /** The parts of a multipart/form-data body: filename, mimeType and content bytes each. */
    private static List<Map<String, Object>> multipart(Req req) {
        List<Map<String, Object>> parts = new ArrayList<>();
        String type = req.header("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        String boundary = "--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim();
        String body = new String(req.body, StandardCharsets.ISO_8859_1);
        for (String chunk : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = chunk.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = chunk.substring(0, headerEnd);
            String content = chunk.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            Map<String, Object> part = new LinkedHashMap<>();
            java.util.regex.Matcher fn = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            part.put("filename", fn.find() ? fn.group(1) : null);
            java.util.regex.Matcher ct = java.util.regex.Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(headers);
            part.put("mimeType", ct.find() ? ct.group(1).trim() : "application/octet-stream");
            part.put("content", content.getBytes(StandardCharsets.ISO_8859_1));
            parts.add(part);
        }
        return parts;
    }

    // ---- media -------------------------------------------------------------------------------

    /** /img/RRGGBB-WxH.png: a solid image of that colour and size. */
    private Out image(String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("([0-9a-fA-F]{6})-(\\d{1,4})x(\\d{1,4})\\.png").matcher(name);
        if (!m.matches()) {
            return Out.status(404, Api.m("success", false, "errormessage", "no such image"));
        }
        int w = Math.max(1, Math.min(2048, Integer.parseInt(m.group(2))));
        int h = Math.max(1, Math.min(2048, Integer.parseInt(m.group(3))));
        Out out = Out.bytes("image/png", Png.solid(w, h, m.group(1)));
        out.headers.put("Cache-Control", "max-age=86400");
        return out;
    }

    private Out upload(String key) {
        Store.Upload u = store.uploads.get(key);
        if (u == null || u.bytes == null) {
            return Out.status(404, Api.m("success", false, "errormessage", "no such upload"));
        }
        return Out.bytes(u.mime, u.bytes);
    }

    // ---- start command -----------------------------------------------------------------------

    /** Arguments: [port] [data file]. Prints the base URL and serves until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        ApiServer server = new ApiServer();
        if (args.length > 1) {
            server.load(Paths.get(args[1]));
        } else {
            server.loadDefault();
        }
        System.out.println(server.start(port));
        System.out.flush();
        Thread.currentThread().join();
    }
}
