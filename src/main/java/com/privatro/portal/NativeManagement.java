/*
 * Builds the app's native management screens: account and profile settings, personal and Google
 * Calendar entries, photo pickers, schema-driven management sections, AI draft reviews and ERP
 * document browsing. Screens are drawn with MainActivity helpers such as screen, say and button,
 * and a button usually pushes a further screen through a.go. Network calls run in the first
 * runnable given to a.work, and view changes are posted back with runOnUiThread or made in the
 * second runnable. Forms come from the store's schema and open through formButton, which submits
 * NativeForm values and then refreshes the store. Several screens store themselves in a.current so
 * they can be rebuilt.
 */
package com.privatro.portal;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeManagement {

/**
 * The cached user record is shown first, so a disconnected user still sees it. Only an
 * authenticated user gets the fetch of /api/account and one button per profile form.
 */
static void account(MainActivity a) {
    a.screen("Account settings");
    a.showRecord(NativeData.object(a.store.snapshot(), "user"));
    // Returning here leaves an unauthenticated user with the read-only record and this hint, with
    // no form buttons.
    if (!a.store.authenticated) { a.say("Connect to edit your profile or password."); return; }
    a.work(() -> {
        JSONObject account = a.store.api.request("/api/account", null);
        a.runOnUiThread(() -> {
            JSONArray forms = NativeData.array(a.store.schema, "profile_forms");
            for (JSONObject form : NativeData.rows(forms)) {
                String id = NativeData.text(form, "id");
                // The "profile" form is prefilled with the fetched account, and every other form
                // starts from an empty object. The "personal_event" form is skipped because
                // personalEvents offers it on the calendar screen.
                if (!id.equals("personal_event")) formButton(a, form, id.equals("profile") ? account : NativeData.obj());
            }
            // Owner-only shortcut: it looks up the management section whose id is "connections"
            // and opens it through section(), so that screen is drawn the same way as any other
            // section.
            if (a.store.allows("owner")) for (JSONObject section : NativeData.rows(NativeData.array(a.store.schema, "management")))
                if (NativeData.text(section, "id").equals("connections"))
                    a.button("Google Calendar setup & connections", () -> a.go(() -> section(a, section)));
        });
    }, () -> {});
}

/** Lets each authorized person maintain only his or her own Calendar entries. */
static void personalEvents(MainActivity a, JSONObject calendar) {
    // If several profile forms have the id personal_event and are editable, the whole block,
    // heading and all, repeats for each of them.
    for (JSONObject form : NativeData.rows(NativeData.array(a.store.schema, "profile_forms")))
        if (NativeData.text(form, "id").equals("personal_event") && a.store.canEdit(form)) {
            a.say("My personal events · visible only to you");
            // The empty record makes this first button the entry for adding a new event.
            formButton(a, form, NativeData.obj());
            for (JSONObject event : NativeData.rows(NativeData.array(calendar, "events"))) {
                a.say(NativeData.title(event) + "\n" + NativeData.text(event, "start_at"));
                // Each existing event is passed as the record, so its button opens the same form
                // prefilled for editing that event.
                formButton(a, form, event);
            }
        }
}

/**
 * The second source is offered only with the website.media permission. Index 0 maps to "assets"
 * and any other index to "portal_photos", so with a single source the choice is always "assets".
 */
static void image(MainActivity a, MainActivity.Choice choice) {
    String[] sources = a.store.allows("website.media")
            ? new String[] {"Website photos", "Job portal photos"}
            : new String[] {"Website photos"};
    new AlertDialog.Builder(a).setTitle("Photo library")
        .setItems(sources, (dialog, which) -> imagePage(a, which == 0 ? "assets" : "portal_photos", 1, "", choice))
        .setNegativeButton("Cancel", null).show();
}

/**
 * Loads one page of media through marketing.remote and lists it in a dialog. Callers start at page
 * 1, and requireOnline runs before the request so an offline device does not reach the action.
 */
static void imagePage(MainActivity a, String operation, int page, String search, MainActivity.Choice choice) {
    a.work(() -> {
        a.requireOnline();
        JSONObject result = a.store.api.action("marketing.remote", NativeData.obj("operation", operation,
                "page", page, "search", search));
        List<JSONObject> media = NativeData.rows(NativeData.array(result, "items"));
        a.runOnUiThread(() -> {
            // Each label falls back in order: name, then caption, then the fixed text "Job photo".
            String[] choices = media.stream().map(item -> item.optString("name", item.optString("caption", "Job photo")))
                    .toArray(String[]::new);
            AlertDialog.Builder dialog = new AlertDialog.Builder(a).setTitle("Choose photo · page " + page)
                .setItems(choices, (item, index) -> {
                    JSONObject selected = NativeData.copy(media.get(index));
                    // Portal photos get a "portal:" prefix on their id, so id 42 from
                    // portal_photos becomes "portal:42", while website assets keep the bare id.
                    // This keeps the two sources apart for whoever receives the choice.
                    NativeData.put(selected, "id", (operation.equals("portal_photos") ? "portal:" : "") + NativeData.text(selected, "id"));
                    choice.selected(selected);
                }).setNegativeButton("Cancel", null);
            // The next page is offered only while page is below the reported page count. On page 2
            // of 3 the button appears, but not on page 3. A result without "pages" reads as 0, so
            // no button appears.
            if (page < result.optInt("pages"))
                dialog.setPositiveButton("Next page", (item, index) -> imagePage(a, operation, page + 1, search, choice));
            // A search reloads from page 1 with the typed text but keeps the same source and the
            // same choice callback.
            dialog.setNeutralButton("Search", (item, index) -> {
                EditText field = new EditText(a);
                new AlertDialog.Builder(a).setTitle("Find photo").setView(field)
                    .setPositiveButton("Search", (itemDialog, itemIndex) ->
                        imagePage(a, operation, 1, field.getText().toString(), choice)).show();
            });
            dialog.show();
        });
    }, () -> {});
}

/**
 * Draws one management section from the cached snapshot's native_data entry under the section id.
 * Editable forms come first, then every array in that data as a list of tappable rows, then every
 * nested object except "permissions" as a plain record. The id "erpnext" diverts to the ERP type
 * list instead.
 */
static void section(MainActivity a, JSONObject section) {
    String id = NativeData.text(section, "id");
    a.current = () -> section(a, section);
    a.screen(NativeData.text(section, "title"));
    a.say(a.store.authenticated ? "Connected to the main system" : "Saved records · reconnect to apply management changes");
    if (id.equals("erpnext")) { erpTypes(a); return; }
    JSONObject data = NativeData.object(NativeData.object(a.store.snapshot(), "native_data"), id);
    List<JSONObject> forms = new ArrayList<>();
    for (JSONObject form : NativeData.rows(NativeData.array(section, "forms")))
        if (a.store.canEdit(form) && !(id.equals("communications") && !data.optBoolean("manage"))) forms.add(form);
    for (JSONObject form : forms) {
        String key = NativeData.text(form, "source");
        JSONObject record;
        // A form here has a source key, is not a create form, and has no stored object under that
        // key. Such a form is skipped unless its id is blog or account_type. For example, source
        // "settings" with no stored settings hides any other form.
        if (!key.isEmpty() && !form.optBoolean("create") && !(data.opt(key) instanceof JSONObject)) {
            // Without a stored record only these forms can start from an empty one
            String formId = NativeData.text(form, "id");
            if (!formId.equals("blog") && !formId.equals("account_type")) continue;
            record = NativeData.obj();
        } else {
            // Create forms and forms whose source holds a stored object are opened on data[key].
            record = NativeData.object(data, key);
        }
        formButton(a, form, record);
    }
    // This second pass walks every key of the section data, so each array key becomes its own
    // headed list.
    for (Iterator<String> it = data.keys(); it.hasNext();) {
        String key = it.next();
        Object value = data.opt(key);
        if (value instanceof JSONArray) {
            a.say(NativeData.label(key));
            for (JSONObject row : NativeData.rows((JSONArray) value)) {
                // In the marketing section, rows under "sections" open the website editor directly
                // with an empty draft, which makes website() begin a new draft.
                if (id.equals("marketing") && key.equals("sections")) {
                    a.button(NativeData.title(row), () -> website(a, NativeData.text(row, "id"), NativeData.obj()));
                    continue;
                }
                // Any other row opens a detail screen with the full record and the forms whose
                // source equals this array's key.
                a.button(NativeData.title(row) + " · " + NativeData.text(row, "status"), () -> a.go(() -> {
                    a.screen(NativeData.title(row));
                    a.showRecord(row);
                    // Marketing rows that target a section get the website section editor instead
                    // of the generic forms.
                    for (JSONObject form : forms) if (NativeData.text(form, "source").equals(key)
                            && !(id.equals("marketing") && NativeData.text(row, "target").equals("section"))) formButton(a, form, row);
                    if (id.equals("marketing") && NativeData.text(row, "target").equals("section"))
                        a.button("Edit website section", () -> website(a, NativeData.text(row, "section"), row));
                    // For marketing drafts, Publish and Unpublish need website.publish and send
                    // only id, version and confirmed set to true. Archive needs website.edit and
                    // sends the whole row.
                    if (id.equals("marketing") && key.equals("drafts")) {
                        if (a.store.allows("website.publish")) {
                            a.onlineButton("Publish", "marketing.publish", NativeData.obj("id", NativeData.text(row, "id"), "version", row.opt("version"), "confirmed", true));
                            a.onlineButton("Unpublish", "marketing.unpublish", NativeData.obj("id", NativeData.text(row, "id"), "version", row.opt("version"), "confirmed", true));
                        }
                        if (a.store.allows("website.edit"))
                            a.onlineButton("Archive draft", "marketing.archive", row);
                    }
                    // Notification rows add their links and a button that sends the row to
                    // notification.read.
                    if (id.equals("notifications")) {
                        NativeWorkspace.notificationLinks(a, row);
                        a.onlineButton("Mark read", "notification.read", row);
                    }
                }));
            }
        } else if (value instanceof JSONObject && !key.equals("permissions")) { a.say(NativeData.label(key)); a.showRecord((JSONObject) value); }
    }
}

/**
 * Opens the website section editor. A non-empty selected draft is used as it is, and an empty one
 * makes marketing.begin create a draft for the section first.
 */
static void website(MainActivity a, String section, JSONObject selected) {
    a.work(() -> {
        a.requireOnline();
        JSONObject draft = selected.length() > 0 ? selected : a.store.api.action("marketing.begin",
                NativeData.obj("target", "section", "section", section));
        JSONObject schema = NativeData.object(a.store.schema, "website_sections");
        // Fields come from website_sections under the section name, and fall back to the "default"
        // entry when the schema has no such section.
        JSONArray fields = NativeData.array(schema, schema.has(section) ? section : "default");
        a.runOnUiThread(() -> a.go(() -> new NativeForm(a, NativeData.obj("title", NativeData.title(draft), "fields", fields,
                "online", true), NativeData.merged(draft, NativeData.object(draft, "fields")), values -> {
                    // Only keys declared in the schema fields are collected. Other values from the
                    // form are left out of the "fields" object that is saved.
                    JSONObject changed = NativeData.obj();
                    for (JSONObject field : NativeData.rows(fields))
                        NativeData.put(changed, NativeData.text(field, "key"), values.opt(NativeData.text(field, "key")));
                    JSONObject payload = NativeData.copy(draft);
                    NativeData.put(payload, "fields", changed);
                    // Connectivity is checked again at submit time, because the form can stay open
                    // while the connection changes.
                    a.requireOnline();
                    a.store.api.action("marketing.save", payload);
                    a.store.refresh();
                }).show()));
    }, () -> {});
}

/**
 * Adds a button that opens the form on the given record. On submit the values go to the form's
 * endpoint through request when one is set, or otherwise to the action named by its "save" key.
 */
static void formButton(MainActivity a, JSONObject form, JSONObject record) {
    a.button(NativeData.text(form, "title"), () -> a.go(() -> new NativeForm(a, form, record, values -> {
        a.requireOnline();
        JSONObject result = NativeData.text(form, "endpoint").isEmpty()
            ? a.store.api.action(NativeData.text(form, "save"), values)
            : a.store.api.request(NativeData.text(form, "endpoint"), values);
        // The marketing.generate action gives back a draft under "draft" plus a top-level id and
        // version. These are copied onto the draft, which is then stored with a second call to
        // marketing.save.
        if (NativeData.text(form, "save").equals("marketing.generate")) {
            JSONObject draft = NativeData.object(result, "draft");
            NativeData.put(draft, "id", result.opt("id"));
            NativeData.put(draft, "version", result.opt("version"));
            a.store.api.action("marketing.save", draft);
        }
        // After a password change the stored session is revoked and the app goes back to login
        // with empty history, so Back cannot reach the old screens. The refresh below is skipped.
        if (NativeData.text(form, "id").equals("password")) {
            a.store.revoke();
            a.runOnUiThread(() -> { a.unlocked = false; a.history.clear(); a.login(); });
            return;
        }
        a.store.refresh();
        // If the result carries a url, it is shown as an invitation link with a button that puts
        // it on the clipboard.
        if (!NativeData.text(result, "url").isEmpty()) a.runOnUiThread(() ->
            new AlertDialog.Builder(a).setTitle("Private invitation link").setMessage(NativeData.text(result, "url"))
                .setPositiveButton("Copy link", (item, index) -> ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("Invitation", NativeData.text(result, "url"))))
                .setNegativeButton("Close", null).show());
    }).show()));
}

