/*
 * Tracks whether locally edited estimate drafts match what the server holds, and picks which copy
 * to open. Drafts are compared by signature(), the key-sorted JSON of the FIELDS subset with id
 * and version removed. changed(), pending() and confirmed() combine these signatures with the
 * upload queue and the stored server record. open() and status() build on those three checks.
 * acknowledged() writes the server's id, version and signature into the stored draft after an
 * upload succeeds.
 */
package com.privatro.portal;

import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeEstimateDrafts {
    /**
     * These are the keys sent to the server; underscore-prefixed bookkeeping keys are left out of
     * payloads and signatures.
     */
    static final String[] FIELDS = {"id", "version",
        "job_id", "scope", "specs", "tax_bp", "deposit_bp", "estimate_label",
        "purchase_order", "client_note", "exclusions", "terms", "include_layout",
        "room_work", "ai_request", "presentation", "clarification_history"};

    static JSONObject payload(JSONObject draft) {
        JSONObject payload = NativeData.obj();
        for (String field : FIELDS) if (draft.has(field)) NativeData.put(payload, field, draft.opt(field));
        return NativeData.copy(payload);
    }

    /**
     * Object keys are sorted recursively through a TreeMap, so equal content gives the same text
     * whatever order the keys were added in.
     */
    static Object canonical(Object value) {
        if (value instanceof JSONObject) {
            TreeMap<String, Object> sorted = new TreeMap<>();
            JSONObject object = (JSONObject) value; Iterator<String> keys = object.keys();
            while (keys.hasNext()) { String key = keys.next(); sorted.put(key, canonical(object.opt(key))); }
            return new JSONObject(sorted);
        }
        if (value instanceof JSONArray) {
            JSONArray result = new JSONArray(); for (int i = 0; i < ((JSONArray) value).length(); i++)
                result.put(canonical(((JSONArray) value).opt(i))); return result;
        }
        return value;
    }

    /**
     * id and version are dropped, so a server-assigned id or a version bump does not change the
     * signature.
     */
    static String signature(JSONObject draft) {
        JSONObject body = payload(draft); body.remove("id"); body.remove("version"); return canonical(body).toString();
    }

    static String identity(NativeStore store, JSONObject draft) {
        String id = NativeData.text(draft, "id"); return store.resolve(id.isEmpty() ? NativeData.text(draft, "_submitted_id") : id);
    }

    /**
     * Every underscore key and five status fields are stripped, and only the top-level keys are
     * sorted; changed() accepts a match on this form as well.
     */
    static String legacySignature(JSONObject draft) {
        JSONObject body = NativeData.copy(draft); Iterator<String> keys = body.keys();
        while (keys.hasNext()) if (keys.next().startsWith("_")) keys.remove();
        for (String field : new String[]{"id", "version", "status", "pending", "save_as_draft"}) body.remove(field);
        TreeMap<String, Object> sorted = new TreeMap<>(); keys = body.keys();
        while (keys.hasNext()) { String key = keys.next(); sorted.put(key, body.opt(key)); }
        return new JSONObject(sorted).toString();
    }

    static boolean changed(JSONObject draft) {
        String known = NativeData.text(draft, "_submitted_signature");
        // A draft with no stored signature counts as changed only when it has no server id,
        // meaning the id is empty or starts with "off_".
        if (known.isEmpty()) return NativeData.text(draft, "id").isEmpty() || NativeData.text(draft, "id").startsWith("off_");
        return !signature(draft).equals(known) && !legacySignature(draft).equals(known);
    }

    static boolean confirmed(NativeStore store, JSONObject draft) {
        String known = NativeData.text(draft, "_submitted_signature");
        // Confirmed when the submitted signature was acknowledged. Failing that, the stored server
        // estimate must be non-pending and have the same signature.
        if (!known.isEmpty() && known.equals(NativeData.text(draft, "_acknowledged_signature"))) return true;
        JSONObject current = NativeJobStart.find(store, "estimate", identity(store, draft));
        return current != null && !current.optBoolean("pending") && signature(current).equals(signature(draft));
    }

    static boolean needsSync(NativeStore store, JSONObject draft) {
        return changed(draft) || pending(store, NativeData.text(draft, "_draft_key"), draft) != null || !confirmed(store, draft);
    }

    static boolean matches(NativeStore store, String key, JSONObject draft, JSONObject item) {
        if (!NativeData.text(item, "record_kind").equals("estimate")) return false;
        String draftId = identity(store, draft), queuedId = store.resolve(NativeData.text(item, "local_id").isEmpty() ? NativeData.text(NativeData.object(item, "payload"), "id") : NativeData.text(item, "local_id"));
        // && binds tighter than ||: a queued estimate matches on a non-empty equal draft_key, or
        // on the same resolved id, using local_id and falling back to the payload id.
        return !key.isEmpty() && key.equals(NativeData.text(item, "draft_key")) || (!draftId.isEmpty() && draftId.equals(queuedId));
    }

    static JSONObject pending(NativeStore store, String key, JSONObject draft) {
        JSONObject active = null;
        for (JSONObject item : NativeData.rows(store.pending())) if (matches(store, key, draft, item)) {
            // The first matching item with an error returns at once; otherwise the last match in
            // queue order is returned.
            if (!NativeData.text(item, "error").isEmpty()) return item; active = item;
        }
        return active;
    }

    static JSONObject local(NativeStore store, JSONObject draft) {
        JSONObject drafts = NativeData.object(store.state(), "drafts"), best = null;
        String key = NativeData.text(draft, "_draft_key"), id = identity(store, draft);
        // A direct lookup by _draft_key comes first. Otherwise every "estimate_" draft with the
        // same identity is checked, and the one with the highest _edited_at wins and gets its key
        // recorded.
        if (!key.isEmpty() && drafts.has(key)) return NativeData.copy(NativeData.object(drafts, key));
        if (id.isEmpty()) return null;
        for (Iterator<String> keys = drafts.keys(); keys.hasNext();) {
            String current = keys.next(); JSONObject candidate = NativeData.object(drafts, current);
            if (!current.startsWith("estimate_") || !id.equals(identity(store, candidate))) continue;
            if (best == null || candidate.optLong("_edited_at") > best.optLong("_edited_at")) {
                best = NativeData.copy(candidate); NativeData.put(best, "_draft_key", current);
            }
        }
        return best;
    }

    static JSONObject open(NativeStore store, JSONObject draft) {
        JSONObject local = local(store, draft); if (local == null) return NativeData.copy(draft);
        JSONObject server = NativeJobStart.find(store, "estimate", identity(store, local));
        // The server copy is used only when the local draft is unchanged, not queued, confirmed,
        // and matched by a non-pending server record.
        if (!changed(local) && pending(store, NativeData.text(local, "_draft_key"), local) == null && confirmed(store, local) && server != null && !server.optBoolean("pending")) {
            JSONObject result = NativeData.copy(server); Iterator<String> keys = local.keys();
            while (keys.hasNext()) { String key = keys.next(); if (key.startsWith("_")) NativeData.put(result, key, local.opt(key)); }
            // Local underscore keys are kept except the tax and deposit input buffers. Both
            // signatures are then set from the server copy, so it reads as synced.
            result.remove("_tax_input"); result.remove("_deposit_input"); NativeData.put(result, "_submitted_signature", signature(result)); NativeData.put(result, "_acknowledged_signature", signature(result)); return result;
        }
        return local;
    }

    static String status(NativeStore store, String key, JSONObject draft) {
        JSONObject item = pending(store, key, draft);
        // Checks run in priority order: a queue error first (409 means conflict), then local
        // edits, then queued or uploading, then an offline-only id, then confirmation.
        if (item != null && !NativeData.text(item, "error").isEmpty()) return item.optInt("status") == 409 ? "Conflict: review in Sync" : "Upload needs attention: open Sync";
        if (changed(draft)) return "Changes on this phone: tap Save draft";
        if (item != null) return NativeData.text(item, "id").equals(store.inFlight) ? "Uploading draft…" : "Saved on phone: waiting to upload";
        String id = identity(store, draft); if (id.isEmpty() || id.startsWith("off_")) return "Saved on this phone only";
        return confirmed(store, draft) ? "Saved to office" : "Upload not confirmed: tap Save draft";
    }

    static void acknowledged(JSONObject state, JSONObject item, JSONObject response) {
        // Nothing happens if the queued item's draft is empty.
        JSONObject draft = NativeData.object(NativeData.object(state, "drafts"), NativeData.text(item, "draft_key")); if (draft.length() == 0) return;
        NativeData.put(draft, "id", NativeData.text(response, "id")); NativeData.put(draft, "_submitted_id", NativeData.text(response, "id"));
        NativeData.put(draft, "version", response.opt("version")); NativeData.put(draft, "_ack_request_id", NativeData.text(item, "id"));
        // The acknowledged signature is taken from the uploaded payload, not the current draft.
        NativeData.put(draft, "_acknowledged_signature", signature(NativeData.object(item, "payload"))); NativeData.put(draft, "_synced_at", System.currentTimeMillis());
    }
}
