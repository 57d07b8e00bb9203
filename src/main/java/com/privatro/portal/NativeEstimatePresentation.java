/*
 * Edits the draft's "presentation" object: the heading, overview and field notes, up to 16
 * customer-facing detail sections, a reviewed flag, and which shared job photos to include. Every
 * edit writes straight into that object and persists the draft. Text and section changes also
 * reset "reviewed" to false, so the user has to confirm again. Screens redraw by calling show
 * again, which registers itself as the activity's current screen. A second screen lists
 * restoration reference sources from the store snapshot, and apply merges an incoming presentation
 * into a draft's.
 */
package com.privatro.portal;

import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeEstimatePresentation {
    final NativeEstimateEditor editor; final MainActivity activity; final JSONObject packet;
    /**
     * packet is put back under "presentation" so that changes made through this object are what
     * the draft stores.
     */
    NativeEstimatePresentation(NativeEstimateEditor editor) { this.editor = editor; activity = editor.activity; packet = NativeData.object(editor.draft, "presentation"); NativeData.put(editor.draft, "presentation", packet); }
    /**
     * The length filter caps the text at maximum characters. Each change saves the text and clears
     * the reviewed flag.
     */
    void edit(JSONObject target, String key, String title, int maximum) { EditText field = activity.input(title, NativeData.text(target, key), false); field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); field.setMinLines(2); field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maximum) }); MainActivity.changed(field, () -> { NativeData.put(target, key, field.getText().toString()); NativeData.put(packet, "reviewed", false); editor.persist(); }); }
    void toggle(String label, boolean checked, Consumer<Boolean> change) { CheckBox box = new CheckBox(activity); box.setText(label); box.setChecked(checked); box.setOnCheckedChangeListener((button, value) -> change.accept(value)); activity.content.addView(box); }
    void show() {
        activity.current = this::show; activity.screen("Estimate presentation & evidence");
        edit(packet, "title", "Project heading", 140); edit(packet, "overview", "Cover overview", 3000); edit(packet, "jurisdiction", "Property jurisdiction and building age", 300); edit(packet, "field_conditions", "Observed conditions and actual field readings", 4000);
        activity.say("Field notes stay internal unless included in reviewed customer-facing details. All edits save on this phone offline.");
        activity.button("S500 & restoration references", () -> activity.go(this::references));
        JSONArray sections = NativeData.array(packet, "sections"); NativeData.put(packet, "sections", sections);
        // removeIndex captures this pass's index. After a removal the screen is redrawn, because
        // later sections shift down by one.
        for (int index = 0; index < sections.length(); index++) { JSONObject section = sections.optJSONObject(index); edit(section, "title", "Detail heading", 120); edit(section, "body", "Customer-facing details", 5000); activity.say("References: " + NativeData.array(section, "source_ids").toString()); int removeIndex = index; activity.button("Remove detail section", () -> { sections.remove(removeIndex); NativeData.put(packet, "reviewed", false); editor.persist(); show(); }); }
        // The button is disabled once 16 sections exist.
        activity.button("Add detail section", () -> { sections.put(NativeData.obj("title", "", "body", "", "source_ids", new JSONArray())); NativeData.put(packet, "reviewed", false); editor.persist(); show(); }).setEnabled(sections.length() < 16);
        // With no stored value, the box starts checked only when there are no detail sections.
        toggle("I reviewed the customer-facing details and references", packet.optBoolean("reviewed", sections.length() == 0), value -> { NativeData.put(packet, "reviewed", value); editor.persist(); });
        toggle("Include selected customer-shared job photos", packet.optBoolean("include_photos", true), value -> { NativeData.put(packet, "include_photos", value); editor.persist(); });
        activity.say("Photos print four per page. Upload and share photos with the customer first; synced photos appear here.");
        // Only shared JPEG, PNG or WebP attachments of the draft's resolved job are offered, and
        // ids starting with "off_" are left out.
        List<JSONObject> scopedPhotos = new ArrayList<>(); for (JSONObject attachment : activity.store.records("attachment")) if (NativeData.text(attachment, "job_id").equals(activity.store.resolve(NativeData.text(editor.draft, "job_id"))) && attachment.optBoolean("shared") && Arrays.asList("image/jpeg", "image/png", "image/webp").contains(NativeData.text(attachment, "mime")) && !NativeData.text(attachment, "id").startsWith("off_")) scopedPhotos.add(attachment);
        // A missing photo_ids list means every shared photo is selected.
        for (JSONObject photo : scopedPhotos) { String key = NativeData.text(photo, "id"); toggle(NativeData.text(photo, "filename"), packet.isNull("photo_ids") || NativeData.contains(NativeData.array(packet, "photo_ids"), key), value -> { JSONArray selected = new JSONArray(); if (packet.isNull("photo_ids")) { for (JSONObject candidate : scopedPhotos) if (!NativeData.text(candidate, "id").equals(key)) selected.put(NativeData.text(candidate, "id")); } else { JSONArray existing = NativeData.array(packet, "photo_ids"); for (int item = 0; item < existing.length(); item++) if (!existing.optString(item).equals(key)) selected.put(existing.optString(item)); } if (value) selected.put(key); NativeData.put(packet, "photo_ids", selected); editor.persist(); }); }
        activity.button("Back to estimate", activity::back);
    }
    void references() {
        activity.screen("Restoration references");
        JSONObject restoration = NativeData.object(NativeData.object(activity.store.snapshot(), "native_data"), "restoration");
        activity.say(restoration.optString("coverage", "Public summaries only; full S500/S520 standards are not loaded. Confirm applicable requirements for this property."));
        for (JSONObject source : NativeData.rows(NativeData.array(restoration, "sources"))) { activity.say(NativeData.text(source, "title")); activity.say(NativeData.text(source, "summary")); activity.button("Open authoritative source", () -> { String url = NativeData.text(source, "url"); if (url.startsWith("https://")) activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }); }
        activity.say(NativeData.text(restoration, "company_notes")); activity.button("Back", activity::back);
    }
    // Keeps the draft's presentation text, takes the photo choices from the given packet and marks it unreviewed.
    static JSONObject apply(JSONObject draft, JSONObject presentation) {
        // isNull is true both for a missing key and for a JSON null, so a draft without a
        // presentation simply takes the given one unchanged.
        if (draft.isNull("presentation")) return presentation;
        JSONObject merged = NativeData.copy(NativeData.object(draft, "presentation"));
        // A null or absent photo setting in the given packet leaves the draft's own value in
        // place.
        for (String key : new String[] { "photo_ids", "include_photos" }) if (!presentation.isNull(key)) NativeData.put(merged, key, presentation.opt(key));
        NativeData.put(merged, "reviewed", false);
        return merged;
    }
}