/**
 * Profile hub: it registers itself as the current screen, then offers account, sync, calendar when
 * work_orders.view is allowed, notifications, sign-in persistence, lock and sign-out.
 */
static void profile(MainActivity a) {
    a.current = () -> profile(a);
    a.screen("My profile");
    a.showRecord(NativeData.object(a.store.snapshot(), "user"));
    a.button("Profile details & password", () -> a.go(() -> account(a)));
    a.say("Native Android workspace · saved access lasts 30 days. Work orders remain available for seven days from their scheduled date.");
    a.button("Sync workspace now", a::reconnect);
    if (a.store.allows("work_orders.view")) a.button("My Google Calendar", () -> a.go(() -> calendar(a)));
    a.button("Enable notifications", () -> NativeNotifications.enable(a));
    CheckBox stay = new CheckBox(a);
    stay.setText("Stay signed in on this phone");
    stay.setChecked(a.store.state().optBoolean("stay_signed_in"));
    // The local setting is always saved, and the server is told through /api/account/persistence
    // only when authenticated.
    stay.setOnCheckedChangeListener((view, checked) -> a.work(() -> {
        a.store.setStaySignedIn(checked);
        if (a.store.authenticated) a.store.api.request("/api/account/persistence", NativeData.obj("remember", checked));
    }, () -> {}));
    a.content.addView(stay);
    // Offered only while a saved password exists. It writes an empty string and commits under the
    // store lock, then redraws the profile so the button disappears.
    if (!NativeData.text(a.store.state(), "saved_password").isEmpty())
        a.button("Remove saved password", () -> a.work(() -> {
            synchronized (a.store) { JSONObject state = a.store.state(); NativeData.put(state, "saved_password", ""); a.store.commit(state); }
        }, () -> profile(a)));
    // Locking turns off stay-signed-in, then clears history and restarts the activity flow.
    a.button("Lock saved workspace", () -> a.work(() -> a.store.setStaySignedIn(false), () -> { a.unlocked = false; a.history.clear(); a.start(); }));
    a.button("Sign out", () -> new AlertDialog.Builder(a).setTitle("Sign out?")
        .setMessage("Pending documentation is retained. Sign back into this same account to upload it.")
        .setNegativeButton("Cancel", null).setPositiveButton("Sign out", (dialog, which) ->
            a.work(() -> { NativeNotifications.unregister(a); try { a.store.api.request("/api/logout", NativeData.obj()); } finally { a.store.revoke(); } },
            () -> { a.unlocked = false; a.history.clear(); a.login(); })).show());
}

