// Part of the in-memory stand-in for the app's API server (see ApiServer): everything the server
// knows (users, accounts, user state, favourites, sections, items, social graph, comments, likes,
// notifications, short links, uploads and the logs of usage events, ads and issue reports), and
// the loader of the small data file that the server starts from.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class Store {

    /** A person or publisher. Anonymous users have no email and no password. */
    public static final class User {
        public final long uid;
        public boolean anonymous = true;
        public boolean publisher;
        public String udid;
        public String tuuid;
        public String email;
        public String username;
        String passwordHash;
        public String realName;
        public String description;
        public String avatarUrl;
        public String color;
        public String domain;
        public boolean privateProfile;
        public boolean confirmedEmail;
        public final long createdMs = System.currentTimeMillis();
        /** User state (table of contents and the rest), stored as the client sent it. */
        public int stateRevision;
        public JsonElement stateData;
        public long stateModified;
        public final List<Favorite> favorites = new ArrayList<>();
        public int favoritesVersion;
        public final Set<String> favoritesOptedOut = new LinkedHashSet<>();
        /** Accounts at other services, by service id. */
        public final Map<String, Account> accounts = new LinkedHashMap<>();
        public long notificationsSeenAt;
        public final List<String[]> saved = new ArrayList<>();
        public final Set<String> readItems = new LinkedHashSet<>();
        public final Set<String> pushTokens = new LinkedHashSet<>();

        User(long uid) {
            this.uid = uid;
        }

        public String displayName() {
            if (realName != null && !realName.isEmpty()) {
                return realName;
            }
            return username != null ? username : "Reader " + uid;
        }
    }

    public static final class Account {
        public String service;
        public String userid;
        public String screenname;
        public String name;
        public long createdMs = System.currentTimeMillis();
    }

    public static final class Favorite {
        public String sectionId;
        public String title;
        public String imageUrl;
    }

    /** A section with its own list of entries: topic, profile, magazine, community group or board. */
    public static final class Section {
        public final String kind;
        public final String key;
        public String title;
        public String description;
        public String color;
        public String imageUrl;
        public long ownerUid;
        public boolean priv;
        public final List<Entry> entries = new ArrayList<>();
        // topics
        public final List<String> subtopics = new ArrayList<>();
        public boolean isDefault;
        // magazines and community groups
        public String category;
        public String coverItemId;
        public boolean canInvite = true;
        public final List<Long> contributors = new ArrayList<>();
        public final Set<Long> members = new LinkedHashSet<>();
        public final Set<Long> experts = new LinkedHashSet<>();
        public long sortKey;
        // boards
        public int version = 1;
        public String rootTopic;
        public final List<String> topics = new ArrayList<>();
        public final List<String> exclusions = new ArrayList<>();
        public final List<String> magazines = new ArrayList<>();

        Section(String kind, String key) {
            this.kind = kind;
            this.key = key;
        }
    }

    /** An item's place in a section: when it was added, by whom, with what caption. */
    public static final class Entry {
        public final String itemId;
        public final long addedAt;
        public final String caption;
        public final long flipperUid;

        Entry(String itemId, long addedAt, String caption, long flipperUid) {
            this.itemId = itemId;
            this.addedAt = addedAt;
            this.caption = caption;
            this.flipperUid = flipperUid;
        }
    }

    public static final class Item {
        public final String id;
        public String type = "post";
        public String title;
        public String excerpt;
        public String text;
        /** Where the article lives; null means the server's own /article/ID page. */
        public String sourceUrl;
        /** The outside service the item comes from; null for the app's own. */
        public String service;
        public String sourceDomain;
        public String color;
        /** An image the server did not draw (an upload), else null. */
        public String imageUrl;
        public int width = 800;
        public int height = 533;
        public long authorUid;
        public String authorName;
        public long dateCreated;
        public final List<String> topics = new ArrayList<>();

        Item(String id) {
            this.id = id;
        }
    }

    public static final class Comment {
        public final String id;
        public final String itemId;
        public final long uid;
        public final String parentId;
        public final String text;
        public final List<JsonElement> links = new ArrayList<>();
        public final long dateCreated;
        public final Map<Long, String> votes = new HashMap<>();

        Comment(String id, String itemId, long uid, String parentId, String text, long dateCreated) {
            this.id = id;
            this.itemId = itemId;
            this.uid = uid;
            this.parentId = parentId;
            this.text = text;
            this.dateCreated = dateCreated;
        }
    }

    public static final class Notification {
        public String id;
        public long recipient;
        public String type;
        public long actor;
        public String itemId;
        public String sectionId;
        public String text;
        public long dateCreated;
    }

    public static final class ShortLink {
        public String code;
        public String longUrl;
        public String type;
    }

    public static final class Upload {
        public String key;
        public long uid;
        public byte[] bytes;
        public String mime;
        public int width;
        public int height;
    }

    public static final class Invite {
        public String token;
        public String magazineTarget;
        public long fromUid;
        public boolean used;
    }

    // ---- state -------------------------------------------------------------------------------

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Long> devices = new HashMap<>();
    final Map<String, Section> sections = new LinkedHashMap<>();   // "kind/key" -> section
    final Map<String, Item> items = new LinkedHashMap<>();
    final Map<String, Comment> comments = new LinkedHashMap<>();
    final Map<String, LinkedHashMap<Long, Long>> likes = new HashMap<>();   // item -> (uid -> time)
    final Map<String, Set<Long>> shares = new HashMap<>();
    final Map<Long, Set<Long>> follows = new HashMap<>();
    final Map<Long, Set<Long>> blocks = new HashMap<>();
    final List<Notification> notifications = new ArrayList<>();
    final Map<String, ShortLink> shortLinks = new LinkedHashMap<>();
    final Map<String, Upload> uploads = new LinkedHashMap<>();
    final Map<String, Invite> invites = new LinkedHashMap<>();
    final Map<String, Long> apiTokens = new HashMap<>();           // issued sign-in token -> uid
    final Map<String, Long> webSessionTokens = new LinkedHashMap<>(); // QR tokens -> authorising uid (0 = pending)
    final Map<String, String> apiClients = new LinkedHashMap<>();   // client key -> client id
    final Map<String, Integer> searchCounts = new LinkedHashMap<>();
    final List<Map<String, String>> reporters = new ArrayList<>();
    final Map<String, String> libraryFeeds = new LinkedHashMap<>();   // <category>_<country>_<type> -> section id
    final List<JsonObject> otherServices = new ArrayList<>();         // services.json entries besides the app's own
    final List<JsonObject> readLaterServices = new ArrayList<>();     // services.json readLaterServices

    // append-only logs a test can inspect
    final List<JsonElement> usageEvents = new ArrayList<>();
    final List<Map<String, Object>> issues = new ArrayList<>();
    final List<Map<String, String>> adEvents = new ArrayList<>();
    final List<Map<String, String>> flags = new ArrayList<>();

    private long nextUid = 1000;
    private long nextId = 1;

    synchronized long nextUid() {
        return ++nextUid;
    }

    synchronized String nextId(String prefix) {
        return prefix + (nextId++);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // ---- users -------------------------------------------------------------------------------

    User newUser() {
        User u = new User(nextUid());
        u.color = colorFor(u.uid);
        users.put(u.uid, u);
        return u;
    }

    /** The user of a known uid; an unknown positive uid becomes a new anonymous user of that id. */
    User userById(long uid) {
        if (uid <= 0) {
            return null;
        }
        User u = users.get(uid);
        if (u == null) {
            u = new User(uid);
            u.color = colorFor(uid);
            users.put(uid, u);
            if (uid > nextUid) {
                nextUid = uid;
            }
        }
        return u;
    }

    /** The anonymous user of a device that has no uid yet, created on first use. */
    User userForDevice(String udid, String tuuid) {
        String key = udid != null && !udid.isEmpty() ? "udid:" + udid : tuuid != null && !tuuid.isEmpty() ? "tuuid:" + tuuid : null;
        if (key != null && devices.containsKey(key)) {
            User u = users.get(devices.get(key));
            if (u != null) {
                return u;
            }
        }
        User u = newUser();
        u.udid = udid;
        u.tuuid = tuuid;
        if (key != null) {
            devices.put(key, u.uid);
        }
        return u;
    }

    User userByLogin(String login) {
        if (login == null) {
            return null;
        }
        for (User u : users.values()) {
            if (!u.anonymous && (login.equalsIgnoreCase(u.email) || login.equalsIgnoreCase(u.username))) {
                return u;
            }
        }
        return null;
    }

    boolean usernameTaken(String username, long exceptUid) {
        for (User u : users.values()) {
            if (u.uid != exceptUid && username.equalsIgnoreCase(u.username)) {
                return true;
            }
        }
        return false;
    }

    String uniqueUsername(String base, long uid) {
        String clean = base == null ? "" : base.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "");
        if (clean.isEmpty()) {
            clean = "reader";
        }
        String candidate = clean;
        for (int n = 2; usernameTaken(candidate, uid); n++) {
            candidate = clean + n;
        }
        return candidate;
    }

    /** Turns a user into a signed-in account (the anonymous uid is kept). */
    void makeAccount(User u, String email, String password, String realName) {
        u.anonymous = false;
        u.email = email;
        u.passwordHash = hash(password);
        u.realName = realName;
        if (u.username == null) {
            u.username = uniqueUsername(email != null && email.contains("@") ? email.substring(0, email.indexOf('@')) : realName, u.uid);
        }
    }

    boolean passwordMatches(User u, String password) {
        return u.passwordHash != null && password != null && u.passwordHash.equals(hash(password));
    }

    void setPassword(User u, String password) {
        u.passwordHash = hash(password);
    }

    static String hash(String s) {
        if (s == null) {
            return null;
        }
        try {
            byte[] d = java.security.MessageDigest.getInstance("SHA-256").digest(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    boolean following(long follower, long followee) {
        return follows.getOrDefault(follower, Collections.emptySet()).contains(followee);
    }

    boolean blocking(long uid, long other) {
        return blocks.getOrDefault(uid, Collections.emptySet()).contains(other);
    }

    int followerCount(long uid) {
        int n = 0;
        for (Set<Long> s : follows.values()) {
            if (s.contains(uid)) {
                n++;
            }
        }
        return n;
    }

    // ---- sections and items ------------------------------------------------------------------

    Section section(String kind, String key) {
        return sections.get(kind + "/" + key);
    }

    Section addSection(String kind, String key) {
        Section s = new Section(kind, key);
        sections.put(kind + "/" + key, s);
        return s;
    }

    /** The profile section of a user: the user's own posts and flips. */
    Section profile(long uid) {
        Section s = section("profile", String.valueOf(uid));
        if (s == null) {
            s = addSection("profile", String.valueOf(uid));
            s.ownerUid = uid;
        }
        return s;
    }

    Section magazineByTarget(String target) {
        if (target == null) {
            return null;
        }
        Section s = section("magazine", target);
        return s != null ? s : section("community", target);
    }

    List<Section> sectionsOfKind(String kind) {
        List<Section> out = new ArrayList<>();
        for (Section s : sections.values()) {
            if (s.kind.equals(kind)) {
                out.add(s);
            }
        }
        return out;
    }

    void addEntry(Section s, String itemId, long addedAt, String caption, long flipperUid) {
        s.entries.removeIf(e -> e.itemId.equals(itemId));
        s.entries.add(new Entry(itemId, addedAt, caption, flipperUid));
        s.entries.sort(NEWEST_FIRST);
    }

    static final Comparator<Entry> NEWEST_FIRST = (a, b) -> a.addedAt != b.addedAt
            ? Long.compare(b.addedAt, a.addedAt) : b.itemId.compareTo(a.itemId);

    int likeCount(String itemId) {
        LinkedHashMap<Long, Long> l = likes.get(itemId);
        return l == null ? 0 : l.size();
    }

    boolean liked(String itemId, long uid) {
        LinkedHashMap<Long, Long> l = likes.get(itemId);
        return l != null && l.containsKey(uid);
    }

    int commentCount(String itemId) {
        int n = 0;
        for (Comment c : comments.values()) {
            if (c.itemId.equals(itemId)) {
                n++;
            }
        }
        return n;
    }

    void notify(long recipient, String type, long actor, String itemId, String sectionId, String text) {
        if (recipient <= 0 || recipient == actor || blocking(recipient, actor)) {
            return;
        }
        Notification n = new Notification();
        n.id = nextId("n");
        n.recipient = recipient;
        n.type = type;
        n.actor = actor;
        n.itemId = itemId;
        n.sectionId = sectionId;
        n.text = text;
        n.dateCreated = now();
        notifications.add(n);
    }

    static String colorFor(long seed) {
        String[] palette = {"1565c0", "2e7d32", "c62828", "6a1b9a", "ef6c00", "00838f", "4e342e", "37474f"};
        return palette[(int) Math.floorMod(seed, (long) palette.length)];
    }

    /** Lower-case words of a text, for search. */
    static List<String> words(String text) {
        List<String> out = new ArrayList<>();
        if (text != null) {
            for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
                if (!w.isEmpty()) {
                    out.add(w);
                }
            }
        }
        return out;
    }

    /** True when every query word starts some word of the texts. */
    static boolean matches(List<String> query, String... texts) {
        if (query.isEmpty()) {
            return false;
        }
        List<String> have = new ArrayList<>();
        for (String t : texts) {
            have.addAll(words(t));
        }
        for (String q : query) {
            boolean found = false;
            for (String w : have) {
                if (w.startsWith(q)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    // ---- loading -----------------------------------------------------------------------------

    /**
     * Loads a data file: topics, sources (publishers), items, and optionally magazines, community
     * groups, accounts, issue-tracker reporters, API clients, other services (with items of
     * their own), read-later services and the partner library's feeds. Item times are given as minutes before the load.
     */
    void load(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        long loadTime = now();
        for (JsonElement e : array(root, "topics")) {
            JsonObject t = e.getAsJsonObject();
            Section s = addSection("topic", str(t, "slug"));
            s.title = str(t, "title");
            s.description = str(t, "description");
            s.color = str(t, "color");
            s.isDefault = t.has("default") && t.get("default").getAsBoolean();
            for (JsonElement sub : array(t, "subtopics")) {
                s.subtopics.add(sub.getAsString());
            }
        }
        Map<String, User> sources = new HashMap<>();
        for (JsonElement e : array(root, "sources")) {
            JsonObject o = e.getAsJsonObject();
            User u = newUser();
            u.anonymous = false;
            u.publisher = true;
            u.username = str(o, "slug");
            u.realName = str(o, "name");
            u.description = str(o, "description");
            u.domain = str(o, "domain");
            if (o.has("color")) {
                u.color = str(o, "color");
            }
            sources.put(u.username, u);
            profile(u.uid);
        }
        for (JsonElement e : array(root, "accounts")) {
            JsonObject o = e.getAsJsonObject();
            User u = newUser();
            makeAccount(u, str(o, "email"), str(o, "password"), str(o, "name"));
            if (o.has("username")) {
                u.username = str(o, "username");
            }
            u.confirmedEmail = true;
        }
        for (JsonElement e : array(root, "items")) {
            JsonObject o = e.getAsJsonObject();
            Item it = new Item(str(o, "id"));
            it.title = str(o, "title");
            it.excerpt = str(o, "excerpt");
            it.text = str(o, "text");
            it.color = str(o, "color");
            if (o.has("type")) {
                it.type = str(o, "type");
            }
            it.service = str(o, "service");
            it.authorName = str(o, "author");
            it.dateCreated = loadTime - 60L * (o.has("minutesAgo") ? o.get("minutesAgo").getAsLong() : 0);
            User source = sources.get(str(o, "source"));
            if (source != null) {
                it.authorUid = source.uid;
                it.authorName = source.realName;
                it.sourceDomain = source.domain;
                profile(source.uid).entries.add(new Entry(it.id, it.dateCreated, null, source.uid));
            }
            items.put(it.id, it);
            for (JsonElement topic : array(o, "topics")) {
                it.topics.add(topic.getAsString());
                Section s = section("topic", topic.getAsString());
                if (s != null) {
                    s.entries.add(new Entry(it.id, it.dateCreated, null, 0));
                }
            }
        }
        for (JsonElement e : array(root, "magazines")) {
            loadGroup(e.getAsJsonObject(), "magazine", sources);
        }
        for (JsonElement e : array(root, "communities")) {
            loadGroup(e.getAsJsonObject(), "community", sources);
        }
        for (JsonElement e : array(root, "reporters")) {
            JsonObject o = e.getAsJsonObject();
            Map<String, String> r = new LinkedHashMap<>();
            r.put("name", str(o, "name"));
            r.put("emailAddress", str(o, "emailAddress"));
            r.put("key", str(o, "name"));
            reporters.add(r);
        }
        if (root.has("apiClients")) {
            for (Map.Entry<String, JsonElement> c : root.getAsJsonObject("apiClients").entrySet()) {
                apiClients.put(c.getKey(), c.getValue().getAsString());
            }
        }
        for (JsonElement e : array(root, "services")) {
            otherServices.add(e.getAsJsonObject());
        }
        for (JsonElement e : array(root, "readLaterServices")) {
            readLaterServices.add(e.getAsJsonObject());
        }
        if (root.has("libraryFeeds")) {
            for (Map.Entry<String, JsonElement> c : root.getAsJsonObject("libraryFeeds").entrySet()) {
                libraryFeeds.put(c.getKey(), c.getValue().getAsString());
            }
        }
        for (Section s : sections.values()) {
            s.entries.sort(NEWEST_FIRST);
        }
    }

    private void loadGroup(JsonObject o, String kind, Map<String, User> sources) {
        Section s = addSection(kind, str(o, "id"));
        s.title = str(o, "title");
        s.description = str(o, "description");
        s.color = str(o, "color");
        s.category = str(o, "category");
        User owner = sources.get(str(o, "owner"));
        s.ownerUid = owner != null ? owner.uid : 0;
        s.sortKey = sections.size();
        if (owner != null) {
            s.members.add(owner.uid);
        }
        for (JsonElement id : array(o, "items")) {
            Item it = items.get(id.getAsString());
            if (it != null) {
                s.entries.add(new Entry(it.id, it.dateCreated + 60, null, s.ownerUid));
            }
        }
    }

    private static Iterable<JsonElement> array(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }
}
