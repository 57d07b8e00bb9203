/*
 * Adds two record-level buttons to the current screen: a confirmed delete for a record, and a way
 * to correct a queued change that the server rejected. Both add nothing unless store.canEdit
 * allows editing the record's module. The delete runs in background work and refuses while the
 * record, or an edit to it, is still waiting to sync. The correction reopens the saved payload in
 * the room editor or in a generic form.
 */
package com.privatro.portal;

import android.app.AlertDialog;

import java.util.Arrays;

import org.json.JSONObject;

final class NativeRecordActions {
    static void deleteButton(MainActivity activity, String kind, JSONObject item) {
        // Only these seven kinds get a delete button, and a room is labelled "floor plan".
        if (!Arrays.asList("customer", "property", "job", "room", "estimate", "invoice", "attachment").contains(kind)
                || !activity.store.canEdit(activity.store.module(kind))) return;
        activity.destructive("Delete " + (kind.equals("room") ? "floor plan" : kind), () ->
                new AlertDialog.Builder(activity).setTitle("Delete this record?").setMessage("Delete only this record. Linked floor plans, estimates, invoices and files remain. Historical measurements and payments are retained; deleting an invoice does not refund money.")
                        .setNegativeButton("Cancel", null).setPositiveButton("Delete", (dialog, which) -> activity.work(() -> {
                            activity.store.connectForWrites();
                            activity.requireOnline();
                            // resolve maps the item's id to its current id; an id that still
                            // starts with "off_" means the record itself has not reached the
                            // server.
                            String id = activity.store.resolve(NativeData.text(item, "id"));
                            if (id.startsWith("off_")) throw new Exception("Finish syncing this record before deleting it. Open Sync for details.");
                            // Any queued change of the same kind whose payload id resolves to this
                            // record blocks deletion, so a pending edit never targets a record
                            // that has been deleted.
                            for (JSONObject queued : NativeData.rows(activity.store.pending())) {
                                if (kind.equals(NativeData.text(queued, "record_kind")) && id.equals(activity.store.resolve(NativeData.text(NativeData.object(queued, "payload"), "id")))) {
                                    throw new Exception("Finish syncing the saved edit before deleting this record.");
                                }
                            }
                            JSONObject current = null;
                            // If several local records share the id, the last one found supplies
                            // the version. If none is found, no delete request is sent.
                            for (JSONObject candidate : activity.store.records(kind)) if (id.equals(NativeData.text(candidate, "id"))) current = candidate;
                            // The local version is sent with confirmed = true, and the server's
                            // reply is passed to applyDeletion to update local state.
                            if (current != null) activity.store.applyDeletion(activity.store.api.action("record.delete", NativeData.obj("kind", kind, "id", id, "version", current.opt("version"), "confirmed", true)));
                        }, () -> { activity.history.clear(); activity.nav.openTab("today"); })).show());
    }

    static void reviewButton(MainActivity activity, JSONObject item) {
        // Only rejected actions with status 400, 409 or 422 get a correction button.
        if (!NativeData.text(item, "kind").equals("action") || !Arrays.asList(400, 409, 422).contains(item.optInt("status"))) return;
        JSONObject payload = NativeData.object(item, "payload");
        // A 409 whose payload has an id is left to the "Review office changes" button on the sync
        // page.
        if (item.optInt("status") == 409 && !NativeData.text(payload, "id").isEmpty()) return;
        String kind = NativeData.text(item, "record_kind");
        if (!activity.store.canEdit(activity.store.module(kind))) return;
        activity.button("Correct saved " + kind, () -> {
            if (kind.equals("room")) {
                // Rooms reopen a copy of the payload tagged with the pending item's id under
                // "_retry_request". Other kinds open a NativeForm whose submit passes that pending
                // id to replaceRejected.
                JSONObject draft = NativeData.copy(payload);
                NativeData.put(draft, "_retry_request", NativeData.text(item, "id"));
                activity.go(() -> new NativeRoomEditor(activity, draft).show());
            } else activity.go(() -> new NativeForm(activity, activity.store.module(kind), payload,
                    fields -> activity.store.replaceRejected(NativeData.text(item, "id"), fields)).show());
        });
    }
}
