/*
 * Builds the native estimate list and detail screens from the store's saved estimates and the
 * local drafts kept in its state. records merges the two sets by identity, so an unsynced or newer
 * draft takes the place of its office copy. show filters, searches and pages that merged list and
 * draws each entry through row, and tapping a row opens detail. The helpers customer, name,
 * context, status and total derive the labels from explicit fields, snapshots or the linked job.
 * The screen's filter mode, search text and rebuild runnable are kept on the activity's nav and
 * current fields, so a redraw returns to the same view.
 */
package com.privatro.portal;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only static helpers and no fields; every call reads its state from the activity or store passed
 * in.
 */
final class NativeEstimates {
    /**
     * An explicit customer_name always wins. The snapshot name is used only for the listed
     * statuses, so a Draft with a snapshot but no customer_name yields "". For example, status
     * "Paid" with snapshot name "Lee" returns "Lee".
     */
    static String customer(JSONObject item) {
        String explicit = NativeData.text(item, "customer_name");
        if (!explicit.isEmpty()) return explicit;
        if (Arrays.asList(
                "Issued", "Accepted", "Declined", "Changes requested",
                "Superseded", "Paid", "Credited").contains(NativeData.text(item, "status"))) {
            return NativeData.text(NativeData.object(item, "customer_snapshot"), "name");
        }
        return "";
    }

    /**
     * The label falls back to "Estimate draft" when the title is "Untitled" and estimate_label is
     * absent. With a customer, the number replaces the label when present, giving e.g. "Lee"
     * joined with "E-12". Without a customer, the number and the label are joined.
     */
    static String name(JSONObject item) {
        String label = item.optString("estimate_label", NativeData.title(item).equals("Untitled")
                ? "Estimate draft" : NativeData.title(item));
        String customer = customer(item);
        String number = NativeData.text(item, "number");
        return customer.isEmpty() ? NativeDesign.join(number, label)
                : NativeDesign.join(customer, number.isEmpty() ? label : number);
    }

    /**
     * A pending flag makes any status editable; otherwise only an empty status, "Draft" or
     * "Approved" allows edits.
     */
    static boolean editable(JSONObject item) {
        String status = NativeData.text(item, "status");
        return status.isEmpty() || status.equals("Draft") || status.equals("Approved") || item.optBoolean("pending");
    }