/**
 * The cached calendar is drawn at once. When authenticated, a fresh copy from /api/calendar/google
 * is written into the stored snapshot and the screen is redrawn from that snapshot.
 */
static void calendar(MainActivity a) {
    a.screen("My Google Calendar");
    a.say("Your personal calendar is private to your account. Jobs and inspections use your scheduling permissions.");
    JSONObject data = NativeData.object(NativeData.object(a.store.snapshot(), "native_data"), "calendar");
    calendarContents(a, data);
    if (a.store.authenticated) a.work(() -> {
        JSONObject loaded = a.store.api.request("/api/calendar/google", null);
        // This uses the same store lock as removing the saved password. Each level is written back
        // up the chain before commit, so the new calendar ends up under
        // state.snapshot.native_data.calendar.
        synchronized (a.store) {
            JSONObject state = a.store.state();
            JSONObject snapshot = NativeData.object(state, "snapshot");
            JSONObject native_data = NativeData.object(snapshot, "native_data");
            NativeData.put(native_data, "calendar", loaded); NativeData.put(snapshot, "native_data", native_data);
            NativeData.put(state, "snapshot", snapshot); a.store.commit(state);
        }
    }, () -> { a.screen("My Google Calendar"); calendarContents(a, NativeData.object(NativeData.object(a.store.snapshot(), "native_data"), "calendar")); });
}

