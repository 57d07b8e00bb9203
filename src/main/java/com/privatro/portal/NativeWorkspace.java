/*
 * Builds the field app's main screens (Today, Jobs, Calendar, job detail and More) from records
 * held in the MainActivity's store, plus helpers that format visit times, sync state and
 * empty-state messages. Each screen method first stores itself in a.current and marks a navigation
 * key so it can be rebuilt, then checks a.store.allows before adding views to a.content.
 * Searchable screens build a render Runnable that points a.content at an inner list and restores
 * the outer container in a finally block, so shared row builders such as jobRow and empty write
 * into that list. Filter, section and page-size choices persist as strings in a.nav.filters under
 * per-screen keys, and picking a segment reruns the whole screen method.
 */
package com.privatro.portal;

import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeWorkspace {
    static String customer(MainActivity a, JSONObject job) { return a.design.jobCustomer(job); }

    static JSONObject property(MainActivity a, JSONObject job) {
        // Looks up the stored property by the job's property_id and falls back to the job's
        // embedded property_snapshot when it is not found, so an address can still show before the
        // property record is downloaded.
        JSONObject found = NativeJobStart.find(a.store, "property", NativeData.text(job, "property_id"));
        return found == null ? NativeData.object(job, "property_snapshot") : found;
    }

    static String address(MainActivity a, JSONObject job) {
        return NativeData.text(property(a, job), "address");
    }

    /**
     * Completed and Archived rows count as closed alongside both spellings of cancelled. The match
     * is exact and case-sensitive, and it drops rows from upcoming visits, Open jobs, the calendar
     * and the work-order next step.
     */
    static boolean cancelled(JSONObject row) {
        return Arrays.asList("Cancelled", "Canceled", "Completed", "Archived").contains(NativeData.text(row, "status"));
    }

    /**
     * An empty requestedJobId means every job. Only the requested id goes through store.resolve;
     * the row's job_id is compared as stored. A visit stays upcoming until the later of end_at and
     * start_at passes, so one that started at 9:00 and ends at 11:00 is still kept when checked at
     * 10:00.
     */
    static List<JSONObject> visits(MainActivity a, String requestedJobId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject row : a.store.records("appointment"))
            if ((requestedJobId.isEmpty() || a.store.resolve(requestedJobId).equals(NativeData.text(row, "job_id"))) && !cancelled(row)
                && Math.max(NativeData.date(NativeData.text(row, "end_at")), NativeData.date(NativeData.text(row, "start_at"))) >= System.currentTimeMillis()) out.add(row);
        // Sorting by start time makes index 0 the next visit, which jobRow, today and job rely on.
        out.sort(Comparator.comparingLong(row -> NativeData.date(NativeData.text(row, "start_at"))));
        return out;
    }

    static String time(JSONObject row) {
        long start = NativeData.date(NativeData.text(row, "start_at"));
        // A start of 0 means the row has no usable start_at.
        return start == 0 ? "Time not set" : new SimpleDateFormat("EEE, MMM d · h:mm a", Locale.getDefault()).format(new Date(start));
    }

    /**
     * Scans the pending upload queue in order and reports the first item that targets this record.
     * An item matches when its record_kind equals kind, or, for rooms only, when its kind field is
     * "room". The item's local_id, or the payload id when local_id is empty, is resolved and
     * compared with the resolved record id, so temporary and server ids for the same record still
     * match.
     */
    static String state(MainActivity a, String kind, JSONObject record) {
        for (JSONObject item : NativeData.rows(a.store.pending())) {
            JSONObject payload = NativeData.object(item, "payload");
            String target = NativeData.text(item, "local_id");
            boolean sameType = NativeData.text(item, "record_kind").equals(kind) || kind.equals("room") && NativeData.text(item, "kind").equals("room");
            if (sameType && a.store.resolve(target.isEmpty() ? NativeData.text(payload, "id") : target).equals(a.store.resolve(NativeData.text(record, "id")))) {
                // In-flight is tested before the 409 and error checks, so an item being resent
                // after a conflict or failure shows as Uploading.
                if (NativeData.text(item, "id").equals(a.store.inFlight)) return "Uploading";
                if (item.optInt("status") == 409) return "Needs review";
                if (!NativeData.text(item, "error").isEmpty()) return "Upload failed";
                return "Waiting to upload";
            }
        }
        // Reached only when no queue item matches; the record's own pending flag then separates
        // local-only saves from synced ones.
        return record.optBoolean("pending") ? "Saved on this phone" : "Synced with office";
    }

    /**
     * True as soon as the snapshot's records object has the module key, even with an empty list.
     * This lets empty() tell "downloaded but empty" apart from "never downloaded".
     */
    static boolean hasData(MainActivity a, String module) {
        return NativeData.object(a.store.snapshot(), "records").has(module) || !a.store.records(module).isEmpty();
    }

    /**
     * Picks one of three messages in order: no permission, no data for the module, then an empty
     * list. With no data, a non-empty store.notice means a refresh ran and failed. jobs passes a
     * filter name as term when the search is blank, so "Open" with no rows shows "No matching
     * results".
     */
    static void empty(MainActivity a, String module, String term) {
        if (!a.store.allows(NativeData.text(a.store.module(module), "permission"))) {
            a.design.empty(a.content, "No access", "This feature is outside your current permissions.");
        } else if (!hasData(a, module)) {
            a.design.empty(a.content, a.store.notice.isEmpty() ? "Not downloaded" : "Could not refresh", a.store.notice.isEmpty() ? "Connect and refresh your workspace to load these records." : "The last refresh did not provide these records. Retry when connected; saved work is retained.");
            a.button("Refresh workspace", a::reconnect);
        } else a.design.empty(a.content, term.isEmpty() ? "No records" : "No matching results", term.isEmpty() ? "No records are available in this view." : "Try a different search or filter.");
    }

    static void open(MainActivity a, String module, String id) {
        // Every failed guard gives the same message, so a locked app, an unavailable store and a
        // missing permission look the same to the user.
        if (module == null || id == null || !a.unlocked || !a.store.available() || !a.store.allows(NativeData.text(a.store.module(module), "permission"))) { a.message("This record is outside your current access."); return; }
        JSONObject record = NativeJobStart.find(a.store, module, id);
        if (record == null) { a.message("This record is not downloaded or is no longer available."); return; }
        // The lambda captures the record found here, so the detail view uses this lookup instead
        // of searching again.
        a.go(() -> a.detail(module, record));
    }

    static void today(MainActivity a) {
        // Stored so the activity can rebuild this screen, for example after a refresh.
        a.current = () -> today(a);
        a.nav.mark("today"); a.screen("Today");
        LinearLayout header = new LinearLayout(a); header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(a.design.textView(new SimpleDateFormat("EEE, MMM d", Locale.getDefault()).format(new Date()), 14, a.design.MUTED, false), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Counts every queued change, including ones that failed or need review.
        int pending = a.store.pending().length();
        header.addView(a.design.iconButton("sync", pending == 0 ? "Saved workspace · Sync details" : pending + " changes waiting · Sync details", () -> a.go(a::syncPage)));
        a.content.addView(header);
        // outer keeps the top-level container so render can hand a.content to the list and put it
        // back afterward.
        EditText search = a.design.search("Find a job or customer", a.nav.searches.getOrDefault("today", "")); LinearLayout list = a.design.vertical(); a.content.addView(list); LinearLayout outer = a.content;
        Runnable render = () -> {
            // Clearing the list first makes each rerun after a keystroke replace the previous
            // results instead of adding to them.
            list.removeAllViews(); a.content = list;
            try {
                // count is shared across the sections below. In the search path it caps results,
                // and otherwise it holds the Needs attention total until showDrafts resets it.
                String term = search.getText().toString().trim().toLowerCase(Locale.ROOT); a.nav.searches.put("today", term); int count = 0;
                if (!term.isEmpty()) {
                    // Search shows at most 20 rows, jobs first. The customer loop checks before
                    // adding a row because jobs may already have used up the count.
                    for (JSONObject item : a.store.records("job")) if (searchText(a, item).contains(term)) { jobRow(a, item); if (++count == 20) break; }
                    for (JSONObject item : a.store.records("customer")) if ((NativeData.title(item) + " " + NativeData.text(item, "phone") + " " + NativeData.text(item, "email")).toLowerCase(Locale.ROOT).contains(term)) { if (count >= 20) break; a.design.record(a.content, "customer", item, () -> open(a, "customer", NativeData.text(item, "id"))); count++; }
                    // The early return still runs the finally block, so a.content is restored
                    // after a search.
                    if (count == 0) empty(a, "job", term); return;
                }
                // Passing an empty job id gets upcoming visits across all jobs.
                a.section("Up next"); List<JSONObject> visits = visits(a, ""); JSONObject first = null;
                // With no upcoming visit, the first In progress job in store order takes the slot.
                // The fallback text depends on whether the schedule was ever downloaded.
                if (visits.isEmpty()) { for (JSONObject item : a.store.records("job")) if (NativeData.text(item, "status").equals("In progress")) { first = item; break; } if (first != null) jobRow(a, first); else a.say(hasData(a, "appointment") ? "No upcoming visits in your saved schedule." : "Schedule not downloaded. Connect to refresh assigned visits."); }
                else { JSONObject visit = visits.get(0), job = NativeJobStart.find(a.store, "job", NativeData.text(visit, "job_id")); if (job != null) { a.design.info(customer(a, job), address(a, job) + "\n" + time(visit) + " · " + NativeData.label(NativeData.text(visit, "appointment_type")), "appointment"); a.primary("Open job", () -> open(a, "job", NativeData.text(job, "id"))); } else a.design.row(a.content, NativeData.title(visit), time(visit), NativeData.text(visit, "status"), "appointment", () -> open(a, "appointment", NativeData.text(visit, "id"))); }
                a.section("Needs attention");
                // A queue item needs attention when it has an error, or when it is an upload whose
                // payload has no job_id, meaning a photo not yet tied to a job. The title checks
                // 409 first, then no error (unassigned photo), then failure. At most three rows
                // are shown.
                for (JSONObject item : NativeData.rows(a.store.pending())) if (!NativeData.text(item, "error").isEmpty() || NativeData.text(item, "kind").equals("upload") && NativeData.text(NativeData.object(item, "payload"), "job_id").isEmpty()) { a.design.row(a.content, item.optInt("status") == 409 ? "Review conflicting edit" : NativeData.text(item, "error").isEmpty() ? "Assign saved photo" : "Upload needs attention", NativeData.title(NativeData.object(item, "payload")), "Needs review", "sync", () -> a.go(a::syncPage)); if (++count == 3) break; }
                // Draft estimates only fill slots the queue left, so two queue items leave room
                // for one draft.
                if (count < 3 && a.store.allows("estimates.manage")) for (JSONObject item : a.store.records("estimate")) if (NativeData.text(item, "status").equals("Draft")) { a.design.row(a.content, NativeData.title(item), "Estimate draft ready to continue", "Draft", "estimate", () -> a.create("estimate", item)); if (++count == 3) break; }
                if (count == 0) a.say("No review items in your saved workspace.");
                // count restarts here as the number of drafts shown, up to 3, and the new-job
                // draft below can add a fourth row.
                a.section("Continue working"); count = showDrafts(a, 3); JSONObject active = NativeData.object(a.store.state(), "job_start_draft");
                // A non-empty job_start_draft object means a new-job flow was left unfinished;
                // NativeJobStart is opened with empty customer and property ids.
                if (active.length() > 0 && a.store.canEdit(a.store.module("job"))) { a.design.row(a.content, "Continue new job", NativeData.text(active, "name").isEmpty() ? "Customer & property details" : NativeData.text(active, "name"), "Saved on this phone", "job", () -> a.go(() -> new NativeJobStart(a, "", "").show())); count++; }
                if (count == 0) a.say("No unfinished local drafts.");
                a.section("Actions");
                if (a.store.canEdit(a.store.module("job"))) a.primary("New job", () -> a.go(() -> new NativeJobStart(a, "", "").show()));
                if (a.store.allows("files")) a.button("Photo inbox", () -> a.go(() -> a.media.show("", "")));
                if (a.store.allows("employees.review")) a.button("AI employee reviews", () -> a.go(a::reviews));
            } finally { a.content = outer; }
        };
        // Typing reruns render through the listener; the direct call draws the first pass before
        // the saved scroll position is restored.
        MainActivity.changed(search, render); render.run(); a.nav.restorePosition();
    }

    /**
     * Walks the drafts object in its key order. Keys starting with estimate_ are estimate drafts
     * and all others are treated as room plans, each gated by its own permission. Drafts whose
     * job_id names a job that is no longer stored are skipped, and the loop stops once max rows
     * are added.
     */
    static int showDrafts(MainActivity a, int max) {
        JSONObject drafts = NativeData.object(a.store.state(), "drafts");
        Iterator<String> keys = drafts.keys();
        int count = 0;
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject item = NativeData.object(drafts, key);
            boolean estimate = key.startsWith("estimate_");
            if (estimate ? !a.store.allows("estimates.manage") : !a.store.allows("rooms.manage")) continue;
            String parentId = NativeData.text(item, "job_id");
            if (!parentId.isEmpty() && NativeJobStart.find(a.store, "job", parentId) == null) continue;
            // An "Untitled" title is replaced by a kind-specific label, and tapping opens the
            // matching editor with the stored draft object.
            a.design.row(a.content, NativeData.title(item).equals("Untitled") ? estimate ? "Estimate draft" : "Room plan draft" : NativeData.title(item), estimate ? "Continue scope, items or review" : "Continue measuring or adding room details", "Saved on this phone", estimate ? "estimate" : "room", () -> a.go(() -> { if (estimate) new NativeEstimateEditor(a, item).show(); else new NativeRoomEditor(a, item).show(); }));
            if (++count >= max) break;
        }
        return count;
    }

    static String searchText(MainActivity a, JSONObject item) {
        // Lowercased with Locale.ROOT like the search terms, so matching is a case-insensitive
        // substring test over title, customer and address.
        return (NativeData.title(item) + " " + customer(a, item) + " " + address(a, item)).toLowerCase(Locale.ROOT);
    }

    static void jobRow(MainActivity a, JSONObject job) {
        List<JSONObject> visits = visits(a, NativeData.text(job, "id"));
        // The first upcoming visit's time is added as a third line, and the status is joined with
        // the sync state from state().
        a.design.row(a.content, NativeData.title(job), customer(a, job) + "\n" + address(a, job) + (visits.isEmpty() ? "" : "\n" + time(visits.get(0))), NativeDesign.join(NativeData.text(job, "status"), state(a, "job", job)), "job", () -> open(a, "job", NativeData.text(job, "id")));
    }

    static void jobs(MainActivity a, String field, String id) {
        // field and id can narrow the list to one customer or property. Both are part of key, so
        // filter, search text and page size are remembered separately for each scope.
        a.current = () -> jobs(a, field, id); String key = "jobs:" + field + ":" + id; a.nav.mark(key); a.screen("Jobs");
        if (!a.store.allows("jobs.view")) { empty(a, "job", ""); return; }
        // The new job is prefilled with the scoped customer or property id, depending on which
        // field scopes the list.
        if (a.store.canEdit(a.store.module("job"))) a.primary("New job", () -> a.go(() -> new NativeJobStart(a, field.equals("customer_id") ? id : "", field.equals("property_id") ? id : "").show()));
        String[] filters = {"Open", "All", "Completed"}; String filter = a.nav.filters.getOrDefault(key, "Open");
        // Picking a segment saves it and rebuilds the whole screen, so filter is fixed for the
        // life of render.
        a.design.segments(filters, Arrays.asList(filters).indexOf(filter), index -> { a.nav.filters.put(key, filters[index]); jobs(a, field, id); });
        EditText search = a.input("Search jobs, customers or addresses", a.nav.searches.getOrDefault(key, ""), false); LinearLayout list = a.design.vertical(); a.content.addView(list);
        // A one-element array lets the lambdas below change the limit. It is saved as a string and
        // starts at 40.
        final int[] limit = {Integer.parseInt(a.nav.filters.getOrDefault("limit:" + key, "40"))};
        Runnable[] render = new Runnable[1];
        render[0] = () -> { list.removeAllViews(); LinearLayout outer = a.content; a.content = list; try {
            String term = search.getText().toString().trim().toLowerCase(Locale.ROOT); a.nav.searches.put(key, term); int count = 0;
            for (JSONObject item : a.store.records("job")) {
                // && binds tighter than ||, so each clause is a separate reason to skip: wrong
                // scope, closed under Open, not Completed under Completed, or no search match. The
                // scope id is resolved but the item's field is used as stored.
                if (!field.isEmpty() && !a.store.resolve(id).equals(NativeData.text(item, field)) || filter.equals("Open") && cancelled(item) || filter.equals("Completed") && !NativeData.text(item, "status").equals("Completed") || !searchText(a, item).contains(term)) continue;
                // count keeps rising past the limit so the button below knows more rows exist. For
                // example, 95 matches at a limit of 40 show 40 rows and the button, and one press
                // shows 80.
                if (++count <= limit[0]) jobRow(a, item);
            }
            if (count == 0) empty(a, "job", term.isEmpty() && !filter.equals("All") ? filter : term);
            // Load more grows the limit by 40, saves it and reruns only render, keeping the search
            // box and segments in place.
            if (count > limit[0]) a.button("Load more jobs", () -> { limit[0] += 40; a.nav.filters.put("limit:" + key, String.valueOf(limit[0])); render[0].run(); });
        } finally { a.content = outer; } };
        // A new search resets the page size to 40 before rendering.
        MainActivity.changed(search, () -> { limit[0] = 40; a.nav.filters.put("limit:" + key, "40"); render[0].run(); }); render[0].run(); a.nav.restorePosition();
    }

    static void estimates(MainActivity a) { NativeEstimates.show(a, "", ""); }

    static void agenda(MainActivity a) {
        a.current = () -> agenda(a); a.nav.mark("calendar"); a.screen("Calendar"); if (!a.store.allows("work_orders.view")) { empty(a, "appointment", ""); return; }
        String[] filters = {"Upcoming", "This week", "This month"}; String filter = a.nav.filters.getOrDefault("calendar", "Upcoming");
        a.design.segments(filters, Arrays.asList(filters).indexOf(filter), index -> { a.nav.filters.put("calendar", filters[index]); agenda(a); });
        if (a.store.canEdit(a.store.module("appointment"))) a.primary("Schedule visit", () -> a.create("appointment", NativeData.obj()));
        a.quiet("My calendar connection & personal events", () -> a.go(() -> NativeManagement.calendar(a)));
        // A new list is built so the personal events added below do not go into the store's
        // appointment list.
        List<JSONObject> rows = new ArrayList<>(a.store.records("appointment"));
        JSONArray personal = NativeData.array(NativeData.object(NativeData.object(a.store.snapshot(), "native_data"), "calendar"), "events");
        // Each personal event passes through NativeData.copy before _personal is set; the label
        // and tap handler below use that flag.
        for (JSONObject item : NativeData.rows(personal)) { JSONObject copy = NativeData.copy(item); NativeData.put(copy, "_personal", true); rows.add(copy); }
        rows.sort(Comparator.comparingLong(row -> NativeData.date(NativeData.text(row, "start_at"))));
        // start is today's local midnight, so every filter includes visits from earlier today and
        // leaves out anything before today.
        Calendar calendar = Calendar.getInstance(); calendar.set(Calendar.HOUR_OF_DAY, 0); calendar.set(Calendar.MINUTE, 0); calendar.set(Calendar.SECOND, 0); calendar.set(Calendar.MILLISECOND, 0);
        long start = calendar.getTimeInMillis(), end = Long.MAX_VALUE;
        // Moves to midnight after the locale's last day of the week. With Sunday first and today
        // Wednesday, (4 − 1 + 7) % 7 = 3, so 4 days are added, reaching next Sunday and covering
        // Wednesday to Saturday. On the first day of the week a full 7 days are added.
        if (filter.equals("This week")) { calendar.add(Calendar.DAY_OF_YEAR, 7 - (calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7); end = calendar.getTimeInMillis(); }
        else if (filter.equals("This month")) { calendar.set(Calendar.DAY_OF_MONTH, 1); calendar.add(Calendar.MONTH, 1); end = calendar.getTimeInMillis(); }
        int shown = 0, limit = Integer.parseInt(a.nav.filters.getOrDefault("limit:calendar", "40")); String lastSection = "";
        for (JSONObject row : rows) {
            long date = NativeData.date(NativeData.text(row, "start_at"));
            // Personal events go through the same status check as appointments.
            if (date < start || date >= end || cancelled(row)) continue;
            // Rows past the limit are still counted so the Load more button appears.
            if (++shown > limit) continue;
            String section = new SimpleDateFormat("EEEE, MMM d", Locale.getDefault()).format(new Date(date));
            // Rows are sorted by start, so each day gets one header when its label first changes.
            if (!section.equals(lastSection)) { a.section(section); lastSection = section; }
            JSONObject job = NativeJobStart.find(a.store, "job", NativeData.text(row, "job_id"));
            a.design.row(a.content, NativeData.title(row), time(row) + (job == null ? "" : "\n" + customer(a, job) + " · " + address(a, job)), row.optBoolean("_personal") ? "Private to you" : NativeData.label(NativeData.text(row, "appointment_type")), "appointment", () -> {
                // A personal event opens a separate screen that passes a one-event array to
                // personalEvents.
                if (row.optBoolean("_personal")) a.go(() -> { a.screen("Personal event"); a.say(NativeData.title(row)); a.say(time(row)); NativeManagement.personalEvents(a, NativeData.obj("events", new JSONArray().put(row))); });
                else open(a, "appointment", NativeData.text(row, "id"));
            });
        }
        // The scroll position is captured before the limit grows by 40 and the whole screen is
        // rebuilt.
        if (shown > limit) a.button("Load more visits", () -> { a.nav.capture(); a.nav.filters.put("limit:calendar", String.valueOf(limit + 40)); agenda(a); });
        // restorePosition is a separate statement, so it runs whether or not the empty message is
        // shown.
        if (shown == 0) a.design.empty(a.content, hasData(a, "appointment") ? "No visits in this period" : "Schedule not downloaded", hasData(a, "appointment") ? "Your saved schedule has no matching visits." : "Connect to refresh your assigned visits."); a.nav.restorePosition();
    }

    static void job(MainActivity a, String jobId) {
        // The section chosen for each job is saved under its id.
        JSONObject job = NativeJobStart.find(a.store, "job", jobId); a.current = () -> job(a, jobId); a.nav.mark("job:" + jobId); a.screen(job == null ? "Job unavailable" : NativeData.title(job));
        // A missing job and a missing jobs.view permission show the same message.
        if (job == null || !a.store.allows("jobs.view")) { a.say("This job is no longer available to your account."); return; }
        a.design.info(customer(a, job), address(a, job) + "\n" + NativeDesign.join(NativeData.text(job, "status"), state(a, "job", job)), "job");
        List<JSONObject> visits = visits(a, jobId); if (!visits.isEmpty()) a.say("Next visit · " + time(visits.get(0)));
        String[] sections = {"Overview", "Fieldwork", "Documents", "Activity"}; String section = a.nav.filters.getOrDefault("job-section:" + jobId, "Overview");
        a.design.segments(sections, Arrays.asList(sections).indexOf(section), index -> { a.nav.filters.put("job-section:" + jobId, sections[index]); job(a, jobId); });
        // default covers Activity and any unknown saved section name.
        switch (section) { case "Overview" -> overview(a, job); case "Fieldwork" -> { related(a, job, "room"); related(a, job, "work_order"); if (a.store.allows("rooms.manage")) a.primary("Add room", () -> a.create("room", NativeData.obj("job_id", jobId))); } case "Documents" -> { for (String module : new String[]{"estimate", "invoice", "receipt"}) related(a, job, module); if (a.store.allows("estimates.manage")) a.primary("Create estimate", () -> a.create("estimate", NativeData.obj("job_id", jobId))); } default -> activity(a, job); }
        // The Add photo bar shows on every section when files is allowed.
        if (a.store.allows("files")) { a.design.bottom(""); a.design.bottomButton("Add photo", NativeDesign.Action.PRIMARY, () -> a.go(() -> a.media.show(jobId, ""))); }
    }

    static void overview(MainActivity a, JSONObject job) {
        String id = NativeData.text(job, "id"); JSONObject customer = NativeJobStart.find(a.store, "customer", NativeData.text(job, "customer_id")); String phone = customer == null ? "" : NativeData.text(customer, "phone"); String address = address(a, job);
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        if (!phone.isEmpty()) a.button("Call customer", () -> a.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)))); else a.say("No customer phone saved.");
        // The address is URI-encoded into a Google Maps search query.
        if (!address.isEmpty()) a.button("Directions", () -> a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/search/?api=1&query=" + Uri.encode(address)))));
        else a.say("No service address saved.");
        // At most one primary action is shown, chosen in order: the first open work order for this
        // job (needs work_orders.update), then the first Draft estimate or a new estimate
        // prefilled with the job scope. Open floor plan appears only when neither earlier step
        // shows a button. With estimates.manage allowed, an estimate button always shows, so the
        // floor plan button never does.
        a.section("Next step"); boolean primaryShown = false;
        for (JSONObject order : a.store.records("work_order")) if (id.equals(NativeData.text(order, "job_id")) && !cancelled(order) && a.store.allows("work_orders.update")) { a.primary("Open work order", () -> open(a, "work_order", NativeData.text(order, "id"))); primaryShown = true; break; }
        if (!primaryShown && a.store.allows("estimates.manage")) { for (JSONObject estimate : a.store.records("estimate")) if (id.equals(NativeData.text(estimate, "job_id")) && NativeData.text(estimate, "status").equals("Draft")) { a.primary("Continue estimate", () -> a.create("estimate", estimate)); primaryShown = true; break; } if (!primaryShown) { a.primary("Create estimate", () -> a.create("estimate", NativeData.obj("job_id", id, "scope", NativeData.text(job, "scope")))); primaryShown = true; } }
        if (!primaryShown && a.store.allows("rooms.manage")) a.primary("Open floor plan", () -> a.go(() -> NativeJobStart.floorPlan(a, id)));
        a.section("Scope of work"); a.say(NativeData.text(job, "scope").isEmpty() ? "No scope added yet." : NativeData.text(job, "scope"));
        // Assigned names come from matching the job's employee_ids against stored employees; ids
        // with no stored employee are left out.
        a.section("Contacts & assignments"); if (customer != null) a.say(NativeDesign.join(NativeData.title(customer), NativeData.text(customer, "email"))); List<String> assigned = new ArrayList<>(); for (JSONObject employee : a.store.records("employee")) if (NativeData.contains(NativeData.array(job, "employee_ids"), NativeData.text(employee, "id"))) assigned.add(NativeData.title(employee)); a.say(assigned.isEmpty() ? "No job-level assignments saved. See visits and work orders for their assignments." : String.join(", ", assigned));
        related(a, job, "appointment"); if (a.store.canEdit(a.store.module("appointment"))) a.button("Schedule visit", () -> a.create("appointment", NativeData.obj("job_id", id)));
        if (a.store.allows("internal_notes") && !NativeData.text(job, "internal_notes").isEmpty()) { a.section("Internal office notes"); a.say(NativeData.text(job, "internal_notes")); }
        if (a.store.canEdit(a.store.module("job"))) a.button("Edit job details", () -> a.create("job", job));
        // Delete sits on its own screen behind a quiet link instead of the main job actions.
        a.quiet("Record management", () -> a.go(() -> { a.screen("Manage job"); a.say("Delete only the selected record using the existing recovery and linked-record rules."); NativeRecordActions.deleteButton(a, "job", job); }));
    }

    static void related(MainActivity a, JSONObject job, String module) {
        // Returns before adding a header when the module's permission is missing, so the section
        // disappears entirely.
        JSONObject metadata = a.store.module(module); if (!a.store.allows(NativeData.text(metadata, "permission"))) return; a.section(NativeData.text(metadata, "title")); int count = 0;
        // Shows at most 10 records linked by job_id, in store order.
        for (JSONObject item : a.store.records(module)) if (NativeData.text(item, "job_id").equals(NativeData.text(job, "id"))) { a.design.record(a.content, module, item, () -> open(a, module, NativeData.text(item, "id"))); if (++count == 10) break; }
        if (count == 0) a.say("No " + NativeData.text(metadata, "title").toLowerCase(Locale.ROOT) + " saved for this job.");
        // Exactly 10 matches still shows the View all button, which opens the full module list
        // filtered to this job.
        if (count >= 10) a.button("View all " + NativeData.text(metadata, "title").toLowerCase(Locale.ROOT), () -> a.go(() -> a.list(metadata, "job_id", NativeData.text(job, "id"))));
    }

    static void activity(MainActivity a, JSONObject job) {
        String key = "activity:" + NativeData.text(job, "id"); String[] filters = {"All", "Photos & files", "Messages"}; String filter = a.nav.filters.getOrDefault(key, "All");
        // Picking a filter rebuilds the whole job screen, which routes back here through the
        // default switch case.
        a.design.segments(filters, Arrays.asList(filters).indexOf(filter), index -> { a.nav.filters.put(key, filters[index]); job(a, NativeData.text(job, "id")); });
        // All shows both attachments and messages; each of the other filters hides one of the two.
        if (!filter.equals("Messages")) related(a, job, "attachment"); if (!filter.equals("Photos & files")) related(a, job, "message"); if (a.store.allows("messages")) a.button("New message or note", () -> a.create("message", NativeData.obj("job_id", NativeData.text(job, "id"))));
    }

    static void notificationLinks(MainActivity a, JSONObject item) {
        // A notification can link a record through record_kind and record_id as well as through
        // the job_id, estimate_id, appointment_id and message_id fields, and both paths can point
        // at the same record.
        String recordKind = NativeData.text(item, "record_kind"), recordId = NativeData.text(item, "record_id");
        // Underscores become spaces in the label, so work_order gives "Open linked work order".
        if (!recordKind.isEmpty() && !recordId.isEmpty() && a.store.allows(NativeData.text(a.store.module(recordKind), "permission"))) a.button("Open linked " + recordKind.replace('_', ' '), () -> open(a, recordKind, recordId));
        for (String kind : new String[]{"job", "estimate", "appointment", "message"}) {
            String id = NativeData.text(item, kind + "_id"); if (!id.isEmpty() && a.store.allows(NativeData.text(a.store.module(kind), "permission"))) a.button("Open " + kind, () -> open(a, kind, id));
        }
    }

    static void more(MainActivity a) {
        a.current = () -> more(a); a.nav.mark("more"); a.screen("More"); a.section("Business"); boolean management = false;
        // Each schema module the user is allowed to see gets a row that opens its unfiltered list.
        for (JSONObject module : NativeData.rows(NativeData.array(a.store.schema, "modules"))) if (a.store.allows(NativeData.text(module, "permission"))) a.design.row(a.content, NativeData.text(module, "title"), "", "", NativeData.text(module, "id"), () -> a.go(() -> a.list(module, "", "")));
        // The Office administration header is added only before the first allowed management
        // module, so it stays hidden when none is allowed.
        for (JSONObject module : NativeData.rows(NativeData.array(a.store.schema, "management"))) if (a.store.allows(NativeData.text(module, "permission"))) { if (!management) { a.section("Office administration"); management = true; } a.design.row(a.content, NativeData.text(module, "title"), "", "", "more", () -> a.go(() -> a.management(module))); }
        if (a.store.allows("employees.review")) a.button("AI employee reviews", () -> a.go(a::reviews)); a.section("My account & device"); a.button("My profile & calendar", () -> a.go(a::profile)); a.button("Sync & saved work", () -> a.go(a::syncPage));
        a.nav.restorePosition();
    }
}
