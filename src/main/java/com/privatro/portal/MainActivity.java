/*
 * Runs the whole app inside one activity, where each page is a Runnable that rebuilds the shared
 * content layout and navigation is a stack of those runnables. onCreate opens the saved store on a
 * background executor, then start picks migration, automatic resume, device-credential unlock or
 * sign-in. Once unlocked, a 30-second main-thread loop and the unlock paths call reconnect, which
 * refreshes the store on the network executor and then re-renders, locks or returns home. work
 * runs blocking steps off the UI thread and posts either completion or an error dialog back.
 * onActivityResult handles credential, picker and save-document results by request code.
 */
package com.privatro.portal;

import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * design and nav receive this activity at field initialization. media is assigned in onCreate,
     * and store is only assigned after the background open finishes, so code that can run earlier
     * checks store for null.
     */
    final NativeDesign design = new NativeDesign(this);
    final NativeNavigation nav = new NativeNavigation(this);
    NativeStore store;
    NativeMedia media;
    NativeEstimateAssistant estimateAssistant;
    LinearLayout content;
    /**
     * current rebuilds the visible page and is rerun on configuration changes, after online
     * actions and by reconnect. history holds earlier pages: go pushes onto it and back pops from
     * it.
     */
    Runnable current;
    final Deque<Runnable> history = new ArrayDeque<>();
    /**
     * These point at the sign-in fields only while that page is live. Request 32 fills them, and
     * they are set back to null after a successful sign-in.
     */
    EditText loginEmail, loginPassword;
    /**
     * Carries downloaded document bytes from the background download to openBytes, and from
     * openBytes' fallback to the save-document result under request 44.
     */
    byte[] exportBytes;
    boolean unlocked = false;
    /**
     * Set while a refresh is in flight so reconnect does not start a second one; it is cleared on
     * the UI thread when the refresh ends.
     */
    private boolean refreshing = false;
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Posted in onResume and removed in onPause. It reposts itself whether or not the workspace is
     * unlocked, so refreshing starts on the next tick after unlocking.
     */
    private final Runnable refreshLoop = new Runnable() {
        @Override public void run() {
            if (unlocked) reconnect();
            timer.postDelayed(this, 30000);
        }
    };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(Color.rgb(16, 39, 64));
        getWindow().setNavigationBarColor(Color.WHITE);
        media = new NativeMedia(this);
        // Back presses go to back(), which pops history or moves the task to the background.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) { @Override public void handleOnBackPressed() { back(); } });
        // A placeholder page stays visible while the store opens off the main thread.
        screen("Privatro");
        say("Opening saved workspace…");
        // store is assigned on the io executor. schedule and start are posted to the UI thread
        // only after the open succeeds; if it fails, an error dialog is shown and start never
        // runs.
        NativeStore.io.execute(() -> {
            try {
                store = NativeStore.open(this);
                runOnUiThread(() -> { NativeSyncService.schedule(this); start(); });
            } catch (Exception e) { runOnUiThread(() -> error(e)); }
        });
    }

    void start() {
        // The order matters: migration comes first, then an automatic resume when stay_signed_in
        // is stored and a session cookie exists, then offline unlock if saved data is available,
        // and otherwise sign-in.
        if (NativeMigration.needed(this, store)) migration();
        else if (store.available() && store.state().optBoolean("stay_signed_in") && !store.api.cookie.isEmpty()) {
            // Same resume sequence as after sign-in and after unlock result 31. Unlike those
            // paths, history is not cleared here.
            unlocked = true; nav.resume(); media.recover(); handleLink(); reconnect();
        }
        else if (store.available()) {
            screen("Unlock workspace");
            say("Your saved jobs and changes are on this phone. A connection is not needed to open them.");
            primary("Unlock saved workspace", () -> {
                KeyguardManager keys = getSystemService(KeyguardManager.class);
                Intent unlock = keys.createConfirmDeviceCredentialIntent("Privatro", "Open your saved workspace");
                // createConfirmDeviceCredentialIntent returns null when the device has no secure
                // lock screen, so the user is told to set one instead.
                if (unlock == null) message("Set a screen lock in Android Settings to unlock saved work offline, or sign in online.");
                else startActivityForResult(unlock, 31);
            });
            button("Sign in online", this::login);
        } else login();
    }

    void migration() {
        screen("Keep your saved work");
        say("Import photos and rooms saved by the previous app. Enter the saved account password or offline device passcode. Original files stay on this phone.");
        EditText password = input("Saved password or device passcode", "", true);
        // The password is passed as a char array to migrate on the io thread. When it succeeds,
        // start runs again to choose the next page.
        button("Import saved workspace", () -> work(() -> NativeMigration.migrate(this, store, password.getText().toString().toCharArray()), this::start));
    }

    void login() {
        // With current null, the sign-in page is not pushed by go, and it is not rebuilt on
        // configuration change or by reconnect.
        current = null; screen("Sign in to Privatro");
        say("Sign in once with service to save your workspace. Choose Stay signed in to open saved work without entering your password again.");
        // The email is prefilled from stored state when a store exists.
        EditText email = input("Email", store == null ? "" : NativeData.text(store.state(), "email"), false);
        email.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText password = input("Password", "", true);
        // The autofill hint APIs exist only from Android O onward.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            email.setAutofillHints(android.view.View.AUTOFILL_HINT_USERNAME);
            password.setAutofillHints(android.view.View.AUTOFILL_HINT_PASSWORD);
            email.setImportantForAutofill(android.view.View.IMPORTANT_FOR_AUTOFILL_YES);
            password.setImportantForAutofill(android.view.View.IMPORTANT_FOR_AUTOFILL_YES);
        }
        CheckBox stay = new CheckBox(this); stay.setText("Stay signed in on this phone"); stay.setChecked(true); content.addView(stay);
        // Starts checked when a saved password is already stored.
        CheckBox savePassword = new CheckBox(this); savePassword.setText("Save password securely on this phone"); savePassword.setChecked(!NativeData.text(store.state(), "saved_password").isEmpty()); content.addView(savePassword);
        loginEmail = email; loginPassword = password;
        // Shown only when a saved password exists. After a successful device-credential check,
        // request 32 copies the stored email and password into the fields.
        if (!NativeData.text(store.state(), "saved_password").isEmpty()) button("Use saved password", () -> {
            KeyguardManager keys = getSystemService(KeyguardManager.class);
            Intent unlock = keys.createConfirmDeviceCredentialIntent("Privatro", "Fill your saved password");
            if (unlock == null) message("Set a device screen lock to use saved passwords."); else startActivityForResult(unlock, 32);
        });
        say("Saved passwords are encrypted. Your device screen lock is required to fill them.");
        // store.login runs on the io thread with both checkbox choices. The block below runs on
        // the UI thread only if it returns without throwing.
        primary("Sign in", () -> work(() -> store.login(email.getText().toString(), password.getText().toString(), stay.isChecked(), savePassword.isChecked()), () -> {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                android.view.autofill.AutofillManager manager = getSystemService(android.view.autofill.AutofillManager.class);
                // commit tells the autofill framework that the form was submitted, so it can offer
                // to save the credentials.
                if (manager != null) manager.commit();
            }
            // Clearing history drops pages stacked before sign-in, so back cannot return to them.
            // The field references are released before the shared resume sequence runs.
            password.setText(""); loginEmail = null; loginPassword = null; unlocked = true; history.clear(); nav.resume(); media.recover(); handleLink(); reconnect();
        }));
        if (store != null && store.available()) button("Open saved workspace", this::start);
    }

    void home() { design.home(); }
    void more() { design.more(); }

    /**
     * An empty field means an unfiltered list. Jobs, estimates and unfiltered appointments go to
     * dedicated screens and return before current is set here.
     */
    void list(JSONObject module, String field, String value) {
        String kind = NativeData.text(module, "id");
        if (kind.equals("job")) { NativeWorkspace.jobs(this, field, value); return; }
        if (kind.equals("appointment") && field.isEmpty()) { NativeWorkspace.agenda(this); return; }
        if (kind.equals("estimate")) { NativeEstimates.show(this, field, value); return; }
        current = () -> list(module, field, value);
        screen(NativeData.text(module, "title"));
        // This key, for example "list:room:job_id:j1", is shared by nav.mark, the saved search
        // text and the saved page limit.
        nav.mark("list:" + kind + ":" + field + ":" + value);
        // The filter value becomes the customer or property for the new job. For example, field
        // "property_id" with value "p1" gives NativeJobStart(this, "", "p1").
        if (java.util.Arrays.asList("customer","property","job","room","estimate").contains(kind) && store.canEdit(store.module("job")))
            button("Start a job", () -> go(() -> new NativeJobStart(this, field.equals("customer_id") ? value : "", field.equals("property_id") ? value : "").show()));
        // The add button is skipped for job, work_order, attachment and receipt. A filtered list
        // prefills the new record, for example obj("customer_id", value).
        if (store.canEdit(module) && !java.util.Arrays.asList("job","work_order","attachment","receipt").contains(kind)) button(design.addLabel(kind), () -> create(kind, field.isEmpty() ? NativeData.obj() : NativeData.obj(field, value)));
        if (kind.equals("appointment")) NativeManagement.personalEvents(this, NativeData.object(NativeData.object(store.snapshot(), "native_data"), "calendar"));
        if (kind.equals("attachment")) button("Take photos / photo inbox", () -> go(() -> media.show(field.equals("job_id") ? value : "", "")));
        String key = "list:" + kind + ":" + field + ":" + value;
        EditText search = input("Search " + NativeData.text(module, "title").toLowerCase(), nav.searches.getOrDefault(key, ""), false);
        final LinearLayout rows = new LinearLayout(this); rows.setOrientation(LinearLayout.VERTICAL); this.content.addView(rows);
        // The page size sits in a one-element array so the lambdas can change it. It starts from
        // the saved limit for this key, or 80 by default.
        final int[] limit = new int[] { Integer.parseInt(nav.filters.getOrDefault("limit:" + key, "80")) };
        final Runnable[] reload = new Runnable[1];
        // Only rows is rebuilt, so the search field above it stays in place while the user types.
        reload[0] = () -> {
            rows.removeAllViews();
            String query = search.getText().toString().toLowerCase(Locale.ROOT);
            nav.searches.put(key, query);
            int shown = 0;
            for (JSONObject item : store.records(kind))
                if ((field.isEmpty() || store.resolve(value).equals(NativeData.text(item, field)))
                        && (NativeData.title(item) + " " + NativeData.text(item, "description") + " " + NativeData.text(item, "code")).toLowerCase(Locale.ROOT).contains(query)) {
                    // Every match is counted but only the first limit are drawn. For example, 200
                    // matches with limit 80 draws 80 rows, and the button reads "Show more · 200
                    // matching records".
                    if (++shown > limit[0]) continue;
                    design.record(rows, kind, item, () -> go(() -> detail(kind, item)));
                }
            if (shown == 0) {
                // content is swapped for a moment so NativeWorkspace.empty adds its views into
                // rows, then the real content is restored.
                LinearLayout old = content; content = rows; NativeWorkspace.empty(this, kind, query); content = old;
            }
            if (shown > limit[0]) {
                Button more = new Button(this); more.setAllCaps(false); more.setText("Show more · " + shown + " matching records");
                // Each tap adds 80 (80, 160, 240…) and saves the new limit so the list comes back
                // at the same length.
                more.setOnClickListener(view -> { limit[0] += 80; nav.filters.put("limit:" + key, String.valueOf(limit[0])); reload[0].run(); });
                rows.addView(more);
            }
        };
        // Editing the search resets the page to 80 rows before filtering again.
        changed(search, () -> { limit[0] = 80; nav.filters.put("limit:" + key, String.valueOf(limit[0])); reload[0].run(); });
        reload[0].run();
        // Scroll position is restored only after the rows exist.
        nav.restorePosition();
    }

    void detail(String kind, JSONObject record) {
        // Denied permission or a record that can no longer be found shows a dead-end page. current
        // is not updated in that case.
        if (!store.allows(NativeData.text(store.module(kind), "permission")) || NativeJobStart.find(store, kind, NativeData.text(record, "id")) == null) {
            screen("Record unavailable"); say("This record is unavailable or outside your current access. Reconnect to refresh your workspace."); return;
        }
        if (kind.equals("job")) { NativeWorkspace.job(this, NativeData.text(record, "id")); return; }
        // The record is looked up again by its resolved id, and the last stored copy that matches
        // replaces the passed one. If none matches, the passed copy is kept.
        JSONObject match = record; for (JSONObject candidate : store.records(kind)) if (NativeData.text(candidate, "id").equals(store.resolve(NativeData.text(record, "id")))) match = candidate;
        JSONObject item = match;
        // current keeps the original record, so rerunning the page repeats the lookup and picks up
        // a refreshed copy.
        current = () -> detail(kind, record);
        if (kind.equals("room")) { new NativeRoomEditor(this, item).show(); return; }
        if (kind.equals("estimate")) { NativeEstimates.detail(this, item); return; }
        screen(NativeData.title(item));
        if (item.optBoolean("pending")) say("Saved on this phone · waiting to sync");
        // From a customer, its id becomes the job's customer. From a property, its customer_id and
        // its own id are passed.
        if (java.util.Arrays.asList("customer","property").contains(kind) && store.canEdit(store.module("job"))) button("Start a job", () -> go(() -> new NativeJobStart(this, kind.equals("customer") ? NativeData.text(item, "id") : NativeData.text(item, "customer_id"), kind.equals("property") ? NativeData.text(item, "id") : "").show()));
        if (kind.equals("customer"))
            button("Properties", () -> go(() -> list(store.module("property"), "customer_id", NativeData.text(item, "id"))));
        if (kind.equals("property"))
            button("Jobs & inspections", () -> go(() -> list(store.module("job"), "property_id", NativeData.text(item, "id"))));
        if (kind.equals("job")) {
            button("Floor plan → estimate", () -> go(() -> NativeJobStart.floorPlan(this, NativeData.text(item, "id"))));
            for (String related : new String[] {"room", "estimate", "work_order", "appointment", "attachment", "message"})
                if (store.allows(NativeData.text(store.module(related), "permission")))
                    button(NativeData.text(store.module(related), "title"), () -> go(() -> list(store.module(related), "job_id", NativeData.text(item, "id"))));
            if (store.allows("files")) button("Take photos or videos", () -> go(() -> media.show(NativeData.text(item, "id"), "")));
            if (store.allows("rooms.manage"))
                button("Create room plan", () -> create("room", NativeData.obj("job_id", NativeData.text(item, "id"))));
        }
        // Edit is offered for any editable kind except invoice, work_order, attachment and
        // message.
        if (store.canEdit(store.module(kind)) && !java.util.Arrays.asList("invoice", "work_order", "attachment", "message").contains(kind)) button("Edit", () -> create(kind, item));
        // Work orders are drawn by NativeDocuments and skip the generic field listing below.
        if (kind.equals("work_order")) { NativeDocuments.workOrder(this, item); return; }
        showRecord(item);
        // Hidden for records still waiting to sync. The download runs on the io thread into
        // exportBytes, then openBytes names it: attachments keep their filename and mime type
        // (octet-stream when absent), other kinds use the title plus ".pdf".
        if (java.util.Arrays.asList("estimate", "invoice", "receipt", "attachment").contains(kind) && !item.optBoolean("pending")) button("Open document", () -> work(() -> { requireOnline(); exportBytes = store.api.send("/api/download/" + kind + "/" + NativeData.text(item, "id"), "GET", null, null, null); }, () -> openBytes(kind.equals("attachment") ? NativeData.text(item, "filename") : NativeData.title(item) + ".pdf", kind.equals("attachment") ? item.optString("mime", "application/octet-stream") : "application/pdf", exportBytes)));
        NativeDocuments.actions(this, kind, item);
        NativeRecordActions.deleteButton(this, kind, item);
    }

    void create(String kind, JSONObject initial) {
        if (!store.canEdit(store.module(kind))) { message("Your account cannot edit this record."); return; }
        // A room without a job_id first asks the user to choose a job, then calls create again
        // with obj("job_id", id), which reaches the editor branch.
        if (kind.equals("room")) { if (NativeData.text(initial, "job_id").isEmpty()) chooseRecord("job", item -> create(kind, NativeData.obj("job_id", NativeData.text(item, "id")))); else go(() -> new NativeRoomEditor(this, initial).show()); return; }
        if (kind.equals("estimate")) { go(() -> new NativeEstimateEditor(this, initial).show()); return; }
        if (kind.equals("invoice")) { NativeDocuments.invoice(this); return; }
        JSONObject module = store.module(kind);
        if (!store.canEdit(module)) { message("Your account cannot edit this record."); return; }
        // The form hands its payload here. Modules marked online are sent at once, which requires
        // a signed-in session and is followed by a refresh; all other modules are queued in the
        // store for later sync.
        go(() -> new NativeForm(this, module, initial, payload -> {
            if (module.optBoolean("online")) {
                requireOnline();
                store.api.action(NativeData.text(module, "save"), payload);
                store.refresh();
            }
            else store.queue(kind, NativeData.text(module, "save"), payload);
        }).show());
    }

    void syncPage() { NativeSyncControls.show(this); }
    /**
     * The lookup runs on the io thread, so it builds its UI inside runOnUiThread and passes an
     * empty done callback.
     */
    void reviewConflict(JSONObject conflict) { work(() -> {
        store.refresh(); requireOnline(); JSONObject canonical = null;
        // Finds the current record of the conflict's kind whose id equals the resolved id from the
        // saved payload.
        for (JSONObject candidate : NativeData.rows(NativeData.array(NativeData.object(store.snapshot(), "records"), NativeData.text(conflict, "record_kind"))))
            if (NativeData.text(candidate, "id").equals(store.resolve(NativeData.text(NativeData.object(conflict, "payload"), "id")))) canonical = candidate;
        // Thrown messages reach the user through work's error dialog.
        if (canonical == null) throw new Exception("This record is no longer available. Keep your saved copy and contact the office.");
        JSONObject office = canonical;
        runOnUiThread(() -> go(() -> {
            screen("Review conflicting edit"); say("Compare both copies. Your original edit is retained on this phone."); say("Your saved edit"); showRecord(NativeData.object(conflict, "payload"));
            say("Current office record"); showRecord(office);
            // Applying sends both the saved conflict and the office copy to store.reviewed, then
            // goes back and refreshes.
            button("Apply my saved edit to this version", () -> new android.app.AlertDialog.Builder(this).setTitle("Apply reviewed edit?").setNegativeButton("Cancel", null)
                .setPositiveButton("Apply", (dialog, which) -> work(() -> store.reviewed(conflict, office), () -> { back(); reconnect(); })).show());
        }));
    }, () -> {}); }

    void management(JSONObject section) { NativeManagement.section(this, section); }
    void profile() { NativeManagement.profile(this); }
    void reviews() { NativeManagement.reviews(this); }

    void reconnect() {
        // Nothing happens before the store opens, while a refresh is in flight, or when there is
        // no session cookie.
        if (store == null || refreshing || store.api.cookie.isEmpty()) return;
        // The access fingerprint is captured before the refresh so a change in access can be
        // detected afterward.
        refreshing = true; String fingerprint = store.accessFingerprint();
        NativeStore.network.execute(() -> {
            try { store.refresh(); }
            catch (Exception ignored) {}
            finally { runOnUiThread(() -> { refreshing = false; if (unlocked && store.authenticated) NativeNotifications.refresh(this); if (!store.available() && unlocked) { unlocked = false; nav.clear(); login(); } else if (!fingerprint.equals(store.accessFingerprint())) { nav.clear(); history.clear(); home(); } else if (content != null && java.util.Arrays.asList("sync","estimates").contains(content.getTag()) && current != null) { nav.capture(); current.run(); nav.restorePosition(); } }); }
        });
    }

    /**
     * Called inside work actions, so its message appears in the error dialog.
     */
    void requireOnline() throws Exception { if (!store.authenticated) throw new Exception("Connect and sign in to complete this action. Saved work remains on this phone."); }

    void onlineButton(String label, String action, JSONObject data) {
        // The button is enabled according to store.authenticated when the page is built. After
        // confirming, the action runs, the store refreshes and the current page is rebuilt.
        button(label, () -> new android.app.AlertDialog.Builder(this).setTitle(label + "?").setMessage("Apply this action to the connected suite?")
            .setNegativeButton("Cancel", null).setPositiveButton("Confirm", (dialog, which) -> work(() -> { requireOnline(); store.api.action(action, data); store.refresh(); }, () -> { if (current != null) current.run(); })).show()).setEnabled(store.authenticated);
    }

    void chooseRecord(String kind, Choice choice) {
        List<JSONObject> items = store.records(kind);
        // Titles are drawn from the same list that the tapped index is read back from.
        new android.app.AlertDialog.Builder(this).setTitle("Choose " + kind.replace('_', ' '))
            .setItems(items.stream().map(NativeData::title).toArray(String[]::new), (dialog, index) -> choice.selected(items.get(index)))
            .setNegativeButton("Cancel", null).show();
    }

    void screen(String title) { design.screen(title); }
    TextView say(String text) { return design.say(text); }
    TextView section(String text) { return design.section(text); }
    Button button(String text, Runnable action) { return design.button(text, action); }
    Button primary(String text, Runnable action) { return design.button(text, NativeDesign.Action.PRIMARY, action); }
    Button quiet(String text, Runnable action) { return design.button(text, NativeDesign.Action.QUIET, action); }
    Button destructive(String text, Runnable action) { return design.button(text, NativeDesign.Action.DESTRUCTIVE, action); }
    EditText input(String hint, String value, boolean password) { return design.input(hint, value, password); }

    /**
     * update runs on every text change, via onTextChanged.
     */
    static void changed(EditText field, Runnable update) { field.addTextChangedListener(new TextWatcher(){ public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){update.run();} public void afterTextChanged(android.text.Editable e){} }); }
    /**
     * With no history, the task moves to the background rather than finishing. Otherwise the
     * popped page becomes current and is rebuilt.
     */
    void back() { if (history.isEmpty()) moveTaskToBack(true); else { current = history.pop(); current.run(); } }
    /**
     * The page being left is pushed in the form returned by nav.remembered. When current is null,
     * as on the sign-in page, nothing is pushed.
     */
    void go(Runnable action) { if (current != null) history.push(nav.remembered(current)); current = action; action.run(); }
    interface Work { void run() throws Exception; }
    interface Choice { void selected(JSONObject item); }
    /**
     * done is posted only when the action returns normally. Any exception becomes an error dialog
     * on the UI thread.
     */
    void work(Work action, Runnable done) { NativeStore.io.execute(() -> { try { action.run(); runOnUiThread(done); } catch (Exception e) { runOnUiThread(() -> error(e)); } }); }
    static final String UNFINISHED = "The action could not finish. Saved work is retained.";
    /**
     * An exception without a message shows UNFINISHED.
     */
    void error(Exception e) { new android.app.AlertDialog.Builder(this).setTitle("Needs attention").setMessage(e.getMessage() == null ? UNFINISHED : e.getMessage()).setPositiveButton("OK", null).show(); }
    void message(String text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }

    void showRecord(JSONObject item) {
        // Internal keys, and every field ending in "_id", are left out of the listing.
        java.util.Set<String> hidden = new java.util.HashSet<>(java.util.Arrays.asList("id", "version", "pdf_blob", "blob_id", "offline_pdf", "fingerprint", "source_fingerprint", "customer_snapshot", "property_snapshot", "job_snapshot", "rooms_snapshot", "brand"));
        for (Iterator<String> fields = item.keys(); fields.hasNext();) {
            String field = fields.next(); if (hidden.contains(field) || field.endsWith("_id")) continue; Object value = item.opt(field);
            // Nested objects get a label line and are listed recursively. In arrays, object
            // elements recurse and other elements print with the field's label.
            if (value instanceof JSONObject) { say(NativeData.label(field)); showRecord((JSONObject) value); }
            else if (value instanceof JSONArray) { for (Object child : toList((JSONArray)value)) if (child instanceof JSONObject) showRecord((JSONObject)child); else say(NativeData.label(field) + ": " + child); }
            else if (value != null && value != JSONObject.NULL) say(NativeData.label(field) + ": " + (field.endsWith("_cents") ? String.format(Locale.US, "$%.2f", item.optDouble(field)/100.0) : value));
        }
    }

    static List<Object> toList(JSONArray array) { List<Object> out = new ArrayList<>(); for(int i=0;i<array.length();i++) out.add(array.opt(i)); return out; }

    /**
     * The file is written under the cache "documents" folder and shared through FileProvider with
     * a read grant. If no app can view it, the bytes are kept and a save location is requested
     * instead.
     */
    void openBytes(String filename, String mime, byte[] bytes) {
        try {
            File directory = new File(getCacheDir(), "documents");
            if (!directory.isDirectory() && !directory.mkdirs()) throw new java.io.IOException("Storage is unavailable.");
            // Characters outside letters, digits, dot, underscore and hyphen become underscores,
            // so "Estimate #12.pdf" is saved as "Estimate__12.pdf".
            File file = new File(directory, filename.replaceAll("[^A-Za-z0-9._-]", "_"));
            try (FileOutputStream output = new FileOutputStream(file)) { output.write(bytes); }
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (ActivityNotFoundException e) { exportBytes = bytes; export(filename); }
        catch (Exception e) { error(e); }
    }

    /**
     * Request 44 writes exportBytes to the location the user chooses.
     */
    void export(String filename) {
        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/octet-stream").putExtra(Intent.EXTRA_TITLE, filename), 44);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        // Request codes are checked one by one and more than one branch can run; every result is
        // also passed to media.result.
        super.onActivityResult(request, result, data);
        // Fields are filled only if the sign-in page that set them is still live.
        if (request == 32 && result == RESULT_OK && loginEmail != null && loginPassword != null) {
            loginEmail.setText(NativeData.text(store.state(), "email"));
            loginPassword.setText(NativeData.text(store.state(), "saved_password"));
        }
        // A confirmed device credential unlocks the app and runs the resume sequence with an empty
        // history.
        if (request == 31 && result == RESULT_OK) { unlocked = true; history.clear(); nav.resume(); media.recover(); handleLink(); reconnect(); }
        media.result(request, result, data);
        // A picked file goes to the estimate assistant only when one is set.
        if (request == 45 && result == RESULT_OK && data != null && data.getData() != null && estimateAssistant != null) estimateAssistant.importFile(data.getData());
        if (result == RESULT_OK && request == 44 && data != null && data.getData() != null && exportBytes != null) {
            // The bytes are copied into a local before the background write. A null output stream
            // throws an IOException with no message, so the dialog shows UNFINISHED.
            byte[] bytes = exportBytes;
            work(() -> { try (OutputStream output = getContentResolver().openOutputStream(data.getData())) { if (output == null) throw new java.io.IOException(); output.write(bytes); } }, () -> message("Backup exported. Saved work remains in the app."));
        }
    }

    void handleLink() {
        // Links wait until the workspace is unlocked and the store is available. Each unlock path
        // calls this again.
        if (!unlocked || store == null || !store.available()) return;
        Intent intent = getIntent(); if (intent == null) return;
        if ("PRIVATRO_RECORD".equals(intent.getAction())) {
            String kind = intent.getStringExtra("record_kind"), id = intent.getStringExtra("record_id");
            String notification = intent.getStringExtra("notification_id");
            // Clearing the action stops an incomplete link from being handled again.
            if (!ReminderLink.valid(kind, id, notification)) { intent.setAction(null); message("This reminder link is incomplete."); return; }
            // The link is checked against the server's notification list, and any one matching
            // entry is enough. The action is cleared and the record opened only after this check
            // succeeds.
            work(() -> { store.refresh(); requireOnline(); boolean available = false;
                for (JSONObject candidate : NativeData.rows(NativeData.array(store.api.action("notification.list", NativeData.obj()), "notifications")))
                    available |= ReminderLink.matches(kind, id, notification, NativeData.text(candidate, "kind"), NativeData.text(candidate, "record_id"), NativeData.text(candidate, "id"));
                if (!available) throw new Exception("This reminder is no longer available to your account."); }, () -> { intent.setAction(null); NativeWorkspace.open(this, kind, id); });
        } else if ("PRIVATRO_REVIEW".equals(intent.getAction())) { intent.setAction(null);
            if (store.allows("employees.review")) go(this::reviews);
        }
    }

    /**
     * setIntent makes handleLink read the new intent instead of the one that started the activity.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); handleLink(); }
    /**
     * The current page is rebuilt for the new configuration, and its scroll position is captured
     * before and restored after.
     */
    @Override public void onConfigurationChanged(Configuration values) { super.onConfigurationChanged(values); if (current != null) { nav.capture(); current.run(); nav.restorePosition(); } }
    /**
     * Navigation state is saved and the refresh loop stopped while the activity is paused.
     */
    @Override protected void onPause() { nav.persist(); super.onPause(); timer.removeCallbacks(refreshLoop); }
    @Override protected void onResume() { super.onResume();
        // If the saved workspace disappeared while unlocked, the app locks and start chooses
        // again. The first refresh tick comes 30 seconds after resuming.
        if (store != null && unlocked && !store.available()) { unlocked = false; nav.clear(); history.clear(); start(); }
        timer.postDelayed(refreshLoop, 30000);
    }
}