static void calendarContents(MainActivity a, JSONObject data) {
    a.say(data.optBoolean("connected") ? "Connected" : "Not connected");
    personalEvents(a, data);
    // A connected calendar gets sync and disconnect buttons, and any other state gets connect.
    // Every button is disabled unless authenticated, and after each request calendar(a) reloads
    // the screen.
    for (String operation : data.optBoolean("connected") ? new String[] {"sync", "disconnect"} : new String[] {"connect"}) {
        Runnable onClick = () -> a.work(() -> {
            a.requireOnline();
            JSONObject result = a.store.api.request("/api/calendar/google", NativeData.obj("operation", operation, "mobile", true));
            if (operation.equals("connect")) {
                // Only open connection addresses the workspace recognizes
                Uri url = Uri.parse(NativeData.text(result, "url"));
                // The address is opened with ACTION_VIEW only when calendarHandoff accepts it.
                // Otherwise the exception ends the work before any activity starts.
                if (!WorkspaceOrigin.calendarHandoff(url.toString())) throw new Exception("The Google connection address was not recognized.");
                a.runOnUiThread(() -> a.startActivity(new Intent(Intent.ACTION_VIEW, url)));
            }
        }, () -> calendar(a));
        a.button(NativeData.label(operation) + " Google Calendar", onClick).setEnabled(a.store.authenticated);
    }
}

