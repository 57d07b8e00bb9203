/*
 * Provides two search screens that fill in the estimate draft: one picks the job the estimate
 * belongs to, and one appends a catalog product as a new line. Each screen loads its candidate
 * records once and keeps a parallel list of lowercased search text. It reruns refresh whenever the
 * search box changes. Refresh draws at most LIMIT rows but counts every match, so the status can
 * ask the user to keep typing. A tap updates the draft, persists it and goes back to the previous
 * screen.
 */
package com.privatro.portal;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeEstimatePicker {
    /**
     * Maximum number of rows drawn per refresh; matches beyond it are counted but not drawn.
     */
    static final int LIMIT = 30;

    static void jobs(NativeEstimateEditor editor) {
        MainActivity activity = editor.activity; activity.go(() -> { activity.screen("Customer & job");
            EditText search = activity.input("Search customer, address or job", "", false); TextView status = activity.say("Matching jobs");
            LinearLayout list = activity.design.vertical(); activity.content.addView(list); List<JSONObject> items = new ArrayList<>(); List<String> searchable = new ArrayList<>();
            // Jobs with status "Completed" or "Awaiting completion approval" are left out. The
            // items and searchable lists share indexes, so both must grow together.
            for (JSONObject candidate : activity.store.records("job")) if (!Arrays.asList("Completed", "Awaiting completion approval").contains(NativeData.text(candidate, "status"))) { items.add(candidate); searchable.add((NativeWorkspace.customer(activity, candidate) + " " + NativeWorkspace.address(activity, candidate) + " " + NativeData.title(candidate)).toLowerCase(Locale.ROOT)); }
            Runnable[] refresh = new Runnable[1];
            refresh[0] = () -> { list.removeAllViews(); String query = search.getText().toString().trim().toLowerCase(Locale.ROOT); int shown = 0;
                // An empty query is contained in every string, so every candidate matches. shown
                // counts every match, so 45 matches draw 30 rows and report 45 with the narrowing
                // hint.
                for (int index = 0; index < items.size(); index++) if (searchable.get(index).contains(query) && ++shown <= LIMIT) {
                    // Room work and presentation belong to the previously chosen job. They are
                    // cleared only when the resolved current job id differs from the tapped job,
                    // so choosing the same job again keeps them.
                    JSONObject candidate = items.get(index); activity.design.row(list, NativeWorkspace.customer(activity, candidate), NativeWorkspace.address(activity, candidate) + "\n" + NativeData.title(candidate), "", "job", () -> { String selected = activity.store.resolve(NativeData.text(editor.draft, "job_id")); if (!selected.equals(NativeData.text(candidate, "id"))) { NativeData.put(editor.draft, "room_work", new JSONArray()); NativeData.put(editor.draft, "presentation", NativeData.obj()); } NativeData.put(editor.draft, "job_id", NativeData.text(candidate, "id")); editor.persist(); activity.back(); });
                } status.setText(shown == 0 ? "No matching jobs. Try another customer or address." : shown + " matching jobs" + (shown > LIMIT ? ". Keep typing to narrow the results." : ""));
            };
            MainActivity.changed(search, refresh[0]); refresh[0].run();
        });
    }
    static void products(NativeEstimateEditor editor) {
        MainActivity activity = editor.activity; activity.go(() -> { activity.screen("Add product / service");
            EditText search = activity.input("Type product name or code", "", false); TextView status = activity.say("Matching services");
            LinearLayout list = activity.design.vertical(); activity.content.addView(list); List<JSONObject> items = new ArrayList<>(); List<String> searchable = new ArrayList<>();
            // A catalog record with no "active" flag counts as active.
            for (JSONObject candidate : activity.store.records("catalog")) if (candidate.optBoolean("active", true)) { items.add(candidate); searchable.add((NativeData.title(candidate) + " " + NativeData.text(candidate, "code") + " " + NativeData.text(candidate, "description")).toLowerCase(Locale.ROOT)); }
            Runnable[] refresh=new Runnable[1]; refresh[0] = () -> { list.removeAllViews(); String query = search.getText().toString().trim().toLowerCase(Locale.ROOT); int shown=0;
                for (int index = 0; index < items.size(); index++) if (searchable.get(index).contains(query) && ++shown <= LIMIT) {
                    // The new line is tied to the job's first room, or to an empty room object
                    // when the job has none. Every wall is selected, one index per room point, so
                    // a room with 4 points gives walls [0,1,2,3]. Rules "job_fixed" and
                    // "manual_quantity" get a null room_id, and the description falls back to the
                    // product title.
                    JSONObject candidate = items.get(index); activity.design.row(list, NativeData.title(candidate), NativeData.text(candidate, "code") + " · " + NativeEstimateEditor.money(candidate.optDouble("rate_cents")) + " / " + NativeData.text(candidate, "unit"), "", "catalog", () -> { JSONArray lines = NativeData.array(editor.draft, "specs"); JSONObject room = editor.jobRooms().isEmpty() ? NativeData.obj() : editor.jobRooms().get(0); JSONArray walls = new JSONArray(); for (int wall = 0; wall < NativeData.array(room, "points").length(); wall++) walls.put(wall); String rule = NativeData.text(candidate, "rule"); lines.put(NativeData.obj("item_id", NativeData.text(candidate, "id"), "room_id", Arrays.asList("job_fixed", "manual_quantity").contains(rule) ? JSONObject.NULL : NativeData.text(room, "id"), "rate_cents", candidate.opt("rate_cents"), "description", NativeData.text(candidate, "description").isEmpty() ? NativeData.title(candidate) : NativeData.text(candidate, "description"), "walls", walls, "params", NativeData.obj("count", "1", "days", "1"))); NativeData.put(editor.draft, "specs", lines); editor.persist(); activity.back(); });
                } status.setText(shown == 0 ? "No matching services. Go back to add a custom item." : shown + " matching services" + (shown > LIMIT ? ". Keep typing to narrow the results." : ""));
            };
            MainActivity.changed(search, refresh[0]); refresh[0].run();
        });
    }
}
