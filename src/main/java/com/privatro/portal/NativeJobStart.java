/*
 * Runs a guided two-step "start a job" flow: step 0 picks or creates a customer and a service
 * address, and step 1 collects an optional job name and scope. The in-progress draft is persisted
 * into the store state under "job_start_draft" after every edit, so the flow survives re-renders
 * and restarts. Saving runs off the UI thread through save(), which validates, queues pending
 * customer, property and job actions in one commit, and records a receipt so a repeated request
 * returns the same job. After saving, next() and floorPlan() offer follow-up actions gated by
 * store permissions.
 */
package com.privatro.portal;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Guided first field capture: customer → property → job → optional rooms. */
final class NativeJobStart {
    /**
     * Owning activity; every screen here renders into its content and reads the shared store
     * through it.
     */
    final MainActivity activity;
    /**
     * Working copy of the form; keys include request_id, customer_id, property_id, new_customer,
     * _step and the typed fields, and remember() writes it back to the store state.
     */
    JSONObject draft;
    /**
     * Last search text, kept only in memory so a re-render of the search screen restores the
     * query.
     */
    String search = "";
    /**
     * True while a save runs on the background executor; it blocks a second submit until the UI
     * thread clears it.
     */
    boolean busy = false;

    /**
     * Opening from a property alone borrows that property's customer, so the form starts with both
     * selected.
     */
    NativeJobStart(MainActivity activity, String customer, String property) {
        this.activity = activity;
        if (customer.isEmpty() && !property.isEmpty()) {
            JSONObject p = find(activity.store, "property", property);
            if (p != null) customer = NativeData.text(p, "customer_id");
        }
        // Resumes any saved draft, but starts a fresh one with a new request_id when a customer is
        // given or the saved draft has no request_id; a resumed draft keeps its request_id so a
        // retried save stays idempotent.
        draft = NativeData.object(activity.store.state(), "job_start_draft");
        if (!customer.isEmpty() || NativeData.text(draft, "request_id").isEmpty())
            draft = NativeData.obj("request_id", NativeData.id(), "customer_id", customer, "property_id", property);
    }

    /**
     * Linear scan that returns the first record of the kind whose id equals store.resolve(id), or
     * null when none matches; an empty id goes through the same comparison.
     */
    static JSONObject find(NativeStore store, String kind, String id) {
        for (JSONObject record : store.records(kind))
            if (NativeData.text(record, "id").equals(store.resolve(id))) return record;
        return null;
    }

    /**
     * Adds an action entry to the caller's queue and returns a copy of the payload stamped with
     * the local id and pending=true, so later records can point at it before it is uploaded. The
     * caller must store the queue back into the state.
     */
    static JSONObject append(JSONArray queue, String kind, JSONObject payload) {
        // Local ids use an "off_" prefix and differ from the queue entry's own id.
        String local = "off_" + NativeData.id();
        queue.put(NativeData.obj("id", NativeData.id(), "kind", "action",
                "record_kind", kind, "action", kind + ".save",
                "payload", payload, "local_id", local,
                "created_at", System.currentTimeMillis()));
        JSONObject copy = NativeData.copy(payload);
        NativeData.put(copy, "id", local);
        NativeData.put(copy, "pending", true);
        return copy;
    }