/**
 * The alerts button is always offered. Without authentication only a hint follows; otherwise the
 * employees.snapshot result is drawn by reviewContents.
 */
static void reviews(MainActivity a) {
    a.current = () -> reviews(a);
    a.screen("AI employee reviews");
    a.button("Enable review alerts", () -> NativeNotifications.enable(a));
    if (!a.store.authenticated) { a.say("Connect to review and send messages. Your field work stays available offline."); return; }
    a.work(() -> {
        JSONObject snapshot = a.store.api.action("employees.snapshot", NativeData.obj());
        a.runOnUiThread(() -> reviewContents(a, snapshot));
    }, () -> {});
}

static void reviewContents(MainActivity a, JSONObject snapshot) {
    a.say(snapshot.optInt("reviewed_count") + " drafts reviewed");
    JSONObject policy = NativeData.object(snapshot, "policy");
    if (a.store.allows("owner")) {
        CheckBox automatic = new CheckBox(a);
        automatic.setText("Send routine customer messages automatically");
        automatic.setChecked(policy.optBoolean("auto_customer_messages"));
        // The checkbox changes the shared policy object in place and then sends the whole policy
        // to employees.settings, so later toggles carry earlier changes along.
        automatic.setOnCheckedChangeListener((view, checked) -> {
            NativeData.put(policy, "auto_customer_messages", checked);
            a.work(() -> { a.requireOnline(); a.store.api.action("employees.settings", policy); },
                () -> a.message("Message policy saved."));
        });
        a.content.addView(automatic);
    }
    for (JSONObject task : NativeData.rows(NativeData.array(snapshot, "tasks"))) {
        // Only tasks whose status is exactly "Review" are listed.
        if (!NativeData.text(task, "status").equals("Review")) continue;
        a.button(NativeData.title(task), () -> a.go(() -> {
            a.screen("Review draft");
            a.say(NativeData.text(task, "reason"));
            EditText draft = a.input("Message", NativeData.text(task, "body"), false);
            draft.setMinLines(5);
            // Delivery-review tasks lock the message text, but they can still be approved or
            // rejected with feedback.
            draft.setEnabled(!task.optBoolean("delivery_review"));
            EditText feedback = a.input("Feedback for future drafts", "", false);
            a.say("Approving a customer message sends it and queues its email notification.");
            a.button("Approve and send / mark reviewed",
                () -> review(a, task, "approve", draft.getText().toString(), feedback.getText().toString()));
            a.button("Reject", () -> review(a, task, "reject", draft.getText().toString(), feedback.getText().toString()));
        }));
    }
}

