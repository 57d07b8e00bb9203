/*
 * Stand-in for the web suite at https://suite.example, not the real suite. It was written from the
 * Android app's calls (NativeAPI, NativeStore, native-schema.json; see suite-api.md) and keeps its
 * store in memory, loaded from data.json at start (changes are never written back).
 * Run: java -cp <classpath with org.json> com.privatro.suite.SuiteServer data.json schema.json keystore.p12 storepass
 */
package com.privatro.suite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SuiteServer {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    static final List<String> DOCUMENTS = List.of("attachment", "estimate", "invoice", "receipt");

    /** An error reply {error, code} with its HTTP status. */
    static final class Fail extends Exception { final int status; final String code; Fail(int status, String error, String code) { super(error); this.status = status; this.code = code; } }
    record Reply(int status, String type, byte[] body) {}
    record Part(String filename, String type, byte[] data) {}
    interface Work { Reply run() throws Exception; }
    static final class Session { final String user, csrf; Session(String user, String csrf) { this.user = user; this.csrf = csrf; } }

    final JSONObject data, schema, records;
    final Map<String, byte[]> files = new HashMap<>();                  // attachment id -> bytes
    final Map<String, Session> sessions = new HashMap<>();              // fm_session -> session
    final Map<String, Map<String, String>> mappings = new HashMap<>();  // user id -> off_ id -> server id
    final Map<String, Reply> replies = new HashMap<>();                 // user id + request id -> accepted reply
    final Map<String, Integer> sequence = new HashMap<>();
    final SecureRandom random = new SecureRandom();

    SuiteServer(JSONObject data, JSONObject schema) throws Exception {
        this.data = data; this.schema = schema; records = data.getJSONObject("records");
        // Appointments may give start_in_hours / end_in_hours, placed relative to the current hour.
        OffsetDateTime hour = OffsetDateTime.now().truncatedTo(ChronoUnit.HOURS);
        for (JSONObject row : rows(records.optJSONArray("appointment"))) for (String key : new String[]{"start", "end"})
            if (row.has(key + "_in_hours")) { row.put(key + "_at", hour.plusHours(row.getLong(key + "_in_hours")).format(TIME)); row.remove(key + "_in_hours"); }
        for (JSONObject row : rows(records.optJSONArray("attachment"))) { files.put(row.getString("id"), Base64.getDecoder().decode(row.optString("content"))); row.remove("content"); }
        // Seeded estimates get their lines and sums from this pricing of their specs; their status stays.
        for (JSONObject e : rows(records.optJSONArray("estimate"))) { String status = e.optString("status"); estimate(e); e.put("status", status); }
    }

    public static void main(String[] args) throws Exception {
        SuiteServer suite = new SuiteServer(new JSONObject(Files.readString(Path.of(args[0]))), new JSONObject(Files.readString(Path.of(args[1]))));
        char[] password = args[3].toCharArray(); KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[2])) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); managers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS"); ssl.init(managers.getKeyManagers(), null, null);
        // A line "offline" on standard input closes the port (no connection) and "online" opens it again, with
        // the same store and sessions. It stops with the program that started it, when that one closes its standard input.
        BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)); HttpsServer server = null;
        for (String line = "online"; line != null; line = lines.readLine()) {
            if (line.equals("offline") && server != null) { server.stop(0); server = null; }
            if (!line.equals("online") || server != null) continue;
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", suite::handle); // default executor: one request at a time
            server.start();
            System.out.println("suite ready on 443"); System.out.flush();
        }
        System.exit(0);
    }

    void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try { reply = route(ex, ex.getRequestBody().readAllBytes()); }
        catch (Fail f) { reply = json(f.status, obj("error", f.getMessage(), "code", f.code)); }
        catch (Exception e) { e.printStackTrace(); reply = json(500, obj("error", "The suite stand-in failed: " + e, "code", "server")); }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = ex.getResponseBody()) { out.write(reply.body()); }
    }

    Reply route(HttpExchange ex, byte[] body) throws Exception {
        String path = ex.getRequestURI().getPath(), route = ex.getRequestMethod() + " " + path;
        if (route.startsWith("GET /api/download/")) route = "GET /api/download/";
        if (route.matches("GET /api/estimate-assistant/[^/]+")) route = "GET /api/estimate-assistant/";
        if (route.matches("POST /api/estimate-assistant/[^/]+/rooms")) route = "POST /api/estimate-assistant/rooms";
        switch (route) {
            case "POST /api/login": return login(ex, input(body));
            case "GET /api/me": { Session s = session(ex); return json(200, obj("csrf", s.csrf, "user", identity(user(s)))); }
            case "POST /api/account/persistence": session(ex); return json(200, obj("ok", true));
            case "POST /api/logout": {
                session(ex); sessions.remove(cookie(ex));
                ex.getResponseHeaders().add("Set-Cookie", "fm_session=; Path=/; Max-Age=0; HttpOnly; Secure");
                return json(200, obj("ok", true));
            }
            case "POST /api/mobile/snapshot": return json(200, snapshot(user(session(ex))));
            case "POST /api/mobile/action": { JSONObject u = user(session(ex)), in = input(body); return replay(u, in.optString("request_id"), () -> action(u, in)); }
            case "POST /api/field/room": {
                // Legacy room entry: a room.save whose offline id travels in payload.local_id.
                JSONObject u = user(session(ex)), in = input(body), p = in.optJSONObject("payload") == null ? new JSONObject() : in.optJSONObject("payload");
                String local = p.optString("local_id"); p.remove("local_id");
                return replay(u, in.optString("request_id"), () -> action(u, obj("action", "room.save", "payload", p, "local_id", local)));
            }
            case "POST /api/upload": {
                JSONObject u = user(session(ex));
                return replay(u, ex.getRequestHeaders().getFirst("X-Field-Request-ID"), () -> upload(u, ex.getRequestHeaders().getFirst("Content-Type"), body));
            }
            case "GET /api/download/": return download(user(session(ex)), path);
            case "POST /api/action": { JSONObject u = user(session(ex)), in = input(body); return json(200, online(u, in.optString("action"), payload(u, in))); }
            case "POST /api/ai/proposal": {
                JSONObject u = user(session(ex)), pending = analyses.get(input(body).optString("id"));
                if (pending == null || !pending.optString("user").equals(u.optString("id"))) throw new Fail(404, "This analysis is no longer available. Build the proposal again.", "not_found");
                analyses.remove(input(body).optString("id")); return json(200, pending.getJSONObject("result"));
            }
            case "POST /api/mobile/erp": {
                JSONObject u = user(session(ex)), in = input(body); need(u, "erpnext.access");
                return List.of("save", "submit", "cancel").contains(in.optString("operation")) ? replay(u, in.optString("request_id").isEmpty() ? "" : "erp " + in.optString("request_id"), () -> json(200, erp(in))) : json(200, erp(in));
            }
            case "GET /api/account": return json(200, account(user(session(ex))));
            case "POST /api/account": {
                JSONObject u = user(session(ex)), in = input(body);
                if (in.optString("name").trim().isEmpty()) throw new Fail(422, "Name is required.", "invalid");
                u.put("name", in.optString("name").trim()); if (in.has("phone")) u.put("phone", in.optString("phone").trim());
                JSONObject employee = find(rows(data.optJSONArray("employees")), u.optString("employee_id")); if (employee != null) employee.put("name", u.optString("name"));
                return json(200, account(u));
            }
            case "POST /api/account/password": {
                JSONObject u = user(session(ex)), in = input(body);
                if (!u.optString("password").equals(in.optString("current_password"))) throw new Fail(422, "Current password is incorrect.", "invalid");
                if (in.optString("new_password").isEmpty()) throw new Fail(422, "New password is required.", "invalid");
                u.put("password", in.optString("new_password")); sessions.values().removeIf(x -> x.user.equals(u.optString("id"))); // every session signs in again
                return json(200, obj("ok", true));
            }
            case "GET /api/calendar/google": { JSONObject u = user(session(ex)); need(u, "work_orders.view"); return json(200, calendar(u)); }
            case "POST /api/calendar/google": { JSONObject u = user(session(ex)); need(u, "work_orders.view"); return json(200, calendar(u, input(body).optString("operation"))); }
            case "GET /api/calendar/google/mobile": {
                // The browser's return from Google's consent screen: no session, the state names the user.
                String state = match("&" + ex.getRequestURI().getQuery(), "&state=([^&]*)"), id = handoffs.remove(state);
                if (id == null) throw new Fail(404, "This calendar connection link has expired.", "not_found");
                JSONObject c = calendar(find(rows(data.optJSONArray("users")), id)); c.put("connected", true); c.put("connected_at", now());
                return json(200, obj("connected", true));
            }
            case "POST /api/estimate-assistant/brief": { JSONObject u = ai(session(ex)), in = resolved(u, input(body)); return json(200, obj("prompt", prompt(job(u, in), in))); }
            case "POST /api/estimate-assistant/questions": { JSONObject u = ai(session(ex)); return json(200, proposal(u, resolved(u, input(body)), false)); }
            case "POST /api/estimate-assistant/clarify": { JSONObject u = ai(session(ex)); return json(200, clarify(u, resolved(u, input(body)))); }
            case "POST /api/estimate-assistant": { JSONObject u = ai(session(ex)); return json(200, assistant(u, resolved(u, input(body)))); }
            case "GET /api/estimate-assistant/": { JSONObject out = new JSONObject(task(user(session(ex)), path.split("/")[3]).toString()); out.remove("user"); return json(200, out); }
            case "POST /api/estimate-assistant/rooms": { JSONObject u = ai(session(ex)); return json(200, importRooms(u, task(u, path.split("/")[3]), input(body))); }
            default: throw new Fail(404, "Not found", "not_found");
        }
    }

    // ---- session ----

    Reply login(HttpExchange ex, JSONObject in) throws Exception {
        for (JSONObject u : rows(data.optJSONArray("users"))) {
            if (!u.optString("email").equalsIgnoreCase(in.optString("email").trim()) || !u.optString("password").equals(in.optString("password")) || !u.optBoolean("active", true)) continue;
            Session s = new Session(u.getString("id"), token()); String id = token(); sessions.put(id, s);
            ex.getResponseHeaders().add("Set-Cookie", "fm_session=" + id + "; Path=/; HttpOnly; Secure");
            return json(200, obj("csrf", s.csrf, "user", identity(u)));
        }
        // 422, not 401: a client that streams its POST body (the app's does) cannot read a 401's body.
        throw new Fail(422, "Email or password is incorrect.", "credentials");
    }

    /** The session of the fm_session cookie; POSTs also need its X-CSRF-Token. */
    Session session(HttpExchange ex) throws Fail {
        Session s = sessions.get(cookie(ex));
        if (s == null) throw new Fail(401, "Sign in again.", "session");
        if (ex.getRequestMethod().equals("POST") && !s.csrf.equals(ex.getRequestHeaders().getFirst("X-CSRF-Token"))) throw new Fail(403, "Security token expired.", "csrf");
        return s;
    }

    static String cookie(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header != null) for (String part : header.split(";")) if (part.trim().startsWith("fm_session=")) return part.trim().substring(11);
        return "";
    }

    JSONObject user(Session s) { return find(rows(data.optJSONArray("users")), s.user); }
    static JSONObject identity(JSONObject u) { return obj("id", u.opt("id"), "role", u.opt("role"), "name", u.opt("name"), "email", u.opt("email")); }
    String token() { byte[] b = new byte[24]; random.nextBytes(b); return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }

    /** Replays the first accepted reply for a repeated request id. Failures change nothing and are not kept. */
    Reply replay(JSONObject u, String requestId, Work work) throws Exception {
        String key = u.optString("id") + " " + requestId;
        if (requestId == null || requestId.isEmpty()) return work.run();
        if (!replies.containsKey(key)) replies.put(key, work.run());
        return replies.get(key);
    }

    // ---- access ----

    static boolean owner(JSONObject u) { return "owner".equals(u.optString("role")); }
    static boolean allows(JSONObject u, String permission) { return owner(u) || "authenticated".equals(permission) || contains(u.optJSONArray("permissions"), permission); }
    static boolean canEdit(JSONObject u, JSONObject module) {
        String permission = module.optString("edit_permission");
        return !permission.isEmpty() && allows(u, permission) && (!module.optBoolean("office") || owner(u) || "all".equals(u.optString("scope")));
    }
    JSONObject module(String kind) { return find(rows(schema.optJSONArray("modules")), kind); }

    /** Rows of a kind the user may see: the module's permission, then scope (owner or "all": everything; catalog is not scoped). */
    List<JSONObject> visible(JSONObject u, String kind) {
        JSONObject module = module(kind);
        if (module == null || !module.optString("permission").isEmpty() && !allows(u, module.optString("permission"))) return List.of();
        List<JSONObject> all = rows(records.optJSONArray(kind)), out = new ArrayList<>();
        if (owner(u) || "all".equals(u.optString("scope")) || kind.equals("catalog")) return all;
        Set<String> jobs = new HashSet<>(), linked = new HashSet<>();
        for (JSONObject job : rows(records.optJSONArray("job"))) if (contains(job.optJSONArray("employee_ids"), u.optString("employee_id"))) {
            jobs.add(job.optString("id")); linked.add(job.optString("customer_id")); linked.add(job.optString("property_id"));
        }
        for (JSONObject row : all) {
            String id = row.optString("id");
            if (kind.equals("job") ? jobs.contains(id) : kind.equals("customer") || kind.equals("property") ? linked.contains(id) : jobs.contains(row.optString("job_id"))) out.add(row);
        }
        return out;
    }

    JSONObject snapshot(JSONObject u) throws Exception {
        JSONObject out = new JSONObject();
        for (JSONObject module : rows(schema.optJSONArray("modules"))) {
            String kind = module.getString("id");
            if (module.optString("permission").isEmpty() || allows(u, module.optString("permission"))) out.put(kind, new JSONArray(visible(u, kind)));
        }
        // native_data: the management sections the user's permissions allow, plus this user's calendar and notifications.
        JSONObject nativeData = new JSONObject(data.getJSONObject("native_data").toString());
        for (JSONObject section : rows(schema.optJSONArray("management"))) if (!allows(u, section.optString("permission"))) nativeData.remove(section.optString("id"));
        if (nativeData.has("accounts")) nativeData.getJSONObject("accounts").put("users", accountUsers());
        nativeData.put("calendar", calendar(u));
        if (allows(u, "authenticated")) {
            JSONArray recent = new JSONArray();
            for (JSONObject n : notifications(u)) {
                JSONObject row = obj("id", n.opt("id"), "title", n.opt("title"), "status", n.opt("status"), "record_kind", n.opt("kind"), "record_id", n.opt("record_id"), "job_id", n.opt("job_id"), "created_at", n.opt("created_at"));
                if (List.of("estimate", "appointment", "message").contains(n.optString("kind"))) row.put(n.optString("kind") + "_id", n.opt("record_id"));
                recent.put(row);
            }
            nativeData.put("notifications", obj("recent", recent));
        }
        JSONArray permissions = u.optJSONArray("permissions") == null ? new JSONArray() : u.optJSONArray("permissions");
        return obj("user", obj("id", u.opt("id"), "role", u.opt("role"), "scope", u.opt("scope"), "permissions", permissions, "name", u.opt("name"), "email", u.opt("email")),
                "offline_expires_at", System.currentTimeMillis() / 1000 + 30 * 86400L, "records", out,
                "employees", data.optJSONArray("employees"), "native_data", nativeData, "brand", data.optJSONObject("brand"));
    }

    // ---- queued record actions ----

    Reply action(JSONObject u, JSONObject in) throws Exception {
        Map<String, String> map = mappings.computeIfAbsent(u.optString("id"), k -> new HashMap<>());
        String name = in.optString("action"), localId = in.optString("local_id");
        JSONObject payload = (JSONObject) resolve(map, in.optJSONObject("payload") == null ? new JSONObject() : in.optJSONObject("payload"), "");
        JSONObject module = name.equals("estimate.create") || name.equals("estimate.update") ? module("estimate") : null;
        for (JSONObject candidate : rows(schema.optJSONArray("modules")))
            if (name.equals(candidate.optString("save"))) module = candidate;
        if (module == null) throw new Fail(400, "Unknown action " + name + ".", "unknown_action");
        String kind = module.getString("id"), id = payload.optString("id"), now = OffsetDateTime.now().format(TIME);
        if (!canEdit(u, module)) throw new Fail(403, "Your account cannot edit this record.", "forbidden");
        // No id, or an off_ id no earlier create mapped, is a create.
        boolean create = id.isEmpty() || id.startsWith("off_");
        JSONObject row = create ? obj("id", newId(kind), "version", 0, "created_at", now) : find(visible(u, kind), id);
        if (row == null) throw new Fail(404, "This record is no longer available.", "not_found");
        // An edit chained (previous_request_id) to an accepted request for this record is current while the record is as that request left it.
        Reply previous = replies.get(u.optString("id") + " " + in.optString("previous_request_id"));
        JSONObject accepted = previous == null ? new JSONObject() : new JSONObject(new String(previous.body(), StandardCharsets.UTF_8));
        if (!create && payload.has("version") && payload.optLong("version") != row.optLong("version") && !(accepted.optString("id").equals(row.optString("id")) && accepted.optLong("version") == row.optLong("version")))
            throw new Fail(409, "This record changed in the office. Review the office copy.", "conflict");
        JSONObject next = new JSONObject(row.toString());
        List<String> keys = kind.equals("work_order") ? List.of("status", "completed_step_ids", "note") : keys(payload);
        for (String key : keys) if (payload.has(key) && !List.of("id", "version", "pending", "save_as_draft", "created_at", "updated_at").contains(key)) next.put(key, payload.get(key));
        require(module.optJSONArray("fields"), next);
        if (kind.equals("estimate")) estimate(next);
        if (kind.equals("work_order")) for (JSONObject step : rows(next.optJSONArray("checklist"))) step.put("done", contains(next.optJSONArray("completed_step_ids"), step.optString("id")));
        // A job created by a scoped employee is assigned to them, so it stays in their scope.
        String employee = u.optString("employee_id");
        if (create && kind.equals("job") && !owner(u) && !"all".equals(u.optString("scope")) && !employee.isEmpty() && !contains(next.optJSONArray("employee_ids"), employee))
            next.put("employee_ids", (next.optJSONArray("employee_ids") == null ? new JSONArray() : next.optJSONArray("employee_ids")).put(employee));
        next.put("version", row.optLong("version") + 1); next.put("updated_at", now);
        if (id.startsWith("off_")) map.put(id, next.getString("id"));
        if (!localId.isEmpty()) map.put(localId, next.getString("id"));
        store(kind, next);
        return json(200, next);
    }

    /** Puts server ids for this user's mapped off_ ids into id, *_id and *_ids values, at any depth. */
    static Object resolve(Map<String, String> map, Object value, String key) throws JSONException {
        if (value instanceof JSONObject) { JSONObject o = (JSONObject) value, out = new JSONObject(); for (String k : keys(o)) out.put(k, resolve(map, o.get(k), k)); return out; }
        if (value instanceof JSONArray) { JSONArray a = (JSONArray) value, out = new JSONArray(); for (int i = 0; i < a.length(); i++) out.put(resolve(map, a.get(i), key)); return out; }
        if (value instanceof String && (key.equals("id") || key.endsWith("_id") || key.endsWith("_ids"))) return map.getOrDefault(value, (String) value);
        return value;
    }

    /** Draft estimate: keeps the draft fields and prices specs (qty as the app measures it, rate from the spec or catalog, tax_bp on taxable lines). */
    void estimate(JSONObject e) throws Exception {
        JSONObject job = find(rows(records.optJSONArray("job")), e.optString("job_id"));
        if (job == null) throw new Fail(422, "Job is not available.", "invalid");
        JSONObject customer = find(rows(records.optJSONArray("customer")), job.optString("customer_id")), property = find(rows(records.optJSONArray("property")), job.optString("property_id"));
        String id = e.getString("id"), customerName = customer == null ? job.optString("customer_name") : customer.optString("name");
        if (!e.has("number")) e.put("number", "EST-" + id.substring(id.lastIndexOf('_') + 1));
        if (!e.has("revision")) e.put("revision", 1);
        e.put("status", "Draft"); e.put("customer_name", customerName); e.put("customer_snapshot", obj("name", customerName));
        e.put("property_snapshot", obj("address", property == null ? "" : property.optString("address")));
        Map<String, String> rooms = new HashMap<>(); for (JSONObject room : rows(records.optJSONArray("room"))) rooms.put(room.optString("id"), room.optString("name"));
        JSONArray lines = new JSONArray(), incomplete = new JSONArray(); String section = ""; long subtotal = 0, tax = 0;
        double taxBp = number(e.opt("tax_bp"), 0);
        for (JSONObject spec : rows(e.optJSONArray("specs"))) {
            if (spec.optString("kind").equals("header")) { section = spec.optString("title"); continue; }
            boolean custom = spec.optString("kind").equals("custom");
            JSONObject item = custom ? null : find(rows(records.optJSONArray("catalog")), spec.optString("item_id"));
            if (item == null) item = new JSONObject();
            String name = spec.optString("name").isEmpty() ? item.optString("name") : spec.optString("name");
            double rate = number(spec.isNull("rate_cents") ? item.opt("rate_cents") : spec.opt("rate_cents"), Double.NaN);
            if (Double.isNaN(rate)) { incomplete.put(obj("name", name, "message", "Needs a price.")); continue; }
            JSONObject params = spec.optJSONObject("params") == null ? new JSONObject() : spec.optJSONObject("params");
            double qty = custom ? number(params.opt("count"), 1) : measured(item, find(rows(records.optJSONArray("room")), spec.optString("room_id")), spec.optJSONArray("walls"), params);
            if (!(qty > 0)) { incomplete.put(obj("name", name, "message", "Needs a quantity.")); continue; }
            long amount = custom ? Math.round(qty * rate) : Math.max(Math.round(qty * rate), item.optLong("minimum_cents"));
            JSONObject discount = spec.optJSONObject("discount");
            if (discount != null) amount -= discount.optString("type").equals("percent") ? Math.round(amount * number(discount.opt("value"), 0) / 100)
                    : discount.optString("type").equals("amount") ? Math.round(number(discount.opt("value"), 0) * 100) : 0;
            boolean taxable = custom ? spec.optBoolean("taxable") : item.optBoolean("taxable");
            long lineTax = custom && !spec.isNull("tax_override_cents") ? Math.round(number(spec.opt("tax_override_cents"), 0)) : taxable ? Math.round(amount * taxBp / 10000) : 0;
            lines.put(obj("section", section, "room_name", rooms.getOrDefault(spec.optString("room_id"), ""), "name", name, "qty", qty == Math.rint(qty) ? (Object) (long) qty : qty,
                    "unit", spec.optString("unit").isEmpty() ? item.optString("unit", "each") : spec.optString("unit"), "rate_cents", Math.round(rate), "amount_cents", amount,
                    "tax_cents", lineTax, "description", spec.optString("description")));
            subtotal += amount; tax += lineTax;
        }
        e.put("lines", lines); e.put("incomplete_items", incomplete); e.put("pricing_complete", incomplete.length() == 0);
        e.put("subtotal_cents", subtotal); e.put("tax_cents", tax); e.put("total_cents", subtotal + tax);
        e.put("deposit_cents", Math.round((subtotal + tax) * number(e.opt("deposit_bp"), 0) / 10000));
    }

    String newId(String kind) { return newId(kind, records.optJSONArray(kind)); }
    String newId(String kind, JSONArray list) { String id; do id = kind + "_" + sequence.merge(kind, 1, Integer::sum); while (find(rows(list), id) != null); return id; }

    void store(String kind, JSONObject row) throws JSONException {
        JSONArray list = records.optJSONArray(kind); if (list == null) records.put(kind, list = new JSONArray());
        store(list, row);
    }

    // ---- online actions (POST /api/action) ----

    final Map<String, JSONObject> analyses = new HashMap<>();           // pending_analysis id -> {user, result}

    /** The request's payload with this user's mapped off_ ids resolved. */
    JSONObject payload(JSONObject u, JSONObject in) throws Exception {
        return (JSONObject) resolve(mappings.computeIfAbsent(u.optString("id"), k -> new HashMap<>()), in.optJSONObject("payload") == null ? new JSONObject() : in.optJSONObject("payload"), "");
    }

    JSONObject online(JSONObject u, String name, JSONObject p) throws Exception {
        switch (name) {
            case "record.delete": return delete(u, p);
            case "notification.list": {
                JSONArray out = new JSONArray();
                for (JSONObject n : notifications(u)) out.put(obj("id", n.opt("id"), "kind", n.opt("kind"), "record_id", n.opt("record_id"), "title", n.opt("title"), "status", n.opt("status")));
                return obj("notifications", out);
            }
            case "notification.read": {
                JSONObject n = find(notifications(u), p.optString("id"));
                if (n == null) throw new Fail(404, "This notification is no longer available.", "not_found");
                n.put("status", "Read"); n.put("read_at", now()); return n;
            }
            case "push.config": return data.optJSONObject("push") == null ? obj("android_ready", false) : data.getJSONObject("push");
            case "push.register": case "push.unregister": {
                String installation = p.optString("installation_id").trim();
                if (installation.isEmpty() || name.equals("push.register") && p.optString("token").trim().isEmpty()) throw new Fail(422, "Installation id and token are required.", "invalid");
                // One installation belongs to one user at a time: registering moves it.
                for (JSONObject other : rows(data.optJSONArray("users"))) if (other.optJSONArray("installations") != null) other.put("installations", without(other.getJSONArray("installations"), "installation_id", installation));
                if (name.equals("push.register")) {
                    JSONArray list = u.optJSONArray("installations"); if (list == null) u.put("installations", list = new JSONArray());
                    list.put(obj("installation_id", installation, "platform", p.optString("platform"), "token", p.optString("token"), "record_alerts", p.optBoolean("record_alerts"), "registered_at", now()));
                }
                return obj("ok", true, "installation_id", installation);
            }
            case "estimate.approve": return advance(u, p, "Draft", "Approved");
            case "estimate.issue": return advance(u, p, "Approved", "Issued");
            case "estimate.revise": {
                need(u, "estimates.manage"); JSONObject old = existing(u, "estimate", p.optString("id")); version(p, old, "version");
                if (!List.of("Issued", "Declined", "Changes requested").contains(old.optString("status"))) throw new Fail(422, "Only an issued, declined or returned estimate can be revised.", "invalid");
                JSONObject next = new JSONObject(old.toString());
                for (String key : new String[]{"approved_at", "approved_by", "issued_at", "issued_by"}) next.remove(key);
                next.put("id", newId("estimate")); next.put("version", 0); next.put("revision", old.optInt("revision", 1) + 1); next.put("revises_id", old.optString("id")); next.put("created_at", now());
                estimate(next); touch(next); old.put("status", "Superseded"); touch(old); store("estimate", next);
                return next;
            }
            case "operations.convert": {
                need(u, "dispatch", "estimates.manage"); JSONObject e = existing(u, "estimate", p.optString("estimate_id")); version(p, e, "version");
                if (!List.of("Approved", "Issued", "Accepted").contains(e.optString("status"))) throw new Fail(422, "Approve the estimate before creating a work order.", "invalid");
                for (JSONObject order : rows(records.optJSONArray("work_order"))) if (order.optString("estimate_id").equals(e.optString("id"))) throw new Fail(422, "This estimate already has a work order.", "invalid");
                if (rows(e.optJSONArray("lines")).isEmpty()) throw new Fail(422, "This estimate has no lines to put on a work order.", "invalid");
                JSONArray scope = new JSONArray(), checklist = new JSONArray(), notes = new JSONArray();
                for (JSONObject line : rows(e.optJSONArray("lines"))) {
                    String room = line.optString("room_name"), text = (room.isEmpty() ? "" : room + ": ") + line.optString("name");
                    scope.put(obj("description", text, "qty", line.opt("qty"), "unit", line.optString("unit")));
                    checklist.put(obj("id", "step_" + (checklist.length() + 1), "text", text + (line.optString("description").isEmpty() ? "" : " - " + line.optString("description")), "done", false));
                }
                for (JSONObject work : rows(e.optJSONArray("room_work"))) notes.put(work.optString("description"));
                JSONObject job = find(rows(records.optJSONArray("job")), e.optString("job_id"));
                JSONArray employees = p.optJSONArray("employee_ids") != null && p.optJSONArray("employee_ids").length() > 0 ? p.optJSONArray("employee_ids") : job == null ? new JSONArray() : job.optJSONArray("employee_ids");
                JSONObject order = obj("id", newId("work_order"), "version", 0, "job_id", e.optString("job_id"), "estimate_id", e.optString("id"),
                        "name", "Work order for " + e.optString("number") + (e.optString("estimate_label").isEmpty() ? "" : " - " + e.optString("estimate_label")), "status", "Ready",
                        "scope_summary", e.optString("scope"), "scope", scope, "instructions", join(notes, "\n"), "estimator_notes", e.optString("exclusions").isEmpty() ? "" : "Excluded: " + e.optString("exclusions"),
                        "checklist", checklist, "completed_step_ids", new JSONArray(), "employee_ids", employees == null ? new JSONArray() : employees, "created_at", now());
                store("work_order", touch(order)); return order;
            }
            case "invoice.create": {
                need(u, "billing.manage"); JSONObject e = find(visible(u, "estimate"), p.optString("estimate_id"));
                if (e == null) throw new Fail(422, "Choose an estimate available to your account.", "invalid");
                if (List.of("Draft", "Superseded", "Declined").contains(e.optString("status"))) throw new Fail(422, "Approve the estimate before invoicing it.", "invalid");
                String purpose = p.optString("purpose", "deposit"); long amount = Math.round(number(p.opt("amount_cents"), 0)), paid = 0;
                if (!List.of("deposit", "final").contains(purpose)) throw new Fail(422, "Invoice type must be deposit or final.", "invalid");
                for (JSONObject invoice : rows(records.optJSONArray("invoice"))) if (invoice.optString("estimate_id").equals(e.optString("id"))) paid += invoice.optLong("paid_cents");
                if (amount <= 0) throw new Fail(422, "Enter an amount above zero.", "invalid");
                if (amount > e.optLong("total_cents") - paid) throw new Fail(422, "The amount is more than the estimate's unpaid total of " + dollars(e.optLong("total_cents") - paid, true) + ".", "invalid");
                JSONObject invoice = obj("id", newId("invoice"), "version", 0, "job_id", e.optString("job_id"), "estimate_id", e.optString("id"), "number", number("invoice", "INV-", 1001),
                        "status", "Draft", "purpose", purpose, "customer_name", e.optString("customer_name"),
                        "lines", new JSONArray().put(obj("name", (purpose.equals("deposit") ? "Deposit on " : "Balance on ") + e.optString("number"), "qty", 1, "unit", "each", "rate_cents", amount, "amount_cents", amount)),
                        "total_cents", amount, "paid_cents", 0, "balance_cents", amount, "created_at", now());
                store("invoice", touch(invoice)); return invoice;
            }
            case "invoice.issue": {
                need(u, "billing.manage"); JSONObject invoice = existing(u, "invoice", p.optString("id")); version(p, invoice, "version");
                if (!invoice.optString("status").equals("Draft")) throw new Fail(422, "Only a draft invoice can be issued.", "invalid");
                invoice.put("status", "Issued"); invoice.put("issued_at", now()); return touch(invoice);
            }
            case "payment.record": {
                need(u, "billing.manage"); JSONObject invoice = existing(u, "invoice", p.optString("invoice_id")); version(p, invoice, "version");
                long amount = Math.round(number(p.opt("amount_cents"), 0)), balance = invoice.optLong("total_cents") - invoice.optLong("paid_cents");
                String method = p.optString("method"), reference = p.optString("reference").trim();
                if (invoice.optString("status").equals("Draft")) throw new Fail(422, "Issue this invoice before recording a payment.", "invalid");
                if (!p.optBoolean("confirmed")) throw new Fail(422, "Confirm that this payment has been received.", "invalid");
                if (!List.of("check", "cash", "bank_transfer").contains(method)) throw new Fail(422, "Payment method must be check, cash or bank transfer.", "invalid");
                if (reference.isEmpty()) throw new Fail(422, "Enter the receipt or transaction reference.", "invalid");
                for (JSONObject r : rows(records.optJSONArray("receipt"))) if (r.optString("method").equals(method) && r.optString("reference").equalsIgnoreCase(reference)) throw new Fail(422, "This reference is already recorded.", "invalid");
                if (amount <= 0) throw new Fail(422, "Enter an amount above zero.", "invalid");
                if (amount > balance) throw new Fail(422, "The payment is more than the invoice balance of " + dollars(balance, true) + ".", "invalid");
                JSONObject receipt = obj("id", newId("receipt"), "version", 0, "job_id", invoice.optString("job_id"), "invoice_id", invoice.optString("id"), "number", number("receipt", "RCPT-", 501),
                        "customer_name", invoice.optString("customer_name"), "method", method, "reference", reference, "amount_cents", amount, "created_at", now());
                store("receipt", touch(receipt));
                invoice.put("paid_cents", invoice.optLong("paid_cents") + amount); invoice.put("balance_cents", balance - amount); invoice.put("status", balance == amount ? "Paid" : "Partially paid"); touch(invoice);
                return receipt;
            }
            case "ai.propose": {
                need(u, "ai", "estimates.manage", "estimates.view", "catalog.view");
                String id = "analysis_" + token(); analyses.put(id, obj("user", u.optString("id"), "result", proposal(u, p, true)));
                return obj("pending_analysis", id);
            }
            case "employees.snapshot": case "employees.settings": case "employees.review": return employees(u, name, p);
            case "marketing.remote": case "marketing.begin": case "marketing.save": case "marketing.publish": case "marketing.unpublish": case "marketing.archive": return marketing(u, name, p);
            default:
        }
        for (JSONObject section : rows(schema.optJSONArray("management"))) for (JSONObject form : rows(section.optJSONArray("forms")))
            if (name.equals(form.optString("save"))) return formSave(u, section.optString("id"), form, p);
        for (JSONObject form : rows(schema.optJSONArray("profile_forms"))) if (name.equals(form.optString("save"))) return formSave(u, "", form, p);
        throw new Fail(400, "Unknown action " + name + ".", "unknown_action");
    }

    /** record.delete {kind, id, version, confirmed}: removes only that row. */
    JSONObject delete(JSONObject u, JSONObject p) throws Exception {
        String kind = p.optString("kind"), id = p.optString("id");
        if (!List.of("customer", "property", "job", "room", "estimate", "invoice", "attachment").contains(kind)) throw new Fail(422, "This kind of record cannot be deleted.", "invalid");
        if (!canEdit(u, module(kind))) throw forbidden();
        JSONObject row = existing(u, kind, id);
        if (!p.optBoolean("confirmed")) throw new Fail(422, "Confirm the deletion.", "invalid");
        version(p, row, "version");
        records.put(kind, without(records.getJSONArray(kind), "id", id)); files.remove(id);
        return obj("removed", new JSONArray().put(obj("kind", kind, "id", id)));
    }

    /** estimate.approve (Draft, priced) and estimate.issue (Approved, confirm) {id, version}. */
    JSONObject advance(JSONObject u, JSONObject p, String from, String to) throws Exception {
        need(u, "estimates.manage"); JSONObject e = existing(u, "estimate", p.optString("id")); version(p, e, "version");
        if (!e.optString("status").equals(from)) throw new Fail(422, "This estimate is " + (e.optString("status").isEmpty() ? "not " + from : e.optString("status")) + "; only " + from + " estimates can be " + to.toLowerCase(Locale.ROOT) + ".", "invalid");
        if (to.equals("Approved") && !e.optBoolean("pricing_complete", true)) throw new Fail(422, "Price every item before approving this estimate.", "invalid");
        if (to.equals("Issued") && !p.optBoolean("confirm")) throw new Fail(422, "Confirm issuing this estimate to the customer portal.", "invalid");
        String stamp = to.toLowerCase(Locale.ROOT); e.put("status", to); e.put(stamp + "_at", now()); e.put(stamp + "_by", u.optString("name"));
        return touch(e);
    }

    /** The next document number: prefix + one above the highest number of the kind (at least first). */
    String number(String kind, String prefix, long first) {
        long next = first;
        for (JSONObject row : rows(records.optJSONArray(kind))) try { next = Math.max(next, Long.parseLong(row.optString("number").replace(prefix, "")) + 1); } catch (NumberFormatException ignored) {}
        return prefix + next;
    }

    static String join(JSONArray values, String separator) { List<String> out = new ArrayList<>(); for (int i = 0; i < values.length(); i++) if (!values.optString(i).trim().isEmpty()) out.add(values.optString(i).trim()); return String.join(separator, out); }

    /** This user's notifications (data.notifications rows carry user_id, kind, record_id). */
    List<JSONObject> notifications(JSONObject u) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject n : rows(data.optJSONArray("notifications"))) if (n.optString("user_id").equals(u.optString("id"))) out.add(n);
        return out;
    }

    // ---- estimate AI: ai.propose and /api/estimate-assistant ----

    static final Set<String> STOP = Set.of("the", "and", "for", "with", "new", "all", "per", "from", "into", "this", "that", "are", "our", "each", "please", "about", "over", "then", "also", "some", "any", "existing",
            "install", "installed", "replace", "add", "supply", "supplied", "put", "remove", "repair"); // work verbs name no product
    static final List<String> ENTERED = List.of("count", "manual_quantity", "equipment_days");
    final Map<String, JSONObject> tasks = new HashMap<>();              // assistant task id -> task

    JSONObject ai(Session s) throws Fail { JSONObject u = user(s); need(u, "ai", "estimates.manage", "estimates.view", "catalog.view"); return u; }
    JSONObject resolved(JSONObject u, JSONObject in) throws Exception { return (JSONObject) resolve(mappings.computeIfAbsent(u.optString("id"), k -> new HashMap<>()), in, ""); }
    JSONObject job(JSONObject u, JSONObject in) throws Fail {
        JSONObject job = find(visible(u, "job"), in.optString("job_id"));
        if (job == null) throw new Fail(422, "Choose a job available to your account.", "invalid");
        return job;
    }
    List<JSONObject> rooms(String job) { List<JSONObject> out = new ArrayList<>(); for (JSONObject r : rows(records.optJSONArray("room"))) if (r.optString("job_id").equals(job)) out.add(r); return out; }
    static JSONArray array(JSONObject o, String key) throws JSONException { return o.optJSONArray(key) == null ? new JSONArray() : new JSONArray(o.optJSONArray(key).toString()); }

    /** Lower-case words of 3+ letters without stop words, plural s dropped. */
    static Set<String> words(String text) {
        Set<String> out = new HashSet<>();
        for (String w : text.toLowerCase(Locale.ROOT).split("[^a-z0-9]+")) if (w.length() > 2 && !STOP.contains(w)) out.add(w.length() > 3 && w.endsWith("s") && !w.endsWith("ss") ? w.substring(0, w.length() - 1) : w);
        return out;
    }
    /** The pieces of work in a request: split at line ends, sentence ends, semicolons, commas and "and". */
    static List<String> pieces(String text) {
        List<String> out = new ArrayList<>();
        for (String piece : text.split("[\\n;,]+|\\.(?:\\s|$)|\\s+and\\s+")) if (!words(piece).isEmpty()) out.add(piece.trim());
        return out;
    }
    /** The active catalog item sharing most words with the text (name and code words count double). Its name words must cover half the text's words or half its own name. */
    JSONObject product(String text) {
        JSONObject best = null; int top = 0; Set<String> want = words(text);
        for (JSONObject item : rows(records.optJSONArray("catalog"))) {
            if (!item.optBoolean("active", true)) continue;
            Set<String> name = words(item.optString("name") + " " + item.optString("code")), all = words(item.optString("description")); all.addAll(name);
            int score = 0, hits = 0, named = 0;
            for (String w : want) if (all.contains(w)) { hits++; if (name.contains(w)) named++; score += name.contains(w) ? 2 : 1; }
            if (named > 0 && (hits * 2 >= want.size() || named * 2 >= name.size()) && score > top) { best = item; top = score; }
        }
        return best;
    }

    static double[][] points(JSONObject room) {
        JSONArray list = room.optJSONArray("points"); double[][] out = new double[list == null ? 0 : list.length()][2];
        for (int i = 0; i < out.length; i++) { JSONArray pt = list.optJSONArray(i); out[i][0] = number(pt == null ? null : pt.opt(0), 0); out[i][1] = number(pt == null ? null : pt.opt(1), 0); }
        return out;
    }
    static double area(double[][] p) { double sum = 0; for (int i = 0; i < p.length; i++) sum += p[i][0] * p[(i + 1) % p.length][1] - p[(i + 1) % p.length][0] * p[i][1]; return Math.abs(sum) / 2; }
    static double perimeter(double[][] p) { double sum = 0; for (int i = 0; i < p.length; i++) sum += Math.hypot(p[(i + 1) % p.length][0] - p[i][0], p[(i + 1) % p.length][1] - p[i][1]); return sum; }
    static String fmt(double v) { return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(Math.round(v * 100) / 100.0); }
    static String measure(JSONObject room) { double[][] p = points(room); return fmt(area(p)) + " sq ft, " + fmt(perimeter(p)) + " ft of wall, " + fmt(number(room.opt("height"), 8)) + " ft ceiling"; }

    /** A catalog rule's quantity measured from a room over its walls (null: all of them), as the app measures; NaN when it needs an entered quantity or a room. */
    static double quantity(JSONObject item, JSONObject room) { return quantity(item, room, null); }
    static double quantity(JSONObject item, JSONObject room, JSONArray walls) {
        String rule = item.optString("rule");
        if (List.of("room_fixed", "job_fixed").contains(rule)) return 1;
        if (room == null || ENTERED.contains(rule)) return Double.NaN;
        double[][] p = points(room); double height = number(room.opt("height"), 8), q = Double.NaN, length = 0;
        for (int i = 0; i < p.length; i++) if (walls == null || contains(walls, String.valueOf(i))) length += Math.hypot(p[(i + 1) % p.length][0] - p[i][0], p[(i + 1) % p.length][1] - p[i][1]);
        List<JSONObject> openings = new ArrayList<>(); for (JSONObject o : rows(room.optJSONArray("openings"))) if (walls == null || contains(walls, String.valueOf(o.optInt("wall")))) openings.add(o);
        if (rule.equals("floor")) q = area(p);
        else if (rule.equals("wall")) { q = length * height; for (JSONObject o : openings) q -= o.optDouble("width", 0) * Math.max(0, Math.min(height, o.optDouble("sill", 0) + o.optDouble("height", 0)) - o.optDouble("sill", 0)); }
        else if (rule.equals("baseboard")) { q = length; for (JSONObject o : openings) if (o.optDouble("sill", 0) == 0) q -= o.optDouble("width", 0); }
        else if (rule.equals("route")) q = length;
        else if (rule.startsWith("cabinet_")) {
            String kind = Map.of("cabinet_base", "base_cabinet", "cabinet_upper", "wall_cabinet", "cabinet_tall", "tall_cabinet").getOrDefault(rule, "cabinet"); q = 0;
            for (JSONObject f : rows(room.optJSONArray("fixtures"))) if (f.optString("kind").contains(kind)) q += f.optDouble("length", 0);
            if (q == 0) q = Double.NaN;
        }
        return Double.isNaN(q) ? q : Math.round(q * 100) / 100.0;
    }

    /** A catalog line's quantity as the app prices it: entered rules from params (count, times days), the others measured over the line's walls; then the purchase allowance and package rounding. */
    static double measured(JSONObject item, JSONObject room, JSONArray walls, JSONObject params) {
        String rule = item.optString("rule");
        double q = ENTERED.contains(rule) ? number(params.opt("count"), 1) * (rule.equals("equipment_days") ? number(params.opt("days"), 1) : 1) : quantity(item, room, walls);
        if (item.optString("pricing_basis").equals("purchase") && !Double.isNaN(q)) {
            q *= 1 + item.optDouble("allowance_percent", 0) / 100;
            if (item.optDouble("package_size", 0) > 0) q = Math.ceil(q / item.optDouble("package_size")) * item.optDouble("package_size");
        }
        return q;
    }

    /** A catalog item spec in a room: walls for wall rules and params.count measured, else the typed count, else blank. */
    static JSONObject catalogSpec(JSONObject item, JSONObject room, String description, Double typed, Object rate) throws JSONException {
        double q = quantity(item, room); if (Double.isNaN(q) && typed != null) q = typed;
        JSONArray walls = new JSONArray();
        if (room != null && List.of("wall", "partial_wall", "baseboard", "route").contains(item.optString("rule"))) for (int i = 0; i < points(room).length; i++) walls.put(i);
        return obj("item_id", item.opt("id"), "room_id", room == null ? JSONObject.NULL : room.opt("id"), "walls", walls, "rate_cents", rate, "name", item.optString("name"),
                "description", description, "params", obj("count", Double.isNaN(q) ? "" : fmt(q), "days", "1"));
    }

    /** The item for one requested piece of work: the matched catalog item in the named (or only) room, or an unpriced custom item. */
    JSONObject spec(String piece, JSONObject room, List<JSONObject> jobRooms) throws JSONException {
        for (JSONObject r : jobRooms) if (room == null && !r.optString("name").isEmpty() && piece.toLowerCase(Locale.ROOT).contains(r.optString("name").toLowerCase(Locale.ROOT))) room = r;
        Matcher n = Pattern.compile("(\\d+(?:\\.\\d+)?)").matcher(piece); Double typed = n.find() ? Double.valueOf(n.group(1)) : null;
        String text = Character.toUpperCase(piece.charAt(0)) + piece.substring(1); JSONObject item = product(piece);
        if (item == null) return obj("kind", "custom", "line_id", "line_" + token().substring(0, 10), "name", text, "description", piece, "unit", "each", "rate_cents", JSONObject.NULL,
                "taxable", false, "room_id", room == null ? JSONObject.NULL : room.opt("id"), "params", obj("count", typed == null ? "1" : fmt(typed)));
        if (room == null && jobRooms.size() == 1 && !ENTERED.contains(item.optString("rule"))) room = jobRooms.get(0);
        return catalogSpec(item, room, text, typed, item.opt("rate_cents"));
    }

    String label(JSONObject spec) {
        JSONObject item = find(rows(records.optJSONArray("catalog")), spec.optString("item_id"));
        String count = spec.optJSONObject("params") == null ? "" : spec.optJSONObject("params").optString("count"), unit = item == null ? spec.optString("unit") : item.optString("unit");
        String name = !spec.optString("name").isEmpty() ? spec.optString("name") : !spec.optString("description").isEmpty() ? spec.optString("description") : item == null ? "Item" : item.optString("name");
        return name + (Double.isNaN(number(count, Double.NaN)) ? "" : " (" + count + " " + unit + ")");
    }

    /** Questions for items without a usable price or quantity (id item_<index>), with catalog/room/number fields and measured choices. */
    JSONArray unfinished(JSONArray specs, List<JSONObject> jobRooms) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < specs.length(); i++) {
            JSONObject s = specs.optJSONObject(i); if (s == null || s.optString("kind").equals("header")) continue;
            JSONObject item = s.optString("kind").equals("custom") ? null : find(rows(records.optJSONArray("catalog")), s.optString("item_id")), room = find(jobRooms, s.optString("room_id"));
            boolean priced = (item != null || s.optString("kind").equals("custom")) && !Double.isNaN(number(s.has("rate_cents") ? s.opt("rate_cents") : item == null ? null : item.opt("rate_cents"), Double.NaN));
            boolean counted = number(s.optJSONObject("params") == null ? null : s.optJSONObject("params").opt("count"), 0) > 0;
            if (priced && counted) continue;
            String task = label(s); JSONArray fields = new JSONArray(), choices = new JSONArray(); List<String> asks = new ArrayList<>();
            if (!priced) { fields.put(obj("name", "item", "type", "catalog", "label", "Catalog service")).put(obj("name", "price", "type", "number", "label", "Price per unit ($)")); asks.add("No catalog price matches \"" + task + "\": choose a catalog service or enter a price."); }
            if (!counted) {
                if (room == null && item != null && !jobRooms.isEmpty() && !ENTERED.contains(item.optString("rule"))) fields.put(obj("name", "room", "type", "room", "label", "Room"));
                fields.put(obj("name", "quantity", "type", "number", "label", "Quantity" + (item == null ? "" : " (" + item.optString("unit") + ")")));
                if (item != null) for (JSONObject r : room == null ? jobRooms : List.of(room)) {
                    double q = quantity(item, r); if (!Double.isNaN(q)) choices.put(obj("label", r.optString("name") + ": " + fmt(q) + " " + item.optString("unit"), "field", "quantity", "value", fmt(q)));
                }
                asks.add("How much \"" + task + "\" is needed" + (room == null ? "" : " in " + room.optString("name")) + "?");
            }
            out.put(obj("id", "item_" + i, "room_name", room == null ? "Whole job" : room.optString("name"), "task", task, "prompt", String.join(" ", asks), "instruction", s.optString("description"),
                    "fields", fields, "choices", choices, "spec_index", i));
        }
        return out;
    }

    /** A proposal from the AI request: its items plus (add) catalog matches for each requested piece of work not yet covered, questions for what is unpriced, and a presentation by room. */
    JSONObject proposal(JSONObject u, JSONObject in, boolean add) throws Exception {
        JSONObject job = job(u, in); List<JSONObject> jobRooms = rooms(job.optString("id"));
        JSONArray specs = array(in, "specs"); int before = specs.length(), matched = 0;
        if (add) {
            List<Object[]> work = new ArrayList<>(); // piece, room
            for (JSONObject w : rows(in.optJSONArray("room_work"))) for (String piece : pieces(w.optString("description"))) work.add(new Object[]{piece, find(jobRooms, w.optString("room_id"))});
            for (String piece : pieces(in.optString("request"))) work.add(new Object[]{piece, null});
            for (Object[] w : work) {
                JSONObject spec = spec((String) w[0], (JSONObject) w[1], jobRooms); boolean covered = false;
                for (JSONObject old : rows(specs)) covered |= spec.has("item_id") ? old.optString("item_id").equals(spec.optString("item_id")) && old.optString("room_id").equals(spec.optString("room_id"))
                        : old.optString("description").equalsIgnoreCase(spec.optString("description"));
                if (!covered) { specs.put(spec); if (spec.has("item_id")) matched++; }
            }
        }
        JSONArray clarifications = unfinished(specs, jobRooms), questions = new JSONArray();
        for (JSONObject c : rows(clarifications)) questions.put(c.optString("prompt"));
        int added = specs.length() - before;
        String summary = (add ? added + " item" + (added == 1 ? "" : "s") + " proposed (" + matched + " priced from the catalog) for " : "") + job.optString("name") + ": "
                + specs.length() + " item" + (specs.length() == 1 ? "" : "s") + ", " + clarifications.length() + " still need" + (clarifications.length() == 1 ? "s" : "") + " a price or quantity.";
        return obj("specs", specs, "summary", summary, "questions", questions, "clarifications", clarifications, "clarification_context", "questions:" + job.optString("id") + ":" + specs.length(),
                "presentation", presentation(job, in, specs, jobRooms), "tax_bp", in.has("tax_bp") ? in.opt("tax_bp") : 0, "ai_request", in.optString("request"),
                "room_work", array(in, "room_work"), "clarification_history", array(in, "clarification_history"), "prepared_prompt", prompt(job, in));
    }

    JSONObject presentation(JSONObject job, JSONObject in, JSONArray specs, List<JSONObject> jobRooms) throws JSONException {
        Map<String, List<String>> work = new java.util.LinkedHashMap<>(); JSONArray sections = new JSONArray(), photos = new JSONArray();
        for (JSONObject s : rows(specs)) if (!s.optString("kind").equals("header")) work.computeIfAbsent(find(jobRooms, s.optString("room_id")) == null ? "" : s.optString("room_id"), k -> new ArrayList<>()).add(label(s));
        for (Map.Entry<String, List<String>> e : work.entrySet()) {
            JSONObject room = find(jobRooms, e.getKey());
            sections.put(obj("title", room == null ? "Whole job" : room.optString("name"), "body", (room == null ? "Across the job: " : room.optString("name") + " (" + measure(room) + "): ") + String.join("; ", e.getValue()) + ".",
                    "source_ids", room == null ? new JSONArray() : new JSONArray().put(room.optString("id"))));
        }
        for (JSONObject a : rows(records.optJSONArray("attachment"))) if (a.optString("job_id").equals(job.optString("id")) && a.optBoolean("shared") && List.of("image/jpeg", "image/png", "image/webp").contains(a.optString("mime"))) photos.put(a.optString("id"));
        JSONObject details = in.optJSONObject("estimate_details") == null ? new JSONObject() : in.optJSONObject("estimate_details");
        return obj("title", details.optString("estimate_label").isEmpty() ? job.optString("name") : details.optString("estimate_label"), "overview", in.optString("request").trim().isEmpty() ? job.optString("scope") : in.optString("request").trim(),
                "jurisdiction", in.optString("jurisdiction"), "field_conditions", in.optString("field_conditions"), "sections", sections, "photo_ids", photos, "include_photos", photos.length() > 0);
    }

    /** The prepared instructions for the request: job, request, room work, measured rooms, current items, details, answers and the catalog to price from. */
    String prompt(JSONObject job, JSONObject in) {
        boolean edit = in.optString("action").equals("edit"); StringBuilder b = new StringBuilder(edit ? "Propose changes to the estimate items for " : "Prepare a priced estimate for ");
        JSONObject customer = find(rows(records.optJSONArray("customer")), job.optString("customer_id")), property = find(rows(records.optJSONArray("property")), job.optString("property_id"));
        b.append(job.optString("name")).append(customer == null ? "" : " for " + customer.optString("name")).append(property == null ? "" : " at " + property.optString("address")).append(".\n");
        if (!in.optString("request").trim().isEmpty()) b.append(edit ? "Requested changes: " : "Request: ").append(in.optString("request").trim()).append("\n");
        List<JSONObject> jobRooms = rooms(job.optString("id"));
        for (JSONObject w : rows(in.optJSONArray("room_work"))) { JSONObject r = find(jobRooms, w.optString("room_id")); b.append("Work in ").append(r == null ? "the job" : r.optString("name")).append(": ").append(w.optString("description")).append("\n"); }
        for (JSONObject r : jobRooms) b.append("Room ").append(r.optString("name")).append(" (").append(r.optString("level")).append("): ").append(measure(r)).append(r.optBoolean("verified") ? ", checked on site" : ", unverified").append("\n");
        for (JSONObject s : rows(in.optJSONArray("specs"))) if (s.optString("kind").equals("header")) b.append("Section: ").append(s.optString("title")).append("\n"); else b.append("Current item: ").append(label(s)).append("\n");
        b.append("Sales tax: ").append(fmt(number(in.opt("tax_bp"), 0) / 100)).append("% on taxable items.\n");
        JSONObject details = in.optJSONObject("estimate_details") == null ? new JSONObject() : in.optJSONObject("estimate_details");
        for (String key : keys(details)) if (!details.optString(key).trim().isEmpty()) b.append(key.replace('_', ' ')).append(": ").append(details.optString(key).trim()).append("\n");
        for (String key : new String[]{"field_conditions", "jurisdiction"}) if (!in.optString(key).trim().isEmpty()) b.append(key.replace('_', ' ')).append(": ").append(in.optString(key).trim()).append("\n");
        for (JSONObject pair : rows(in.optJSONArray("clarification_history"))) b.append("Answered: ").append(pair.optString("question")).append(" - ").append(pair.optString("answer")).append("\n");
        b.append("Price only with these catalog items:\n");
        for (JSONObject item : rows(records.optJSONArray("catalog"))) if (item.optBoolean("active", true))
            b.append("- ").append(item.optString("code")).append(" ").append(item.optString("name")).append(": ").append(dollars(item.optLong("rate_cents"), true)).append(" per ").append(item.optString("unit")).append(" (").append(item.optString("rule")).append(")\n");
        return b.append(edit ? "Keep the items and prices the request does not mention." : "Ask a question for any work the catalog cannot price.").toString();
    }

    /** Applies answers {id, fields{item, price, room, quantity}, skip} to the items they ask about, records them in the history and asks again. */
    JSONObject clarify(JSONObject u, JSONObject in) throws Exception {
        JSONObject job = job(u, in); List<JSONObject> jobRooms = rooms(job.optString("id"));
        JSONArray specs = array(in, "specs"), history = array(in, "clarification_history"), asked = unfinished(specs, jobRooms); Set<Integer> skipped = new java.util.TreeSet<>(java.util.Collections.reverseOrder());
        for (JSONObject answer : rows(in.optJSONArray("answers"))) {
            JSONObject question = find(rows(asked), answer.optString("id")); if (question == null) continue; // the item no longer needs it
            JSONObject s = specs.getJSONObject(question.optInt("spec_index")), f = answer.optJSONObject("fields") == null ? new JSONObject() : answer.optJSONObject("fields"); List<String> said = new ArrayList<>();
            if (s.optJSONObject("params") == null) s.put("params", new JSONObject());
            if (answer.optBoolean("skip")) { skipped.add(question.optInt("spec_index")); said.add("Skipped"); }
            else {
                JSONObject item = find(rows(records.optJSONArray("catalog")), f.optString("item")), room = find(jobRooms, f.optString("room"));
                if (room == null) room = find(jobRooms, s.optString("room_id"));
                if (item != null) { JSONObject next = catalogSpec(item, room, s.optString("description"), number(s.getJSONObject("params").opt("count"), 0) > 0 ? number(s.getJSONObject("params").opt("count"), 0) : null, item.opt("rate_cents"));
                    for (String key : new String[]{"kind", "line_id", "unit", "taxable"}) s.remove(key);
                    for (String key : keys(next)) s.put(key, next.get(key)); said.add("Service: " + item.optString("name")); }
                else if (!f.optString("room").isEmpty() && room != null) { JSONObject current = find(rows(records.optJSONArray("catalog")), s.optString("item_id"));
                    if (current != null) { JSONObject next = catalogSpec(current, room, s.optString("description"), null, s.has("rate_cents") ? s.opt("rate_cents") : current.opt("rate_cents")); s.put("room_id", room.opt("id")); s.put("walls", next.get("walls")); if (!next.getJSONObject("params").optString("count").isEmpty()) s.getJSONObject("params").put("count", next.getJSONObject("params").get("count")); }
                    said.add("Room: " + room.optString("name")); }
                for (String key : new String[]{"price", "quantity"}) if (f.has(key)) {
                    double v = number(f.opt(key), Double.NaN);
                    if (Double.isNaN(v) || v < 0) throw new Fail(422, "Enter the " + key + " for \"" + question.optString("task") + "\" as a number.", "invalid");
                    if (key.equals("price")) { s.put("rate_cents", Math.round(v * 100)); said.add("Price: " + dollars(Math.round(v * 100), true)); }
                    else { s.getJSONObject("params").put("count", fmt(v)); said.add("Quantity: " + fmt(v)); }
                }
            }
            history.put(obj("question", question.optString("prompt"), "answer", said.isEmpty() ? "No change" : String.join("; ", said)));
        }
        for (int i : skipped) specs.remove(i);
        JSONObject next = new JSONObject(in.toString()); next.put("specs", specs); next.put("clarification_history", history);
        return proposal(u, next, false);
    }

    // Assistant tasks: edit, import_pdf and import_floor_plan run at once; the task keeps the result for GET /api/estimate-assistant/{task}.
    JSONObject assistant(JSONObject u, JSONObject in) throws Exception {
        JSONObject job = job(u, in); String action = in.optString("action");
        JSONObject task = obj("id", "task_" + token().substring(0, 12), "user", u.optString("id"), "job_id", job.optString("id"), "action", action, "created_at", now()), result;
        if (action.equals("edit")) result = edit(u, in, job);
        else if (List.of("import_pdf", "import_floor_plan").contains(action)) {
            need(u, "files"); JSONObject pdf = find(visible(u, "attachment"), in.optString("attachment_id"));
            if (pdf == null || !pdf.optString("job_id").equals(job.optString("id")) || !pdf.optString("mime").equals("application/pdf")) throw new Fail(422, "Choose a PDF saved on this job.", "invalid");
            List<List<String>> pages = pdfText(files.getOrDefault(pdf.optString("id"), new byte[0])); task.put("filename", pdf.optString("filename"));
            result = pages.isEmpty() ? null : action.equals("import_pdf") ? importEstimate(job, pdf, pages) : importPlan(pdf, pages, in);
        } else throw new Fail(422, "Unknown assistant action " + action + ".", "invalid");
        task.put("status", result == null ? "failed" : "complete"); task.put("message", result == null ? "No readable text was found in " + task.optString("filename") + "." : result.optString("summary"));
        if (result != null) task.put("result", result);
        tasks.put(task.getString("id"), task);
        return obj("id", task.get("id"), "job_id", task.get("job_id"), "action", action, "status", task.get("status"), "message", task.get("message"));
    }

    JSONObject task(JSONObject u, String id) throws Fail {
        JSONObject task = tasks.get(id);
        if (task == null || !task.optString("user").equals(u.optString("id"))) throw new Fail(404, "This AI request is no longer available. Run a fresh request.", "not_found");
        return task;
    }

    /** "Propose changes": pieces starting with remove/delete/drop take out the items having all their words; the others are added as in ai.propose. */
    JSONObject edit(JSONObject u, JSONObject in, JSONObject job) throws Exception {
        JSONArray specs = array(in, "specs"); List<String> keep = new ArrayList<>(), removed = new ArrayList<>();
        for (String piece : pieces(in.optString("request"))) {
            Matcher m = Pattern.compile("(?i)^(?:remove|delete|drop|take out)\\s+(.+)").matcher(piece);
            if (!m.matches()) { keep.add(piece); continue; }
            for (int i = specs.length() - 1; i >= 0; i--) { JSONObject s = specs.optJSONObject(i);
                if (s != null && !s.optString("kind").equals("header") && words(label(s) + " " + s.optString("description")).containsAll(words(m.group(1)))) { removed.add(label(s)); specs.remove(i); } }
        }
        JSONObject next = new JSONObject(in.toString()); next.put("specs", specs); next.put("request", String.join("; ", keep)); next.put("room_work", new JSONArray());
        JSONObject out = proposal(u, next, true); out.remove("ai_request"); out.remove("room_work");
        out.put("summary", (removed.isEmpty() ? "" : "Removed " + String.join(", ", removed) + ". ") + out.optString("summary"));
        out.put("prepared_prompt", prompt(job, in)); out.put("source_total_cents", JSONObject.NULL); out.put("previous_total_cents", total(job, array(in, "specs"), in.opt("tax_bp")));
        return out;
    }

    long total(JSONObject job, JSONArray specs, Object tax) throws Exception { JSONObject e = obj("id", "estimate_0", "number", "-", "job_id", job.optString("id"), "specs", specs, "tax_bp", tax == null ? 0 : tax); estimate(e); return e.optLong("total_cents"); }

    /** "Read PDF": priced lines ("name  qty unit x $rate = $amount" or "name $amount") become items (catalog when the name matches), "Total:" lines the source total. */
    JSONObject importEstimate(JSONObject job, JSONObject pdf, List<List<String>> pages) throws Exception {
        Pattern sum = Pattern.compile("^([A-Za-z ]+):\\s*\\$?([\\d,]+\\.\\d{2})$"), full = Pattern.compile("^(.*?)\\s{2,}([\\d.]+)\\s+(\\S*)\\s*x\\s*(?:\\$([\\d,]+\\.\\d{2})|-)\\s*=\\s*\\$?([\\d,]+\\.\\d{2})$"),
                plain = Pattern.compile("^(.*?[A-Za-z].*?)\\s+\\$([\\d,]+\\.\\d{2})$");
        JSONArray specs = new JSONArray(); Map<String, Long> sums = new HashMap<>(); int matched = 0; long taxable = 0; List<JSONObject> jobRooms = rooms(job.optString("id"));
        for (List<String> page : pages) for (String line : page) {
            Matcher m;
            if ((m = sum.matcher(line.trim())).matches()) { sums.put(m.group(1).trim().toLowerCase(Locale.ROOT), cents(m.group(2))); continue; }
            String name; double qty = 1; String unit = "each"; Long rate;
            if ((m = full.matcher(line.trim())).matches()) { name = m.group(1).trim(); qty = Double.parseDouble(m.group(2)); unit = m.group(3); rate = m.group(4) != null ? cents(m.group(4)) : qty == 0 ? null : Math.round(cents(m.group(5)) / qty); }
            else if ((m = plain.matcher(line.trim())).matches()) { name = m.group(1).trim(); rate = cents(m.group(2)); }
            else continue;
            JSONObject item = product(name);
            if (item != null && item.optBoolean("taxable") && rate != null) taxable += Math.round(qty * rate);
            if (item != null) { matched++; specs.put(catalogSpec(item, jobRooms.size() == 1 ? jobRooms.get(0) : null, name, qty, rate == null ? JSONObject.NULL : (Object) rate)); specs.getJSONObject(specs.length() - 1).getJSONObject("params").put("count", fmt(qty)); }
            else specs.put(obj("kind", "custom", "line_id", "line_" + token().substring(0, 10), "name", name, "description", "From " + pdf.optString("filename"), "unit", unit.isEmpty() ? "each" : unit,
                    "rate_cents", rate == null ? JSONObject.NULL : (Object) rate, "taxable", false, "params", obj("count", fmt(qty))));
        }
        JSONArray clarifications = unfinished(specs, jobRooms), questions = new JSONArray();
        for (JSONObject c : rows(clarifications)) questions.put(c.optString("prompt"));
        if (specs.length() == 0) questions.put("No priced lines were found in " + pdf.optString("filename") + ". Is it a scanned image?");
        Long source = sums.get("total"); Object previous = JSONObject.NULL;
        for (JSONObject e : rows(records.optJSONArray("estimate"))) if (e.optString("job_id").equals(job.optString("id")) && !e.optString("status").equals("Superseded")) previous = e.optLong("total_cents");
        JSONObject out = obj("summary", "Read " + specs.length() + " priced line" + (specs.length() == 1 ? "" : "s") + " from " + pdf.optString("filename") + " (" + pages.size() + " page" + (pages.size() == 1 ? "" : "s") + "); " + matched + " match the catalog."
                        + (source == null ? "" : " PDF total " + dollars(source, true) + "."), "questions", questions, "specs", specs, "source_total_cents", source == null ? JSONObject.NULL : (Object) source, "previous_total_cents", previous,
                "prepared_prompt", "Read the priced lines of " + pdf.optString("filename") + " for " + job.optString("name") + " and match them to the catalog.", "ai_request", "Imported from " + pdf.optString("filename"),
                "room_work", new JSONArray(), "clarification_history", new JSONArray(), "clarifications", clarifications, "clarification_context", "import:" + pdf.optString("id"));
        // The tax rate over the lines the catalog taxes, else over the subtotal.
        long base = taxable > 0 ? taxable : sums.getOrDefault("subtotal", 0L);
        if (sums.containsKey("tax") && base > 0) out.put("tax_bp", Math.round(sums.get("tax") * 10000.0 / base));
        return out;
    }

    static long cents(String dollars) { return Math.round(Double.parseDouble(dollars.replace(",", "")) * 100); }
    static final Pattern DIMENSION = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*(?:'|ft)?(?:\\s*-?\\s*(\\d+(?:\\.\\d+)?)\\s*(?:\"|in))?\\s*[xX\u00d7]\\s*(\\d+(?:\\.\\d+)?)\\s*(?:'|ft)?(?:\\s*-?\\s*(\\d+(?:\\.\\d+)?)\\s*(?:\"|in))?");

    /** "Extract floor plan": dimension labels (12' x 10', 12'-6" x 9') per page, and with read_rooms a rectangle for each "Name 12' x 10'" line, placed side by side. */
    JSONObject importPlan(JSONObject pdf, List<List<String>> pages, JSONObject in) throws Exception {
        List<Integer> wanted = new ArrayList<>();
        for (int i = 0; i < array(in, "page_numbers").length(); i++) wanted.add(array(in, "page_numbers").optInt(i));
        if (wanted.isEmpty()) for (int i = 1; i <= Math.min(10, pages.size()); i++) wanted.add(i);
        JSONArray pageRows = new JSONArray(), rooms = new JSONArray(), questions = new JSONArray(); double x = 0; int labels = 0;
        for (int n : wanted) {
            if (n < 1 || n > pages.size()) throw new Fail(422, pdf.optString("filename") + " has " + pages.size() + " page" + (pages.size() == 1 ? "" : "s") + " with text.", "invalid");
            JSONArray found = new JSONArray(); String level = "Main level";
            for (String line : pages.get(n - 1)) if (line.toLowerCase(Locale.ROOT).matches(".*\\blevel\\b.*") && !DIMENSION.matcher(line).find()) level = line.trim();
            for (String line : pages.get(n - 1)) for (Matcher d = DIMENSION.matcher(line); d.find(); ) {
                found.put(d.group().trim()); labels++;
                String name = line.substring(0, d.start()).replaceAll("[\\s:\\-]+$", "").trim();
                if (!in.optBoolean("read_rooms") || !name.matches(".*[A-Za-z].*")) continue;
                double w = number(d.group(1), 0) + number(d.group(2), 0) / 12, l = number(d.group(3), 0) + number(d.group(4), 0) / 12;
                rooms.put(obj("name", name, "source_page", n, "level", level, "height", JSONObject.NULL, "offset_x", fmt(x), "offset_y", "0",
                        "points", new JSONArray().put(new JSONArray().put(0).put(0)).put(new JSONArray().put(w).put(0)).put(new JSONArray().put(w).put(l)).put(new JSONArray().put(0).put(l))));
                x += w + 2;
            }
            pageRows.put(obj("page", n, "dimension_labels", found, "attachment_id", drawing(pdf, n)));
        }
        if (in.optBoolean("read_rooms") && rooms.length() == 0) questions.put("No room outlines could be read. Enter the rooms from the pages.");
        for (JSONObject room : rows(rooms)) questions.put("What is the actual ceiling height of " + room.optString("name") + "?");
        return obj("summary", "Found " + labels + " dimension label" + (labels == 1 ? "" : "s") + " on " + wanted.size() + " page" + (wanted.size() == 1 ? "" : "s") + " of " + pdf.optString("filename")
                + (in.optBoolean("read_rooms") ? "; read " + rooms.length() + " room outline" + (rooms.length() == 1 ? "" : "s") : "") + ".", "questions", questions, "pages", pageRows, "rooms", rooms);
    }

    /** Page n of the PDF drawn by PDFBox, kept as a JPEG attachment of its job; returns the attachment's id. */
    String drawing(JSONObject pdf, int n) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        try (PDDocument doc = Loader.loadPDF(files.getOrDefault(pdf.optString("id"), new byte[0]))) { ImageIO.write(new PDFRenderer(doc).renderImageWithDPI(n - 1, 100), "jpg", jpeg); }
        JSONObject row = obj("id", newId("attachment"), "version", 1, "job_id", pdf.optString("job_id"), "room_id", "", "filename", pdf.optString("filename").replaceAll("(?i)\\.pdf$", "") + "-page-" + n + ".jpg",
                "mime", "image/jpeg", "shared", false, "purpose", "", "category", "job", "created_at", now(), "updated_at", now());
        files.put(row.getString("id"), jpeg.toByteArray()); store("attachment", row); return row.getString("id");
    }

    /** The reviewed rooms {name, level, height, points, offset_x, offset_y, source_page} become unverified room rows of the task's job. */
    JSONObject importRooms(JSONObject u, JSONObject task, JSONObject in) throws Exception {
        if (!canEdit(u, module("room"))) throw forbidden();
        if (!task.optString("action").equals("import_floor_plan") || !task.optString("status").equals("complete")) throw new Fail(422, "This request did not extract a floor plan.", "invalid");
        if (task.optBoolean("rooms_imported")) throw new Fail(409, "These rooms were already imported.", "conflict");
        JSONObject job = existing(u, "job", task.optString("job_id")); List<JSONObject> made = new ArrayList<>(); List<String> names = new ArrayList<>();
        for (JSONObject r : rows(in.optJSONArray("rooms"))) {
            String name = r.optString("name").trim(); double height = number(r.opt("height"), Double.NaN); JSONArray raw = r.optJSONArray("points"), pts = new JSONArray();
            if (name.isEmpty()) throw new Fail(422, "Each room needs a name.", "invalid");
            if (Double.isNaN(height) || height <= 0.1 || height > 100) throw new Fail(422, name + ": enter the actual ceiling height.", "invalid");
            if (raw == null || raw.length() < 3) throw new Fail(422, name + ": an outline needs at least three corners.", "invalid");
            for (int i = 0; i < raw.length(); i++) {
                JSONArray pt = raw.optJSONArray(i); double px = number(pt == null ? null : pt.opt(0), Double.NaN), py = number(pt == null || pt.length() != 2 ? null : pt.opt(1), Double.NaN);
                if (Double.isNaN(px) || Double.isNaN(py)) throw new Fail(422, name + ": corner " + (i + 1) + " needs two numbers.", "invalid");
                pts.put(new JSONArray().put(px).put(py));
            }
            made.add(obj("id", "", "version", 0, "job_id", job.optString("id"), "name", name, "level", r.optString("level").isEmpty() ? "Main level" : r.optString("level"), "height", height, "points", pts,
                    "source", "pdf_floor_plan", "verified", false, "notes", "Imported from " + task.optString("filename") + " page " + r.optInt("source_page", 1) + "; check measurements on site.", "input_unit", "ft",
                    "offset_x", number(r.opt("offset_x"), 0), "offset_y", number(r.opt("offset_y"), 0), "fixtures", new JSONArray(), "openings", new JSONArray(), "wall_work", new JSONArray(), "areas", new JSONArray(), "created_at", now()));
            names.add(name);
        }
        if (made.isEmpty()) throw new Fail(422, "Select at least one reviewed room.", "invalid");
        JSONArray ids = new JSONArray();
        for (JSONObject room : made) { room.put("id", newId("room")); store("room", touch(room)); ids.put(room.getString("id")); }
        task.put("rooms_imported", true);
        return obj("message", "Imported " + made.size() + " room" + (made.size() == 1 ? "" : "s") + " into " + job.optString("name") + ": " + String.join(", ", names) + ".", "room_ids", ids);
    }

    /** Text lines per page of a PDF: the strings shown with Tj/TJ in each content stream that has any (Flate streams inflated), one stream per page. */
    static List<List<String>> pdfText(byte[] pdf) {
        List<List<String>> pages = new ArrayList<>(); String raw = new String(pdf, StandardCharsets.ISO_8859_1);
        Pattern shown = Pattern.compile("\\[((?:\\\\.|[^\\]\\\\])*)\\]\\s*TJ|\\(((?:\\\\.|[^\\\\)])*)\\)\\s*(?:Tj|')"), string = Pattern.compile("\\(((?:\\\\.|[^\\\\)])*)\\)");
        Matcher m = Pattern.compile("stream\\r?\\n").matcher(raw);
        for (int from = 0; m.find(from); ) {
            int start = m.end(), end = raw.indexOf("endstream", start); if (end < 0) break;
            String text = raw.substring(start, end);
            try {
                java.util.zip.Inflater inflater = new java.util.zip.Inflater(); inflater.setInput(Arrays.copyOfRange(pdf, start, end));
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(); byte[] buffer = new byte[8192];
                while (!inflater.finished()) { int n = inflater.inflate(buffer); if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break; out.write(buffer, 0, n); }
                if (out.size() > 0) text = out.toString(StandardCharsets.ISO_8859_1);
            } catch (java.util.zip.DataFormatException ignored) {}
            List<String> lines = new ArrayList<>();
            for (Matcher t = shown.matcher(text); t.find(); ) {
                StringBuilder line = new StringBuilder();
                if (t.group(2) != null) line.append(t.group(2)); else for (Matcher part = string.matcher(t.group(1)); part.find(); ) line.append(part.group(1));
                String clean = line.toString().replaceAll("\\\\([()\\\\])", "$1").replace("\\n", " ").trim();
                if (!clean.isEmpty()) lines.add(clean);
            }
            if (!lines.isEmpty()) pages.add(lines);
            from = end + 9;
        }
        return pages;
    }

    // ---- accounts, profile and calendar ----

    final Map<String, String> handoffs = new HashMap<>();               // calendar connect state -> user id

    static JSONObject account(JSONObject u) { return obj("id", u.opt("id"), "name", u.opt("name"), "email", u.opt("email"), "phone", u.optString("phone"), "role", u.opt("role"), "scope", u.opt("scope")); }

    /** connect (needs the owner's Google setup; the handoff URL's state completes it), sync (Google's events for the user replace the synced ones), disconnect. */
    JSONObject calendar(JSONObject u, String operation) throws Exception {
        JSONObject c = calendar(u), setup = section("connections").optJSONObject("google_calendar"); JSONArray events = new JSONArray();
        if (operation.equals("connect")) {
            if (setup == null || setup.optString("client_id").isEmpty()) throw new Fail(422, "The owner must finish Google Calendar setup first.", "invalid");
            String state = token(); handoffs.put(state, u.optString("id"));
            return obj("url", "https://app.example/api/calendar/google/mobile?state=" + state);
        }
        if (!List.of("sync", "disconnect").contains(operation)) throw new Fail(422, "Unknown calendar operation " + operation + ".", "invalid");
        if (operation.equals("sync") && !c.optBoolean("connected")) throw new Fail(422, "Connect Google Calendar first.", "invalid");
        for (JSONObject e : rows(c.optJSONArray("events"))) if (!e.optString("source").equals("google")) events.put(e);
        if (operation.equals("sync")) { for (JSONObject e : rows(data.optJSONObject("google_events") == null ? null : data.getJSONObject("google_events").optJSONArray(u.optString("id")))) events.put(new JSONObject(e.toString()).put("source", "google")); c.put("synced_at", now()); }
        else { c.put("connected", false); c.remove("synced_at"); c.remove("connected_at"); }
        c.put("events", events);
        return c;
    }

    /** Saves a management or profile form: edit_permission, required fields and version checked; object sources are updated, array sources get the row updated or added. */
    JSONObject formSave(JSONObject u, String sectionId, JSONObject form, JSONObject p) throws Exception {
        if (!canEdit(u, form) || sectionId.equals("communications") && !section("communications").optBoolean("manage")) throw forbidden();
        require(form.optJSONArray("fields"), p);
        String id = form.optString("id"), source = form.optString("source");
        if (id.equals("account_manage")) return manageAccount(u, p);
        if (id.equals("invite")) return invite(p);
        if (id.equals("blog")) return generate(p);
        if (id.equals("personal_event")) {
            OffsetDateTime start = time(p.optString("start_at")), end = p.optString("end_at").isEmpty() ? null : time(p.optString("end_at"));
            if (start == null || !p.optString("end_at").isEmpty() && end == null) throw new Fail(422, "Enter the start and end as a date and time.", "invalid");
            if (end != null && end.isBefore(start)) throw new Fail(422, "The event must end after it starts.", "invalid");
            JSONObject old = find(rows(calendar(u).optJSONArray("events")), p.optString("id"));
            if (old != null && old.optString("source").equals("google")) throw new Fail(422, "Events from Google Calendar are edited in Google Calendar.", "invalid");
            if (calendar(u).optJSONArray("events") == null) calendar(u).put("events", new JSONArray());
            return saveRow(calendar(u).getJSONArray("events"), "event", form, p).put("source", "personal");
        }
        if (id.equals("account_type")) for (int i = 0; i < array(p, "permissions").length(); i++)
            if (!section("accounts").getJSONObject("permissions").has(array(p, "permissions").optString(i))) throw new Fail(422, "Unknown permission " + array(p, "permissions").optString(i) + ".", "invalid");
        JSONObject store = section(sectionId), row;
        if (store.opt(source) instanceof JSONArray) row = saveRow(store.getJSONArray(source), id, form, p);
        else { row = store.optJSONObject(source) == null ? new JSONObject() : store.optJSONObject(source); version(p, row, "version"); fields(form, p, row); store.put(source, touch(row)); }
        // Accounts of a changed type take its permissions.
        if (id.equals("account_type")) for (JSONObject x : rows(data.optJSONArray("users"))) if (x.optString("account_type_id").equals(row.optString("id")) && !owner(x)) {
            x.put("permissions", array(row, "permissions")); x.put("access_version", x.optLong("access_version", 1) + 1);
        }
        return row;
    }

    /** The row of the list with p.id (404 when gone) or a new one, version checked, the form's fields copied. */
    JSONObject saveRow(JSONArray list, String prefix, JSONObject form, JSONObject p) throws Exception {
        String id = p.optString("id"); JSONObject row = id.isEmpty() ? null : find(rows(list), id);
        if (!id.isEmpty() && row == null) throw new Fail(404, "This record is no longer available.", "not_found");
        boolean create = row == null; if (create) row = obj("id", newId(prefix, list), "version", 0, "created_at", now());
        version(p, row, "version"); fields(form, p, row); touch(row);
        if (create) list.put(row);
        return row;
    }

    /** Copies the form's editable fields; password values go to data.secrets and the row only notes <key>_saved. */
    void fields(JSONObject form, JSONObject p, JSONObject row) throws JSONException {
        for (JSONObject field : rows(form.optJSONArray("fields"))) {
            String key = field.optString("key"); if (!p.has(key) || field.optBoolean("read_only")) continue;
            if (!field.optString("type").equals("password")) { row.put(key, p.get(key)); continue; }
            if (data.optJSONObject("secrets") == null) data.put("secrets", new JSONObject());
            data.getJSONObject("secrets").put(form.optString("id") + "." + row.optString("id") + "." + key, p.get(key)); row.put(key + "_saved", true);
        }
    }

    static OffsetDateTime time(String text) { try { return OffsetDateTime.parse(text); } catch (Exception e) { return null; } }

    /** account_manage: type (its permissions), scope and active of an employee account; version is the account's access_version. */
    JSONObject manageAccount(JSONObject u, JSONObject p) throws Exception {
        JSONObject x = find(rows(data.optJSONArray("users")), p.optString("id")), type = find(rows(section("accounts").optJSONArray("account_types")), p.optString("account_type_id"));
        if (x == null || !List.of("owner", "staff").contains(x.optString("role"))) throw new Fail(404, "This account is no longer available.", "not_found");
        version(p, obj("access_version", x.optLong("access_version", 1)), "access_version");
        if (type == null) throw new Fail(422, "Choose an account type.", "invalid");
        if (!List.of("all", "assigned").contains(p.optString("scope"))) throw new Fail(422, "Record scope must be all or assigned.", "invalid");
        boolean active = p.optBoolean("active", true);
        if (!active && x.optString("id").equals(u.optString("id"))) throw new Fail(422, "You cannot deactivate your own account.", "invalid");
        x.put("account_type_id", type.optString("id")); x.put("scope", p.optString("scope")); x.put("active", active); x.put("access_version", x.optLong("access_version", 1) + 1);
        if (!owner(x)) x.put("permissions", array(type, "permissions"));
        if (!active) sessions.values().removeIf(s -> s.user.equals(x.optString("id")));
        return find(rows(accountUsers()), x.optString("id"));
    }

    /** invite: a staff account of the chosen type, inactive until its private link is accepted; the reply's url is that link. */
    JSONObject invite(JSONObject p) throws Exception {
        String email = p.optString("email").trim().toLowerCase(Locale.ROOT); JSONObject type = find(rows(section("accounts").optJSONArray("account_types")), p.optString("account_type_id"));
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(422, "Enter the employee's email address.", "invalid");
        for (JSONObject x : rows(data.optJSONArray("users"))) if (x.optString("email").equalsIgnoreCase(email)) throw new Fail(422, "An account with this email already exists.", "invalid");
        if (type == null) throw new Fail(422, "Choose an account type.", "invalid");
        String token = token(); JSONObject x = obj("id", newId("user", data.getJSONArray("users")), "email", email, "name", p.optString("name").trim(), "role", "staff", "scope", "assigned",
                "permissions", array(type, "permissions"), "account_type_id", type.optString("id"), "active", false, "access_version", 1, "invitation", token);
        data.getJSONArray("users").put(x);
        return obj("user", find(rows(accountUsers()), x.optString("id")), "url", "https://app.example/invite?token=" + token);
    }

    // ---- ERP (POST /api/mobile/erp): doc types and records of data.erp ----

    static final DateTimeFormatter MODIFIED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS");
    static final int ERP_PAGE = 5;

    JSONObject erp(JSONObject in) throws Exception {
        JSONObject erp = data.getJSONObject("erp"); String operation = in.optString("operation");
        if (operation.equals("types")) {
            JSONArray types = new JSONArray(); for (JSONObject t : rows(erp.optJSONArray("doctypes"))) types.put(obj("id", t.opt("id"), "title", t.opt("id"), "module", t.opt("module")));
            return obj("types", types);
        }
        JSONObject type = find(rows(erp.optJSONArray("doctypes")), in.optString("doctype"));
        if (type == null) throw new Fail(404, "Unknown ERP document type " + in.optString("doctype") + ".", "not_found");
        JSONArray docs = erp.getJSONObject("records").optJSONArray(type.optString("id")); if (docs == null) erp.getJSONObject("records").put(type.optString("id"), docs = new JSONArray());
        boolean submittable = type.optBoolean("submittable");
        switch (operation) {
            case "schema": return obj("can_create", true, "fields", type.optJSONArray("fields"));
            case "list": {
                String search = in.optString("search").trim().toLowerCase(Locale.ROOT); JSONArray out = new JSONArray(); int found = 0;
                for (JSONObject d : rows(docs)) if (values(d).toLowerCase(Locale.ROOT).contains(search) && found++ < ERP_PAGE)
                    out.put(obj("id", d.opt("id"), "title", d.optString(type.optString("title_field"), d.optString("id")), "reference", d.optString(type.optString("reference_field"))));
                return obj("records", out, "has_more", found > ERP_PAGE);
            }
            case "get": {
                JSONObject d = doc(docs, in.optString("name"));
                return obj("record", d, "can_write", d.optInt("docstatus") == 0, "can_submit", submittable && d.optInt("docstatus") == 0, "can_cancel", submittable && d.optInt("docstatus") == 1, "fields", type.optJSONArray("fields"));
            }
            case "save": {
                boolean create = in.optString("name").isEmpty(); JSONObject d = create ? obj("id", "", "docstatus", 0) : doc(docs, in.optString("name"));
                JSONObject values = in.optJSONObject("values") == null ? new JSONObject() : in.optJSONObject("values");
                if (!create) current(d, in);
                if (d.optInt("docstatus") != 0) throw new Fail(422, "Submitted or cancelled documents cannot be edited.", "invalid");
                JSONObject next = new JSONObject(d.toString());
                for (JSONObject f : rows(type.optJSONArray("fields"))) {
                    String key = f.optString("key"), kind = f.optString("type"); if (!values.has(key) || f.optBoolean("read_only")) continue;
                    Object v = values.get(key); String text = v == JSONObject.NULL ? "" : String.valueOf(v).trim();
                    if (kind.equals("number") && !text.isEmpty() && Double.isNaN(number(v, Double.NaN))) throw new Fail(422, f.optString("label") + " must be a number.", "invalid");
                    if (kind.equals("choice") && !text.isEmpty() && !contains(f.optJSONArray("options"), text)) throw new Fail(422, f.optString("label") + " must be one of " + f.optJSONArray("options").join(", ").replace("\"", "") + ".", "invalid");
                    if (kind.equals("link") && !text.isEmpty() && find(rows(erp.getJSONObject("records").optJSONArray(f.optString("reference"))), text) == null) throw new Fail(422, f.optString("reference") + " " + text + " does not exist.", "invalid");
                    if (kind.equals("date") && !text.isEmpty() && !text.matches("\\d{4}-\\d{2}-\\d{2}")) throw new Fail(422, f.optString("label") + " must be a date.", "invalid");
                    next.put(key, kind.equals("number") && !text.isEmpty() ? (Object) number(v, 0) : v);
                }
                require(type.optJSONArray("fields"), next);
                if (create) { long n = docs.length() + 1; do next.put("id", type.optString("prefix") + String.format("%04d", n++)); while (find(rows(docs), next.getString("id")) != null); }
                next.put("modified", LocalDateTime.now().format(MODIFIED)); store(docs, next);
                return obj("record", next, "name", next.get("id"));
            }
            case "submit": case "cancel": {
                JSONObject d = doc(docs, in.optString("name")); current(d, in);
                if (!submittable) throw new Fail(422, type.optString("id") + " documents are not submitted.", "invalid");
                if (!in.optBoolean("confirm")) throw new Fail(422, "Confirm this action.", "invalid");
                if (d.optInt("docstatus") != (operation.equals("submit") ? 0 : 1)) throw new Fail(422, "Only " + (operation.equals("submit") ? "draft" : "submitted") + " documents can be " + operation + (operation.equals("submit") ? "ted." : "led."), "invalid");
                d.put("docstatus", operation.equals("submit") ? 1 : 2); d.put("status", operation.equals("submit") ? "Submitted" : "Cancelled"); d.put("modified", LocalDateTime.now().format(MODIFIED));
                return obj("record", d);
            }
            default: throw new Fail(400, "Unknown ERP operation " + operation + ".", "invalid");
        }
    }

    static String values(JSONObject d) { StringBuilder b = new StringBuilder(); for (String key : keys(d)) b.append(d.optString(key)).append('\n'); return b.toString(); }
    static JSONObject doc(JSONArray docs, String name) throws Fail {
        JSONObject d = find(rows(docs), name);
        if (d == null) throw new Fail(404, "ERP document " + name + " was not found.", "not_found");
        return d;
    }
    /** 409 when the document changed after the client read it (its modified stamp). */
    static void current(JSONObject d, JSONObject in) throws Fail {
        if (!d.optString("modified").equals(in.optString("modified"))) throw new Fail(409, "This document was changed in ERPNext after you opened it. Reload it and try again.", "conflict");
    }
    static void store(JSONArray list, JSONObject row) throws JSONException {
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).optString("id").equals(row.optString("id"))) { list.put(i, row); return; }
        list.put(row);
    }

    // ---- employees and marketing ----

    JSONObject policy() throws JSONException { if (data.optJSONObject("employee_policy") == null) data.put("employee_policy", obj("auto_customer_messages", false)); return data.getJSONObject("employee_policy"); }

    JSONObject employees(JSONObject u, String name, JSONObject p) throws Exception {
        if (name.equals("employees.settings")) { need(u, "owner"); return policy().put("auto_customer_messages", p.optBoolean("auto_customer_messages")); }
        need(u, "employees.review"); List<JSONObject> tasks = rows(data.optJSONArray("employee_tasks"));
        if (name.equals("employees.snapshot")) { int reviewed = 0; for (JSONObject t : tasks) if (!t.optString("status").equals("Review")) reviewed++; return obj("reviewed_count", reviewed, "policy", policy(), "tasks", new JSONArray(tasks)); }
        JSONObject t = find(tasks, p.optString("id")); String decision = p.optString("decision");
        if (t == null) throw new Fail(404, "This draft is no longer available.", "not_found");
        version(p, t, "version");
        if (!t.optString("status").equals("Review")) throw new Fail(409, "This draft was already reviewed.", "conflict");
        if (!List.of("approve", "reject").contains(decision)) throw new Fail(422, "Decision must be approve or reject.", "invalid");
        if (decision.equals("approve") && !t.optBoolean("delivery_review")) {
            if (p.optString("body").trim().isEmpty()) throw new Fail(422, "The message is empty.", "invalid");
            t.put("body", p.optString("body").trim());
        }
        t.put("status", decision.equals("approve") ? "Approved" : "Rejected"); t.put("feedback", p.optString("feedback")); t.put("reviewed_by", u.optString("name")); t.put("reviewed_at", now());
        // An approved customer message is sent: it becomes a message on its job.
        if (decision.equals("approve") && t.optString("kind").equals("customer_message") && find(rows(records.optJSONArray("job")), t.optString("job_id")) != null) {
            JSONObject message = obj("id", newId("message"), "version", 0, "job_id", t.optString("job_id"), "title", t.optString("title"), "description", t.optString("body"), "status", "Sent", "created_at", now());
            store("message", touch(message)); t.put("status", "Sent"); t.put("message_id", message.getString("id"));
        }
        return touch(t);
    }

    JSONArray drafts() throws JSONException { JSONObject m = section("marketing"); if (m.optJSONArray("drafts") == null) m.put("drafts", new JSONArray()); return m.getJSONArray("drafts"); }

    /** The blog form (save marketing.generate): a draft post written from the topic, details and the catalog services they name. */
    JSONObject generate(JSONObject p) throws Exception {
        String topic = p.optString("topic").trim(), details = p.optString("details").trim(); List<String> services = new ArrayList<>();
        for (JSONObject item : rows(records.optJSONArray("catalog"))) { Set<String> name = words(item.optString("name")); name.retainAll(words(topic + " " + details)); if (!name.isEmpty() && item.optBoolean("active", true)) services.add(item.optString("name")); }
        String body = topic + ".\n\n" + (details.isEmpty() ? "" : details + "\n\n") + (services.isEmpty() ? "" : "Services for this work: " + String.join(", ", services) + ".\n\n") + "Contact us to plan your project.";
        JSONObject fields = obj("heading", topic, "body", body, "image", p.optString("image"));
        JSONObject draft = obj("id", newId("draft", drafts()), "version", 0, "status", "Draft", "target", "blog", "title", topic, "fields", fields, "created_at", now());
        drafts().put(touch(draft));
        return obj("draft", obj("target", "blog", "title", topic, "status", "Draft", "fields", fields), "id", draft.get("id"), "version", draft.get("version"));
    }

    JSONObject marketing(JSONObject u, String name, JSONObject p) throws Exception {
        JSONObject m = section("marketing"); List<JSONObject> sections = rows(m.optJSONArray("sections"));
        need(u, List.of("marketing.publish", "marketing.unpublish").contains(name) ? "website.publish" : "website.edit");
        if (name.equals("marketing.remote")) {
            String operation = p.optString("operation"), search = p.optString("search").trim().toLowerCase(Locale.ROOT); List<JSONObject> items = new ArrayList<>();
            if (operation.equals("portal_photos")) {
                need(u, "website.media");
                for (JSONObject a : visible(u, "attachment")) if (a.optBoolean("shared") && a.optString("mime").startsWith("image/")) {
                    JSONObject job = find(rows(records.optJSONArray("job")), a.optString("job_id"));
                    items.add(obj("id", a.opt("id"), "caption", a.optString("filename") + (job == null ? "" : " - " + job.optString("name"))));
                }
            } else if (operation.equals("assets")) { for (JSONObject a : rows(data.optJSONArray("website_assets"))) items.add(obj("id", a.opt("id"), "name", a.opt("name"))); }
            else throw new Fail(422, "Unknown photo library " + operation + ".", "invalid");
            items.removeIf(i -> !(i.optString("name") + " " + i.optString("caption")).toLowerCase(Locale.ROOT).contains(search));
            int size = 6, pages = Math.max(1, (items.size() + size - 1) / size), page = Math.min(Math.max(1, p.optInt("page", 1)), pages);
            return obj("items", new JSONArray(items.subList((page - 1) * size, Math.min(items.size(), page * size))), "page", page, "pages", pages, "total", items.size());
        }
        if (name.equals("marketing.begin")) {
            JSONObject section = find(sections, p.optString("section"));
            if (section == null) throw new Fail(404, "This website section is not available.", "not_found");
            for (JSONObject d : rows(drafts())) if (d.optString("target").equals("section") && d.optString("section").equals(section.optString("id")) && d.optString("status").equals("Draft")) return d;
            JSONObject d = obj("id", newId("draft", drafts()), "version", 0, "status", "Draft", "target", "section", "section", section.optString("id"), "title", section.optString("title"),
                    "fields", section.optJSONObject("fields") == null ? new JSONObject() : new JSONObject(section.getJSONObject("fields").toString()), "created_at", now());
            drafts().put(touch(d)); return d;
        }
        JSONObject d = find(rows(drafts()), p.optString("id"));
        if (d == null) throw new Fail(404, "This draft is no longer available.", "not_found");
        version(p, d, "version");
        JSONObject section = d.optString("target").equals("section") ? find(sections, d.optString("section")) : null;
        boolean live = section != null && section.optString("published_draft_id").equals(d.optString("id"));
        switch (name) {
            case "marketing.save":
                if (d.optString("status").equals("Archived")) throw new Fail(422, "Archived drafts cannot be edited.", "invalid");
                if (p.optJSONObject("fields") != null) d.put("fields", p.getJSONObject("fields"));
                if (!p.optString("title").trim().isEmpty()) d.put("title", p.optString("title").trim());
                break;
            case "marketing.publish":
                if (!p.optBoolean("confirmed")) throw new Fail(422, "Confirm publishing.", "invalid");
                if (d.optString("status").equals("Archived")) throw new Fail(422, "Archived drafts cannot be published.", "invalid");
                d.put("status", "Published"); d.put("published_at", now());
                // The copy it replaces is no longer live.
                JSONObject replaced = section == null || live ? null : find(rows(drafts()), section.optString("published_draft_id"));
                if (replaced != null) { replaced.put("status", "Archived"); replaced.remove("published_at"); touch(replaced); }
                if (section != null) { section.put("fields", new JSONObject(d.optJSONObject("fields") == null ? "{}" : d.getJSONObject("fields").toString())); section.put("published_draft_id", d.optString("id")); section.put("status", "Published"); }
                break;
            case "marketing.unpublish": case "marketing.archive":
                if (name.equals("marketing.unpublish") && !p.optBoolean("confirmed")) throw new Fail(422, "Confirm unpublishing.", "invalid");
                if (name.equals("marketing.unpublish") && !d.optString("status").equals("Published")) throw new Fail(422, "This draft is not published.", "invalid");
                d.put("status", name.equals("marketing.archive") ? "Archived" : "Draft"); d.remove("published_at");
                if (live) { section.put("status", "Unpublished"); section.remove("published_draft_id"); }
                break;
            default: throw new Fail(400, "Unknown action " + name + ".", "unknown_action");
        }
        return touch(d);
    }

    /** The stored calendar of a user: {connected, events}, made on first use. */
    JSONObject calendar(JSONObject u) throws JSONException {
        JSONObject all = data.optJSONObject("calendars"); if (all == null) data.put("calendars", all = new JSONObject());
        JSONObject c = all.optJSONObject(u.optString("id")); if (c == null) all.put(u.optString("id"), c = obj("connected", false, "events", new JSONArray()));
        return c;
    }

    /** native_data.accounts.users: the employee accounts (owner and staff), computed from data.users. */
    JSONArray accountUsers() throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject x : rows(data.optJSONArray("users"))) if (List.of("owner", "staff").contains(x.optString("role"))) {
            JSONObject type = find(rows(section("accounts").optJSONArray("account_types")), x.optString("account_type_id"));
            boolean active = x.optBoolean("active", true);
            out.put(obj("id", x.opt("id"), "name", x.opt("name"), "email", x.opt("email"), "role", x.opt("role"), "account_type_id", x.optString("account_type_id"),
                    "account_type", type != null ? type.optString("name") : owner(x) ? "Owner" : "", "scope", x.opt("scope"), "active", active, "status", active ? "Active" : "Inactive", "access_version", x.optLong("access_version", 1)));
        }
        return out;
    }

    // ---- action helpers ----

    /** data.native_data[id], made when missing. */
    JSONObject section(String id) throws JSONException {
        JSONObject all = data.getJSONObject("native_data"), out = all.optJSONObject(id);
        if (out == null) all.put(id, out = new JSONObject());
        return out;
    }

    static Fail forbidden() { return new Fail(403, "Your account cannot do this.", "forbidden"); }
    static void need(JSONObject u, String... permissions) throws Fail { for (String p : permissions) if (!allows(u, p)) throw forbidden(); }
    /** A visible row of the kind, or 404. */
    JSONObject existing(JSONObject u, String kind, String id) throws Fail {
        JSONObject row = find(visible(u, kind), id);
        if (row == null) throw new Fail(404, "This record is no longer available.", "not_found");
        return row;
    }
    /** 409 when the payload carries a version other than the row's (key: version, or access_version for accounts). */
    static void version(JSONObject p, JSONObject row, String key) throws Fail {
        if (p.has("version") && !p.isNull("version") && p.optLong("version") != row.optLong(key)) throw new Fail(409, "This record changed in the office. Review the office copy.", "conflict");
    }
    /** Raises version and updated_at, and returns the row. */
    static JSONObject touch(JSONObject row) throws JSONException { row.put("version", row.optLong("version") + 1); row.put("updated_at", now()); return row; }
    static String now() { return OffsetDateTime.now().format(TIME); }
    static JSONArray without(JSONArray list, String key, String value) { JSONArray out = new JSONArray(); for (JSONObject row : rows(list)) if (!row.optString(key).equals(value)) out.put(row); return out; }
    /** "Label is required." for the first empty required field (bool, references and table are never required). */
    static void require(JSONArray fields, JSONObject row) throws Fail {
        for (JSONObject field : rows(fields)) {
            String key = field.optString("key");
            if (field.optBoolean("required") && !List.of("bool", "references", "table").contains(field.optString("type")) && (row.isNull(key) || row.optString(key).trim().isEmpty()))
                throw new Fail(422, field.optString("label") + " is required.", "invalid");
        }
    }

    // ---- files ----

    Reply upload(JSONObject u, String contentType, byte[] body) throws Exception {
        if (!canEdit(u, module("attachment"))) throw new Fail(403, "Your account cannot add files.", "forbidden");
        Map<String, Part> parts = multipart(contentType, body); Part file = parts.get("file");
        if (file == null) throw new Fail(422, "File is required.", "invalid");
        if (file.data().length > 40L * 1024 * 1024) throw new Fail(413, "This file is larger than 40 MB.", "too_large");
        if (text(parts, "shared").equals("true") && !allows(u, "files.share")) throw new Fail(403, "Your account cannot share files with customers.", "forbidden");
        Map<String, String> map = mappings.computeIfAbsent(u.optString("id"), k -> new HashMap<>());
        String job = map.getOrDefault(text(parts, "job_id"), text(parts, "job_id")), room = map.getOrDefault(text(parts, "room_id"), text(parts, "room_id"));
        if (find(visible(u, "job"), job) == null) throw new Fail(422, "Choose a job available to your account.", "invalid");
        String now = OffsetDateTime.now().format(TIME);
        JSONObject row = obj("id", newId("attachment"), "version", 1, "job_id", job, "room_id", room, "filename", file.filename(), "mime", file.type(),
                "shared", text(parts, "shared").equals("true"), "purpose", text(parts, "purpose"), "category", text(parts, "category"), "created_at", now, "updated_at", now);
        files.put(row.getString("id"), file.data()); store("attachment", row);
        return json(200, row);
    }

    static String text(Map<String, Part> parts, String name) { return parts.containsKey(name) ? new String(parts.get(name).data(), StandardCharsets.UTF_8) : ""; }

    static Map<String, Part> multipart(String contentType, byte[] body) throws Fail {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) throw new Fail(400, "Expected multipart/form-data.", "invalid");
        // A leading CRLF lets the first delimiter be found like the others.
        byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1), blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), all = new byte[body.length + 2];
        all[0] = '\r'; all[1] = '\n'; System.arraycopy(body, 0, all, 2, body.length);
        Map<String, Part> parts = new HashMap<>();
        for (int at = indexOf(all, delimiter, 0); at >= 0; ) {
            int start = at + delimiter.length;
            if (start + 1 >= all.length || all[start] == '-' && all[start + 1] == '-') break;
            int head = indexOf(all, blank, start), end = head < 0 ? -1 : indexOf(all, delimiter, head + 4);
            if (end < 0) break;
            String headers = new String(all, start, head - start, StandardCharsets.UTF_8);
            parts.put(match(headers, "[; ]name=\"([^\"]*)\""), new Part(match(headers, "filename=\"([^\"]*)\""), match(headers, "(?i)content-type:\\s*([^\\r\\n]+)"), Arrays.copyOfRange(all, head + 4, end)));
            at = end;
        }
        return parts;
    }

    static String match(String text, String regex) { Matcher m = Pattern.compile(regex).matcher(text); return m.find() ? m.group(1).trim() : ""; }

    static int indexOf(byte[] data, byte[] what, int from) {
        outer: for (int i = from; i <= data.length - what.length; i++) { for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer; return i; }
        return -1;
    }

    Reply download(JSONObject u, String path) throws Fail {
        String[] part = path.split("/"); // "", "api", "download", kind, id
        JSONObject row = part.length == 5 && DOCUMENTS.contains(part[3]) ? find(visible(u, part[3]), part[4]) : null;
        if (row == null) throw new Fail(404, "This document is not available.", "not_found");
        if (part[3].equals("attachment"))
            return new Reply(200, row.optString("mime").isEmpty() ? "application/octet-stream" : row.optString("mime"), files.getOrDefault(row.optString("id"), new byte[0]));
        return new Reply(200, "application/pdf", pdf(document(part[3], row)));
    }

    /** Text lines of an estimate, invoice or receipt: title, customer, lines and amounts in dollars. */
    static List<String> document(String kind, JSONObject row) {
        List<String> out = new ArrayList<>();
        out.add(Character.toUpperCase(kind.charAt(0)) + kind.substring(1) + " " + row.optString("number", row.optString("id")) + (row.optString("estimate_label").isEmpty() ? "" : " - " + row.optString("estimate_label")));
        String customer = row.optString("customer_name");
        out.add("Customer: " + (customer.isEmpty() && row.optJSONObject("customer_snapshot") != null ? row.optJSONObject("customer_snapshot").optString("name") : customer));
        if (row.optJSONObject("property_snapshot") != null) out.add("Property: " + row.optJSONObject("property_snapshot").optString("address"));
        if (!row.optString("status").isEmpty()) out.add("Status: " + row.optString("status"));
        out.add("");
        for (JSONObject line : rows(row.optJSONArray("lines")))
            out.add(line.optString("name", line.optString("title")) + "   " + line.optString("qty", "1") + " " + line.optString("unit") + " x " + dollars(line.optLong("rate_cents"), line.has("rate_cents")) + " = " + dollars(line.optLong("amount_cents"), true));
        out.add("");
        for (String key : keys(row)) if (key.endsWith("_cents")) {
            String label = key.substring(0, key.length() - 6).replace('_', ' ');
            out.add(Character.toUpperCase(label.charAt(0)) + label.substring(1) + ": " + dollars(row.optLong(key), true));
        }
        return out;
    }

    static String dollars(long cents, boolean known) { return known ? String.format(Locale.US, "$%,.2f", cents / 100.0) : "-"; }

    /** A one-page PDF (Helvetica 11 pt) with one text line per entry, written by hand with a correct xref. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 14 TL 50 750 Td\n");
        for (String line : lines.subList(0, Math.min(lines.size(), 50)))
            text.append('(').append(line.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        text.append("ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n"); List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) { offsets.add(pdf.length()); pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n"); }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---- JSON helpers ----

    static JSONObject input(byte[] body) throws Fail {
        try { return body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8)); }
        catch (JSONException e) { throw new Fail(400, "The request body is not a JSON object.", "invalid"); }
    }
    static Reply json(int status, JSONObject body) { return new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8)); }
    static JSONObject obj(Object... values) {
        JSONObject o = new JSONObject();
        try { for (int i = 0; i < values.length; i += 2) o.put((String) values[i], values[i + 1]); } catch (JSONException e) { throw new IllegalArgumentException(e); }
        return o;
    }
    static List<JSONObject> rows(JSONArray array) { List<JSONObject> out = new ArrayList<>(); if (array != null) for (int i = 0; i < array.length(); i++) if (array.optJSONObject(i) != null) out.add(array.optJSONObject(i)); return out; }
    static List<String> keys(JSONObject o) { List<String> out = new ArrayList<>(); o.keys().forEachRemaining(out::add); return out; }
    static JSONObject find(List<JSONObject> rows, String id) { for (JSONObject row : rows) if (row.optString("id").equals(id)) return row; return null; }
    static boolean contains(JSONArray array, String value) { if (array != null) for (int i = 0; i < array.length(); i++) if (array.optString(i).equals(value)) return true; return false; }
    static double number(Object value, double fallback) {
        double d = fallback;
        if (value instanceof Number) d = ((Number) value).doubleValue();
        else if (value instanceof String) try { d = Double.parseDouble(((String) value).trim()); } catch (NumberFormatException ignored) {}
        return Double.isFinite(d) ? d : fallback;
    }
}