    /**
     * Runs under the store lock, so it cannot interleave with remember() or another save while the
     * state is read, changed and committed.
     */
    static JSONObject save(NativeStore store, JSONObject request) throws Exception {
        synchronized (store) {
            if (!store.canEdit(store.module("job")) || !store.allows("jobs.view"))
                throw new Exception("Reconnect to refresh your permission to start jobs.");
            JSONObject state = store.state();
            JSONObject receipt = NativeData.object(state, "job_start_receipt");
            String request_id = NativeData.text(request, "request_id");
            if (request_id.isEmpty()) throw new Exception("Reopen Start a job and try again.");
            // Idempotence: the same request_id returns the job recorded in the receipt. If that
            // job can no longer be found, the code falls through and creates a new one.
            if (request_id.equals(NativeData.text(receipt, "request_id"))) {
                JSONObject existing = find(store, "job", NativeData.text(receipt, "job_id"));
                if (existing != null) return existing;
            }
            String customer_id = NativeData.text(request, "customer_id");
            String property_id = NativeData.text(request, "property_id");
            String name = NativeData.text(request, "name").trim();
            String email = NativeData.text(request, "email").trim();
            String phone = NativeData.text(request, "phone").trim();
            String address = NativeData.text(request, "address").trim();
            String job_name = NativeData.text(request, "job_name").trim();
            String scope = NativeData.text(request, "scope");
            JSONObject customer = customer_id.isEmpty() ? null : find(store, "customer", customer_id);
            JSONObject property = property_id.isEmpty() ? null : find(store, "property", property_id);
            // A supplied id must resolve; a stale customer_id is an error, not a silent switch to
            // a new customer.
            if (!customer_id.isEmpty() && customer == null) throw new Exception("Choose an available customer.");
            // A chosen property needs a found customer and must belong to it, so a property id
            // without a customer id is rejected.
            if (!property_id.isEmpty() && (property == null || customer == null
                    || !NativeData.text(property, "customer_id").equals(NativeData.text(customer, "id"))))
                throw new Exception("Choose an address belonging to this customer.");
            if (customer == null) {
                if (name.isEmpty() || name.length() > 120) throw new Exception("Enter the customer name (up to 120 characters).");
                if (email.isEmpty() && phone.isEmpty()) throw new Exception("Add an email address or callback phone number.");
                if (!email.isEmpty() && !email.matches("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$"))
                    throw new Exception("Enter a valid email address.");
                if (phone.length() > 60 || email.length() > 254)
                    throw new Exception("The contact details are too long.");
            }
            // An existing property makes the typed address irrelevant; otherwise 1 to 400
            // characters are required.
            if (property == null && (address.isEmpty() || address.length() > 400))
                throw new Exception("Enter the service address (up to 400 characters).");
            // Scope is not trimmed, so surrounding whitespace counts toward its 4000-character
            // limit.
            if (job_name.length() > 140 || scope.length() > 4000)
                throw new Exception("Keep the job name under 140 characters and the description under 4,000.");
            JSONArray queue = NativeData.array(state, "pending");
            // Order matters: the customer is queued first so the property payload can carry its
            // local id, and the job then uses both ids. An existing customer or property
            // contributes its stored id instead.
            if (customer == null) customer = append(queue, "customer",
                    NativeData.obj("name", name, "email", email, "phone", phone));
            if (property == null) property = append(queue, "property",
                    NativeData.obj("customer_id", NativeData.text(customer, "id"),
                            "name", "Service property", "address", address));
            // Default name from the address, cut to 140 characters; a 200-character address yields
            // 140 characters that end partway through the address.
            if (job_name.isEmpty()) {
                job_name = "Inspection / estimate - " + NativeData.text(property, "address");
                if (job_name.length() > 140) job_name = job_name.substring(0, 140);
            }
            JSONObject job = append(queue, "job", NativeData.obj("customer_id", NativeData.text(customer, "id"),
                    "property_id", NativeData.text(property, "id"), "name", job_name,
                    "scope", scope, "status", "Planning"));
            // Queue, receipt and draft removal go into one commit, so a crash cannot leave queued
            // actions without the receipt that dedupes a retry.
            NativeData.put(state, "pending", queue);
            NativeData.put(state, "job_start_receipt", NativeData.obj("request_id", request_id,
                    "job_id", NativeData.text(job, "id")));
            state.remove("job_start_draft");
            store.commit(state);
            store.uploadSoon();
            return job;
        }
    }

    /**
     * Persists the current draft under the store lock and reports failures through the activity
     * instead of throwing.
     */
    void remember() {
        try {
            synchronized (activity.store) {
                JSONObject state = activity.store.state();
                NativeData.put(state, "job_start_draft", draft);
                activity.store.commit(state);
            }
        } catch (Exception e) { activity.error(e); }
    }

    /**
     * Renders a text input prefilled from the draft and stores every edit back into the draft,
     * then persists it.
     */
    void field(String label, String key) {
        EditText input = activity.input(label, NativeData.text(draft, key), false);
        if (key.equals("email")) input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        if (key.equals("phone")) input.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        MainActivity.changed(input, () -> {
            NativeData.put(draft, key, input.getText().toString());
            remember();
        });
    }

