/*
 * Uploads the estimate draft and keeps its save status current. save persists locally and
 * validates the job and percentages. It then queues a snapshot of the draft on the store's
 * background executor and reports back on the UI thread, and the saving flag blocks a second save
 * in the meantime. refresh pulls server identity fields into the draft and updates the status
 * label and button. watch repeats refresh while the same screen is shown.
 */
package com.privatro.portal;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.json.JSONObject;

final class NativeEstimateSave {
    // Copies server-side identity fields into the draft when the stored copy is not older.
    static void identity(NativeEstimateEditor editor) { JSONObject server = NativeData.object(NativeData.object(editor.activity.store.state(), "drafts"), editor.key); if (server.length() == 0) return;
        // A stored copy with a lower version is skipped, so it cannot overwrite newer local
        // identity fields.
        if (server.optLong("version") < editor.draft.optLong("version")) return;
        for (String key : new String[] { "id", "version", "_submitted_id", "_submitted_signature", "_last_request_id", "_ack_request_id", "_acknowledged_signature", "_synced_at", "_draft_format" }) if (server.has(key)) NativeData.put(editor.draft, key, server.opt(key)); editor.submittedSignature = NativeData.text(editor.draft, "_submitted_signature"); }
    static void refresh(NativeEstimateEditor editor) { identity(editor); if (editor.saveStatus != null) editor.saveStatus.setText(NativeEstimateDrafts.status(editor.activity.store, editor.key, editor.draft)); if (editor.saveButton != null) { editor.saveButton.setText(editor.saving ? "Saving draft…" : "Save draft"); editor.saveButton.setEnabled(!editor.saving); } }
    // Refreshes the save status every 750 ms while the same screen stays shown.
    static void watch(NativeEstimateEditor editor) { View root = editor.activity.design.root; Handler handler = new Handler(Looper.getMainLooper()); final Runnable[] tick = new Runnable[1];
        // The loop stops once the activity is finishing or the design root changes, meaning
        // another screen was drawn.
        tick[0] = new Runnable() { @Override public void run() { if (!editor.activity.isFinishing() && editor.activity.design.root == root) { refresh(editor); handler.postDelayed(this, 750L); } } };
        handler.post(tick[0]); }
    static void save(NativeEstimateEditor editor) {
        // Taps are ignored while an upload is already under way.
        if (editor.saving) return;
        // persistNow runs before validation, so the local copy is saved even when an error is
        // shown. A tax of "8.25" passes and "35" fails the range check. "NaN" parses but fails
        // isFinite, and text such as "abc" makes parseDouble throw into the same error path.
        try { editor.persistNow(); if (NativeData.text(editor.draft, "job_id").isEmpty()) throw new Exception("Choose a job before uploading this draft. Your changes are saved on this phone."); double taxPercent = Double.parseDouble(editor.tax), depositPercent = Double.parseDouble(editor.deposit); if (!Double.isFinite(taxPercent) || !Double.isFinite(depositPercent) || taxPercent < 0 || taxPercent > 30 || depositPercent < 0 || depositPercent > 100) throw new Exception("Enter tax from 0 to 30% and deposit from 0 to 100%. Your changes are saved on this phone.");
            // saving is set and the button refreshed before the background work starts, so the
            // button shows "Saving draft…" and is disabled at once.
            editor.saving = true; refresh(editor); JSONObject snapshot = NativeEstimateFlow.payload(editor.draft);
            NativeStore.io.execute(() -> { try { editor.activity.store.queueEstimateDraft(editor.key, snapshot); editor.activity.runOnUiThread(() -> { editor.saving = false; refresh(editor); editor.activity.message("Draft saved. " + NativeEstimateDrafts.status(editor.activity.store, editor.key, editor.draft)); editor.activity.reconnect(); }); } catch (Exception error) { editor.activity.runOnUiThread(() -> { editor.saving = false; refresh(editor); editor.activity.error(error); }); } }); } catch (Exception error) { editor.activity.error(error); } }
}
