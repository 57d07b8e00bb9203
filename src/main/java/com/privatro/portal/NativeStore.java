/*
 * Keeps one offline-first workspace per process: a JSON state document persisted through
 * NativeVault, holding the server snapshot, a queue of pending edits and uploads, drafts, retained
 * backups and local-to-server id mappings. Readers take copies of the state under the object lock,
 * and every writer builds an edited copy and hands it to commit, which saves before swapping it
 * in. Edits and files are queued first and shown through records with a pending flag; sync then
 * sends queued items one by one through a separate transfer client and folds each accepted reply
 * back into the snapshot. Login and refresh fetch fresh snapshots, and refresh merges them with
 * newer local rows and local deletions. The same user id must stay signed in across these steps: a
 * change of account stops syncing and refreshing so the queue stays with its owner.
 */
package com.privatro.portal;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton holding all shared mutable state; methods that read or replace state are synchronized
 * on this instance, while network calls in login, refresh and sync run outside the lock.
 */
final class NativeStore {
    /**
     * Each of the three executors runs its tasks one at a time in submission order; here only
     * network is used, by uploadSoon.
     */
    static final ExecutorService io = Executors.newSingleThreadExecutor();
    static final ExecutorService network = Executors.newSingleThreadExecutor();
    static final ExecutorService analysis = Executors.newSingleThreadExecutor();
    /**
     * Created lazily by open under the class lock.
     */
    private static NativeStore instance;
    /**
     * Set by sync with compareAndSet so only one sync loop runs at a time; prepareEstimate polls
     * it to wait for a running loop.
     */
    private final AtomicBoolean syncRunning = new AtomicBoolean();

    /**
     * Persists the state document and stores upload bytes under generated file ids.
     */
    final NativeVault vault;
    /**
     * Client used only for queued items; sync copies the session from api into it before each
     * item, so transfers.cancel can abort a transfer without clearing the api session.
     */
    private final NativeAPI transfers = new NativeAPI();
    /**
     * Client for session calls (login, me, snapshot, ERP); its cookie is restored from the saved
     * state so a saved session resumes without signing in.
     */
    final NativeAPI api = new NativeAPI();
    /**
     * Parsed from the bundled asset; its modules list drives module lookup, edit rights and record
     * visibility.
     */
    final JSONObject schema;
    /**
     * The whole persisted document; replaced only through commit, and callers outside the lock get
     * copies from state, snapshot or pending.
     */
    private JSONObject state;
    /**
     * Keys of the form kind:id from applyDeletion, removed from every fresh snapshot by
     * mergeAcknowledged; held in memory only and cleared on login.
     */
    private final Set<String> deletedRecords = new HashSet<>();
    /**
     * True only after a session was confirmed in this process; gates sync and uploadSoon, and
     * makes erp answer from its cache when false.
     */
    volatile boolean authenticated = false;
    /**
     * Request id of the queue item currently being sent, or empty; cancelUploads and
     * prepareEstimate compare against it before cancelling transfers.
     */
    volatile String inFlight = "";
    /**
     * While non-empty, sync sends only the items NativeSyncControls.required lists for this job.
     */
    volatile String priorityJob = "";
    /**
     * Latest user-facing status message, overwritten by each operation that reports progress.
     */
    volatile String notice = "";

    /**
     * Any failure while loading the vault or parsing the schema propagates, so open leaves
     * instance null and a later open tries again.
     */
    private NativeStore(Context context) throws Exception {
        vault = new NativeVault(context);
        state = vault.load();
        // Reusing the saved cookie lets refresh and connectForWrites resume the previous server
        // session.
        api.cookie = NativeData.text(state, "cookie");
        try (InputStream stream = context.getAssets().open("native-schema.json")) {
            // The schema asset is read as UTF-8 text and parsed as one JSON object, with 1_000_000
            // passed to NativeAPI.read.
            schema = new JSONObject(new String(NativeAPI.read(stream, 1_000_000), StandardCharsets.UTF_8));
        }
    }

    /**
     * Using the application context keeps the process-wide instance from holding on to an
     * activity.
     */
    static synchronized NativeStore open(Context context) throws Exception {
        if (instance == null) instance = new NativeStore(context.getApplicationContext());
        return instance;
    }

    /**
     * Returns a copy so callers can read or edit it without holding the lock or touching the live
     * document.
     */
    synchronized JSONObject state() { return NativeData.copy(state); }
    /**
     * Saves first and swaps second, so if the vault write throws the in-memory state stays at the
     * last saved version.
     */
    synchronized void commit(JSONObject replacement) throws Exception { vault.save(replacement); state = replacement; }
    synchronized JSONObject snapshot() { return NativeData.copy(NativeData.object(state, "snapshot")); }
    /**
     * Builds a string that changes when the user, role, scope, permission set or access revision
     * changes; permissions are sorted so their order does not matter. Example: id u1, role staff,
     * scope own, permissions [b, a], revision 2 gives "u1|staff|own[a, b]|2".
     */
    synchronized String accessFingerprint() {
        JSONObject user = NativeData.object(NativeData.object(state, "snapshot"), "user");
        List<String> permissions = new ArrayList<>(); for (Object p : MainActivity.toList(NativeData.array(user, "permissions"))) permissions.add(p.toString()); Collections.sort(permissions);
        return NativeData.text(user, "id") + "|" + NativeData.text(user, "role") + "|" + NativeData.text(user, "scope") + permissions + "|" + state.optLong("access_revision");
    }
    /**
     * offline_expires_at is in seconds and is compared with the current time in seconds; a missing
     * value counts as 0, so a snapshot without it is never available, and revoke sets it to 0.
     */
    synchronized boolean available() { return NativeData.object(state, "snapshot").optDouble("offline_expires_at", 0) > System.currentTimeMillis() / 1000d; }
    /**
     * Nothing is allowed once the snapshot has expired; the pseudo-permission authenticated needs
     * only a non-empty user id, and the owner role passes every check.
     */
    synchronized boolean allows(String permission) {
        JSONObject user = NativeData.object(NativeData.object(state, "snapshot"), "user");
        return available() && (("authenticated".equals(permission) && !NativeData.text(user, "id").isEmpty())
                || "owner".equals(NativeData.text(user, "role")) || NativeData.contains(NativeData.array(user, "permissions"), permission));
    }
    /**
     * Maps a local id to the server id recorded after its create was accepted; an unmapped id
     * comes back unchanged, e.g. off_x maps to 42 once accepted, while 42 stays 42.
     */
    synchronized String resolve(String id) { return NativeData.object(state, "mappings").optString(id, id); }

    /**
     * Linear search of the schema modules; an unknown id yields an empty object, which makes
     * canEdit false and skips the view permission check in records.
     */
    JSONObject module(String id) {
        for (JSONObject module : NativeData.rows(NativeData.array(schema, "modules"))) {
            if (id.equals(NativeData.text(module, "id"))) return module;
        }
        return NativeData.obj();
    }

    /**
     * Editing needs a non-empty edit_permission that the user holds; modules flagged office also
     * need the owner role or scope all.
     */
    boolean canEdit(JSONObject module) {
        JSONObject user = NativeData.object(snapshot(), "user");
        String permission = NativeData.text(module, "edit_permission");
        return !permission.isEmpty() && allows(permission) && (!module.optBoolean("office")
                || "owner".equals(NativeData.text(user, "role")) || "all".equals(NativeData.text(user, "scope")));
    }

    /**
     * Returns a deep copy made by re-serialising the queue; a parse failure becomes an unchecked
     * exception.
     */
    synchronized JSONArray pending() {
        try { return new JSONArray(NativeData.array(state, "pending").toString()); }
        catch (JSONException error) { throw new IllegalStateException(error); }
    }

