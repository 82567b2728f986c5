/*
 * Stands in for the app's HTTP API server (apiUrl, default https://api.recipes.example/api/) and for
 * the OAuth sign-in service (oauthUrl, default https://oauth.recipes.example/): one in-memory server on
 * 127.0.0.1 that serves the API under /api/ and the sign-in service at /auth/{provider}, so both
 * prefs keys point at http://127.0.0.1:<port>/ (+ "api/" for apiUrl). Seeded from stubs/server/seed.json;
 * the images it names are the placeholders in stubs/server/img, served at /img/{name}.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiServer {

    /** Seed file, relative to the project directory. */
    public static final String SEED = "stubs/server/seed.json";
    /** Placeholder images served at /img/{name}, relative to the project directory. */
    public static final String IMAGES = "stubs/server/img";
    static final String[] KEY = {"text", "recipe", "recipeIngredientGroup", "card"};

    final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    final HttpServer server;
    final ExecutorService pool = Executors.newCachedThreadPool();

    final Map<String, JsonObject> sites = new HashMap<>(), recipes = new LinkedHashMap<>(),
            features = new LinkedHashMap<>(), categories = new LinkedHashMap<>(), products = new LinkedHashMap<>();
    final JsonObject oauthAccounts;
    final Map<String, String> sessions = new HashMap<>(), accounts = new HashMap<>();
    final Map<String, User> users = new HashMap<>();
    final Map<String, String[]> codes = new HashMap<>();

    static class User {
        String id, email, password, name, account;
        JsonObject profile;
        final Map<String, CList> lists = new LinkedHashMap<>();
        final Map<String, Coll> colls = new LinkedHashMap<>();
        boolean signedIn() { return email != null || account != null; }
    }

    static class CList {
        String id, name;
        Instant updatedAt = now();
        int counter;
        final Map<String, Item> items = new LinkedHashMap<>();
        /** Last operationSyncId each client (clientId, else its session) was answered. */
        final Map<String, Integer> seen = new HashMap<>();
    }

    static class Item {
        String id = UUID.randomUUID().toString();
        JsonObject key;
        final Set<String> checked = new LinkedHashSet<>(), unchecked = new LinkedHashSet<>(), deleted = new LinkedHashSet<>();
        JsonElement category;
        int groupOrder, seq;
        Instant createdAt;
        boolean gone() { return checked.isEmpty() && unchecked.isEmpty(); }
    }

    static class Coll {
        String id, name;
        final List<String> urls = new ArrayList<>();
        Coll(String id, String name) { this.id = id; this.name = name; }
    }

    /** Errors reach the app as HTTP status + APIError {"code","desc"}. */
    static class Fail extends RuntimeException {
        final int status, code;
        Fail(int status, int code, String desc) { super(desc); this.status = status; this.code = code; }
        Fail(int status, String desc) { this(status, status, desc); }
    }

    public ApiServer(int port) throws IOException {
        this(port, SEED);
    }

    public ApiServer(int port, String seedPath) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Image addresses in the seed are written under $SERVER/, which is this server's url().
        JsonObject seed = new JsonParser().parse(new String(Files.readAllBytes(Paths.get(seedPath)),
                StandardCharsets.UTF_8).replace("$SERVER/", url())).getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("sites")) sites.put(str(e, "name"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("recipes")) recipes.put(str(e, "url"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("features")) features.put(str(e, "id"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("categories")) categories.put(str(e, "uuid"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("products")) products.put(str(e, "text").toLowerCase(), e.getAsJsonObject());
        oauthAccounts = seed.getAsJsonObject("oauthAccounts");
        for (JsonElement e : seed.getAsJsonArray("emailAccounts")) {
            User u = newUser();
            u.email = str(e, "email").toLowerCase();
            u.password = str(e, "password");
            u.name = str(e, "name");
            accounts.put("email:" + u.email, u.id);
        }
        server.createContext("/", this::handle);
        server.setExecutor(pool);
    }

    public ApiServer start() {
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:port/ : the oauthUrl; apiUrl is this + "api/". */
    public String url() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Usage: ApiServer [port [seed.json]] */
    public static void main(String[] args) throws IOException {
        ApiServer s = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : SEED).start();
        System.out.println("ApiServer on " + s.url() + " (apiUrl " + s.url() + "api/)");
    }

    void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String out;
        try {
            Object r;
            synchronized (this) {
                r = route(ex);
            }
            if (r instanceof String) {
                ex.getResponseHeaders().set("Location", (String) r);
                ex.sendResponseHeaders(302, -1);
                ex.close();
                return;
            }
            if (r instanceof byte[]) {
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, ((byte[]) r).length);
                ex.getResponseBody().write((byte[]) r);
                ex.close();
                return;
            }
            out = gson.toJson((JsonElement) r);
        } catch (Fail f) {
            status = f.status;
            out = gson.toJson(error(f.code, f.getMessage()));
        } catch (Exception e) {
            status = 400;
            out = gson.toJson(error(400, "Bad request: " + e));
        }
        byte[] b = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    Object route(HttpExchange ex) throws IOException {
        List<String> p = new ArrayList<>();
        for (String s : ex.getRequestURI().getRawPath().split("/"))
            if (!s.isEmpty()) p.add(dec(s));
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
            }
        String m = q.containsKey("_method") ? q.get("_method").toUpperCase() : ex.getRequestMethod();
        String text;
        try (InputStream in = ex.getRequestBody()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JsonObject body = text.isBlank() ? new JsonObject() : new JsonParser().parse(text).getAsJsonObject();

        if (p.size() == 2 && p.get(0).equals("auth") && m.equals("GET"))
            return oauthRedirect(ex, p.get(1), q.get("state"));
        if (p.size() == 2 && p.get(0).equals("img") && m.equals("GET"))
            return Files.readAllBytes(Paths.get(IMAGES, p.get(1)));
        if (p.size() < 3 || !p.get(0).equals("api") || !p.get(1).equals("v2"))
            throw new Fail(404, "Not found");
        String r = p.get(2), id = p.size() > 3 ? p.get(3) : null, sub = p.size() > 4 ? p.get(4) : null;
        int n = p.size() - 3;
        if (r.equals("sessions") && n == 0 && m.equals("POST"))
            return session(q.get("session"));
        if (r.equals("auth") && n == 1 && "oauth".equals(id) && m.equals("POST"))
            return oauth(str(body, "provider"), str(body, "code"));

        String sid = ex.getRequestHeaders().getFirst("X-Session");
        User u = sid == null ? null : users.get(sessions.get(sid));
        if (u == null)
            throw new Fail(401, "Unknown session");
        boolean get = m.equals("GET"), post = m.equals("POST");

        switch (r) {
            case "auth":
                if (n == 2 && "email".equals(id) && post)
                    return email(sub, body, sid, u);
                break;
            case "configuration":
                if (n == 0 && get) {
                    JsonObject s = new JsonObject();
                    s.addProperty("enabled", true);
                    s.add("categories", array(new ArrayList<>(categories.values())));
                    return obj("categoryBasedSorting", s);
                }
                break;
            case "products":
                if (n == 0 && get) {
                    List<JsonElement> l = new ArrayList<>();
                    for (JsonObject pr : products.values()) l.add(product(pr));
                    return obj("products", array(l));
                }
                break;
            case "checklists":
                return checklists(m, n, id, sub, q, body, sid, u);
            case "recipes":
                return recipes(n, id, sub, q, u);
            case "collections":
                return collections(m, n, id, sub, q, body, u);
            case "features":
                if (n == 0 && get) {
                    List<JsonElement> l = new ArrayList<>();
                    for (JsonObject f : page(new ArrayList<>(features.values()), q, 30)) l.add(feature(f, null, u));
                    return obj("features", array(l));
                }
                if (n == 1 && get)
                    return obj("feature", feature(found(features.get(id)), q, u));
                break;
        }
        throw new Fail(404, "Not found");
    }

    // ---- sessions and sign-in

    User newUser() {
        User u = new User();
        u.id = UUID.randomUUID().toString();
        u.colls.put("_default", new Coll("_default", "Saved recipes"));
        users.put(u.id, u);
        return u;
    }

    JsonObject session(String s) {
        if (s == null || !sessions.containsKey(s)) {
            s = UUID.randomUUID().toString();
            sessions.put(s, newUser().id);
        }
        return obj("sessionId", s, "userId", sessions.get(s));
    }

    JsonObject user(User u, String sid) {
        JsonObject o = obj("userId", u.id, "sessionId", sid);
        if (u.profile != null) {
            for (Map.Entry<String, JsonElement> e : u.profile.entrySet()) o.add(e.getKey(), e.getValue());
        } else {
            o.addProperty("username", u.email);
            o.addProperty("displayName", u.name != null ? u.name : u.email);
        }
        return o;
    }

    JsonObject email(String action, JsonObject body, String sid, User u) {
        String email = body.has("email") ? str(body, "email").trim().toLowerCase() : "";
        User a = users.get(accounts.get("email:" + email));
        switch (action) {
            case "signin":
                if (u.signedIn()) throw new Fail(400, 1005, "Already signed in");
                if (a == null) throw new Fail(400, 1002, "No such e-mail");
                if (!a.password.equals(str(body, "password"))) throw new Fail(400, 1004, "Wrong password");
                sessions.put(sid, a.id);
                return user(a, sid);
            case "register":
                if (u.signedIn()) throw new Fail(400, 1005, "Already signed in");
                if (a != null) throw new Fail(400, 1001, "E-mail taken");
                // The session's anonymous user becomes the account, keeping its lists and collections.
                u.email = email;
                u.password = str(body, "password");
                u.name = body.has("profile") ? str(body.get("profile"), "name") : null;
                accounts.put("email:" + email, u.id);
                return user(u, sid);
            case "reset":
                if (a == null) throw new Fail(400, 1002, "No such e-mail");
                return new JsonObject();
        }
        throw new Fail(404, "Not found");
    }

    /** The sign-in service: 302 to {oauthUrl}callback#oauthio=<result JSON> with a one-time code. */
    String oauthRedirect(HttpExchange ex, String provider, String state) {
        JsonObject r = new JsonObject();
        if (oauthAccounts.has(provider)) {
            String code = UUID.randomUUID().toString();
            codes.put(code, new String[]{provider, state});
            r.addProperty("status", "success");
            r.addProperty("provider", provider);
            r.addProperty("state", state);
            r.add("data", obj("code", code));
        } else {
            r.addProperty("status", "error");
            r.addProperty("provider", provider);
            r.addProperty("message", "Unknown provider " + provider);
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + getPort()) + "/callback#oauthio="
                + URLEncoder.encode(gson.toJson(r), StandardCharsets.UTF_8).replace("+", "%20");
    }

    JsonObject oauth(String provider, String code) {
        String[] c = code == null ? null : codes.remove(code);
        if (c == null || !c[0].equals(provider))
            throw new Fail(400, "Bad code");
        String sid = c[1];
        if (sid == null || !sessions.containsKey(sid))
            sid = str(session(null), "sessionId");
        JsonObject profile = oauthAccounts.getAsJsonObject(provider);
        String key = provider + ":" + str(profile, "username");
        User a = users.get(accounts.get(key));
        if (a == null) {
            // A new account takes over the session's anonymous user (and its data).
            User cur = users.get(sessions.get(sid));
            a = cur.signedIn() ? newUser() : cur;
            a.account = key;
            a.profile = profile;
            accounts.put(key, a.id);
        }
        sessions.put(sid, a.id);
        return user(a, sid);
    }

    // ---- checklists

    Object checklists(String m, int n, String id, String sub, Map<String, String> q, JsonObject body, String sid, User u) {
        if (n == 0 && m.equals("GET")) {
            List<JsonElement> l = new ArrayList<>();
            for (CList c : u.lists.values()) l.add(checklist(c, u, false));
            return obj("checklists", array(l));
        }
        if (n == 0 && m.equals("POST")) {
            CList c = new CList();
            c.id = UUID.randomUUID().toString();
            c.name = str(body, "name");
            u.lists.put(c.id, c);
            return checklist(c, u, true);
        }
        CList c = found(u.lists.get(id));
        if (n == 1) {
            switch (m) {
                case "GET":
                    return checklist(c, u, true);
                case "PUT":
                    c.name = str(body, "name");
                    c.updatedAt = now();
                    return checklist(c, u, true);
                case "DELETE":
                    u.lists.remove(id);
                    return new JsonObject();
            }
        }
        if (n == 2 && sub.equals("operations")) {
            String client = body.has("clientId") ? str(body, "clientId") : q.get("clientId");
            if (client == null || client.isEmpty()) client = sid;
            if (m.equals("GET")) {
                int after = q.containsKey("operationSyncId") ? Integer.parseInt(q.get("operationSyncId")) : 0;
                List<Item> l = new ArrayList<>();
                for (Item i : c.items.values()) if (i.seq > after) l.add(i);
                c.seen.put(client, c.counter);
                return operations(c, u, l, c.counter);
            }
            if (m.equals("POST"))
                return post(c, u, body.getAsJsonArray("operations"), client);
        }
        throw new Fail(404, "Not found");
    }

    /**
     * Merges each operation into the item with the same key (union of the id sets, minus deleted
     * ids, as ChecklistItem.mergeOperation). The app applies this reply without merging and moves
     * its operationSyncId to ours, so the new counter is given only to a client that had seen every
     * earlier change; any other gets its last one back and pulls the rest.
     */
    JsonObject post(CList c, User u, JsonArray ops, String client) {
        int before = c.counter, seq = before + 1;
        Set<Item> changed = new LinkedHashSet<>();
        for (JsonElement e : ops) {
            JsonObject o = e.getAsJsonObject(), k = o.getAsJsonObject("key"), key = new JsonObject();
            StringBuilder ks = new StringBuilder();
            for (String f : KEY) {
                if (k.has(f) && !k.get(f).isJsonNull()) key.add(f, k.get(f));
                ks.append(key.has(f) ? str(key, f) : "").append('\u0001');
            }
            Item i = c.items.get(ks.toString());
            if (i == null) {
                i = new Item();
                i.key = key;
                i.createdAt = o.has("createdAt") ? Instant.ofEpochMilli(o.get("createdAt").getAsLong()) : now();
                c.items.put(ks.toString(), i);
            }
            i.deleted.addAll(strings(o, "deleted"));
            i.checked.addAll(strings(o, "checked"));
            i.unchecked.addAll(strings(o, "unchecked"));
            i.checked.removeAll(i.deleted);
            i.unchecked.removeAll(i.deleted);
            if (o.has("groupOrder")) i.groupOrder = o.get("groupOrder").getAsInt();
            JsonObject pr = key.has("text") ? products.get(str(key, "text").trim().toLowerCase()) : null;
            if (pr != null) i.category = product(pr).get("categoryAnalysisContainer");
            else if (o.has("categoryAnalysisContainer") && !o.get("categoryAnalysisContainer").isJsonNull())
                i.category = o.get("categoryAnalysisContainer");
            else if (i.category == null) i.category = obj("status", "PendingCategorisation");
            i.seq = seq;
            changed.add(i);
        }
        if (!changed.isEmpty()) {
            c.counter = seq;
            c.updatedAt = now();
        }
        int seen = c.seen.getOrDefault(client, 0), sync = seen == before ? c.counter : seen;
        c.seen.put(client, sync);
        return operations(c, u, new ArrayList<>(changed), sync);
    }

    JsonObject operations(CList c, User u, List<Item> items, int sync) {
        JsonObject o = obj("operationSyncId", String.valueOf(sync));
        List<JsonElement> l = new ArrayList<>();
        for (Item i : items) l.add(item(i));
        o.add("operations", array(l));
        o.add("recipes", listRecipes(c, u));
        return o;
    }

    /** A recipe is on a list while any of its items is not deleted. */
    JsonArray listRecipes(CList c, User u) {
        Set<String> urls = new LinkedHashSet<>();
        for (Item i : c.items.values())
            if (!i.gone() && i.key.has("recipe") && recipes.containsKey(str(i.key, "recipe")))
                urls.add(str(i.key, "recipe"));
        List<JsonElement> l = new ArrayList<>();
        for (String url : urls) l.add(recipe(url, u, false));
        return array(l);
    }

    JsonObject checklist(CList c, User u, boolean full) {
        JsonObject o = obj("id", c.id, "name", c.name, "updatedAt", c.updatedAt.toString(),
                "operationSyncId", String.valueOf(c.counter));
        if (full) {
            List<JsonElement> l = new ArrayList<>();
            for (Item i : c.items.values()) l.add(item(i));
            o.add("items", array(l));
            o.add("recipes", listRecipes(c, u));
        }
        return o;
    }

    JsonObject item(Item i) {
        JsonObject o = obj("id", i.id, "createdAt", i.createdAt.truncatedTo(ChronoUnit.SECONDS).toString());
        o.add("key", i.key);
        o.add("checked", strArray(i.checked));
        o.add("unchecked", strArray(i.unchecked));
        o.add("deleted", strArray(i.deleted));
        o.add("categoryAnalysisContainer", i.category);
        o.addProperty("groupOrder", i.groupOrder);
        return o;
    }

    JsonObject product(JsonObject pr) {
        JsonObject small = obj("uuid", str(pr, "uuid"), "text", str(pr, "text"));
        JsonObject analysis = new JsonObject();
        analysis.add("category", categories.get(str(pr, "category")));
        analysis.add("product", small);
        JsonObject cont = obj("status", "Categorised");
        cont.add("categoryAnalysis", analysis);
        JsonObject o = obj("uuid", str(pr, "uuid"), "text", str(pr, "text"));
        o.add("categoryAnalysisContainer", cont);
        return o;
    }

    // ---- recipes, collections, features

    /** RecipeSmall, or with full the Recipe (plus ingredients and instructions). */
    JsonObject recipe(String url, User u, boolean full) {
        JsonObject r = recipes.get(url), o = new JsonObject();
        for (String f : new String[]{"url", "title", "images", "description", "serves"})
            if (r.has(f)) o.add(f, r.get(f));
        o.add("site", sites.get(str(r, "site")));
        boolean saved = false;
        for (Coll c : u.colls.values()) saved |= c.urls.contains(url);
        o.addProperty("bookmarked", saved);
        if (full) {
            o.add("ingredients", r.get("ingredients"));
            o.add("instructions", r.get("instructions"));
        }
        return o;
    }

    Object recipes(int n, String id, String sub, Map<String, String> q, User u) {
        List<JsonElement> l = new ArrayList<>();
        if (n == 0) {
            List<String> hits = new ArrayList<>();
            String[] words = q.getOrDefault("query", "").toLowerCase().split("[^\\p{L}\\p{N}]+");
            for (JsonObject r : recipes.values()) {
                StringBuilder t = new StringBuilder(str(r, "title"));
                for (JsonElement i : r.getAsJsonArray("ingredients")) t.append(' ').append(str(i, "text"));
                boolean all = true;
                for (String w : words) all &= t.toString().toLowerCase().contains(w);
                if (all) hits.add(str(r, "url"));
            }
            for (String url : page(hits, q, 20)) l.add(recipe(url, u, false));
            JsonObject o = obj("recipes", array(l));
            o.add("paging", paging(hits.size(), q, 20));
            return o;
        }
        if (n == 1 && id.equals("autocomplete")) {
            String t = q.getOrDefault("text", "").trim().toLowerCase();
            int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 10;
            for (JsonObject r : recipes.values()) {
                String title = str(r, "title").toLowerCase();
                if (l.size() < limit && (title.startsWith(t) || title.contains(" " + t)))
                    l.add(recipe(str(r, "url"), u, false));
            }
            return obj("recipes", array(l));
        }
        if (n == 2) {
            String url;
            try {
                url = new String(Base64.getUrlDecoder().decode(id.replace("=", "")
                        .replace('+', '-').replace('/', '_')), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                url = null;
            }
            if (url == null || !recipes.containsKey(url))
                throw new Fail(404, "No such recipe");
            if (sub.equals("details"))
                return recipe(url, u, true);
            if (sub.equals("collections")) {
                for (Coll c : u.colls.values()) if (c.urls.contains(url)) l.add(new JsonPrimitive(c.id));
                JsonObject o = obj("recipeUrl", url);
                o.add("collections", array(l));
                o.addProperty("total", l.size());
                return o;
            }
        }
        throw new Fail(404, "Not found");
    }

    JsonObject collection(Coll c, User u, Map<String, String> q, int limit) {
        JsonObject o = obj("id", c.id, "name", c.name);
        o.addProperty("total", c.urls.size());
        List<JsonElement> l = new ArrayList<>();
        for (String url : page(c.urls, q, limit)) l.add(recipe(url, u, false));
        o.add("recipes", array(l));
        return o;
    }

    Object collections(String m, int n, String id, String sub, Map<String, String> q, JsonObject body, User u) {
        Map<String, String> none = new HashMap<>();
        if (n == 0 && m.equals("GET")) {
            List<Coll> all = new ArrayList<>(u.colls.values());
            List<JsonElement> l = new ArrayList<>();
            // Each row carries its first recipe, for the grid image.
            for (Coll c : page(all, q, 20)) l.add(collection(c, u, none, 1));
            JsonObject o = obj("collections", array(l));
            o.add("paging", paging(all.size(), q, 20));
            return o;
        }
        if (n == 0 && m.equals("POST")) {
            Coll c = new Coll(UUID.randomUUID().toString(), str(body, "name"));
            u.colls.put(c.id, c);
            return collection(c, u, none, 20);
        }
        Coll c = found(u.colls.get(id));
        if (n == 1) {
            switch (m) {
                case "GET":
                    return collection(c, u, q, 20);
                case "PUT":
                    c.name = str(body, "name");
                    return collection(c, u, none, 20);
                case "DELETE":
                    if (id.equals("_default")) throw new Fail(403, "The default collection stays");
                    u.colls.remove(id);
                    return new JsonObject();
            }
        }
        if (n == 2 && sub.equals("recipes")) {
            String url = str(body, "recipeUrl");
            found(recipes.get(url));
            if (m.equals("POST") && !c.urls.contains(url)) c.urls.add(0, url);
            else if (m.equals("DELETE")) c.urls.remove(url);
            return obj("recipeUrl", url);
        }
        throw new Fail(404, "Not found");
    }

    /** Without q the list entry; with q the feature with a page of its recipes or sub-features. */
    JsonObject feature(JsonObject f, Map<String, String> q, User u) {
        JsonObject o = obj("id", str(f, "id"), "title", str(f, "title"), "contentType", str(f, "contentType"));
        o.add("images", f.has("images") ? f.get("images") : new JsonArray());
        List<JsonElement> rl = new ArrayList<>(), fl = new ArrayList<>();
        if (q != null) {
            for (String url : page(strings(f, "recipes"), q, 10)) rl.add(recipe(url, u, false));
            for (String id : page(strings(f, "features"), q, 10)) fl.add(feature(features.get(id), null, u));
        }
        o.add("recipes", array(rl));
        o.add("features", array(fl));
        return o;
    }

    // ---- helpers

    static Instant now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS);
    }

    static <T> T found(T t) {
        if (t == null) throw new Fail(404, "Not found");
        return t;
    }

    static <T> List<T> page(List<T> l, Map<String, String> q, int limit) {
        int off = q.containsKey("offset") ? Integer.parseInt(q.get("offset")) : 0;
        int lim = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : limit;
        return l.subList(Math.min(off, l.size()), Math.min(off + lim, l.size()));
    }

    static JsonObject paging(int total, Map<String, String> q, int limit) {
        JsonObject o = new JsonObject();
        o.addProperty("total", total);
        o.addProperty("offset", q.containsKey("offset") ? Integer.parseInt(q.get("offset")) : 0);
        o.addProperty("limit", q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : limit);
        return o;
    }

    static JsonObject error(int code, String desc) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("desc", desc);
        return o;
    }

    /** obj("a", x, "b", y): String values become strings, JsonElements are added as they are. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2)
            if (kv[i + 1] instanceof JsonElement) o.add((String) kv[i], (JsonElement) kv[i + 1]);
            else if (kv[i + 1] != null) o.addProperty((String) kv[i], (String) kv[i + 1]);
        return o;
    }

    static JsonArray array(List<? extends JsonElement> l) {
        JsonArray a = new JsonArray();
        for (JsonElement e : l) a.add(e);
        return a;
    }

    static JsonArray strArray(Set<String> s) {
        JsonArray a = new JsonArray();
        for (String v : s) a.add(new JsonPrimitive(v));
        return a;
    }

    static String str(JsonElement o, String f) {
        JsonElement e = o.getAsJsonObject().get(f);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static List<String> strings(JsonObject o, String f) {
        List<String> l = new ArrayList<>();
        if (o.has(f) && o.get(f).isJsonArray())
            for (JsonElement e : o.getAsJsonArray(f))
                if (!e.isJsonNull() && !e.getAsString().isBlank()) l.add(e.getAsString());
        return l;
    }

    static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