/**
 * Asks for confirmation, then sends the task id and version with the decision, the edited body and
 * the feedback. a.back runs afterwards.
 */
static void review(MainActivity a, JSONObject task, String decision, String body, String feedback) {
    new AlertDialog.Builder(a).setTitle(NativeData.label(decision) + " this draft?").setNegativeButton("Cancel", null)
        .setPositiveButton("Confirm", (dialog, which) -> a.work(() -> {
            a.requireOnline();
            a.store.api.action("employees.review", NativeData.obj("id", NativeData.text(task, "id"),
                "version", task.opt("version"), "decision", decision, "body", body, "feedback", feedback));
        }, a::back)).show();
}

/**
 * Lists ERP document types from the "types" operation. Each one opens its record list with an
 * empty search.
 */
static void erpTypes(MainActivity a) {
    a.work(() -> {
        JSONObject result = a.store.erp(NativeData.obj("operation", "types"));
        a.runOnUiThread(() -> {
            for (JSONObject type : NativeData.rows(NativeData.array(result, "types")))
                a.button(NativeData.title(type) + " · " + NativeData.text(type, "module"),
                    () -> a.go(() -> erpList(a, NativeData.text(type, "id"), "")));
        });
    }, () -> {});
}

/**
 * Registers itself with its current query, so a rebuild keeps the search. The Search button
 * redraws with the typed text. The list and schema calls run one after the other in the same work.
 */