    /**
     * Picks a customer and leaves search mode. The address is preselected only when the customer
     * has exactly one: with two addresses property_id becomes "" and the user must choose.
     */
    void select(JSONObject customer) {
        NativeData.put(draft, "customer_id", NativeData.text(customer, "id"));
        NativeData.put(draft, "new_customer", false);
        List<JSONObject> properties = new ArrayList<>();
        for (JSONObject p : activity.store.records("property"))
            if (NativeData.text(p, "customer_id").equals(NativeData.text(customer, "id"))) properties.add(p);
        NativeData.put(draft, "property_id", properties.size() == 1 ? NativeData.text(properties.get(0), "id") : "");
        remember(); show();
    }

    /**
     * Registers itself as the current screen so later re-renders rebuild this view, then branches
     * on _step and on whether the user may edit jobs.
     */
    void show() {
        activity.current = this::show;
        activity.nav.mark("job_start");
        activity.screen("New job");
        activity.design.info(draft.optInt("_step") == 1 ? "2 of 3 · Work details" : "1 of 3 · Customer & property",
                "Then choose rooms, photos, scheduling, or an estimate.", "job");
        if (draft.optInt("_step") == 1) details();
        else if (!activity.store.canEdit(activity.store.module("job"))) {
            activity.say("Choose one of your assigned jobs.");
            for (JSONObject job : activity.store.records("job"))
                if (!NativeData.text(job, "status").equals("Completed"))
                    activity.button(NativeData.title(job), () -> activity.go(() -> floorPlan(activity, NativeData.text(job, "id"))));
        } else {
            activity.say("Find the customer first, then confirm the service address.");
            JSONObject customer = find(activity.store, "customer", NativeData.text(draft, "customer_id"));
            // Search mode: no customer selected and "Add new customer" not chosen.
            if (customer == null && !draft.optBoolean("new_customer")) {
                EditText query = activity.input("Search name, phone, email or address", search, false);
                LinearLayout results = new LinearLayout(activity); results.setOrientation(LinearLayout.VERTICAL); activity.content.addView(results);
                Runnable repopulate = () -> {
                    results.removeAllViews();
                    String q = query.getText().toString().toLowerCase(Locale.ROOT);
                    // Maps customer id to all of its addresses joined by spaces, so a query can
                    // match any address of a customer.
                    Map<String, StringBuilder> addresses = new HashMap<>();
                    for (JSONObject p : activity.store.records("property"))
                        addresses.computeIfAbsent(NativeData.text(p, "customer_id"), ignored -> new StringBuilder())
                                .append(" ").append(NativeData.text(p, "address"));
                    int shown = 0;
                    for (JSONObject candidate : activity.store.records("customer")) {
                        String haystack = (NativeData.title(candidate) + " " + NativeData.text(candidate, "email")
                                + " " + NativeData.text(candidate, "phone")
                                + addresses.getOrDefault(NativeData.text(candidate, "id"), new StringBuilder())).toLowerCase(Locale.ROOT);
                        // Plain case-insensitive substring match; an empty query matches every
                        // customer.
                        if (!haystack.contains(q)) continue;
                        // shown counts every match but only the first 30 get rows; with 45
                        // matches, 30 rows appear and the hint below is added.
                        if (shown++ < 30) activity.design.row(results, NativeData.title(candidate),
                                NativeDesign.join(NativeData.text(candidate, "email"), NativeData.text(candidate, "phone")),
                                "", "customer", () -> select(candidate));
                    }
                    if (shown > 30) { TextView more = new TextView(activity); more.setText("Keep typing to narrow the results."); results.addView(more); }
                };
                MainActivity.changed(query, () -> { search = query.getText().toString(); repopulate.run(); });
                repopulate.run();
                activity.button("Add new customer", () -> { NativeData.put(draft, "new_customer", true); remember(); show(); });
                return;
            }
            // No customer here means the new-customer path, so contact fields are shown; otherwise
            // the chosen customer is summarised.
            if (customer == null) { field("Customer name", "name"); field("Email", "email"); field("Phone", "phone"); activity.say("Add an email or callback phone number."); }
            else activity.say(NativeData.title(customer) + "\n" + NativeData.text(customer, "email") + " " + NativeData.text(customer, "phone"));
            // Clears the customer and address and returns to search mode.
            activity.button("Change / search customer", () -> {
                NativeData.put(draft, "customer_id", ""); NativeData.put(draft, "property_id", "");
                NativeData.put(draft, "new_customer", false); remember(); show();
            });
            // With no customer the list stays empty, so the address picker is hidden and only the
            // typed address field appears.
            List<JSONObject> properties = new ArrayList<>();
            for (JSONObject p : activity.store.records("property"))
                if (customer != null && NativeData.text(p, "customer_id").equals(NativeData.text(customer, "id"))) properties.add(p);
            JSONObject property = find(activity.store, "property", NativeData.text(draft, "property_id"));
            if (!properties.isEmpty())
                activity.button(property == null ? "Choose an existing address" : NativeData.text(property, "address") + " · Change address", () -> {
                    List<String> labels = new ArrayList<>(); for (JSONObject p : properties) labels.add(NativeData.text(p, "address")); labels.add("+ Add another address");
                    // The extra last item has index properties.size(), which clears property_id so
                    // the address field is shown for a new address.
                    new AlertDialog.Builder(activity).setTitle("Service address").setItems(labels.toArray(new String[0]), (dialog, which) -> {
                        NativeData.put(draft, "property_id", which < properties.size() ? NativeData.text(properties.get(which), "id") : "");
                        remember(); show();
                    }).show();
                });
            // With an address chosen, open jobs at that address are offered so the user can
            // continue one instead of creating a duplicate.
            if (property == null) field("Service address", "address");
            else for (JSONObject job : activity.store.records("job"))
                if (NativeData.text(job, "property_id").equals(NativeData.text(property, "id")) && !NativeData.text(job, "status").equals("Completed"))
                    activity.button("Continue " + NativeData.title(job), () -> activity.go(() -> floorPlan(activity, NativeData.text(job, "id"))));
            // Quick presence checks before step 1; length limits and email format are checked only
            // by save().
            activity.primary("Continue to work details", () -> {
                if (customer == null && (NativeData.text(draft, "name").trim().isEmpty()
                        || (NativeData.text(draft, "email").trim().isEmpty() && NativeData.text(draft, "phone").trim().isEmpty()))) {
                    activity.message("Enter a customer name and email or phone."); return;
                }
                if (property == null && NativeData.text(draft, "address").trim().isEmpty()) {
                    activity.message("Enter the service address."); return;
                }
                NativeData.put(draft, "_step", 1); remember(); show();
            });
        }
    }

