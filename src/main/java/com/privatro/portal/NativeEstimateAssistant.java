/*
 * Runs an estimate-assistant screen where the user picks a private job PDF, starts a server-side
 * AI task (PDF import, floor-plan extraction or draft edit), checks on it later, and applies the
 * outcome to the estimate draft. show() rebuilds the whole screen from the fields, so every action
 * sets busy, redraws, does its network work through run() on a background executor, and redraws on
 * the UI thread. The task id, action, context, prompt and source are saved on the draft under
 * underscore keys, which lets poll() and currentResult() check that an outcome still matches the
 * draft. Floor-plan rooms each pass through a review form before the selected ones are posted back
 * to the task.
 */
package com.privatro.portal;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Mobile assistant for importing PDF estimates and floor plans or proposing item changes.
final class NativeEstimateAssistant {
    final NativeEstimateEditor editor;
    final MainActivity activity;
    /**
     * One shared Runnable instance, so the `activity.current == screen` identity checks can tell
     * whether this screen is still showing; a fresh method reference each time would never compare
     * equal.
     */
    final Runnable screen = this::show;
    /**
     * pageNumbers keeps the raw comma-separated text as typed; it is parsed and range-checked only
     * in startAction.
     */
    String source, prompt, message, pageNumbers;
    /**
     * busy disables the buttons while background work runs; run() clears it on the UI thread
     * whether the work succeeded or failed.
     */
    boolean busy;
    boolean readRooms = false;
    /**
     * Names the action that produced result: show() uses it to choose between the floor-plan view
     * and the item proposal, and currentResult() uses it to decide whether to compare the prompt
     * or the source.
     */
    String resultAction = "";
    /**
     * Null means nothing to show. Every input change resets it, so an outcome built from older
     * inputs is neither shown nor applied.
     */
    JSONObject result;

    NativeEstimateAssistant(NativeEstimateEditor editor) {
        source = pageNumbers = message = "";
        prompt = "";
        busy = false;
        this.editor = editor;
        activity = editor.activity;
        // Restores the PDF and prompt that startAction saved on the draft, so reopening the screen
        // picks up the last request.
        source = NativeData.text(editor.draft, "_ai_source");
        prompt = NativeData.text(editor.draft, "_ai_prompt");
    }

    /**
     * AI calls need a signed-in store and a job that already has a server id; ids starting with
     * "off_" count as offline-only and keep the network buttons disabled.
     */
    boolean online() {
        return activity.store.authenticated && !NativeData.text(editor.draft, "job_id").startsWith("off_");
    }