static void erpList(MainActivity a, String doctype, String query) {
    a.current = () -> erpList(a, doctype, query);
    a.screen(doctype);
    EditText search = a.input("Search " + doctype, query, false);
    a.button("Search", () -> erpList(a, doctype, search.getText().toString()));
    a.work(() -> {
        JSONObject result = a.store.erp(NativeData.obj("operation", "list", "doctype", doctype, "search", query));
        JSONObject schema = a.store.erp(NativeData.obj("operation", "schema", "doctype", doctype));
        a.runOnUiThread(() -> {
            // The Add button appears only when the schema allows creation, and it opens the form
            // on an empty record.
            if (schema.optBoolean("can_create")) a.button("Add " + doctype,
                () -> erpForm(a, doctype, NativeData.array(schema, "fields"), NativeData.obj()));
            for (JSONObject row : NativeData.rows(NativeData.array(result, "records")))
                a.button(NativeData.title(row) + " · " + NativeData.text(row, "reference"), () -> a.go(() -> erpRecord(a, doctype, NativeData.text(row, "id"))));
            if (result.optBoolean("has_more")) a.say("Refine search to find more records.");
        });
    }, () -> {});
}

/**
 * Edit appears only for a writable record with docstatus 0. Submit needs docstatus 0 and cancel
 * needs docstatus 1, so a submitted record (1) offers only cancel, and each needs its own can_
 * flag.
 */
static void erpRecord(MainActivity a, String doctype, String name) {
    a.current = () -> erpRecord(a, doctype, name);
    a.screen(name);
    a.work(() -> {
        JSONObject result = a.store.erp(NativeData.obj("operation", "get", "doctype", doctype, "name", name));
        a.runOnUiThread(() -> {
            JSONObject record = NativeData.object(result, "record");
            a.showRecord(record);
            if (result.optBoolean("can_write") && record.optInt("docstatus") == 0)
                a.button("Edit", () -> erpForm(a, doctype, NativeData.array(result, "fields"), record));
            for (String action : new String[] {"submit", "cancel"})
                if (result.optBoolean("can_" + action) && record.optInt("docstatus") == (action.equals("submit") ? 0 : 1))
                    a.button(NativeData.label(action) + " document", () -> new AlertDialog.Builder(a)
                        .setTitle(NativeData.label(action) + " this ERP document?").setNegativeButton("Cancel", null)
                        .setPositiveButton("Confirm", (dialog, which) -> a.work(() -> a.store.erp(NativeData.obj("operation",
                            action, "doctype", doctype, "name", name, "modified", record.opt("modified"), "confirm", true,
                            "request_id", NativeData.id())), () -> erpRecord(a, doctype, name))).show());
        });
    }, () -> {});
}

static void erpForm(MainActivity a, String doctype, JSONArray fields, JSONObject record) {
    // The request id is made once when the form opens, so repeated saves from the same form share
    // it. An empty record gives an empty name for a new document.
    String requestId = NativeData.id();
    a.go(() -> new NativeForm(a, NativeData.obj("title", doctype, "fields", fields, "online", true), record, values -> {
        a.requireOnline();
        a.store.erp(NativeData.obj("operation", "save", "doctype", doctype, "name", NativeData.text(record, "id"),
            "modified", record.opt("modified"), "values", values, "request_id", requestId));
    }).show());
}

/**
 * Asks for a search term, lists the matching records by title, and passes the chosen row to the
 * choice callback.
 */
static void link(MainActivity a, String doctype, MainActivity.Choice choice) {
    EditText query = new EditText(a); query.setHint("Search " + doctype);
    new AlertDialog.Builder(a).setTitle(doctype).setView(query).setNegativeButton("Cancel", null)
        .setPositiveButton("Search", (dialog, which) -> a.work(() -> {
            List<JSONObject> rows = NativeData.rows(NativeData.array(a.store.erp(NativeData.obj("operation", "list",
                "doctype", doctype, "search", query.getText().toString())), "records"));
            a.runOnUiThread(() -> new AlertDialog.Builder(a).setTitle(doctype)
                .setItems(rows.stream().map(NativeData::title).toArray(String[]::new),
                    (item, index) -> choice.selected(rows.get(index))).setNegativeButton("Cancel", null).show());
        }, () -> {})).show();
}
}
