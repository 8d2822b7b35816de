/*
 * Stand-in for the hosted cloud backend that CloudClient, CloudPull, DeletedCaptures, AccountProfile
 * and ProfileEditor talk to (auth, REST rows of the captures table, two RPCs and photo storage),
 * which cannot be reached from this machine. It keeps everything in memory and serves only the
 * endpoints that the app calls. Mail (sign-up confirmation, password recovery) is printed to the
 * log and kept in the outbox. Access tokens live for fisherman.cloud.expires seconds (default 3600).
 */
package fisherman;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CloudBackend {
    static final String KEY = System.getProperty("fisherman.cloud.key", "YOUR_SUPABASE_PUBLISHABLE_KEY");
    static CloudBackend running;
    final HttpServer server; final String base;
    final Map<String, JSONObject> users = new LinkedHashMap<>(); // id -> {id,email,password,confirmed,user_metadata}
    final Map<String, String> confirmations = new HashMap<>(), refreshTokens = new HashMap<>();
    final Map<String, Object[]> accessTokens = new HashMap<>(); // token -> {user id, expiry millis}
    final TreeMap<String, JSONObject> captures = new TreeMap<>();
    final Map<String, Set<String>> deleted = new HashMap<>();
    final TreeMap<String, byte[]> objects = new TreeMap<>();
    public final List<String> outbox = new ArrayList<>();

    /** Starts the backend once, on the port of the fisherman.cloud address. */
    public static synchronized CloudBackend start() throws Exception {
        if (running == null) running = new CloudBackend(URI.create(System.getProperty("fisherman.cloud", "http://127.0.0.1:18080")));
        return running;
    }
    CloudBackend(URI address) throws Exception {
        base = address.toString();
        server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        server.createContext("/", this::handle); server.start();
        System.out.println("Cloud backend stand-in on " + base);
    }
    public static void main(String[] args) throws Exception { start(); }

    public synchronized JSONObject user(String email) { for (JSONObject user : users.values()) if (user.optString("email").equals(email)) return user; return null; }
    public synchronized List<JSONObject> rows(String user) { List<JSONObject> list = new ArrayList<>(); for (JSONObject row : captures.values()) if (row.optString("user_id").equals(user)) list.add(row); return list; }
    public synchronized Set<String> objects(String user) { Set<String> names = new LinkedHashSet<>(); for (String name : objects.keySet()) if (name.startsWith(user + "/")) names.add(name); return names; }

    void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) { in.transferTo(buffer); }
            byte[] body = buffer.toByteArray();
            Object[] answer;
            synchronized (this) {
                // This stub confirms the account and answers 200 with plain text. The real
                // Supabase verify link instead redirects the browser after confirming.
                if (path.equals("/auth/v1/verify")) answer = verify(query.get("token"));
                else if (!KEY.equals(exchange.getRequestHeaders().getFirst("apikey"))) answer = error(401, "message", "No API key found in request");
                else answer = route(method, path, query, body, exchange.getRequestHeaders().getFirst("Authorization"), "true".equals(exchange.getRequestHeaders().getFirst("x-upsert")));
            }
            byte[] out = answer[1] instanceof byte[] ? (byte[]) answer[1] : answer[1] == null ? new byte[0] : answer[1].toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", answer.length > 2 ? (String) answer[2] : "application/json");
            int code = (Integer) answer[0];
            exchange.sendResponseHeaders(code, code == 204 || out.length == 0 ? -1 : out.length);
            if (out.length > 0) try (OutputStream stream = exchange.getResponseBody()) { stream.write(out); }
        } catch (Exception error) { error.printStackTrace(); } finally { exchange.close(); }
    }

    Object[] route(String method, String path, Map<String, String> query, byte[] body, String authorization, boolean upsert) throws Exception {
        if (method.equals("POST") && path.equals("/auth/v1/signup")) return signup(json(body));
        if (method.equals("POST") && path.equals("/auth/v1/token")) return token(query.get("grant_type"), json(body));
        if (method.equals("POST") && path.equals("/auth/v1/recover")) {
            JSONObject user = user(json(body).optString("email"));
            if (user != null) mail(user.getString("email"), "Recuperar contraseña: " + base + "/auth/v1/verify?type=recovery&token=" + UUID.randomUUID());
            return new Object[]{200, "{}"};
        }
        String caller = caller(authorization);
        if (caller == null) return error(401, "message", "JWT expired or invalid");
        JSONObject user = users.get(caller);
        if (path.equals("/auth/v1/user") && method.equals("GET")) return new Object[]{200, visible(user)};
        if (path.equals("/auth/v1/user") && method.equals("PUT")) {
            JSONObject data = json(body).optJSONObject("data"), metadata = user.getJSONObject("user_metadata");
            if (data != null) for (java.util.Iterator<String> keys = data.keys(); keys.hasNext(); ) { String key = keys.next(); metadata.put(key, data.get(key)); }
            return new Object[]{200, visible(user)};
        }
        if (path.equals("/rest/v1/captures") && method.equals("GET")) {
            String owner = query.getOrDefault("user_id", "eq." + caller).replaceFirst("^eq\\.", "");
            // Only the user_id, limit, offset and select parameters are read, and rows come back
            // in id order. PostgREST would also apply the other filters and an order parameter,
            // which this stub ignores.
            int limit = Integer.parseInt(query.getOrDefault("limit", "1000")), offset = Integer.parseInt(query.getOrDefault("offset", "0"));
            String[] columns = query.getOrDefault("select", "id,user_id,data,photo_path,updated_at").split(",");
            JSONArray page = new JSONArray(); List<JSONObject> own = owner.equals(caller) ? rows(caller) : new ArrayList<>();
            for (int i = offset; i < own.size() && i < offset + limit; i++) {
                JSONObject row = new JSONObject(); for (String column : columns) row.put(column, own.get(i).opt(column)); page.put(row);
            }
            return new Object[]{200, page};
        }
        if (path.equals("/rest/v1/captures") && method.equals("POST")) {
            JSONObject row = json(body); String id = row.optString("id"); JSONObject old = captures.get(id);
            if (!caller.equals(row.optString("user_id")) || (old != null && !caller.equals(old.optString("user_id")))) return error(403, "message", "new row violates row-level security policy");
            if (old != null && !upsert) return error(409, "message", "duplicate key value");
            captures.put(id, row); return new Object[]{201, null};
        }
        if (path.equals("/rest/v1/rpc/fisher_delete_own_capture") && method.equals("POST")) {
            String id = json(body).optString("p_id"); JSONObject row = captures.get(id);
            if (row != null && !caller.equals(row.optString("user_id"))) return error(403, "message", "not your capture");
            captures.remove(id); deleted.computeIfAbsent(caller, k -> new LinkedHashSet<>()).add(id);
            return new Object[]{204, null};
        }
        if (path.equals("/rest/v1/rpc/fisher_own_deleted_captures") && method.equals("POST")) {
            JSONArray list = new JSONArray();
            for (String id : deleted.getOrDefault(caller, Set.of())) {
                JSONArray paths = new JSONArray(); for (String name : objects(caller)) if (name.startsWith(caller + "/" + id)) paths.put(name);
                list.put(new JSONObject().put("id", id).put("paths", paths));
            }
            return new Object[]{200, list};
        }
        String prefix = "/storage/v1/object/";
        if (path.startsWith(prefix + "capture-photos/") && method.equals("POST")) {
            String name = path.substring((prefix + "capture-photos/").length());
            if (!name.startsWith(caller + "/")) return error(403, "message", "new row violates row-level security policy");
            if (objects.containsKey(name) && !upsert) return error(409, "message", "The resource already exists");
            objects.put(name, body); return new Object[]{200, new JSONObject().put("Key", "capture-photos/" + name)};
        }
        if (path.startsWith(prefix + "authenticated/capture-photos/") && method.equals("GET")) {
            String name = path.substring((prefix + "authenticated/capture-photos/").length());
            byte[] stored = name.startsWith(caller + "/") ? objects.get(name) : null;
            return stored == null ? error(404, "message", "Object not found") : new Object[]{200, stored, "application/octet-stream"};
        }
        if (path.equals(prefix + "capture-photos") && method.equals("DELETE")) {
            JSONArray names = json(body).optJSONArray("prefixes"), removed = new JSONArray();
            for (int i = 0; names != null && i < names.length(); i++) {
                String name = names.getString(i);
                if (name.startsWith(caller + "/") && objects.remove(name) != null) removed.put(new JSONObject().put("name", name));
            }
            return new Object[]{200, removed};
        }
        return error(404, "message", "Not found");
    }

    Object[] signup(JSONObject body) throws Exception {
        String email = body.optString("email").trim().toLowerCase(), password = body.optString("password");
        if (email.isEmpty() || password.length() < 6) return error(422, "msg", "Signup requires a valid email and password");
        if (user(email) != null) return error(422, "msg", "User already registered");
        String id = UUID.randomUUID().toString(), code = UUID.randomUUID().toString();
        JSONObject data = body.optJSONObject("data");
        JSONObject user = new JSONObject().put("id", id).put("email", email).put("password", password).put("confirmed", false)
                .put("user_metadata", data == null ? new JSONObject() : data);
        users.put(id, user); confirmations.put(code, id);
        mail(email, "Confirmá tu cuenta: " + base + "/auth/v1/verify?type=signup&token=" + code);
        return new Object[]{200, visible(user)};
    }
    Object[] verify(String code) throws Exception {
        String id = code == null ? null : confirmations.remove(code);
        if (id == null) return error(403, "msg", "Email link is invalid or has expired");
        users.get(id).put("confirmed", true);
        return new Object[]{200, "Cuenta confirmada.", "text/plain; charset=utf-8"};
    }
    Object[] token(String grant, JSONObject body) throws Exception {
        String id;
        if ("password".equals(grant)) {
            JSONObject user = user(body.optString("email").trim().toLowerCase());
            if (user == null || !user.optString("password").equals(body.optString("password"))) return error(400, "error_description", "Invalid login credentials");
            if (!user.optBoolean("confirmed")) return error(400, "error_description", "Email not confirmed");
            id = user.getString("id");
        } else if ("refresh_token".equals(grant)) {
            id = refreshTokens.remove(body.optString("refresh_token"));
            if (id == null) return error(400, "error_description", "Invalid Refresh Token: Refresh Token Not Found");
        } else return error(400, "error_description", "unsupported_grant_type");
        long expires = Long.getLong("fisherman.cloud.expires", 3600);
        // Access tokens here are random UUIDs looked up in memory. The real auth service issues
        // signed JWTs that carry the user and expiry as claims.
        String access = UUID.randomUUID().toString(), renewal = UUID.randomUUID().toString();
        accessTokens.put(access, new Object[]{id, System.currentTimeMillis() + expires * 1000}); refreshTokens.put(renewal, id);
        return new Object[]{200, new JSONObject().put("access_token", access).put("token_type", "bearer").put("expires_in", expires)
                .put("refresh_token", renewal).put("user", visible(users.get(id)))};
    }
    String caller(String authorization) {
        Object[] entry = authorization == null ? null : accessTokens.get(authorization.replaceFirst("^Bearer ", ""));
        return entry == null || (Long) entry[1] <= System.currentTimeMillis() ? null : (String) entry[0];
    }
    JSONObject visible(JSONObject user) throws Exception {
        return new JSONObject().put("id", user.getString("id")).put("email", user.getString("email"))
                .put("email_confirmed_at", user.optBoolean("confirmed") ? Instant.now().toString() : JSONObject.NULL)
                .put("user_metadata", user.getJSONObject("user_metadata"));
    }
    void mail(String to, String text) { String line = "[mail to " + to + "] " + text; outbox.add(line); System.out.println(line); }
    static Object[] error(int code, String field, String message) throws Exception { return new Object[]{code, new JSONObject().put(field, message)}; }
    static JSONObject json(byte[] body) { try { return new JSONObject(new String(body, StandardCharsets.UTF_8)); } catch (Exception error) { return new JSONObject(); } }
    static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) { int at = pair.indexOf('='); if (at > 0) values.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8)); }
        return values;
    }
}
