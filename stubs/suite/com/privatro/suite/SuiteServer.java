/*
 * Stand-in for the web suite at https://suite.example, not the real suite. It was written from the
 * Android app's calls (NativeAPI, NativeStore, native-schema.json; see suite-api.md) and keeps its
 * store in memory, loaded from data.json at start (changes are never written back).
 * Run: java -cp <classpath with org.json> com.privatro.suite.SuiteServer data.json schema.json keystore.p12 storepass [port]
 */
package com.privatro.suite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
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

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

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
    static final class Session { final String user, csrf; boolean remember; Session(String user, String csrf, boolean remember) { this.user = user; this.csrf = csrf; this.remember = remember; } }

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
    }

    public static void main(String[] args) throws Exception {
        SuiteServer suite = new SuiteServer(new JSONObject(Files.readString(Path.of(args[0]))), new JSONObject(Files.readString(Path.of(args[1]))));
        char[] password = args[3].toCharArray(); KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[2])) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); managers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS"); ssl.init(managers.getKeyManagers(), null, null);
        int port = args.length > 4 ? Integer.parseInt(args[4]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", suite::handle); // default executor: one request at a time
        server.start();
        System.out.println("suite ready on " + port); System.out.flush();
        // It stops with the program that started it, when that one closes its standard input.
        while (System.in.read() >= 0) {}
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
        switch (route) {
            case "POST /api/login": return login(ex, input(body));
            case "GET /api/me": { Session s = session(ex); return json(200, obj("csrf", s.csrf, "user", identity(user(s)))); }
            case "POST /api/account/persistence": { Session s = session(ex); s.remember = input(body).optBoolean("remember"); return json(200, obj("ok", true)); }
            case "POST /api/logout": {
                session(ex); sessions.remove(cookie(ex));
                ex.getResponseHeaders().add("Set-Cookie", "fm_session=; Path=/; Max-Age=0; HttpOnly; Secure");
                return json(200, obj("ok", true));
            }
            case "POST /api/mobile/snapshot": return json(200, snapshot(user(session(ex))));
            case "POST /api/mobile/action": { JSONObject u = user(session(ex)), in = input(body); return replay(u, in.optString("request_id"), () -> action(u, in)); }
            case "POST /api/upload": {
                JSONObject u = user(session(ex));
                return replay(u, ex.getRequestHeaders().getFirst("X-Field-Request-ID"), () -> upload(u, ex.getRequestHeaders().getFirst("Content-Type"), body));
            }
            case "GET /api/download/": return download(user(session(ex)), path);
            default: throw new Fail(404, "Not found", "not_found");
        }
    }

    // ---- session ----

    Reply login(HttpExchange ex, JSONObject in) throws Exception {
        for (JSONObject u : rows(data.optJSONArray("users"))) {
            if (!u.optString("email").equalsIgnoreCase(in.optString("email").trim()) || !u.optString("password").equals(in.optString("password"))) continue;
            Session s = new Session(u.getString("id"), token(), in.optBoolean("remember")); String id = token(); sessions.put(id, s);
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
        JSONObject nativeData = new JSONObject(data.getJSONObject("native_data").toString());
        if (!owner(u)) nativeData.remove("accounts");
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
            if (name.equals(candidate.optString("save")) || name.equals(candidate.optString("id") + ".save")) module = candidate;
        if (module == null) throw new Fail(400, "Unknown action " + name + ".", "unknown_action");
        String kind = module.getString("id"), id = payload.optString("id"), now = OffsetDateTime.now().format(TIME);
        if (!canEdit(u, module)) throw new Fail(403, "Your account cannot edit this record.", "forbidden");
        // No id, or an off_ id no earlier create mapped, is a create.
        boolean create = id.isEmpty() || id.startsWith("off_");
        JSONObject row = create ? obj("id", newId(kind), "version", 0, "created_at", now) : find(visible(u, kind), id);
        if (row == null) throw new Fail(404, "This record is no longer available.", "not_found");
        if (!create && payload.has("version") && payload.optLong("version") != row.optLong("version"))
            throw new Fail(409, "This record changed in the office. Review the office copy.", "conflict");
        JSONObject next = new JSONObject(row.toString());
        List<String> keys = kind.equals("work_order") ? List.of("status", "completed_step_ids", "note") : keys(payload);
        for (String key : keys) if (payload.has(key) && !List.of("id", "version", "pending", "save_as_draft", "created_at", "updated_at").contains(key)) next.put(key, payload.get(key));
        for (JSONObject field : rows(module.optJSONArray("fields"))) {
            String key = field.optString("key");
            if (field.optBoolean("required") && !List.of("bool", "references", "table").contains(field.optString("type")) && (next.isNull(key) || next.optString(key).trim().isEmpty()))
                throw new Fail(422, field.optString("label") + " is required.", "invalid");
        }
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

    /** Draft estimate: keeps the draft fields and prices specs (qty from params.count, rate from the spec or catalog, tax_bp on taxable lines). */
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
            double qty = number(spec.optJSONObject("params") == null ? null : spec.optJSONObject("params").opt("count"), 1);
            long amount = Math.round(qty * rate);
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

    String newId(String kind) { String id; do id = kind + "_" + sequence.merge(kind, 1, Integer::sum); while (find(rows(records.optJSONArray(kind)), id) != null); return id; }

    void store(String kind, JSONObject row) throws JSONException {
        JSONArray list = records.optJSONArray(kind); if (list == null) records.put(kind, list = new JSONArray());
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).optString("id").equals(row.optString("id"))) { list.put(i, row); return; }
        list.put(row);
    }

    // ---- files ----

    Reply upload(JSONObject u, String contentType, byte[] body) throws Exception {
        if (!canEdit(u, module("attachment"))) throw new Fail(403, "Your account cannot add files.", "forbidden");
        Map<String, Part> parts = multipart(contentType, body); Part file = parts.get("file");
        if (file == null) throw new Fail(422, "File is required.", "invalid");
        if (file.data().length > 40L * 1024 * 1024) throw new Fail(413, "This file is larger than 40 MB.", "too_large");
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