    /**
     * Server records are keyed by id first, so a draft resolving to the same identity can override
     * them below.
     */
    static List<JSONObject> records(NativeStore store) {
        LinkedHashMap<String, JSONObject> visible =
                new LinkedHashMap<>();
        for (JSONObject server : store.records("estimate")) {
            visible.put(NativeData.text(server, "id"), server);
        }
        // Drafts are merged only for users who can edit estimates; others see the server list
        // alone.
        if (store.canEdit(store.module("estimate"))) {
            JSONObject drafts = NativeData.object(
                    store.state(), "drafts");
            Iterator<String> keys = drafts.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // The drafts map holds other record kinds too; only keys starting with "estimate_"
                // belong here.
                if (!key.startsWith("estimate_")) continue;
                JSONObject local = NativeData.copy(NativeData.object(drafts, key));
                // The drafts key is carried on the row so status and detail can find the stored
                // draft again.
                NativeData.put(local, "_draft_key", key);
                // A draft linked to a job that the store cannot find is skipped entirely.
                if (!NativeData.text(local, "job_id").isEmpty()
                        && NativeJobStart.find(store, "job", NativeData.text(local, "job_id")) == null) {
                    continue;
                }
                String identity = NativeEstimateDrafts.identity(store, local);
                JSONObject matching = visible.get(identity);
                // A draft is shown when nothing matches it, or when it needs sync and the match is
                // not a newer local entry. For example, a match with _local and _edited_at 200
                // beats a draft edited at 150, while a plain server match is always replaced by a
                // draft needing sync.
                if ((matching == null || NativeEstimateDrafts.needsSync(store, local))
                        && (matching == null || !matching.optBoolean("_local")
                        || matching.optLong("_edited_at") <= local.optLong("_edited_at"))) {
                    // The draft is combined with the matching record so fields the draft lacks can
                    // still come from the match.
                    if (matching != null) local = NativeData.merged(matching, local);
                    NativeData.put(local, "_local", true);
                    // Pending or status-less drafts are labelled "Draft" so the Drafts filter and
                    // editable treat them as drafts.
                    if (local.optBoolean("pending") || NativeData.text(local, "status").isEmpty()) {
                        NativeData.put(local, "status", "Draft");
                    }
                    // Drafts with no identity yet are keyed by their drafts key, so several new
                    // drafts don't overwrite each other under "".
                    visible.put(identity.isEmpty() ? key : identity, local);
                }
            }
        }
        List<JSONObject> values = new ArrayList<>(visible.values());
        // Sorted newest first by the largest of _edited_at, updated_at and created_at; reversed
        // applies only to this time key, so ties fall back to ascending id. A record edited at 500
        // comes before one updated at 300.
        values.sort(Comparator.comparingLong((JSONObject item) -> Math.max(item.optLong("_edited_at"),
                Math.max(NativeData.date(NativeData.text(item, "updated_at")),
                        NativeData.date(NativeData.text(item, "created_at")))))
                .reversed().thenComparing(item -> NativeData.text(item, "id")));
        return values;
    }

    /**
     * With a found job, the text is the customer (item's, else the job's), a newline, then the job
     * address and title. Without a job, the snapshot name is used for any status, unlike customer,
     * and is joined with the property snapshot address.
     */
    static String context(MainActivity activity, JSONObject item) {
        String itemCustomer = customer(item);
        JSONObject job = NativeJobStart.find(activity.store, "job",
                NativeData.text(item, "job_id"));
        if (job != null) {
            return (itemCustomer.isEmpty() ? NativeWorkspace.customer(activity, job) : itemCustomer)
                    + "\n" + NativeWorkspace.address(activity, job)
                    + " · " + NativeData.title(job);
        }
        return NativeDesign.join(itemCustomer.isEmpty()
                        ? NativeData.text(NativeData.object(item, "customer_snapshot"), "name")
                        : itemCustomer,
                NativeData.text(NativeData.object(item, "property_snapshot"), "address"));
    }

    /**
     * Local, drafted or pending records take their sync status from the drafts helper, even with
     * an empty key; everything else is reported as saved to the office.
     */
    static String status(MainActivity activity, JSONObject item) {
        String key = NativeData.text(item, "_draft_key");
        if (item.optBoolean("_local") || !key.isEmpty() || item.optBoolean("pending")) {
            return NativeEstimateDrafts.status(activity.store, key, item);
        }
        return "Saved to office";
    }

    /**
     * Local records, or records without total_cents, are re-totalled through a fresh editor. In
     * that array, index 4 equal to 1 selects the "Draft total" prefix and index 2 is the amount
     * shown. Server totals count as complete when pricing_complete is absent.
     */
    static String total(MainActivity activity, JSONObject item) {
        if (item.optBoolean("_local") || !item.has("total_cents")) {
            NativeEstimateEditor editor = new NativeEstimateEditor(activity, item);
            double[] totals = NativeEstimateFlow.totals(editor);
            return (totals[4] == 1 ? "Draft total · " : "Provisional total · ")
                    + NativeEstimateEditor.money(totals[2]);
        }
        return (item.optBoolean("pricing_complete", true) ? "Total · "
                : "Provisional total · ") + NativeEstimateEditor.money(item.optDouble("total_cents"));
    }

    /**
     * name, context and total are each computed twice, once for the visible text and once for the
     * accessibility label, so each call for a local item builds a new editor.
     */
    static void row(MainActivity activity, LinearLayout layout, JSONObject item) {
        NativeDesign design = activity.design;
        LinearLayout card = design.vertical();
        card.setPadding(design.dp(14), design.dp(14), design.dp(14), design.dp(14));
        card.setMinimumHeight(design.dp(96));
        card.setBackground(design.touch(design.WHITE, 4, design.LINE));
        card.addView(design.textView(name(item), 17, design.INK, true));
        TextView customer = design.textView(context(activity, item), 14, design.MUTED, false);
        LinearLayout.LayoutParams customerParams = design.space(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 8);
        customerParams.topMargin = design.dp(6);
        card.addView(customer, customerParams);
        card.addView(design.textView(total(activity, item), 16, design.INK, true));
        // The stored status and the derived sync status are joined into one line.
        String statusText = NativeDesign.join(NativeData.text(item, "status"),
                status(activity, item));
        TextView state = design.textView(statusText, 14, design.MUTED, false);
        LinearLayout.LayoutParams stateParams = design.space(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
        stateParams.topMargin = design.dp(6);
        card.addView(state, stateParams);
        // The spoken description repeats the four visible lines, and the action navigates to the
        // detail screen for this item.
        design.accessibleAction(card, name(item) + ". " + context(activity, item)
                + ". " + total(activity, item) + ". " + statusText,
                () -> activity.go(() -> detail(activity, item)));
        layout.addView(card, design.space(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 10));
    }

    static void show(MainActivity activity, String filterField, String filterValue) {
        // The scope keys both the saved filter mode and the saved search, so each filter field and
        // value pair keeps its own view state; with no filter it is "estimates::".
        String scope = "estimates:" + filterField + ":" + filterValue;
        // Stored so later redraws, including the refresh callback, rebuild this exact filtered
        // screen.
        activity.current = () -> show(activity, filterField, filterValue);
        activity.nav.mark(scope);
        activity.screen("Estimates");
        activity.content.setTag("estimates");
        if (!activity.store.allows("estimates.view")) {
            activity.design.empty(activity.content, "No estimate access",
                    "Your account cannot view estimates.");
            return;
        }
        // A new estimate is prefilled with the filter field, so creating from a filtered list
        // links it to that value.
        if (activity.store.canEdit(activity.store.module("estimate"))) {
            activity.primary("Create estimate", () -> activity.create("estimate",
                    filterField.isEmpty() ? NativeData.obj()
                            : NativeData.obj(filterField, filterValue)));
        }
        String[] views = {"All", "Drafts", "Needs sync"};
        // mode is read once per build; a segment tap stores the new mode and rebuilds the whole
        // screen rather than re-rendering the list.
        String mode = activity.nav.filters.getOrDefault(scope, "All");
        activity.design.segments(views, Arrays.asList(views).indexOf(mode), index -> {
            activity.nav.capture();
            activity.nav.filters.put(scope, views[index]);
            show(activity, filterField, filterValue);
        });
        EditText search = activity.input("Search estimates, customers or addresses",
                activity.nav.searches.getOrDefault(scope, ""), false);
        TextView ready = activity.say(activity.store.authenticated
                ? "Showing saved estimates. Refresh to check for office changes."
                : "Offline copy. Saved drafts upload when your connection returns.");
        ready.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // The button starts with an empty action and gets its real listener below, because that
        // handler must refer to the button itself.
        Button reconnect = activity.button("Refresh estimates", () -> {});
        // The root in place now is captured; callbacks touch the UI only if the root is unchanged,
        // which skips updates after the user has moved to another screen.
        LinearLayout owner = activity.design.root;
        reconnect.setOnClickListener(ignored -> {
            reconnect.setEnabled(false);
            reconnect.setText("Refreshing estimates…");
            ready.setText("Uploading saved drafts and checking office estimates…");
            // The refresh runs on the shared network executor, and all view changes are posted
            // back to the UI thread.
            NativeStore.network.execute(() -> {
                try {
                    activity.store.refresh();
                    activity.runOnUiThread(() -> {
                        if (activity.design.root == owner) {
                            activity.nav.capture();
                            show(activity, filterField, filterValue);
                        }
                    });
                } catch (Exception error) {
                    activity.runOnUiThread(() -> {
                        if (activity.design.root == owner) {
                            reconnect.setEnabled(true);
                            reconnect.setText("Refresh estimates");
                            ready.setText("Could not refresh: " + error.getMessage()
                                    + " Your saved estimates remain available.");
                        }
                    });
                }
            });
        });
        TextView counts = activity.say("");
        LinearLayout list = activity.design.vertical();
        activity.content.addView(list);
        // One-element arrays let the lambdas change the page limit and reach render, which cannot
        // refer to itself inside its own initializer.
        int[] limit = {40};
        Runnable[] renderReference = new Runnable[1];
        Runnable render = () -> {
            list.removeAllViews();
            // The query is trimmed and lowercased with the root locale, then saved under the scope
            // so it survives a rebuild.
            String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
            activity.nav.searches.put(scope, query);
            int matchCount = 0;
            // Both filter values pass through store.resolve before comparing, so differing forms
            // that resolve alike still match.
            for (JSONObject item : records(activity.store)) {
                if (!filterField.isEmpty() && !activity.store.resolve(filterValue)
                        .equals(activity.store.resolve(NativeData.text(item, filterField)))) {
                    continue;
                }
                boolean pending = item.optBoolean("_local") || item.optBoolean("pending");
                // Drafts keeps Draft-status or pending rows, and Needs sync keeps only pending
                // ones, meaning _local or the pending flag.
                if (mode.equals("Drafts") && !NativeData.text(item, "status").equals("Draft")
                        && !pending) continue;
                if (mode.equals("Needs sync") && !pending) continue;
                String searchable = (name(item) + " " + NativeData.text(item, "scope") + " "
                        + context(activity, item)).toLowerCase(Locale.ROOT);
                // An empty query matches every row, since every string contains "".
                if (!searchable.contains(query)) continue;
                matchCount++;
                // Counting continues past the limit so the total stays accurate. With 95 matches
                // and a limit of 40, 40 rows are drawn and "95 estimates · showing 40" is shown;
                // Load more raises the limit to 80.
                if (matchCount > limit[0]) continue;
                row(activity, list, item);
            }
            counts.setText(matchCount + " estimate" + (matchCount == 1 ? "" : "s")
                    + (matchCount > limit[0] ? " · showing " + limit[0] : ""));
            counts.setVisibility(View.VISIBLE);
            if (matchCount == 0) {
                activity.design.empty(list, query.isEmpty() ? "No estimates in this view"
                                : "No matching estimates",
                        query.isEmpty()
                                ? "Choose All, create a draft, or refresh office estimates."
                                : "Search by estimate number, customer, job or service address.");
            }
            if (matchCount > limit[0]) {
                // activity.content is pointed at the list while the button is built, so Load more
                // sits after the rows and is cleared with them on the next render; the previous
                // target is then restored.
                LinearLayout previous = activity.content;
                activity.content = list;
                activity.button("Load more estimates", () -> {
                    limit[0] += 40;
                    renderReference[0].run();
                });
                activity.content = previous;
            }
        };
        renderReference[0] = render;
        // A search change resets paging to 40 before re-rendering.
        MainActivity.changed(search, () -> {
            limit[0] = 40;
            render.run();
        });
        render.run();
        // Restored after the first render, so the rows exist before the position is applied.
        activity.nav.restorePosition();
    }

    static void detail(MainActivity activity, JSONObject item) {
        if (!activity.store.allows("estimates.view")) {
            activity.screen("Estimate unavailable");
            activity.say("Your account cannot view this estimate."); return;
        }
        // A local draft is looked up only for editors. The server copy is found by identity, not
        // taken from the passed item, so detail shows current store data.
        JSONObject local = activity.store.canEdit(activity.store.module("estimate"))
                ? NativeEstimateDrafts.local(activity.store, item) : null;
        JSONObject server = NativeJobStart.find(activity.store, "estimate",
                NativeEstimateDrafts.identity(activity.store, item));
        if (server == null && local == null) {
            activity.screen("Estimate unavailable");
            activity.say("Refresh estimates to check your access to this record.");
            return;
        }
        // A local draft takes precedence over the server copy. It is marked _local only when it
        // still needs sync, which switches totals to the editor and items to the spec preview.
        JSONObject estimate = local == null ? server : NativeEstimateDrafts.open(activity.store, local);
        if (local != null && NativeEstimateDrafts.needsSync(activity.store, estimate)) {
            NativeData.put(estimate, "_local", true);
        }
        // The original item is kept so each redisplay resolves the draft and server copies afresh.
        activity.current = () -> detail(activity, item);
        // The position key combines identity and drafts key, so a server estimate and a new draft
        // without an identity get separate keys.
        activity.nav.mark("estimate-view:" + NativeEstimateDrafts.identity(activity.store, estimate)
                + ":" + NativeData.text(estimate, "_draft_key"));
        activity.screen(name(estimate));
        activity.say(context(activity, estimate));
        TextView totalView = activity.say(total(activity, estimate));
        totalView.setTextSize(24);
        totalView.setTextColor(activity.design.INK);
        activity.say(NativeDesign.join(NativeData.text(estimate, "status"),
                status(activity, estimate)));
        if (activity.store.canEdit(activity.store.module("estimate")) && editable(estimate)) {
            activity.primary("Edit estimate",
                    () -> activity.create("estimate", estimate));
            activity.button("Edit line items", () -> {
                NativeEstimateEditor flow = new NativeEstimateEditor(activity, estimate);
                // The editor starts on page 1 instead of its default page, matching the line-items
                // button.
                flow.page = 1;
                activity.go(flow::show);
            });
        }
        activity.section("Scope of work");
        activity.say(NativeData.text(estimate, "scope").isEmpty() ? "No scope added yet."
                : NativeData.text(estimate, "scope"));
        JSONObject presentation = NativeData.object(estimate, "presentation");
        if (!NativeData.text(presentation, "overview").isEmpty()) {
            activity.section("Project overview");
            activity.say(NativeData.text(presentation, "overview"));
        }
        for (JSONObject section : NativeData.rows(NativeData.array(presentation, "sections"))) {
            activity.section(NativeData.text(section, "title"));
            activity.say(NativeData.text(section, "body"));
        }
        activity.section("Items");
        // Local items come from specs through the editor; header specs become section titles and
        // are not counted as items.
        if (estimate.optBoolean("_local")) {
            NativeEstimateEditor preview = new NativeEstimateEditor(activity, estimate);
            int drawnItems = 0;
            for (JSONObject spec : NativeData.rows(NativeData.array(estimate, "specs"))) {
                if (NativeData.text(spec, "kind").equals("header")) {
                    activity.section(NativeData.text(spec, "title")); continue;
                }
                activity.say(preview.titleFor(spec));
                activity.say(NativeEstimateFlow.itemSummary(preview, spec));
                drawnItems++;
            }
            if (drawnItems == 0) activity.say("No items added yet.");
        } else {
            String section = "";
            int drawnItems = 0;
            // A section header is written whenever the section/room group changes, so lines
            // arriving as A, B, A produce three headers.
            for (JSONObject line : NativeData.rows(NativeData.array(estimate, "lines"))) {
                String group = NativeDesign.join(NativeData.text(line, "section"),
                        NativeData.text(line, "room_name"));
                if (!group.equals(section)) {
                    section = group; activity.section(section);
                }
                activity.say(NativeData.title(line)).setTextColor(activity.design.INK);
                activity.say(NativeData.text(line, "qty") + " " + NativeData.text(line, "unit")
                        + " × " + NativeEstimateEditor.money(line.optDouble("rate_cents"))
                        + "\nItem total · " + NativeEstimateEditor.money(line.optDouble("amount_cents")));
                // The description is shown only when it adds something beyond the title.
                if (!NativeData.text(line, "description").equals(NativeData.title(line))) {
                    activity.say(NativeData.text(line, "description"));
                }
                drawnItems++;
            }
            // Items the office could not price are shown as inline errors. The "no items" message
            // appears only when there are neither lines nor gaps.
            JSONArray priceGaps = NativeData.array(estimate, "incomplete_items");
            for (JSONObject gap : NativeData.rows(priceGaps)) {
                activity.design.inlineError(NativeData.text(gap, "name") + ": "
                        + NativeData.text(gap, "message"));
            }
            if (drawnItems == 0 && priceGaps.length() == 0) activity.say("No priced items saved yet.");
            activity.section("Totals");
            activity.say("Subtotal · " + NativeEstimateEditor.money(estimate.optDouble("subtotal_cents"))
                    + "\nTax · " + NativeEstimateEditor.money(estimate.optDouble("tax_cents"))
                    + "\nTotal · " + NativeEstimateEditor.money(estimate.optDouble("total_cents"))
                    + "\nRequested deposit · " + NativeEstimateEditor.money(estimate.optDouble("deposit_cents")));
        }
        // Each pair is the field to read and the heading shown; empty fields are skipped.
        for (String[] note : new String[][]{{"client_note", "Note to customer"},
                {"exclusions", "Exclusions"}, {"terms", "Approval terms"}}) {
            if (!NativeData.text(estimate, note[0]).isEmpty()) {
                activity.section(note[1]); activity.say(NativeData.text(estimate, note[0]));
            }
        }
        activity.button("Photos & floor plans", () -> activity.go(() -> {
            activity.screen("Estimate photos & floor plans");
            NativeEstimateFlow.mediaPreview(new NativeEstimateEditor(activity, estimate));
        }));
        // The PDF is offered only for a server record that is not pending. The download runs
        // first, stores its bytes on the activity, and the second runnable opens them.
        if (server != null && !server.optBoolean("pending")) {
            activity.button("Open saved office PDF", () -> activity.work(() -> {
                        activity.requireOnline();
                        activity.exportBytes = activity.store.api.send("/api/download/estimate/"
                                + NativeData.text(server, "id"), "GET", null, null, null);
                    }, () -> activity.openBytes(NativeData.title(server) + ".pdf",
                            "application/pdf", activity.exportBytes)));
            // Document actions use the server copy, so they are shown only when no unsynced local
            // edits are on screen.
            if (!estimate.optBoolean("_local")) {
                NativeDocuments.actions(activity, "estimate", server);
            } else {
                activity.say("The office PDF contains the last uploaded version. "
                        + "Save your edits before approval.");
            }
        }
        activity.button("Upload status & retry", () -> activity.go(activity::syncPage));
        // Delete targets the server record and is absent for drafts that exist only on the device.
        if (server != null) NativeRecordActions.deleteButton(activity, "estimate", server);
    }
}