    /**
     * Builds the on-screen list for one kind: snapshot rows, overlaid with queued edits in queue
     * order, with all references resolved to server ids, then filtered and sorted.
     */
    synchronized List<JSONObject> records(String kind) {
        JSONObject snapshot = NativeData.object(state, "snapshot");
        // An expired snapshot shows nothing, for every kind.
        if (!available()) return new ArrayList<>();
        // Employees come straight from the snapshot, with no module permission check and no
        // pending overlay.
        if ("employee".equals(kind)) return NativeData.rows(NativeData.array(snapshot, "employees"));
        if ("account_type".equals(kind)) {
            // allows("owner") passes for the owner role or a permission literally named owner.
            return allows("owner")
                    ? NativeData.rows(NativeData.array(NativeData.object(NativeData.object(snapshot, "native_data"),
                            "accounts"), "account_types")) : new ArrayList<>();
        }
        // Turns the permissions map into rows, so each key becomes id and its value becomes name.
        if ("permission".equals(kind)) {
            List<JSONObject> rows = new ArrayList<>();
            JSONObject permissions = NativeData.object(NativeData.object(NativeData.object(snapshot, "native_data"), "accounts"), "permissions");
            Iterator<String> keys = permissions.keys();
            while (keys.hasNext()) {
                String permission = keys.next();
                rows.add(NativeData.obj("id", permission, "name", permissions.opt(permission)));
            }
            return rows;
        }
        JSONObject module = module(kind);
        // A module with a view permission hides all its rows from users who lack it; a module
        // without one is visible to all.
        if (!NativeData.text(module, "permission").isEmpty() && !allows(NativeData.text(module, "permission"))) return new ArrayList<>();
        // Keyed by resolved id so a snapshot row and a queued edit for the same record meet in one
        // entry; the linked map keeps snapshot order and new records land after it.
        LinkedHashMap<String, JSONObject> byId = new LinkedHashMap<>();
        for (JSONObject record : NativeData.rows(NativeData.array(NativeData.object(snapshot, "records"), kind))) {
            // Rows are copied so the display flags added below never reach the stored state.
            byId.put(resolve(NativeData.text(record, "id")), NativeData.copy(record));
        }
        for (JSONObject action : NativeData.rows(NativeData.array(state, "pending"))) {
            String pendingKind = NativeData.text(action, "record_kind");
            // Field room items are filed under kind room whatever their record_kind says.
            if ("room".equals(NativeData.text(action, "kind"))) pendingKind = "room";
            if (!kind.equals(pendingKind)) continue;
            JSONObject payload = NativeData.object(action, "payload");
            // The record id comes from local_id for creates, else from the payload id; room items
            // keep their local id inside the payload, which is the last fallback.
            String localId = NativeData.text(action, "local_id");
            if (localId.isEmpty()) localId = NativeData.text(payload, "id");
            String id = resolve(localId);
            if (id.isEmpty()) id = resolve(NativeData.text(payload, "local_id"));
            JSONObject existing = byId.getOrDefault(id, NativeData.obj());
            // Combines the current row (empty for a record only known from the queue) with the
            // queued payload; later queue entries for the same id build on earlier ones.
            JSONObject display = NativeData.merged(existing, payload);
            NativeData.put(display, "id", id);
            NativeData.put(display, "pending", true);
            // A queued create without created_at gets the queue time as an ISO timestamp with
            // offset in the device time zone, so the sort below can place it.
            if (NativeData.text(display, "created_at").isEmpty() && action.optLong("created_at") > 0) {
                NativeData.put(display, "created_at", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
                        .format(new Date(action.optLong("created_at"))));
            }
            byId.put(id, display);
        }
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : byId.values()) {
            // References inside rows may still hold local ids, so each is resolved; a room whose
            // job_id was off_x shows 42 once the job's create was accepted.
            for (String reference : new String[]{"id", "customer_id", "property_id", "job_id", "room_id", "estimate_id", "work_order_id"}) {
                if (row.has(reference)) NativeData.put(row, reference, resolve(NativeData.text(row, reference)));
            }
            // While not connected, work orders outside their offline windows are hidden.
            if ("work_order".equals(kind) && !authenticated && !workAvailable(row)) continue;
            rows.add(row);
        }
        // Customers, jobs and rooms are ordered newest first, ties broken by id ascending;
        // timestamps are parsed once per row into the map before sorting.
        if (Arrays.asList("customer", "job", "room").contains(kind)) {
            Map<String, Long> createdAt = new HashMap<>();
            for (JSONObject row : rows) createdAt.put(NativeData.text(row, "id"), NativeData.date(NativeData.text(row, "created_at")));
            rows.sort(Comparator.comparingLong((JSONObject row) -> createdAt.get(NativeData.text(row, "id"))).reversed()
                    .thenComparing(row -> NativeData.text(row, "id")));
        }
        return rows;
    }

    /**
     * A job without offline_windows is always available; with the field, the current time must lie
     * in some window, from inclusive and until exclusive, so an empty list means unavailable and a
     * window whose dates fail to parse is skipped.
     */
    static boolean workAvailable(JSONObject job) {
        if (!job.has("offline_windows")) return true;
        long now = System.currentTimeMillis();
        for (JSONObject window : NativeData.rows(NativeData.array(job, "offline_windows"))) {
            try {
                if (now >= NativeData.date(NativeData.text(window, "from"))
                        && now < NativeData.date(NativeData.text(window, "until"))) return true;
            } catch (Exception ignored) {}
        }
        return false;
    }

    /**
     * Queues one edit: checks edit rights, appends an entry with a fresh request id to a copy of
     * the queue, commits it, starts an upload, and returns the payload as it should appear
     * meanwhile.
     */
    synchronized JSONObject queue(String kind, String action, JSONObject payload) throws Exception {
        if (!canEdit(module(kind))) throw new Exception("Your account cannot edit this record. Reconnect to refresh your access.");
        JSONObject next = NativeData.copy(state);
        JSONObject value = NativeData.copy(payload);
        JSONArray pending = NativeData.array(next, "pending");
        String id = NativeData.text(value, "id");
        // Only a create (no id in the payload) gets a local id, formed as off_ plus a fresh id;
        // that is the key sync later maps to the server id.
        String localId = id.isEmpty() ? "off_" + NativeData.id() : "";
        JSONObject entry = NativeData.obj("id", NativeData.id(), "kind", "action", "record_kind", kind,
                "action", action, "payload", value, "local_id", localId, "created_at", System.currentTimeMillis());
        // For an edit, every earlier queued entry of the same kind for the same resolved record is
        // matched; each match overwrites previous_request_id, so the entry ends up linked to the
        // last one in queue order.
        if (!id.isEmpty()) {
            for (JSONObject existing : NativeData.rows(pending)) {
                if (kind.equals(NativeData.text(existing, "record_kind"))
                        && resolve(id).equals(resolve(NativeData.text(existing, "local_id").isEmpty() ? NativeData.text(NativeData.object(existing, "payload"), "id") : NativeData.text(existing, "local_id")))) {
                    NativeData.put(entry, "previous_request_id", NativeData.text(existing, "id"));
                }
            }
        }
        pending.put(entry);
        NativeData.put(next, "pending", pending);
        // Committed before scheduling so the sync task finds the entry.
        commit(next);
        uploadSoon();
        JSONObject optimistic = NativeData.copy(value);
        // The caller gets the local id for a create and the given id for an edit, marked pending,
        // matching what records will show.
        NativeData.put(optimistic, "id", localId.isEmpty() ? id : localId);
        NativeData.put(optimistic, "pending", true);
        return optimistic;
    }

    /**
     * Queues an estimate save for a form draft key, reusing or re-linking earlier requests for the
     * same draft so that one estimate gets one request lineage, and records the submission on the
     * saved draft.
     */
    synchronized JSONObject queueEstimateDraft(String key, JSONObject draft) throws Exception {
        if (!canEdit(module("estimate"))) throw new Exception("Your account cannot edit estimates.");
        JSONObject next = NativeData.copy(state), drafts = NativeData.object(next, "drafts"), existing = NativeData.object(drafts, key);
        JSONObject payload = NativeEstimateFlow.payload(draft);
        NativeData.put(payload, "save_as_draft", true);
        // The signature identifies the draft content and decides below whether this save repeats
        // one already sent.
        String signature = NativeEstimateFlow.signature(payload);
        String id = NativeData.text(payload, "id");
        // A draft without an id falls back to the id recorded when it was first submitted, so a
        // repeat save updates instead of creating again.
        if (id.isEmpty()) id = NativeData.text(existing, "_submitted_id");
        if (!id.isEmpty()) id = resolve(id);
        // An id still starting with off_ after resolving means the create was never accepted; if
        // no queued action carries it, the create must be found in retained backups.
        if (id.startsWith("off_")) {
            boolean active = false;
            for (JSONObject action : NativeData.rows(NativeData.array(next, "pending"))) if (id.equals(NativeData.text(action, "local_id"))) active = true;
            if (!active) {
                JSONObject rejected = null;
                for (JSONObject backup : NativeData.rows(NativeData.array(next, "reviewed_backups"))) {
                    if (id.equals(NativeData.text(backup, "local_id")) && NativeData.text(backup, "action").equals("estimate.create")) { rejected = NativeData.copy(backup); break; }
                }
                // Without the rejected create there is nothing that would give the local id a
                // server id, so the save is refused and the draft stays.
                if (rejected == null) throw new Exception("The original estimate upload needs review in Sync before another save. Your draft is retained.");
                // Reactivate the same offline identity and request.
                rejected.remove("error"); rejected.remove("status"); JSONArray queued = NativeData.array(next, "pending"); queued.put(rejected); NativeData.put(next, "pending", queued);
                // Identical content means re-queueing the old create is enough; the draft records
                // that request and the method returns without adding another action. Changed
                // content falls through and queues a further action after it.
                if (signature.equals(NativeEstimateFlow.signature(NativeData.object(rejected, "payload")))) {
                    NativeData.put(existing, "_last_request_id", NativeData.text(rejected, "id")); NativeData.put(existing, "_submitted_signature", signature); NativeData.put(drafts, key, existing); NativeData.put(next, "drafts", drafts); commit(next); uploadSoon(); return NativeData.merged(payload, NativeData.obj("id", id, "pending", true));
                }
            }
        }
        // A draft whose save the server acknowledged may hold a higher version than the form; the
        // higher one is sent so the update is not based on an older version.
        if (!NativeData.text(existing, "_ack_request_id").isEmpty() && existing.optLong("version") > payload.optLong("version")) {
            // Keep the newer acknowledged version of the saved draft.
            NativeData.put(payload, "version", existing.opt("version"));
        }
        // Unchanged content for a known record returns the synced record instead of queueing a
        // duplicate, when a request for this draft is still pending or this content was already
        // acknowledged.
        if (signature.equals(NativeData.text(existing, "_submitted_signature")) && !id.isEmpty()) {
            JSONObject pending = NativeEstimateDrafts.pending(this, key, existing), synced = NativeJobStart.find(this, "estimate", id);
            if ((pending != null || signature.equals(NativeData.text(existing, "_acknowledged_signature"))) && synced != null) return synced;
        }
        // A missing id makes this an estimate.create with a new off_ local id; otherwise an
        // estimate.update carrying the resolved id, tagged with the draft key.
        String localId = id.isEmpty() ? "off_" + NativeData.id() : ""; if (!id.isEmpty()) NativeData.put(payload, "id", id); JSONObject action = NativeData.obj("id", NativeData.id(), "kind", "action", "record_kind", "estimate", "action", id.isEmpty() ? "estimate.create" : "estimate.update", "payload", payload, "local_id", localId, "created_at", System.currentTimeMillis(), "draft_key", key);
        // Drafts saved before format 2 and never acknowledged link to their last recorded request.
        if (existing.optInt("_draft_format") < 2 && NativeData.text(existing, "_ack_request_id").isEmpty() && !NativeData.text(existing, "_last_request_id").isEmpty()) NativeData.put(action, "previous_request_id", NativeData.text(existing, "_last_request_id"));
        // Any queued estimate for the same draft key or the same resolved record becomes the
        // predecessor, the last in queue order winning; this overrides the link from the line
        // above.
        JSONArray pending = NativeData.array(next, "pending"); for (JSONObject old : NativeData.rows(pending)) if ("estimate".equals(NativeData.text(old, "record_kind")) && (key.equals(NativeData.text(old, "draft_key")) || (!id.isEmpty() && id.equals(resolve(NativeData.text(old, "local_id").isEmpty() ? NativeData.text(NativeData.object(old, "payload"), "id") : NativeData.text(old, "local_id")))))) NativeData.put(action, "previous_request_id", NativeData.text(old, "id"));
        // The saved draft records the id it now goes by, the content signature, the request id and
        // format 2, so later saves and draft recognise the lineage; a draft not saved before
        // starts as a copy of the payload.
        pending.put(action); NativeData.put(next, "pending", pending); String reference = localId.isEmpty() ? id : localId; JSONObject persisted = existing.length() == 0 ? NativeData.copy(payload) : NativeData.copy(existing); NativeData.put(persisted, "id", reference); NativeData.put(persisted, "_submitted_id", reference); NativeData.put(persisted, "_submitted_signature", signature); NativeData.put(persisted, "_last_request_id", NativeData.text(action, "id")); NativeData.put(persisted, "_draft_key", key); NativeData.put(persisted, "_draft_format", 2); NativeData.put(drafts, key, persisted); NativeData.put(next, "drafts", drafts); commit(next); uploadSoon(); return NativeData.merged(payload, NativeData.obj("id", reference, "pending", true));
    }

    /**
     * Overload with an empty purpose.
     */
    synchronized void media(byte[] bytes, String name, String type, String job, String room, boolean shared, String requestId) throws Exception { media(bytes, name, type, job, room, shared, requestId, ""); }

    synchronized void media(byte[] bytes, String name, String type, String job, String room, boolean shared, String requestId, String purpose) throws Exception {
        // PDFs meant as estimate sources need both estimate view and manage rights, on top of the
        // file checks below.
        if (purpose.equals("estimate_source")) if (!allows("estimates.view") || !allows("estimates.manage")) throw new Exception("Estimate access is required for this PDF.");
        if (!allows("files") || (shared && !allows("files.share"))) throw new Exception("Your account cannot add or share these files.");
        String id = requestId == null ? NativeData.id() : requestId;
        // A repeated request id is ignored, so calling again with the same requestId neither
        // writes the file twice nor queues twice.
        for (JSONObject existing : NativeData.rows(pending())) if (id.equals(NativeData.text(existing, "id"))) return;
        String fileId = NativeData.id();
        // The bytes are stored before the entry that references them is committed.
        vault.write(fileId, bytes);
        JSONObject next = NativeData.copy(state);
        JSONArray pending = NativeData.array(next, "pending");
        // Upload entries carry no record_kind or local_id; an empty job_id keeps sync from sending
        // them until assignPhoto fills it in.
        pending.put(NativeData.obj("id", id, "kind", "upload", "file_id", fileId,
                "payload", NativeData.obj("job_id", job, "room_id", room, "shared", shared, "category", "job", "filename", name, "mime", type, "purpose", purpose)));
        NativeData.put(next, "pending", pending);
        commit(next);
        uploadSoon();
    }

    /**
     * Signs in with stay-signed-in on and the password not saved.
     */
    void login(String email, String password) throws Exception {
        login(email, password, true);
    }

    void login(String email, String password, boolean staySignedIn) throws Exception {
        login(email, password, staySignedIn, false);
    }

    /**
     * Signs in with a fresh session, requires an owner or staff account, refuses to replace
     * another account that still has unsynced work, then saves the new snapshot and session; any
     * failure restores the previous cookie and csrf.
     */
    void login(String email, String password, boolean staySignedIn, boolean savePassword) throws Exception {
        // A sign-in that fails or is refused puts the signed-in session back, so queued work keeps
        // going to that account.
        String previousCookie = api.cookie, previousCsrf = api.csrf;
        api.cookie = ""; api.csrf = "";
        try {
            // The email is trimmed for the request but stored below as typed.
            JSONObject session = api.request("/api/login", NativeData.obj("email", email.trim(), "password", password, "remember", staySignedIn));
            api.csrf = NativeData.text(session, "csrf");
            JSONObject user = NativeData.object(session, "user");
            if (!Arrays.asList("owner", "staff").contains(NativeData.text(user, "role"))) throw new Exception("Use your employee account.");
            synchronized (this) {
                // Switching accounts is refused while the previous user still has queued items,
                // drafts or retained copies, so that work is never dropped or sent under another
                // account.
                if (!NativeData.text(state, "user_id").isEmpty() && !NativeData.text(state, "user_id").equals(NativeData.text(user, "id"))
                        && (pending().length() > 0 || NativeData.object(state, "drafts").length() > 0 || NativeData.array(state, "reviewed_backups").length() > 0)) {
                    throw new Exception("This phone has unsynced work for " + NativeData.text(state, "email") + ". Sign in to that account to sync or export and remove retained copies first.");
                }
            }
            JSONObject snapshot = api.request("/api/mobile/snapshot", NativeData.obj());
            synchronized (this) {
                // The same user keeps the existing state (queue, drafts, mappings); a different
                // user starts from an empty document, which the check above allows only when the
                // old account had no work kept.
                JSONObject next = NativeData.text(state, "user_id").equals(NativeData.text(user, "id")) ? NativeData.copy(state) : NativeData.obj();
                NativeData.put(next, "user_id", NativeData.text(user, "id"));
                NativeData.put(next, "email", email);
                NativeData.put(next, "stay_signed_in", staySignedIn);
                // Stored only when asked for; otherwise any earlier saved password is cleared.
                NativeData.put(next, "saved_password", savePassword ? password : "");
                NativeData.put(next, "cookie", api.cookie);
                NativeData.put(next, "snapshot", snapshot);
                commit(next);
                // Deletions remembered for a previous session must not filter the new snapshot.
                deletedRecords.clear();
            }
        } catch (Exception error) { api.cookie = previousCookie; api.csrf = previousCsrf; throw error; }
        // Set only after the new state has been committed.
        authenticated = true;
        notice = "Workspace saved on this phone.";
    }

    /**
     * Same as media without a purpose, but the bytes are streamed into the vault.
     */
    synchronized void mediaStream(InputStream input, String name, String type, String job, String room, boolean shared, String requestId) throws Exception {
        if (!allows("files") || (shared && !allows("files.share"))) throw new Exception("Your account cannot add or share these files.");
        String id = requestId == null ? NativeData.id() : requestId;
        for (JSONObject existing : NativeData.rows(pending())) if (id.equals(NativeData.text(existing, "id"))) return;
        String fileId = NativeData.id(); vault.writeStream(fileId, input);
        JSONObject next = NativeData.copy(state); JSONArray pending = NativeData.array(next, "pending");
        pending.put(NativeData.obj("id", id, "kind", "upload", "file_id", fileId,
                "payload", NativeData.obj("job_id", job, "room_id", room, "shared", shared, "category", "job", "filename", name, "mime", type, "purpose", "")));
        NativeData.put(next, "pending", pending); commit(next); uploadSoon();
    }

    /**
     * Confirms the session belongs to the saved user, uploads the queue, then replaces the
     * snapshot with a fresh one merged with newer local rows; a 401 or 403 revokes the session.
     */
    void refresh() throws Exception {
        // Captured up front so that a sign-in to another account during the network calls stops
        // this refresh from touching that account's state.
        String userId = NativeData.text(state(), "user_id");
        try {
            JSONObject session = api.request("/api/me", null); api.csrf = NativeData.text(session, "csrf");
            // A session for a different user is treated as a 401, which revokes the saved session
            // below.
            if (!NativeData.text(NativeData.object(session, "user"), "id").equals(NativeData.text(state(), "user_id"))) throw new NativeAPI.Failure(401, "Sign in to the account that saved this work.");
            if (state().has("stay_signed_in")) api.request("/api/account/persistence", NativeData.obj("remember", state().optBoolean("stay_signed_in")));
            // Syncing before the fetch lets accepted items already appear in the fresh snapshot.
            authenticated = true; sync();
            // The post-sync snapshot is the acknowledged baseline: local rows newer than it and
            // than the server copy survive the merge.
            JSONObject acknowledged = snapshot(); JSONObject fresh = api.request("/api/mobile/snapshot", NativeData.obj());
            synchronized (this) {
                // A revoke or account change during the requests leaves state alone.
                if (!userId.equals(NativeData.text(state, "user_id")) || !authenticated) return;
                JSONObject next = NativeData.copy(state), current = NativeData.object(next, "snapshot");
                mergeAcknowledged(fresh, acknowledged, current);
                Set<String> serverJobs = new HashSet<>();
                for (JSONObject job : NativeData.rows(NativeData.array(NativeData.object(fresh, "records"), "job"))) serverJobs.add(NativeData.text(job, "id"));
                for (JSONObject existing : NativeData.rows(NativeData.array(NativeData.object(current, "records"), "job"))) {
                    // A cached job missing from the server means access shrank; the revision bumps
                    // once, which changes accessFingerprint.
                    if (!serverJobs.contains(NativeData.text(existing, "id"))) { NativeData.put(next, "access_revision", next.optLong("access_revision") + 1); break; }
                }
                // The ERP cache is kept only while the user object is unchanged, so cached
                // responses never outlive a change of role or rights.
                if (NativeData.object(current, "user").toString().equals(NativeData.object(fresh, "user").toString())) NativeData.put(fresh, "erp_cache", NativeData.object(current, "erp_cache"));
                NativeData.put(next, "snapshot", fresh); NativeData.put(next, "cookie", api.cookie); commit(next);
            }
            // The notice reflects the queue after sync: empty means all sent, otherwise some items
            // failed and carry an error.
            authenticated = true; notice = pending().length() == 0 ? "All queued work uploaded." : "Some saved work needs attention. Other uploads continued. Open Sync for details.";
        } catch (NativeAPI.Failure failure) {
            // Failures are recorded only if the same account is still signed in.
            if (userId.equals(NativeData.text(state(), "user_id"))) {
                authenticated = false; if (failure.status == 401 || failure.status == 403) revoke();
            } throw failure;
        } catch (Exception failure) { if (userId.equals(NativeData.text(state(), "user_id"))) { authenticated = false; notice = "Working from saved data. Changes will retry when connected."; } throw failure; }
    }
    /**
     * Edits fresh in place: keeps local rows newer than both the acknowledged and server copies
     * for six record kinds, then drops locally deleted records from every kind.
     */
    synchronized void mergeAcknowledged(JSONObject fresh, JSONObject acknowledged, JSONObject current) {
        JSONObject freshRecords = NativeData.object(fresh, "records");
        // The local overlay applies only when the user object is unchanged; otherwise fresh is
        // taken as is apart from deletions.
        if (NativeData.object(fresh, "user").toString().equals(NativeData.object(current, "user").toString())) {
            for (String kind : new String[]{"customer", "property", "job", "room", "estimate", "attachment"}) {
                Map<String, JSONObject> baseline = new HashMap<>(), merged = new LinkedHashMap<>();
                for (JSONObject row : NativeData.rows(NativeData.array(NativeData.object(acknowledged, "records"), kind))) baseline.put(NativeData.text(row, "id"), row);
                // Start from the server rows; a local row replaces one only when it is newer
                // than both the acknowledged and the server copy and still in scope.
                for (JSONObject row : NativeData.rows(NativeData.array(freshRecords, kind))) merged.put(NativeData.text(row, "id"), row);
                for (JSONObject row : NativeData.rows(NativeData.array(NativeData.object(current, "records"), kind))) {
                    String id = NativeData.text(row, "id");
                    if (!snapshotAllows(fresh, kind, row)) continue;
                    // A missing version counts as 0 for the local row and -1 for the others.
                    // Example: acknowledged 3, server 3, local 4 keeps the local row; local 3
                    // keeps the server row; a local row unknown to both (0 > -1) is added if in
                    // scope.
                    if (row.optDouble("version", 0) > baseline.getOrDefault(id, NativeData.obj()).optDouble("version", -1)
                            && row.optDouble("version", 0) > merged.getOrDefault(id, NativeData.obj()).optDouble("version", -1)) merged.put(id, row);
                }
                JSONArray rows = new JSONArray(); for (JSONObject row : merged.values()) rows.put(row); NativeData.put(freshRecords, kind, rows);
            }
        }
        // Runs even when the user changed, so a record deleted in this session does not come back
        // from a snapshot that still lists it.
        for (Iterator<String> iterator = freshRecords.keys(); iterator.hasNext();) { String kind = iterator.next(); JSONArray retained = new JSONArray(); for (JSONObject row : NativeData.rows(NativeData.array(freshRecords, kind))) if (!deletedRecords.contains(kind + ":" + NativeData.text(row, "id"))) retained.put(row); NativeData.put(freshRecords, kind, retained); }
        NativeData.put(fresh, "records", freshRecords);
    }

    /**
     * Decides whether a local row stays visible under the fresh snapshot's access: owner or scope
     * all sees everything; otherwise the row must be a listed job, that job's customer or
     * property, or carry the job_id of a listed job.
     */
    private boolean snapshotAllows(JSONObject snapshot, String kind, JSONObject row) {
        JSONObject user = NativeData.object(snapshot, "user");
        if ("owner".equals(NativeData.text(user, "role")) || "all".equals(NativeData.text(user, "scope"))) return true;
        for (JSONObject job : NativeData.rows(NativeData.array(NativeData.object(snapshot, "records"), "job"))) {
            if (kind.equals("job") && NativeData.text(row, "id").equals(NativeData.text(job, "id"))) return true;
            if (kind.equals("customer") && NativeData.text(row, "id").equals(NativeData.text(job, "customer_id"))) return true;
            if (kind.equals("property") && NativeData.text(row, "id").equals(NativeData.text(job, "property_id"))) return true;
            if (!NativeData.text(row, "job_id").isEmpty() && NativeData.text(row, "job_id").equals(NativeData.text(job, "id"))) return true;
        }
        return false;
    }
    synchronized void setStaySignedIn(boolean staySignedIn) throws Exception {
        JSONObject next = NativeData.copy(state); NativeData.put(next, "stay_signed_in", staySignedIn); commit(next);
    }

    /**
     * Ends the session while keeping queued work, drafts and backups: cancels any transfer, clears
     * the cookie and stay-signed-in, and expires the snapshot so available, allows and records
     * shut everything until the next sign-in.
     */
    synchronized void revoke() throws Exception {
        authenticated = false; transfers.cancel();
        JSONObject next = NativeData.copy(state); NativeData.put(next, "cookie", ""); NativeData.put(next, "stay_signed_in", false);
        JSONObject snapshot = NativeData.object(next, "snapshot"); NativeData.put(snapshot, "offline_expires_at", 0); NativeData.put(next, "snapshot", snapshot); commit(next);
        api.cookie = ""; api.csrf = ""; authenticated = false;
    }

    /**
     * Runs sync on the network executor only while connected and the snapshot is valid; failures
     * become a notice, and a sync already running makes the new task return at once.
     */
    void uploadSoon() { if (authenticated && available()) network.execute(() -> { try { sync(); } catch (Exception ignored) { notice = "Saved work will retry when connected."; } }); }

    /**
     * The remembered photo job is returned only while it is still among the visible jobs, resolved
     * to its server id; otherwise empty.
     */
    synchronized String photoJob() { String id = resolve(NativeData.text(state, "photo_job_id")); for (JSONObject job : records("job")) if (NativeData.text(job, "id").equals(id)) return id; return ""; }

    /**
     * An empty id clears the remembered job; any other id must resolve to a job the user can see.
     */
    synchronized void rememberPhotoJob(String jobId) throws Exception {
        String id = resolve(jobId); boolean authorized = id.isEmpty();
        for (JSONObject job : records("job")) if (NativeData.text(job, "id").equals(id)) authorized = true;
        if (!authorized) throw new Exception("Choose a job available to your account.");
        JSONObject next = NativeData.copy(state); NativeData.put(next, "photo_job_id", id); commit(next);
    }

    synchronized void beginCapture(JSONObject capture) throws Exception { JSONObject next = NativeData.copy(state); NativeData.put(next, "capture", capture); commit(next); }

    synchronized void finishCapture(String id) throws Exception {
        // Clears the capture only when the id matches, so finishing an old capture cannot erase a
        // newer one.
        if (!NativeData.text(NativeData.object(state, "capture"), "id").equals(id)) return; JSONObject next = NativeData.copy(state); next.remove("capture"); commit(next);
    }

    /**
     * Drains the queue one item at a time while the same user stays connected and the snapshot is
     * valid; each item is tried at most once per run, except one retry after a csrf refresh.
     */
    void sync() throws Exception {
        // Returns at once when offline, expired, or when another sync holds the flag.
        if (!authenticated || !available() || !syncRunning.compareAndSet(false, true)) return;
        try {
            String userId = NativeData.text(state(), "user_id"); Set<String> attempted = new HashSet<>();
            boolean reconnected = false;
            // Re-checked on every pass, so a revoke, expiry or account switch stops the loop
            // between items.
            while (authenticated && available() && userId.equals(NativeData.text(state(), "user_id"))) {
                JSONObject item = null;
                // Uploads go last; while a priority job is set, only its prerequisites are sent.
                List<JSONObject> candidates = NativeData.rows(pending());
                // Sorting on a boolean puts uploads after every other kind, so records exist on
                // the server before files referring to them are sent.
                candidates.sort(Comparator.comparing(current -> NativeData.text(current, "kind").equals("upload")));
                for (JSONObject candidate : candidates) {
                    // An item is eligible when all items it depends on have been sent, it belongs
                    // to the priority job's prerequisites if one is set, it was not tried in this
                    // run, and, for uploads, it has a job.
                    if (NativeSyncControls.dependencies(this, candidate).isEmpty()
                            && (priorityJob.isEmpty() || NativeSyncControls.required(this, priorityJob, false).contains(NativeData.text(candidate, "id")))
                            && !attempted.contains(NativeData.text(candidate, "id"))
                            && (!"upload".equals(NativeData.text(candidate, "kind")) || !NativeData.text(NativeData.object(candidate, "payload"), "job_id").isEmpty())) {
                        item = candidate; break;
                    }
                }
                // Nothing eligible ends the run, leaving failed and blocked items queued.
                if (item == null) return; attempted.add(NativeData.text(item, "id"));
                try {
                    // The item may have been cancelled since the queue was read; inFlight is set
                    // under the lock so cancelUploads sees which transfer to abort.
                    synchronized (this) { if (!pendingContains(NativeData.text(item, "id"))) continue; inFlight = NativeData.text(item, "id"); }
                    JSONObject accepted; String kind = NativeData.text(item, "kind");
                    // The transfer client gets the current session each time, since login or a
                    // csrf refresh may have changed it.
                    transfers.cookie = api.cookie; transfers.csrf = api.csrf; transfers.transport = api.transport;
                    if (kind.equals("action")) accepted = transfers.request("/api/mobile/action", NativeData.obj("request_id", NativeData.text(item, "id"),
                            "action", NativeData.text(item, "action"), "payload", NativeData.object(item, "payload"),
                            "local_id", NativeData.text(item, "local_id"), "previous_request_id", NativeData.text(item, "previous_request_id")));
                    else if (kind.equals("room")) accepted = transfers.request("/api/field/room", NativeData.obj("request_id", NativeData.text(item, "id"),
                            "payload", NativeData.object(item, "payload")));
                    else { if (vault.file(NativeData.text(item, "file_id")).length() > 41943068L)
                            throw new Exception("This video is retained on this phone but needs a shorter upload copy. Export it from Sync before editing a copy.");
                        accepted = transfers.upload(item, vault.read(NativeData.text(item, "file_id"))); }
                    // Accept only a reply with a server id and a version of at least 1.
                    if (NativeData.text(accepted, "id").isEmpty() || !Double.isFinite(accepted.optDouble("version")) || accepted.optDouble("version") < 1) throw new Exception("The server did not confirm this record. Its original is retained.");
                    synchronized (this) {
                        if (!userId.equals(NativeData.text(state, "user_id"))) break; // Sign-out/account change retains the queue for its owner.
                        // State edits for the accepted item happen in one commit: id mapping,
                        // stored row, draft acknowledgement and queue removal.
                        JSONObject next = NativeData.copy(state); // Commit the server identity before deleting the only prior copy of the payload/file.
                        // Room entries keep their local id inside the payload.
                        String localId = NativeData.text(item, "local_id"); if (localId.isEmpty() && kind.equals("room")) localId = NativeData.text(NativeData.object(item, "payload"), "local_id");
                        // From now on resolve turns the local id into the server id everywhere.
                        JSONObject mappings = NativeData.object(next, "mappings"); if (!localId.isEmpty()) NativeData.put(mappings, localId, NativeData.text(accepted, "id")); NativeData.put(next, "mappings", mappings);
                        JSONObject snapshot = NativeData.object(next, "snapshot"), records = NativeData.object(snapshot, "records");
                        // Uploads are stored as attachments, room items as rooms, actions under
                        // their record_kind.
                        String storeKind = kind.equals("upload") ? "attachment" : (kind.equals("room") ? "room" : NativeData.text(item, "record_kind"));
                        JSONArray stored = new JSONArray();
                        // Any stored row with the server id is replaced by the reply, which goes
                        // at the end of its kind's list.
                        for (JSONObject row : NativeData.rows(NativeData.array(records, storeKind))) if (!NativeData.text(row, "id").equals(NativeData.text(accepted, "id"))) stored.put(row); stored.put(accepted); NativeData.put(records, storeKind, stored); NativeData.put(snapshot, "records", records); NativeData.put(next, "snapshot", snapshot);
                        if (storeKind.equals("estimate")) NativeEstimateDrafts.acknowledged(next, item, accepted);
                        JSONArray remaining = new JSONArray(); for (JSONObject row : NativeData.rows(NativeData.array(next, "pending"))) if (!NativeData.text(row, "id").equals(NativeData.text(item, "id"))) remaining.put(row); NativeData.put(next, "pending", remaining); commit(next);
                    }
                    synchronized (this) {
                        // The stored file is removed only after the commit, and only when no
                        // retained backup still refers to it.
                        boolean fileStillUsed = false;
                        for (JSONObject existing : NativeData.rows(NativeData.array(state, "reviewed_backups"))) if (NativeData.text(existing, "file_id").equals(NativeData.text(item, "file_id"))) fileStillUsed = true;
                        if (!fileStillUsed && !NativeData.text(item, "file_id").isEmpty()) vault.remove(NativeData.text(item, "file_id"));
                        inFlight = "";
                    }
                } catch (Exception error) {
                    // An account switch ends the run; an item removed meanwhile, e.g. by
                    // cancelUploads, is simply skipped.
                    inFlight = ""; if (!userId.equals(NativeData.text(state(), "user_id"))) break; if (!pendingContains(NativeData.text(item, "id"))) continue;
                    // A 403 with code csrf is retried once per run: the session is rechecked, a
                    // new token taken, and the item made eligible again.
                    if (error instanceof NativeAPI.Failure && ((NativeAPI.Failure) error).status == 403 && ((NativeAPI.Failure) error).code.equals("csrf") && !reconnected) {
                        JSONObject me = api.request("/api/me", null); if (!NativeData.text(NativeData.object(me, "user"), "id").equals(NativeData.text(state(), "user_id"))) throw new NativeAPI.Failure(401, "Sign in to the account that saved this work.");
                        api.csrf = NativeData.text(me, "csrf"); attempted.remove(NativeData.text(item, "id")); reconnected = true; continue;
                    }
                    // The error message and status (0 for non-HTTP errors) are saved on the queued
                    // item for display in Sync; the item stays queued.
                    synchronized (this) { JSONObject next = NativeData.copy(state); for (JSONObject row : NativeData.rows(NativeData.array(next, "pending"))) if (NativeData.text(row, "id").equals(NativeData.text(item, "id"))) { NativeData.put(row, "error", error.getMessage()); NativeData.put(row, "status", error instanceof NativeAPI.Failure ? ((NativeAPI.Failure) error).status : 0); } commit(next); }
                    // A 401 revokes and stops the run; the listed client statuses and any 5xx
                    // leave the item failed and move on to the next one.
                    if (error instanceof NativeAPI.Failure) { int status = ((NativeAPI.Failure) error).status; if (status == 401) { revoke(); throw error; } if (Arrays.asList(400, 403, 404, 409, 410, 413, 422).contains(status) || status >= 500) continue; }
                    // Other I/O errors end the run; timeouts and other exceptions move on to the
                    // next item.
                    if (error instanceof IOException && !(error instanceof SocketTimeoutException)) throw error; continue;
                }
            }
        } finally { inFlight = ""; syncRunning.set(false); }
    }

    /**
     * Checks the live queue, so it reflects cancellations and acceptances made since the caller's
     * copy.
     */
    synchronized boolean pendingContains(String id) { for (JSONObject row : NativeData.rows(NativeData.array(state, "pending"))) if (NativeData.text(row, "id").equals(id)) return true; return false; }

    /**
     * Moves the allowed uploads from the queue to retained backups with an explanatory error,
     * keeping their stored files, and aborts the transfer if one of them is in flight.
     */
    synchronized void cancelUploads(Set<String> requestedIds) throws Exception {
        // Narrow the request to the uploads that may be cancelled.
        Set<String> ids = NativeSyncControls.cancellation(this, requestedIds);
        JSONObject next = NativeData.copy(state); JSONArray remaining = new JSONArray(); JSONArray retained = NativeData.array(next, "reviewed_backups");
        for (JSONObject row : NativeData.rows(NativeData.array(next, "pending"))) {
            if (ids.contains(NativeData.text(row, "id"))) { NativeData.put(row, "error", "Upload cancelled; copy retained. A request already received by the server may have completed."); retained.put(row); }
            else remaining.put(row);
        }
        NativeData.put(next, "pending", remaining); NativeData.put(next, "reviewed_backups", retained); commit(next);
        // After the abort, sync's error path finds the item gone from the queue and skips it.
        if (ids.contains(inFlight)) transfers.cancel(); notice = "Uploads cancelled. Copies are retained below.";
    }

    /**
     * Drops one retained copy and deletes its file only when no queued item or remaining backup
     * still uses that file; an unknown id leaves the list and the files unchanged.
     */
    synchronized void removeRetainedCopy(String retainedId) throws Exception {
        JSONObject next = NativeData.copy(state); JSONArray remaining = new JSONArray(); String fileId = "";
        for (JSONObject row : NativeData.rows(NativeData.array(next, "reviewed_backups"))) if (NativeData.text(row, "id").equals(retainedId)) fileId = NativeData.text(row, "file_id"); else remaining.put(row);
        NativeData.put(next, "reviewed_backups", remaining); commit(next);
        boolean referenced = false; for (JSONObject row : NativeData.rows(pending())) if (NativeData.text(row, "file_id").equals(fileId)) referenced = true;
        for (JSONObject row : NativeData.rows(remaining)) if (NativeData.text(row, "file_id").equals(fileId)) referenced = true;
        if (!fileId.isEmpty() && !referenced) vault.remove(fileId);
    }

    /**
     * Moves a draft out of the drafts map into retained backups as an estimate entry without an
     * action name.
     */
    synchronized void retainDraft(String key) throws Exception {
        if (!allows("estimates.manage")) throw new Exception("Estimate permission is required.");
        JSONObject next = NativeData.copy(state), drafts = NativeData.object(next, "drafts"); JSONArray retained = NativeData.array(next, "reviewed_backups");
        retained.put(NativeData.obj("id", NativeData.id(), "kind", "action", "record_kind", "estimate", "payload", NativeData.object(drafts, key)));
        drafts.remove(key); NativeData.put(next, "drafts", drafts); NativeData.put(next, "reviewed_backups", retained); commit(next);
    }

    /**
     * Confirms the saved session still belongs to the saved user and takes a fresh csrf token
     * before writes are sent.
     */
    void connectForWrites() throws Exception { JSONObject session = api.request("/api/me", null); if (!NativeData.text(NativeData.object(session, "user"), "id").equals(NativeData.text(state(), "user_id"))) throw new NativeAPI.Failure(401, "Sign in to the account that saved this work."); api.csrf = NativeData.text(session, "csrf"); authenticated = true; }

    /**
     * Sends everything a job needs before AI estimation: gives that job priority, aborts an upload
     * in flight, waits for a running sync, then syncs and checks that the job and its
     * prerequisites were all accepted.
     */
    void prepareEstimate(String jobId) throws Exception {
        priorityJob = jobId;
        try {
            // Aborting an in-flight upload makes the running sync reach its next item sooner,
            // where the priority filter applies.
            for (JSONObject item : NativeData.rows(pending())) if (NativeData.text(item, "id").equals(inFlight) && NativeData.text(item, "kind").equals("upload")) transfers.cancel();
            // Wait up to 30 seconds for a running sync to finish.
            long deadline = System.currentTimeMillis() + 30_000;
            // Polls every 50 ms; after 30 seconds without the flag clearing, the caller is told
            // the draft is still available.
            while (syncRunning.get()) {
                if (System.currentTimeMillis() > deadline) throw new Exception("Saved records are still uploading. Your estimate draft is available to keep editing.");
                Thread.sleep(50);
            }
            connectForWrites();
            sync();
            // A job id that still resolves to an off_ id means its create was not accepted.
            Set<String> required = NativeSyncControls.required(this, jobId, false); if (resolve(jobId).startsWith("off_")) throw new Exception("The job needs attention before AI can use it. Keep editing the saved draft or review Sync.");
            // Any prerequisite still queued failed in the sync above; its saved error is included
            // in the message.
            for (JSONObject item : NativeData.rows(pending())) if (required.contains(NativeData.text(item, "id"))) throw new Exception("A saved floor plan needs attention before AI can use it. Your draft is retained: " + NativeData.text(item, "error"));
        } finally { priorityJob = ""; uploadSoon(); }
    }
    /**
     * Removes the server-confirmed deletions from the stored snapshot and remembers them so a
     * later refresh does not bring them back.
     */
    synchronized void applyDeletion(JSONObject response) throws Exception {
        JSONObject next = NativeData.copy(state), snapshot = NativeData.object(next, "snapshot"); JSONObject records = NativeData.object(snapshot, "records");
        // The response either lists items under removed or is itself one item with kind and id.
        JSONArray removed = NativeData.array(response, "removed"); if (removed.length() == 0) removed.put(response);
        for (JSONObject item : NativeData.rows(removed)) {
            String kind = NativeData.text(item, "kind"), id = NativeData.text(item, "id"); deletedRecords.add(kind + ":" + id);
            JSONArray retained = new JSONArray(); for (JSONObject row : NativeData.rows(NativeData.array(records, kind))) if (!NativeData.text(row, "id").equals(id)) retained.put(row); NativeData.put(records, kind, retained);
        }
        NativeData.put(snapshot, "records", records); NativeData.put(next, "snapshot", snapshot); commit(next); notice = "Deleted only the selected record. Recovery history is kept.";
    }
    /**
     * Resolves a 409 conflict by rebasing the queued edit on the server's current copy: backs up
     * the original, gives it a new request id and the server's version, and relinks entries that
     * followed it.
     */
    synchronized void reviewed(JSONObject rejected, JSONObject replacement) throws Exception {
        // The replacement must be the server copy of the same record, the user must still be able
        // to edit that module, and the store must be connected.
        if (!authenticated || rejected.optInt("status") != 409 || !NativeData.text(rejected, "kind").equals("action") || !NativeData.text(replacement, "id").equals(resolve(NativeData.text(NativeData.object(rejected, "payload"), "id"))) || !canEdit(module(NativeData.text(rejected, "record_kind")))) throw new Exception("Reconnect and reload this record before reviewing it.");
        JSONObject next = NativeData.copy(state); JSONArray pending = NativeData.array(next, "pending"), retained = NativeData.array(next, "reviewed_backups"); String newRequestId = NativeData.id(); boolean found = false;
        // The rejected entry is backed up, given a new request id and the server version, and
        // loses its own predecessor link and error; an entry linked to the old id is pointed at
        // the new one, e.g. r2 following r1 then follows the new id.
        for (JSONObject item : NativeData.rows(pending)) if (NativeData.text(item, "id").equals(NativeData.text(rejected, "id"))) { retained.put(NativeData.copy(item)); NativeData.put(item, "id", newRequestId); NativeData.put(NativeData.object(item, "payload"), "version", replacement.opt("version")); item.remove("previous_request_id"); item.remove("error"); item.remove("status"); found = true; }
            else if (NativeData.text(item, "previous_request_id").equals(NativeData.text(rejected, "id"))) NativeData.put(item, "previous_request_id", newRequestId);
        if (!found) throw new Exception("This saved edit has already changed. Reload Sync.");
        NativeData.put(next, "reviewed_backups", retained); commit(next);
    }

    /**
     * Replaces the payload of a rejected action the user corrected, keeping the same record: backs
     * up the original, gives the entry a new request id and payload, and relinks entries that
     * followed it.
     */
    synchronized void replaceRejected(String id, JSONObject payload) throws Exception {
        JSONObject next = NativeData.copy(state); JSONArray pending = NativeData.array(next, "pending"), retained = NativeData.array(next, "reviewed_backups"); String newRequestId = NativeData.id(); boolean found = false;
        for (JSONObject item : NativeData.rows(pending)) {
            if (!NativeData.text(item, "id").equals(id)) continue;
            // Only actions rejected with 400, 409 or 422 may be corrected, and only by users who
            // can still edit that module.
            if (!NativeData.text(item, "kind").equals("action") || !Arrays.asList(400, 409, 422).contains(item.optInt("status")) || !canEdit(module(NativeData.text(item, "record_kind")))) throw new Exception("Retry this upload without changing it.");
            if (!NativeData.text(NativeData.object(item, "payload"), "id").equals(NativeData.text(payload, "id"))) throw new Exception("Keep the same record when correcting an upload.");
            retained.put(NativeData.copy(item)); NativeData.put(item, "id", newRequestId); NativeData.put(item, "payload", NativeData.copy(payload)); item.remove("error"); item.remove("status"); found = true;
        }
        if (!found) throw new Exception("This upload changed. Reopen Sync.");
        // Entries that followed the old request id follow the new one, so dependency checks in
        // sync still find their predecessor.
        for (JSONObject item : NativeData.rows(pending)) if (NativeData.text(item, "previous_request_id").equals(id)) NativeData.put(item, "previous_request_id", newRequestId);
        NativeData.put(next, "reviewed_backups", retained); NativeData.put(next, "pending", pending); commit(next);
    }

    /**
     * Gives a queued upload without a job the chosen job, which also becomes the remembered photo
     * job; the upload then becomes eligible for sync.
     */
    synchronized void assignPhoto(String id, String jobId) throws Exception {
        // rememberPhotoJob validates and commits first, so the copy taken here already contains
        // the remembered job.
        rememberPhotoJob(jobId); JSONObject next = NativeData.copy(state);
        for (JSONObject item : NativeData.rows(NativeData.array(next, "pending"))) if (id.equals(NativeData.text(item, "id"))) {
            // An upload that already has a job is never moved to another one.
            if (!NativeData.text(NativeData.object(item, "payload"), "job_id").isEmpty()) throw new Exception("This photo already has an upload reference.");
            NativeData.put(NativeData.object(item, "payload"), "job_id", resolve(jobId));
        }
        commit(next); uploadSoon();
    }

    /**
     * Saves a form draft under its key, carrying over submission lineage and acknowledgement
     * fields a recreated form may have lost, and tracks when its content last changed.
     */
    synchronized void draft(String key, JSONObject values) throws Exception {
        // Estimate and room drafts need their manage permission; any draft needs an unexpired
        // snapshot.
        if (!available() || key.startsWith("estimate_") && !allows("estimates.manage") || key.startsWith("room_") && !allows("rooms.manage")) throw new Exception("Sign in with permission to save this draft. Existing saved work is retained.");
        JSONObject next = NativeData.copy(state), drafts = NativeData.object(next, "drafts"), existing = NativeData.object(drafts, key), replacement = NativeData.copy(values);
        // Keep the offline identity and edit baseline outside a recreated form.
        boolean retryLineageChanged = !NativeData.text(existing, "_last_request_id").isEmpty() && !NativeData.text(existing, "_last_request_id").equals(NativeData.text(replacement, "_last_request_id"));
        for (String field : new String[]{"_submitted_id", "_submitted_signature", "_last_request_id", "_draft_format"}) if (existing.has(field) && (retryLineageChanged || !replacement.has(field))) NativeData.put(replacement, field, existing.opt(field));
        if (key.startsWith("estimate_")) {
            // Carry acknowledgement fields only when the saved draft is not older than this copy,
            // and keep the saved identity and version when the acknowledged draft is newer.
            for (String field : new String[]{"_ack_request_id", "_acknowledged_signature", "_synced_at"}) if (existing.has(field) && existing.optLong("version") >= replacement.optLong("version")) NativeData.put(replacement, field, existing.opt(field));
            // When the saved draft was acknowledged at a newer version of the same estimate, the
            // form takes its id and version.
            if (!NativeData.text(existing, "_ack_request_id").isEmpty() && identityMatches(replacement, existing) && existing.optLong("version") > replacement.optLong("version")) { NativeData.put(replacement, "id", NativeData.text(existing, "id")); NativeData.put(replacement, "version", existing.opt("version")); }
            // Local editing time describes the current saved draft, not when an open form
            // started. Keep it stable until a field in this draft changes.
            if (!NativeEstimateFlow.signature(replacement).equals(NativeEstimateFlow.signature(existing))) NativeData.put(replacement, "_edited_at", System.currentTimeMillis());
            else if (existing.has("_edited_at")) NativeData.put(replacement, "_edited_at", existing.opt("_edited_at"));
        }
        NativeData.put(drafts, key, replacement); NativeData.put(next, "drafts", drafts); commit(next);
    }

    /**
     * Two drafts match when NativeEstimateDrafts.identity returns equal strings for them.
     */
    private boolean identityMatches(JSONObject first, JSONObject second) { return NativeEstimateDrafts.identity(this, first).equals(NativeEstimateDrafts.identity(this, second)); }

    synchronized void clearDraft(String key) throws Exception { JSONObject next = NativeData.copy(state), drafts = NativeData.object(next, "drafts"); drafts.remove(key); NativeData.put(next, "drafts", drafts); commit(next); }

    /**
     * Passes ERP requests through the session, caching read operations in the snapshot under a
     * hash of the request so they can be answered while offline.
     */
    JSONObject erp(JSONObject request) throws Exception {
        if (!allows("erpnext.access")) throw new Exception("Your account cannot access ERPNext.");
        // The key is the Base64 SHA-256 of the request's JSON text, so only a request serialised
        // to the same text hits the same cache entry.
        String key = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(request.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        boolean cacheable = Arrays.asList("types", "list", "get", "schema").contains(NativeData.text(request, "operation"));
        JSONObject cached = NativeData.object(NativeData.object(snapshot(), "erp_cache"), key);
        // Offline, only cached read operations can be answered.
        if (!authenticated) {
            if (cacheable && cached.length() > 0) return cached;
            throw new Exception("Open this ERP page once while connected to save it on this phone.");
        }
        // Successful read responses are committed into the snapshot's cache; other operations are
        // never stored.
        try { JSONObject response = api.request("/api/mobile/erp", request); if (cacheable) synchronized (this) { JSONObject next = NativeData.copy(state), snapshot = NativeData.object(next, "snapshot"), cache = NativeData.object(snapshot, "erp_cache"); NativeData.put(cache, key, response); NativeData.put(snapshot, "erp_cache", cache); NativeData.put(next, "snapshot", snapshot); commit(next); } return response; }
        catch (Exception error) { if (cacheable && cached.length() > 0 && !(error instanceof NativeAPI.Failure && ((NativeAPI.Failure) error).status < 500)) return cached; throw error; }
    }
}
