/*
 * Builds the Sync screen and works out which queued changes depend on one another. Pending items
 * are JSON objects with fields such as id, kind, record_kind, local_id, status, error and payload.
 * references collects every id field in a payload. dependencies turns those ids into the other
 * pending items they point at. required and cancellation each grow a set of pending ids until a
 * full pass adds nothing. show lists each pending item with a checkbox, status, preview and
 * actions, then retained copies and local drafts. Every cancel goes through confirm, which widens
 * the choice to all dependent items before asking.
 */
package com.privatro.portal;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.CheckBox;
import android.widget.ImageView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeSyncControls {
    /**
     * Walks the object recursively and collects resolved values of "id" or of any key ending in
     * "_id". Keys ending in "_snapshot" are skipped along with everything nested under them. For
     * example, {"job_id":"a","lines":[{"id":"b"}]} yields resolve("a") and resolve("b").
     */
    static Set<String> references(NativeStore store, JSONObject value) {
        Set<String> found = new HashSet<>();
        Iterator<String> iterator = value.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (key.endsWith("_snapshot") || key.equals("rooms_snapshot")) continue;
            Object item = value.opt(key);
            // Empty strings and non-string values under id keys are ignored.
            if ((key.equals("id") || key.endsWith("_id")) && item instanceof String && !item.toString().isEmpty()) {
                found.add(store.resolve(item.toString()));
            }
            if (item instanceof JSONObject) found.addAll(references(store, (JSONObject) item));
            if (item instanceof JSONArray) for (JSONObject nested : NativeData.rows((JSONArray) item)) found.addAll(references(store, nested));
        }
        return found;
    }

    /**
     * Returns the pending ids that candidate waits on: the item named by its previous_request_id,
     * plus any item whose local id is referenced by candidate's payload. The candidate never
     * counts as its own dependency.
     */
    static Set<String> dependencies(NativeStore store, JSONObject candidate) {
        JSONObject source = NativeData.copy(NativeData.object(candidate, "payload"));
        // An upload's room_id is dropped, so a photo never waits on its room's pending item here;
        // cancellation handles that link the other way. The copy leaves the queued payload
        // untouched.
        if (NativeData.text(candidate, "kind").equals("upload")) source.remove("room_id");
        Set<String> references = references(store, source);
        Set<String> required = new HashSet<>();
        for (JSONObject item : NativeData.rows(store.pending())) {
            if (NativeData.text(item, "id").equals(NativeData.text(candidate, "id"))) continue;
            String localId = NativeData.text(item, "local_id");
            // Room items may carry their local id inside the payload rather than on the item.
            if (localId.isEmpty() && NativeData.text(item, "kind").equals("room")) localId = NativeData.text(NativeData.object(item, "payload"), "local_id");
            if (NativeData.text(item, "id").equals(NativeData.text(candidate, "previous_request_id"))
                    || (!localId.isEmpty() && references.contains(store.resolve(localId)))) required.add(NativeData.text(item, "id"));
        }
        return required;
    }

    static Set<String> required(NativeStore store, String root) { return required(store, root, true); }

    /**
     * Finds every pending item needed for root to be complete on the server. If root is a job, its
     * customer and property join the record set. An item is selected if its local id (or, failing
     * that, its payload id) is in the set, or if its payload job_id is root. Dependencies are then
     * added until stable. For example, a job whose customer_id resolves to "c" pulls in a pending
     * customer whose local_id is "c".
     */
    static Set<String> required(NativeStore store, String root, boolean includePhotos) {
        root = store.resolve(root);
        Set<String> records = new HashSet<>(Collections.singleton(root));
        Set<String> required = new HashSet<>();
        for (JSONObject job : store.records("job")) {
            if (NativeData.text(job, "id").equals(root)) {
                records.add(store.resolve(NativeData.text(job, "customer_id")));
                records.add(store.resolve(NativeData.text(job, "property_id")));
            }
        }
        // This removes the empty string that a job without a customer or property would otherwise
        // add.
        records.remove("");
        for (JSONObject item : NativeData.rows(store.pending())) {
            // With includePhotos false, uploads are skipped only in this first pass; the
            // dependency loop below can still add one.
            if (!includePhotos && NativeData.text(item, "kind").equals("upload")) continue;
            JSONObject payload = NativeData.object(item, "payload");
            String localId = NativeData.text(item, "local_id").isEmpty() ? NativeData.text(payload, "id") : NativeData.text(item, "local_id");
            if (records.contains(store.resolve(localId)) || store.resolve(NativeData.text(payload, "job_id")).equals(root)) required.add(NativeData.text(item, "id"));
        }
        int previous;
        // Each pass can only add ids, and there are only as many ids as pending items, so the loop
        // ends once a pass adds nothing.
        do {
            previous = required.size();
            for (JSONObject item : NativeData.rows(store.pending())) {
                if (required.contains(NativeData.text(item, "id"))) required.addAll(dependencies(store, item));
            }
        } while (previous != required.size());
        return required;
    }

    /**
     * Expands the selection to everything that cannot be sent without it. This covers any item
     * with a dependency in the set, and any upload whose room_id matches a selected room item. For
     * example, cancelling a room with local id "r" also cancels a photo whose room_id resolves to
     * "r", and then anything that depends on that photo.
     */
    static Set<String> cancellation(NativeStore store, Set<String> selected) {
        Set<String> all = new HashSet<>(selected);
        int previous;
        do {
            previous = all.size();
            for (JSONObject item : NativeData.rows(store.pending())) {
                boolean missingRoom = false;
                if (NativeData.text(item, "kind").equals("upload")) {
                    for (JSONObject room : NativeData.rows(store.pending())) {
                        String roomLocalId = NativeData.text(room, "local_id");
                        if (roomLocalId.isEmpty()) roomLocalId = NativeData.text(NativeData.object(room, "payload"), "local_id");
                        // A room item can be a room of kind "room" or an action whose record_kind
                        // is "room".
                        if (all.contains(NativeData.text(room, "id")) && (NativeData.text(room, "kind").equals("room") || NativeData.text(room, "record_kind").equals("room"))
                                && !roomLocalId.isEmpty() && store.resolve(roomLocalId).equals(store.resolve(NativeData.text(NativeData.object(item, "payload"), "room_id")))) missingRoom = true;
                    }
                }
                if (missingRoom || !Collections.disjoint(dependencies(store, item), all)) all.add(NativeData.text(item, "id"));
            }
        } while (previous != all.size());
        return all;
    }

    static Bitmap thumbnail(NativeStore store, JSONObject upload) throws Exception { return thumbnail(store, upload, 240); }

    /**
     * Reads the stored bytes and decodes only their size first. inSampleSize is then doubled until
     * the longest side divided by it is at most limit. For example, 4000 px with limit 240 gives
     * 250 at 16, which is still over, so 32 is used and the result is about 125 px.
     */
    static Bitmap thumbnail(NativeStore store, JSONObject upload, int limit) throws Exception {
        byte[] bytes = store.vault.read(NativeData.text(upload, "file_id"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > limit) options.inSampleSize *= 2;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    static void confirm(MainActivity activity, Set<String> requested) {
        // The dialog's count comes after expansion, so it includes dependent items the user did
        // not tick.
        Set<String> selected = cancellation(activity.store, requested);
        if (selected.isEmpty()) return;
        new AlertDialog.Builder(activity).setTitle("Cancel " + selected.size() + " uploads?")
                .setMessage("Stops selected uploads and dependent uploads. Encrypted copies stay in Sync. A request already received by the server may have completed; this does not delete server records.")
                .setNegativeButton("Keep uploading", null).setPositiveButton("Cancel uploads", (dialog, which) -> {
                    // The page is redrawn so the cancelled items disappear.
                    try { activity.store.cancelUploads(selected); activity.syncPage(); }
                    catch (Exception exception) { activity.error(exception); }
                }).show();
    }

    static void show(MainActivity activity) {
        // Records syncPage as the current screen's redraw.
        activity.current = activity::syncPage;
        activity.screen("Sync & saved work");
        activity.content.setTag("sync");
        activity.say(activity.store.pending().length() + " changes waiting · saved work is retained until uploaded.");
        activity.say(activity.store.notice);
        activity.button("Retry connection and uploads", activity::reconnect);
        // Every checkbox listener updates this one shared set. "Select all" only ticks the boxes,
        // and their listeners add the ids.
        Set<String> cancellations = new HashSet<>();
        List<CheckBox> cancellationChoices = new ArrayList<>();
        activity.button("Select all uploads", () -> {
            for (CheckBox choice : cancellationChoices) choice.setChecked(true);
        });
        activity.destructive("Cancel selected uploads", () -> confirm(activity, cancellations));
        if (activity.store.pending().length() == 0) activity.design.empty(activity.content, "No pending uploads", "New photos and saved changes will appear here while uploading.");
        for (JSONObject item : NativeData.rows(activity.store.pending())) {
            JSONObject payload = NativeData.object(item, "payload");
            String label = NativeData.text(item, "kind").equals("upload") ? NativeData.text(payload, "filename") : NativeData.title(payload);
            CheckBox cancelSelection = new CheckBox(activity);
            cancelSelection.setText(label);
            cancelSelection.setOnCheckedChangeListener((button, checked) -> {
                // The id is read when the box is toggled; the cancel buttons pass this set to
                // confirm.
                String pendingId = NativeData.text(item, "id");
                if (checked) cancellations.add(pendingId); else cancellations.remove(pendingId);
            });
            cancellationChoices.add(cancelSelection);
            activity.content.addView(cancelSelection);
            // Only image uploads get a preview. A decode failure shows a message instead, and
            // tapping the preview opens a copy up to 1600 px.
            if (NativeData.text(payload, "mime").startsWith("image/")) {
                try {
                    Bitmap preview = thumbnail(activity.store, item);
                    if (preview != null) {
                        ImageView image = new ImageView(activity);
                        image.setImageBitmap(preview);
                        image.setContentDescription("Image preview");
                        image.setAdjustViewBounds(true);
                        image.setMaxHeight(activity.design.dp(130.0F));
                        activity.content.addView(image);
                        image.setOnClickListener(v -> {
                            ImageView full = new ImageView(activity);
                            try { full.setImageBitmap(thumbnail(activity.store, item, 1600)); }
                            catch (Exception error) { activity.error(error); return; }
                            full.setAdjustViewBounds(true);
                            new AlertDialog.Builder(activity).setTitle(label).setView(full).setPositiveButton("Close", null).show();
                        });
                    }
                } catch (Exception exception) { activity.say("Preview unavailable. Saved copy is retained."); }
            }
            // Status is chosen in this order: in flight, then a 409 conflict, then any stored
            // error, and otherwise waiting.
            activity.say(NativeData.text(item, "id").equals(activity.store.inFlight) ? "Uploading"
                    : item.optInt("status") == 409 ? "Needs review" : !NativeData.text(item, "error").isEmpty() ? "Upload failed" : "Waiting to upload");
            if (!NativeData.text(item, "error").isEmpty()) activity.design.inlineError(NativeData.text(item, "error"));
            // A photo without a job gets a job picker. After assignment, the page is redrawn and
            // reconnect is called so the upload is retried.
            if (NativeData.text(item, "kind").equals("upload") && NativeData.text(payload, "job_id").isEmpty()) {
                activity.button("Choose job", () -> activity.chooseRecord("job", job -> activity.work(() -> activity.store.assignPhoto(NativeData.text(item, "id"), NativeData.text(job, "id")),
                        () -> { activity.syncPage(); activity.reconnect(); })));
            }
            // A 409 action that names a record id goes to conflict review; reviewButton covers the
            // other rejected actions.
            if (item.optInt("status") == 409 && NativeData.text(item, "kind").equals("action") && !NativeData.text(payload, "id").isEmpty()) {
                activity.button("Review office changes", () -> activity.reviewConflict(item));
            }
            NativeRecordActions.reviewButton(activity, item);
            export(activity, item, "Export saved copy");
            // Cancelling a single item still goes through cancellation, so its dependents are
            // cancelled with it.
            activity.destructive("Cancel upload", () -> confirm(activity, Collections.singleton(NativeData.text(item, "id"))));
        }
        // reviewed_backups are retained copies outside the queue, which can only be exported or
        // removed.
        JSONArray retained = NativeData.array(activity.store.state(), "reviewed_backups");
        if (retained.length() > 0) activity.say("Retained copies · not uploading");
        for (JSONObject copy : NativeData.rows(retained)) {
            export(activity, copy, "Export retained " + NativeData.text(NativeData.object(copy, "payload"), "filename"));
            activity.destructive("Remove retained copy", () -> new AlertDialog.Builder(activity).setTitle("Remove this retained copy?")
                    .setMessage("Export it first if needed. Removes this local copy; server records and active uploads are kept.")
                    .setNegativeButton("Keep", null).setPositiveButton("Remove copy", (dialog, which) -> {
                        try { activity.store.removeRetainedCopy(NativeData.text(copy, "id")); activity.syncPage(); }
                        catch (Exception exception) { activity.error(exception); }
                    }).show());
        }
        JSONObject drafts = NativeData.object(activity.store.state(), "drafts");
        for (Iterator<String> keys = drafts.keys(); keys.hasNext();) {
            final String key = keys.next();
            final JSONObject draft = NativeData.object(drafts, key);
            // Draft keys starting with "estimate_" open the estimate editor and all others open
            // the room editor; only estimate drafts get a delete button, which calls retainDraft.
            activity.button("Continue " + NativeData.title(draft), () -> activity.go(key.startsWith("estimate_")
                    ? () -> new NativeEstimateEditor(activity, draft).show() : () -> new NativeRoomEditor(activity, draft).show()));
            if (key.startsWith("estimate_")) activity.destructive("Delete local estimate draft", () -> new AlertDialog.Builder(activity).setTitle("Delete draft only?")
                    .setMessage("Keeps server estimates and floor plans. A copy stays here.").setNegativeButton("Keep", null)
                    .setPositiveButton("Delete draft", (dialog, which) -> { try { activity.store.retainDraft(key); activity.syncPage(); } catch (Exception error) { activity.error(error); } }).show());
        }
    }

    /**
     * An item with a file_id exports the stored file bytes under its payload filename. Otherwise
     * the item's JSON, indented by two spaces, is exported as saved-record.json. The bytes are set
     * on activity.exportBytes in background work before activity.export runs.
     */
    static void export(MainActivity activity, JSONObject item, String button) {
        activity.button(button, () -> activity.work(() -> activity.exportBytes = NativeData.text(item, "file_id").isEmpty()
                ? item.toString(2).getBytes(StandardCharsets.UTF_8) : activity.store.vault.read(NativeData.text(item, "file_id")),
                () -> activity.export(NativeData.text(item, "file_id").isEmpty() ? "saved-record.json" : NativeData.text(NativeData.object(item, "payload"), "filename"))));
    }
}