    /**
     * Step 1. The header falls back to the typed name and address when no stored customer or
     * property is selected.
     */
    void details() {
        JSONObject customer = find(activity.store, "customer", NativeData.text(draft, "customer_id"));
        JSONObject property = find(activity.store, "property", NativeData.text(draft, "property_id"));
        activity.say((customer == null ? NativeData.text(draft, "name") : NativeData.title(customer)) + "\n"
                + NativeData.text(property == null ? draft : property, "address"));
        activity.quiet("Change customer or property", () -> { NativeData.put(draft, "_step", 0); remember(); show(); });
        field("Job name (optional)", "job_name");
        field("What needs done? (optional)", "scope");
        activity.say("A floor plan is optional. Save the job, then choose what to do next.");
        activity.design.bottom("Progress stays on this phone");
        // The button label and enabled state reflect busy only when the screen is rendered; the
        // busy check inside the handler also blocks taps made before a re-render.
        activity.design.bottomButton(busy ? "Saving job…" : "Save job & choose next step", NativeDesign.Action.PRIMARY, () -> {
            if (busy) return;
            busy = true;
            // The save reads a copy, since typing goes on writing the draft on this thread.
            JSONObject request = NativeData.copy(draft);
            // Save runs on the store's I/O executor, and every outcome returns to the UI thread to
            // clear busy.
            NativeStore.io.execute(() -> {
                try {
                    JSONObject job = save(activity.store, request);
                    activity.runOnUiThread(() -> {
                        // Success moves to the next-step screen for the returned job, which may
                        // still carry its pending local id.
                        busy = false; activity.go(() -> next(activity, NativeData.text(job, "id")));
                        activity.reconnect();
                    });
                } catch (Exception e) { activity.runOnUiThread(() -> { busy = false; activity.error(e); }); }
            });
        }).setEnabled(!busy);
    }

