/*
 * Builds the edit form for one estimate line in the draft's "specs" array. The line is either an
 * existing entry looked up by index or a new custom line that is not yet in the array. The form's
 * starting values and its list of fields come from the line and from its catalog product's "rule".
 * The save callback writes the answers back into that same line object and then persists the
 * draft. A new line is passed with index -1 and is appended only when the form is saved, so
 * leaving the form adds nothing.
 */
package com.privatro.portal;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeEstimateItems {
    /**
     * The new custom line has its own line id and a JSON-null rate, so its price field starts
     * blank instead of taking a product rate.
     */
    static void add(NativeEstimateEditor editor) { edit(editor, -1, NativeData.obj("kind", "custom", "line_id", NativeData.id(), "name", "", "description", "", "unit", "each", "rate_cents", JSONObject.NULL, "params", NativeData.obj("count", 1), "taxable", false)); }
    static void edit(NativeEstimateEditor editor, int line) {
        // If the index is past the end of specs or the entry is not an object, this gives null and
        // no form opens.
        JSONObject source = NativeData.array(editor.draft, "specs").optJSONObject(line); if (source == null) return;
        edit(editor, line, source);
    }
    static void edit(NativeEstimateEditor editor, int line, JSONObject source) {
        JSONObject values = NativeData.merged(source, NativeData.object(source, "params"));
        JSONObject product = NativeEstimateFlow.product(editor, source);
        boolean custom = NativeData.text(source, "kind").equals("custom");
        String rule = NativeData.text(product, "rule");
        // Index -1 marks a new line, which starts with an empty name instead of the editor's
        // generated title.
        NativeData.put(values, "name", line < 0 ? "" : editor.titleFor(source));
        if (!values.has("count")) NativeData.put(values, "count", 1); if (!values.has("days")) NativeData.put(values, "days", 1);
        // JSONObject.has is true even when the value is JSONObject.NULL, so only lines with no
        // rate_cents key at all fall back to the product's rate.
        if (!source.has("rate_cents")) NativeData.put(values, "rate_cents", product.opt("rate_cents"));
        JSONArray fields = new JSONArray().put(NativeData.merged(NativeRoomEditor.formField("name", "Item name", "text"), NativeData.obj("required", true)))
            .put(NativeData.merged(NativeRoomEditor.formField("rate_cents", "Price per unit", "money"), NativeData.obj("keep_blank", true, "allow_negative", custom)));
        // Quantity appears for custom items and for the three quantity-driven rules. For example,
        // a product with rule "equipment_days" gets this count field and also the days field
        // below.
        if (custom || Arrays.<String>asList("count", "manual_quantity", "equipment_days").contains(rule)) fields.put(NativeData.merged(NativeRoomEditor.formField("count", "Quantity / count", "number"), NativeData.obj("keep_blank", true)));
        if (rule.equals("equipment_days")) fields.put(NativeData.merged(NativeRoomEditor.formField("days", "Equipment days", "number"), NativeData.obj("keep_blank", true)));
        if (rule.equals("partial_wall")) fields.put(NativeData.merged(NativeRoomEditor.formField("height", "Removal height (ft)", "number"), NativeData.obj("keep_blank", true)));
        fields.put(NativeRoomEditor.formField("description", "Description", "multiline"));
        if (custom) {
            fields.put(NativeRoomEditor.formField("unit", "Quantity unit", "text"));
            fields.put(NativeData.merged(NativeRoomEditor.formField("tax_override_cents", "Entered line tax ($, optional)", "money"), NativeData.obj("allow_negative", true, "optional_amount", true)));
            fields.put(NativeRoomEditor.formField("taxable", "Apply estimate tax if no entered tax", "bool"));
        }
        JSONObject spec = NativeData.obj("title", "Edit estimate item", "fields", fields, "save_help", "Update this item, then tap Save draft to upload the estimate.", "save_message", "Item updated in draft. Tap Save draft to upload.", "refresh_after_save", false);
        NativeForm.Save save = value -> {
            NativeData.put(source, "name", NativeData.text(value, "name"));
            NativeData.put(source, "description", custom && NativeData.text(value, "description").trim().isEmpty() ? NativeData.text(value, "name") : NativeData.text(value, "description"));
            NativeData.put(source, "rate_cents", value.opt("rate_cents"));
            JSONObject updatedParams = NativeData.copy(NativeData.object(source, "params"));
            // Only count, days and height from the form overwrite params; every other key already
            // in the line's params is kept.
            for (String key : new String[] { "count", "days", "height" }) if (value.has(key)) NativeData.put(updatedParams, key, value.opt(key));
            NativeData.put(source, "params", updatedParams);
            if (custom) {
                NativeData.put(source, "unit", NativeData.text(value, "unit")); NativeData.put(source, "taxable", value.optBoolean("taxable"));
                // If the form returns no tax amount, any earlier override is removed, and the line
                // goes back to using the taxable flag.
                if (value.has("tax_override_cents")) NativeData.put(source, "tax_override_cents", value.opt("tax_override_cents")); else source.remove("tax_override_cents");
            }
            // A new item (line < 0) is appended to the draft only once it is saved.
            if (line < 0) NativeData.put(editor.draft, "specs", NativeData.array(editor.draft, "specs").put(source));
            editor.persistNow();
        };
        NativeForm form = new NativeForm(editor.activity, spec, values, save); final Runnable[] show = new Runnable[1];
        // The runnable is held in a one-element array so it can register itself as
        // activity.current and be shown again. For an existing line it also passes
        // editor.line(line) to activity.quiet under this label.
        show[0] = () -> { form.show(); editor.activity.current = show[0]; if (line >= 0) editor.activity.quiet("Room, walls, discount & ordering", () -> editor.line(line)); };
        editor.activity.go(show[0]);
    }
}