    void show() {
        activity.current = screen;
        activity.screen("Estimate assistant");
        activity.say("Import a priced estimate or gather a floor plan from a PDF, then review the result. PDFs up to 15 MB; priced estimates up to 12 pages and floor-plan documents up to 60 pages.");
        if (activity.store.allows("files")) {
            activity.button("Add PDF from phone", () -> {
                // Registers this assistant on the activity before the picker opens, using request
                // code 45, so the activity can pass the chosen document back to importFile.
                activity.estimateAssistant = this;
                activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .setType("application/pdf")
                        .addCategory(Intent.CATEGORY_OPENABLE), 45);
            }).setEnabled(!busy);
            // Lists this job's unshared PDF attachments. The draft's job id goes through
            // store.resolve before the comparison so that it matches the ids on attachment
            // records.
            List<JSONObject> pdfs = new ArrayList<>();
            for (var attachment : activity.store.records("attachment"))
                if (NativeData.text(attachment, "job_id").equals(
                        activity.store.resolve(NativeData.text(editor.draft, "job_id")))
                        && NativeData.text(attachment, "mime").equals("application/pdf") && !attachment.optBoolean("shared"))
                    pdfs.add(attachment);
            activity.button(source.isEmpty() ? "Choose saved PDF" : "Change selected PDF", () -> new android.app.AlertDialog.Builder(activity)
                    .setTitle("Private job PDFs")
                    .setItems(pdfs.stream().map(pdf -> NativeData.text(pdf, "filename"))
                            .toArray(String[]::new), (dialog, which) -> {
                        // The dialog's item index matches the position in pdfs. Choosing another
                        // PDF discards any result from the previous one.
                        source = NativeData.text(pdfs.get(which), "id");
                        result = null;
                        show();
                    }).show()).setEnabled(!busy);
            for (var pdf : pdfs)
                if (NativeData.text(pdf, "id").equals(source)) activity.say(NativeData.text(pdf, "filename"));
            activity.button("Read PDF with local AI", () -> start(false)).setEnabled(online() && !busy && !source.isEmpty());
            EditText pages = activity.input("Floor-plan pages (optional, for example 5)", pageNumbers, false);
            pages.setEnabled(!busy);
            // Editing the page list drops the current result, so a plan read from other pages is
            // not shown as current.
            MainActivity.changed(pages, () -> {
                pageNumbers = pages.getText().toString();
                result = null;
            });
            CheckBox rooms = new CheckBox(activity);
            rooms.setText("Ask AI to read editable room outlines"); rooms.setChecked(readRooms); rooms.setEnabled(!busy);
            rooms.setOnCheckedChangeListener((view, changed) -> { readRooms = changed; result = null; }); activity.content.addView(rooms);
            activity.button("Extract PDF floor plan", () ->
                    startAction("import_floor_plan")).setEnabled(online() && !busy && !source.isEmpty());
            activity.button("Refresh uploaded PDFs", () -> activity.reconnect()).setEnabled(online() && !busy);
        }
        EditText changes = activity.input("Describe changes to this draft", prompt, false);
        changes.setMinLines(3);
        changes.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        changes.setEnabled(!busy);
        MainActivity.changed(changes, () -> { prompt = changes.getText().toString(); result = null; });
        activity.button("Preview prepared change instructions", this::previewBrief).setEnabled(online() && !busy);
        // Proposing changes needs at least one existing spec item in the draft.
        activity.button("Propose changes", () -> start(true)).setEnabled(
                online() && !busy && NativeData.array(editor.draft, "specs").length() > 0);
        activity.say("Unmentioned items and prices stay in place. AI needs a connection; the original PDF and draft can be saved offline.");
        // Offered only after a task id has been stored on the draft, which means a request was
        // started earlier.
        if (!NativeData.text(editor.draft, "_ai_task").isEmpty())
            activity.button("Check current AI request", this::poll).setEnabled(online() && !busy);
        if (!message.isEmpty()) activity.say(message);
        if (result != null) {
            activity.say(NativeData.text(result, "summary"));
            for (int i = 0; i < NativeData.array(result, "questions").length(); i++)
                activity.say(NativeData.array(result, "questions").optString(i));
            // A floor-plan result draws its own page and room view and returns here, so item
            // proposals, totals and the apply button never appear for it.
            if (resultAction.equals("import_floor_plan")) { planResults(); return; }
            // The clarification callback replaces result and also stores it on the draft, so later
            // renders and the apply step use the clarified version.
            NativeEstimateClarifications.render(editor, NativeData.object(editor.draft, "_ai_context"), result,
                    this::currentResult, safe -> {
                        result = safe;
                        NativeData.put(editor.draft, "_clarification_assistant_result", safe);
                    }, this::show);
            activity.say("Totals recalculate after applying the selected items.");
            // isNull is true for a missing key as well as a JSON null, so a total line is shown
            // only when the server sent a value in cents.
            if (!result.isNull("source_total_cents"))
                activity.say("PDF total: " + NativeEstimateEditor.money(result.optDouble("source_total_cents")));
            if (!result.isNull("previous_total_cents"))
                activity.say("Current total: " + NativeEstimateEditor.money(result.optDouble("previous_total_cents")));
            if (!NativeData.text(result, "prepared_prompt").isEmpty()) activity.quiet("View prepared AI instructions",
                    () -> activity.go(() -> { activity.screen("Prepared AI instructions");
                        activity.say(NativeData.text(result, "prepared_prompt")); }));
            editor.proposalItems(NativeData.array(result, "specs"), this::show);
            activity.button("Apply to editable draft", () -> {
                // Checked again at tap time, because the draft, prompt or selected PDF can change
                // after the button was drawn.
                if (!currentResult()) { activity.message("This draft or request changed. Run a fresh request before applying."); return; }
                NativeData.put(editor.draft, "specs", NativeData.array(result, "specs"));
                NativeEstimateClarifications.applyNotes(editor.draft, result);
                if (result.has("tax_bp")) { NativeData.put(editor.draft, "tax_bp", result.opt("tax_bp"));
                    // tax_bp is in basis points and editor.tax holds percent: 825 becomes "8.25".
                    editor.tax = String.valueOf(result.optDouble("tax_bp") / 100); }
                editor.persist(); activity.back();
            }).setEnabled(NativeData.array(result, "specs").length() > 0 && !busy && !editor.generating);
            activity.say("Replaces this draft's item list. Check each imported description, quantity, price and tax before approval.");
        }
    }

    /**
     * Reads the chosen document in the background through activity.work. It falls back to a random
     * file name when the provider gives no display name.
     */
    void importFile(Uri uri) {
        // The job id is captured before the background work starts, so the saved PDF stays with
        // the job that was open when it was picked.
        final String jobId = NativeData.text(editor.draft, "job_id");
        activity.work(() -> {
            String name = "Estimate-source-" + NativeData.id() + ".pdf";
            try (Cursor cursor = activity.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME},
                    null, null, null)) { if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0); }
            try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                if (input == null) throw new IOException("PDF is unavailable.");
                // The read is capped at 15 × 1024 × 1024 = 15,728,640 bytes, the 15 MB limit
                // stated on the screen.
                byte[] bytes = NativeAPI.read(input, 15 * 1024 * 1024);
                // A PDF must begin with the five ASCII bytes "%PDF-". Shorter files are rejected
                // before the string is built, so there is no out-of-range read.
                if (bytes.length < 5 || !new String(bytes, 0, 5, StandardCharsets.US_ASCII).equals("%PDF-"))
                    throw new IOException("Choose a valid PDF.");
                activity.store.media(bytes, name, "application/pdf", jobId, "", false, null, "estimate_source");
            }
        }, () -> { message = "PDF saved on this phone. Once it uploads, refresh and select it for import.";
            // Redraws only if the user is still on this screen; otherwise the message waits for
            // the next show().
            if (activity.current == screen) show(); activity.reconnect(); });
    }

    void start(boolean edit) { startAction(edit ? "edit" : "import_pdf"); }

    /**
     * Builds the editor's AI request and adds the typed prompt under "request". previewBrief and
     * the preview's run button compare two of these to detect edits in between.
     */
    JSONObject changeRequest() {
        JSONObject request = editor.aiRequest(); NativeData.put(request, "request", prompt); return request;
    }

    /**
     * The request is captured before the background step. After prepareEstimate and the online
     * check it is built again, and any difference aborts with a message instead of preparing
     * instructions for a draft that has since changed.
     */
    void previewBrief() {
        if (prompt.trim().isEmpty()) { activity.message("Describe the changes first."); return; }
        busy = true; message = "Preparing instructions…"; show();
        JSONObject requested = changeRequest();
        run(() -> {
            activity.store.prepareEstimate(NativeData.text(editor.draft, "job_id"));
            activity.requireOnline();
            JSONObject current = changeRequest();
            if (!NativeEstimateContext.same(requested, current))
                throw new Exception("This draft changed. Prepare the instructions again.");
            JSONObject prepared = editor.preparedBrief(current); message = "";
            // If the user has left the screen by the time the instructions arrive, the preview is
            // not pushed.
            activity.runOnUiThread(() -> { if (activity.current != screen) return;
                activity.go(() -> { activity.screen("Prepared change instructions");
                    activity.say(NativeData.text(prepared, "prompt"));
                    activity.primary("Run these changes", () -> {
                        JSONObject latest = changeRequest();
                        // Compares once more when the user taps, because the draft can be edited
                        // while the preview is open.
                        if (!NativeEstimateContext.same(current, latest))
                            { activity.message("This draft changed. Prepare the instructions again."); return; }
                        activity.back(); start(true);
                    }); });
            });
        }, false);
    }

    void startAction(String action) {
        // Ignores repeated taps while a request is already running.
        if (busy) return;
        final boolean edit = action.equals("edit");
        if (edit && prompt.trim().isEmpty()) { activity.message("Describe the changes first."); return; }
        // tax_bp must be 0 to 3000 basis points (0–30%). The default of -1 makes a missing tax
        // fail the check.
        if (edit && (editor.aiRequest().optLong("tax_bp", -1) < 0 || editor.aiRequest().optLong("tax_bp") > 3000))
            { activity.message("Enter a tax percentage between 0 and 30 first."); return; }
        final JSONArray requestedPages = new JSONArray();
        // Page parsing for floor plans. The -1 limit keeps empty pieces, so "5," yields "" and
        // fails parseInt. In "5, 7, 5" the second 5 fails unique.add. The length check runs before
        // put, so an eleventh distinct page is rejected. Every failure ends in the same message
        // and nothing is sent.
        try { if (action.equals("import_floor_plan") && !pageNumbers.trim().isEmpty()) {
            java.util.Set<Integer> unique = new java.util.HashSet<>();
            for (String item : pageNumbers.split(",", -1)) { int page = Integer.parseInt(item.trim());
                if (page < 1 || page > 60 || !unique.add(page) || requestedPages.length() >= 10)
                    throw new Exception(); requestedPages.put(page); } } }
        catch (Exception error) { activity.message("Enter up to ten different page numbers from 1 to 60, separated by commas."); return; }
        // The old result is cleared and the new action recorded before the redraw, so the screen
        // does not mix the earlier outcome with the new request.
        result = null;
        resultAction = action;
        busy = true; message = action.equals("import_floor_plan") ? "Extracting floor plan…" : "Starting local AI…"; show();
        run(() -> {
            activity.store.prepareEstimate(NativeData.text(editor.draft, "job_id"));
            activity.requireOnline();
            // The context is taken after prepareEstimate and saved as _ai_context. currentResult()
            // compares it with a fresh aiRequest() to decide whether the outcome may still be
            // applied.
            JSONObject context = editor.aiRequest();
            // Edits send the full change request. Imports send only the job id and the selected
            // attachment id.
            JSONObject payload = edit ? changeRequest()
                    : NativeData.obj("job_id", NativeData.text(context, "job_id"), "attachment_id", source);
            NativeData.put(payload, "action", action);
            if (action.equals("import_floor_plan")) {
                NativeData.put(payload, "read_rooms", readRooms);
                if (requestedPages.length() > 0) NativeData.put(payload, "page_numbers", requestedPages);
            }
            if (edit) editor.preparedBrief(payload);
            JSONObject job = activity.store.api.request("/api/estimate-assistant", payload);
            // The task id, action, context, prompt and source are saved on the draft, and the
            // draft is stored, so poll() and the stale checks still work after the screen or app
            // is reopened.
            NativeData.put(editor.draft, "_ai_task", NativeData.text(job, "id"));
            NativeData.put(editor.draft, "_ai_context", context);
            NativeData.put(editor.draft, "_ai_task_action", action);
            NativeData.put(editor.draft, "_ai_prompt", prompt); NativeData.put(editor.draft, "_ai_source", source);
            activity.store.draft(editor.key, editor.draft); message = "Working on the server. You can check this request later."; },
            true);
    }

    /**
     * Every condition must hold. Edits also require the same prompt, and imports the same PDF. For
     * example, choosing another PDF after an import makes source differ from _ai_source and blocks
     * applying.
     */
    boolean currentResult() {
        return editor.canAI() && NativeEstimateContext.same(
                NativeData.object(editor.draft, "_ai_context"), editor.aiRequest())
                && (!resultAction.equals("edit") || prompt.equals(NativeData.text(editor.draft, "_ai_prompt")))
                && (resultAction.equals("edit") || source.equals(NativeData.text(editor.draft, "_ai_source")));
    }

    /**
     * Each returned page gets a section with its dimension labels joined by " · ", a button to
     * view the page image, and, with room permission, a way to enter a room by hand.
     */
    void planResults() {
        for (JSONObject page : NativeData.rows(NativeData.array(result, "pages"))) {
            activity.section("Floor-plan page " + page.optInt("page"));
            StringBuilder labels = new StringBuilder(); JSONArray values = NativeData.array(page, "dimension_labels");
            for (int i = 0; i < values.length(); i++) { if (i > 0) labels.append(" · "); labels.append(values.optString(i)); }
            activity.say("Dimension labels: " + labels);
            activity.button("Open original drawing on page " + page.optInt("page"), () -> openDrawing(page))
                    .setEnabled(online() && !busy);
            if (activity.store.allows("rooms.manage")) activity.button("Enter a room from page " + page.optInt("page"), () -> {
                // A room entered by hand starts with four blank corner pairs, zero offsets and no
                // height. reviewRoom(..., true) adds it to the result's rooms only when its form
                // is saved.
                JSONObject room = NativeData.obj("source_page", page.optInt("page"), "name", "",
                        "level", "Main level", "height", JSONObject.NULL, "offset_x", "0", "offset_y", "0",
                        "points", new JSONArray()); for (int i = 0; i < 4; i++)
                    NativeData.array(room, "points").put(new JSONArray().put("").put("")); reviewRoom(room, true); });
        }
        for (JSONObject room : NativeData.rows(NativeData.array(result, "rooms"))) {
            activity.say(NativeData.title(room) + " · page " + room.optInt("source_page") + " · "
                    + NativeData.array(room, "points").length() + " corners" +
                    (room.optBoolean("_reviewed") ? " · reviewed for import" : " · needs review"));
            activity.button("Review outline: " + NativeData.title(room), () -> reviewRoom(room, false))
                    .setEnabled(!busy && activity.store.allows("rooms.manage"));
            // The import checkbox can be ticked only after the room has been reviewed. Its state
            // is written straight into the room object inside result.
            CheckBox selected = new CheckBox(activity); selected.setText("Import " + NativeData.title(room));
            selected.setChecked(room.optBoolean("_selected"));
            selected.setEnabled(!busy && room.optBoolean("_reviewed") && activity.store.allows("rooms.manage"));
            selected.setOnCheckedChangeListener((view, checked) -> NativeData.put(room, "_selected", checked));
            activity.content.addView(selected);
        }
        // Hidden without room permission and disabled once this result has been applied, so the
        // same rooms are not posted twice from one result.
        if (activity.store.allows("rooms.manage")) activity.primary("Import reviewed rooms", this::applyRooms)
                .setEnabled(online() && !busy && NativeData.array(result, "rooms").length() > 0
                        && !result.optBoolean("_applied"));
        activity.say("Enter actual ceiling heights and compare every outline with the drawing. Imported rooms remain unverified until measurements are checked on site.");
    }

    void openDrawing(JSONObject page) {
        // A one-element array lets the background lambda hand the downloaded bytes to the
        // completion lambda, which opens them as a JPEG named after the page.
        final byte[][] bytes = new byte[1][];
        activity.work(() -> { activity.requireOnline(); bytes[0] = activity.store.api.send(
                "/api/download/attachment/" + NativeData.text(page, "attachment_id"), "GET", null, null, null); },
                () -> activity.openBytes("Floor-plan-page-" + page.optInt("page") + ".jpg", "image/jpeg", bytes[0]));
    }

    void reviewRoom(JSONObject extracted, boolean manual) {
        // The form edits a copy. The extracted room changes only after validation succeeds, so a
        // rejected save leaves the stored outline as it was.
        JSONObject draft = NativeData.copy(extracted);
        JSONArray fields = new JSONArray().put(NativeRoomEditor.formField("name", "Room name", "text"))
                .put(NativeRoomEditor.formField("level", "Floor / level", "text"))
                .put(NativeData.merged(NativeRoomEditor.formField("height", "Actual ceiling height (ft)", "number"),
                        NativeData.obj("keep_blank", true)));
        // The corner count is fixed from the extracted room. Each corner gets two fields, named
        // corner_i_axis with axis 0 across and 1 down, so four corners give eight fields from
        // corner_0_0 to corner_3_1.
        int pointCount = NativeData.array(extracted, "points").length();
        for (int i = 0; i < pointCount; i++) {
            for (int axis = 0; axis < 2; axis++) {
                String key = "corner_" + i + "_" + axis;
                NativeData.put(draft, key, NativeData.array(extracted, "points").optJSONArray(i).opt(axis));
                fields.put(NativeData.merged(NativeRoomEditor.formField(key,
                        "Corner " + (i + 1) + (axis == 0 ? " across (ft)" : " down (ft)"), "number"),
                        NativeData.obj("allow_negative", true, "keep_blank", true)));
            }
        }
        for (String plan : new String[] {"offset_x", "offset_y"})
            fields.put(NativeData.merged(NativeRoomEditor.formField(plan,
                    plan.equals("offset_x") ? "Plan position across (ft)" : "Plan position down (ft)", "number"),
                    NativeData.obj("allow_negative", true)));
        activity.go(() -> new NativeForm(activity, NativeData.obj("title", "Review PDF room outline",
                "fields", fields, "save_help", "Compare the corners with the original drawing and enter the actual ceiling height. Save your review, then import the selected rooms.",
                "save_message", "Room reviewed. It is ready to select for import.", "refresh_after_save", false),
                draft, values -> {
            // A missing height reads as 0 and fails. A valid height must be above 0.1 and at most
            // 100 feet.
            boolean invalid = NativeData.text(values, "name").trim().isEmpty()
                    || values.optDouble("height", 0) <= 0.1 || values.optDouble("height", 0) > 100;
            if (invalid) throw new Exception("Enter a room name and actual ceiling height.");
            JSONArray points = new JSONArray();
            // Blank corners become NaN. The points are checked by RoomOutline.validate on a test
            // copy, so an exception stops the save before extracted is changed.
            for (int i = 0; i < pointCount; i++) points.put(new JSONArray()
                    .put(values.optDouble("corner_" + i + "_0", Double.NaN))
                    .put(values.optDouble("corner_" + i + "_1", Double.NaN)));
            JSONObject test = NativeData.copy(extracted); NativeData.put(test, "points", points);
            RoomOutline.validate(NativeRoomEditor.points(test));
            for (String key : new String[] {"name", "level", "height", "offset_x", "offset_y"})
                NativeData.put(extracted, key, values.opt(key));
            NativeData.put(extracted, "points", points);
            NativeData.put(extracted, "_reviewed", true);
            NativeData.put(extracted, "_selected", true);
            // Only a room entered by hand is appended, because extracted rooms are already in the
            // result's list.
            if (manual) NativeData.array(result, "rooms").put(extracted);
            // Records which task the reviewed rooms belong to, so poll() puts them back only when
            // it reloads that same task.
            NativeData.put(editor.draft, "_ai_review_task", NativeData.text(editor.draft, "_ai_task"));
            NativeData.put(editor.draft, "_ai_reviewed_rooms", NativeData.array(result, "rooms"));
            editor.persistNow();
        }).show());
    }

    void applyRooms() {
        // Checks the draft against the stored context before posting anything. Only rooms that are
        // both reviewed and selected are cleaned and sent.
        if (!currentResult()) { activity.message("This draft changed. Extract the plan again before importing rooms."); return; }
        JSONArray rooms = new JSONArray();
        for (JSONObject room : NativeData.rows(NativeData.array(result, "rooms")))
            if (room.optBoolean("_reviewed") && room.optBoolean("_selected"))
                rooms.put(NativeRoomEditor.clean(room));
        if (rooms.length() == 0) { activity.message("Review and select at least one room first."); return; }
        busy = true; show();
        // The rooms are posted to the task's rooms endpoint. Marking the result _applied disables
        // the import button, and the store refresh loads the created rooms.
        run(() -> { activity.requireOnline(); JSONObject response = activity.store.api.request(
                "/api/estimate-assistant/" + NativeData.text(editor.draft, "_ai_task") + "/rooms",
                NativeData.obj("rooms", rooms)); NativeData.put(result, "_applied", true); activity.store.refresh(); message = NativeData.text(response, "message"); }, false);
    }

    // Runs the action in the background; polling afterwards happens only when the action succeeded.
    void run(Action action, boolean poll) {
        // Runs on the store's analysis executor. The UI is touched only through runOnUiThread.
        NativeStore.analysis.execute(() -> {
            boolean succeeded = false;
            // Exceptions become the screen message. An exception without text shows
            // MainActivity.UNFINISHED.
            try { action.run(); succeeded = true; } catch (Exception error) { message = error.getMessage() == null ? MainActivity.UNFINISHED : error.getMessage();
            } finally { final boolean pollAfter = poll && succeeded;
                // The follow-up poll runs only if this screen is still showing and a task id
                // exists; otherwise busy is just cleared.
                activity.runOnUiThread(() -> { busy = false; if (activity.current == screen) {
                show(); if (pollAfter && !NativeData.text(editor.draft, "_ai_task").isEmpty()) poll(); } }); }
        });
    }

    void poll() {
        // Returns at once while busy, so two checks on the same task never overlap.
        if (busy) return; busy = true; show();
        run(() -> {
            JSONObject job = activity.store.api.request("/api/estimate-assistant/"
                    + NativeData.text(editor.draft, "_ai_task"), null);
            // The task's job id must equal the draft's resolved job id, which rejects a task id
            // saved from another job's draft.
            if (!NativeData.text(job, "job_id").equals(activity.store.resolve(NativeData.text(editor.draft, "job_id"))))
                throw new Exception("This request belongs to a different job. Run a fresh request.");
            message = NativeData.text(job, "message");
            if (NativeData.text(job, "status").equals("complete")) {
                // Applies a result only when the task is complete and its action matches the one
                // saved when it was started.
                resultAction = NativeData.text(job, "action");
                if (!resultAction.equals(NativeData.text(editor.draft, "_ai_task_action")))
                    throw new Exception("This request changed. Run a fresh request.");
                result = NativeData.object(job, "result");
                // When the same floor-plan task is reloaded, the rooms reviewed on this phone
                // replace the server's rooms, so review work is kept.
                if (resultAction.equals("import_floor_plan")
                        && NativeData.text(editor.draft, "_ai_task").equals(NativeData.text(editor.draft, "_ai_review_task")))
                    NativeData.put(result, "rooms", NativeData.array(editor.draft, "_ai_reviewed_rooms"));
            }
        }, false);
    }

    /**
     * Works like Runnable but may throw checked exceptions, which run() turns into the screen
     * message.
     */
    interface Action { void run() throws Exception; }
}
