/*
 * Builds the request body for the AI estimate assistant from a draft, and compares two JSON trees
 * by content. request() gathers the detail text fields, presentation notes, specs, rooms and tax.
 * It adds the estimate id and version only for drafts that carry a server id. same() walks two
 * objects recursively and treats values as equal when their text forms match.
 */
package com.privatro.portal;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeEstimateContext {
    static JSONObject request(JSONObject draft, String jobId, JSONArray specs, JSONArray rooms, long tax, String draftId) {
        JSONObject details = NativeData.obj();
        for (String key : new String[]{"estimate_label", "scope", "client_note", "exclusions", "terms", "purchase_order"}) {
            NativeData.put(details, key, NativeData.text(draft, key));
        }
        // The request text is ai_request when the draft has that key, and falls back to scope
        // otherwise.
        JSONObject result = NativeData.obj("job_id", jobId, "request", NativeData.text(draft, draft.has("ai_request") ? "ai_request" : "scope"),
                "specs", specs, "tax_bp", tax, "room_work", rooms, "clarification_history", NativeData.array(draft, "clarification_history"),
                "estimate_details", details, "field_conditions", NativeData.text(NativeData.object(draft, "presentation"), "field_conditions"),
                "jurisdiction", NativeData.text(NativeData.object(draft, "presentation"), "jurisdiction"));
        // Ids starting with "off_" and drafts without a version are sent with no estimate id.
        if (!draftId.isEmpty() && !draftId.startsWith("off_") && draft.has("version")) {
            NativeData.put(result, "estimate_id", draftId); NativeData.put(result, "estimate_version", draft.opt("version"));
        }
        return result;
    }

    /**
     * Key order is ignored, and scalars are compared by their text, so 1 and "1" count as equal.
     * Object-to-object and array-to-array pairs recurse, and an array nested directly in an array
     * is compared by its text.
     */
    static boolean same(JSONObject first, JSONObject second) {
        if (first.length() != second.length()) return false;
        Iterator<String> keys = first.keys();
        while (keys.hasNext()) {
            String key = keys.next(); if (!second.has(key)) return false;
            Object left = first.opt(key), right = second.opt(key);
            if (left instanceof JSONObject && right instanceof JSONObject) {
                if (!same((JSONObject) left, (JSONObject) right)) return false;
            } else if (left instanceof JSONArray && right instanceof JSONArray) {
                JSONArray a = (JSONArray) left, b = (JSONArray) right;
                if (a.length() != b.length()) return false;
                for (int i = 0; i < a.length(); i++) {
                    Object x = a.opt(i), y = b.opt(i);
                    if (x instanceof JSONObject && y instanceof JSONObject) { if (!same((JSONObject) x, (JSONObject) y)) return false; }
                    else if (!String.valueOf(x).equals(String.valueOf(y))) return false;
                }
            } else if (!String.valueOf(left).equals(String.valueOf(right))) return false;
        }
        return true;
    }
}