    /**
     * Post-save menu: each follow-up appears only if the matching permission or module edit right
     * is granted.
     */
    static void next(MainActivity activity, String jobId) {
        activity.current = () -> next(activity, jobId);
        activity.nav.mark("job:" + jobId);
        activity.screen("Choose next action"); JSONObject job = find(activity.store, "job", jobId);
        if (job == null) { activity.say("This job is no longer available."); return; }
        activity.design.info("Job saved on this phone", NativeWorkspace.customer(activity, job) + " · "
                + NativeWorkspace.address(activity, job), "job");
        if (activity.store.allows("rooms.manage")) activity.button("Add rooms", () -> activity.go(() -> floorPlan(activity, jobId)));
        if (activity.store.allows("files")) activity.button("Take photos", () -> activity.go(() -> activity.media.show(jobId, "")));
        if (activity.store.canEdit(activity.store.module("appointment")))
            activity.button("Schedule visit", () -> activity.create("appointment", NativeData.obj("job_id", jobId)));
        if (activity.store.allows("estimates.manage")) activity.button("Create estimate", () -> activity.create("estimate", NativeData.obj("job_id", jobId, "scope", NativeData.text(job, "scope"))));
        // Clears navigation history so back does not return into the finished start flow.
        activity.primary("Save job and finish later", () -> { activity.history.clear(); NativeWorkspace.job(activity, jobId); });
    }

    /**
     * Shows the rooms of a job and the ways to continue. Job ids are compared after store.resolve
     * so a job id and the job_id stored on rooms or estimates match.
     */
    static void floorPlan(MainActivity activity, String jobId) {
        activity.current = () -> floorPlan(activity, jobId); JSONObject job = find(activity.store, "job", jobId); activity.screen("Floor plan");
        if (job == null) { activity.say("This job is no longer available."); return; }
        activity.design.info("Room plans", "Add measurements when this job needs them.", "room");
        JSONObject property = find(activity.store, "property", NativeData.text(job, "property_id"));
        JSONObject customer = find(activity.store, "customer", NativeData.text(job, "customer_id"));
        activity.say((customer == null ? "" : NativeData.title(customer) + "\n")
                + (property == null ? NativeData.title(job) : NativeData.text(property, "address")));
        List<JSONObject> rooms = new ArrayList<>();
        for (JSONObject room : activity.store.records("room")) if (NativeData.text(room, "job_id").equals(activity.store.resolve(jobId))) rooms.add(room);
        activity.say(rooms.size() + " saved rooms · add a room, then continue to your estimate.");
        for (JSONObject room : rooms) activity.button(NativeData.title(room), () -> activity.go(() -> new NativeRoomEditor(activity, room).show()));
        if (activity.store.allows("rooms.manage") && !NativeData.text(job, "status").equals("Completed"))
            activity.button(rooms.isEmpty() ? "Add first room / camera scan" : "Add another room / camera scan",
                    () -> activity.create("room", NativeData.obj("job_id", activity.store.resolve(jobId))));
        if (activity.store.allows("files")) activity.button("Photos & videos", () -> activity.go(() -> activity.media.show(activity.store.resolve(jobId), "")));
        // Continue to estimate collects local estimate drafts (keys starting with "estimate_") and
        // stored estimates whose status is Draft or empty for this job. More than one gives a
        // picker, exactly one opens directly, and none starts a new estimate prefilled with the
        // job's scope.
        if (activity.store.allows("estimates.manage") && !NativeData.text(job, "status").equals("Completed"))
            activity.button("Continue to estimate", () -> {
                List<JSONObject> drafts = new ArrayList<>();
                JSONObject drafts_state = NativeData.object(activity.store.state(), "drafts");
                for (Iterator<String> it = drafts_state.keys(); it.hasNext();) {
                    String key = it.next();
                    JSONObject draft = NativeData.object(drafts_state, key);
                    if (key.startsWith("estimate_") && activity.store.resolve(NativeData.text(draft, "job_id")).equals(activity.store.resolve(jobId))) drafts.add(draft);
                }
                for (JSONObject e : activity.store.records("estimate"))
                    if (NativeData.text(e, "job_id").equals(activity.store.resolve(jobId))
                            && Arrays.asList("Draft", "").contains(NativeData.text(e, "status"))) drafts.add(e);
                if (drafts.size() > 1)
                    new AlertDialog.Builder(activity).setTitle("Continue a saved estimate")
                            .setItems(drafts.stream().map(NativeData::title).toArray(String[]::new),
                                    (dialog, which) -> activity.create("estimate", drafts.get(which)))
                            .setNegativeButton("Close", null).show();
                else activity.create("estimate", drafts.isEmpty()
                        ? NativeData.obj("job_id", activity.store.resolve(jobId), "scope", NativeData.text(job, "scope"))
                        : drafts.get(0));
            });
    }
}
