/*
 * Builds an editable form on the activity from a JSON module that lists fields with a key, type,
 * label and flags, then saves the result. The constructor builds a draft record from module
 * defaults, the record and field defaults, and seeds a map with the text each field shows. show()
 * rebuilds the whole screen. Checkbox, picker, multi-select and table edits go straight into the
 * draft, while text, number, date and image fields stay as strings in the input map. On Save,
 * payload() checks and converts those strings onto a copy of the draft, and the Save callback runs
 * inside activity.work. Table rows open a nested form whose save only writes the row back into
 * this draft.
 */
package com.privatro.portal;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeForm {
    /**
     * Receives the payload built by payload(). It is called from inside the task given to
     * activity.work and may throw.
     */
    interface Save { void apply(JSONObject data) throws Exception; }

    final MainActivity activity;
    final JSONObject module;
    /**
     * Copy of the record as passed in. An empty "id" here marks a new record, and it also supplies
     * access_version.
     */
    final JSONObject initial;
    /**
     * Working record. Structured values are written here as soon as they change; text-like values
     * are copied in only by payload().
     */
    final JSONObject draft;
    final Save save;
    /**
     * Field key to the text the field currently shows. Money is held in major units, so a stored
     * 1234 is kept as "12.34".
     */
    final Map<String, String> inputs = new HashMap<>();
    /**
     * Blocks a second Save tap while the save task runs. It is reset on the UI thread when the
     * task ends.
     */
    boolean saving = false;

    NativeForm(MainActivity activity, JSONObject module, JSONObject record, Save save) {
        this.activity = activity; this.module = module; this.initial = NativeData.copy(record);
        this.draft = NativeData.merged(NativeData.object(module, "defaults"), record); this.save = save;
        for (JSONObject field : NativeData.rows(NativeData.array(module, "fields"))) {
            String key = NativeData.text(field, "key"), type = NativeData.text(field, "type");
            // A key already in the draft wins over the field's own default. A missing default
            // becomes "", so every listed field gets a key in the draft.
            Object stored = draft.has(key) ? draft.opt(key) : field.opt("default"); if (stored == null) stored = "";
            NativeData.put(draft, key, stored);
            // A blank optional money amount stays blank instead of showing 0.00
            String value = "";
            // Money shows blank only for an optional_amount or keep_blank field whose stored text
            // is empty. Otherwise cents are divided by 100 with two decimals: 1234 gives "12.34",
            // and an empty value falls back to 0 and gives "0.00". Lines arrays are joined one
            // entry per line.
            if (!type.equals("money") || !field.optBoolean("optional_amount") && !field.optBoolean("keep_blank") || !NativeData.text(draft, key).isEmpty()) value = type.equals("money") ? String.format(java.util.Locale.US, "%.2f", draft.optDouble(key, 0) / 100.0) : type.equals("lines") ? join(NativeData.array(draft, key)) : NativeData.text(draft, key);
            inputs.put(key, value);
        }
    }

    /**
     * Puts one array entry per line. payload() splits this text back, trimming each line and
     * dropping blank ones.
     */
    static String join(JSONArray values) { List<String> out = new ArrayList<>(); for (int i = 0; i < values.length(); i++) out.add(values.optString(i)); return String.join("\n", out); }

    void show() {
        // Every callback below calls show() again, rebuilding the screen from draft and inputs, so
        // no field state may live only in the views.
        activity.current = this::show;
        activity.screen(NativeData.text(module, "title"));
        activity.say(module.optString("save_help", module.optBoolean("online") ? "Requires a connection to save." : "Saves on this phone and uploads when connected."));
        for (JSONObject f : NativeData.rows(NativeData.array(module, "fields"))) {
            String key = NativeData.text(f, "key"), type = NativeData.text(f, "type"), label = NativeData.text(f, "label");
            // A field whose permission the store denies is neither drawn nor read by payload(), so
            // its draft value passes through unchanged.
            if (!NativeData.text(f, "permission").isEmpty() && !activity.store.allows(NativeData.text(f, "permission"))) continue;
            if (f.optBoolean("read_only")) { activity.say(label + ": " + NativeData.text(draft, key)); continue; }
            // The chosen image id is kept in inputs, not the draft, so payload() copies it as
            // plain text.
            if (type.equals("marketing_image")) { activity.button(inputs.getOrDefault(key, "").isEmpty() ? "Choose post photo" : "Change post photo", () -> NativeManagement.image(activity, image -> { inputs.put(key, NativeData.text(image, "id")); show(); })); continue; }
            // The box counts as checked for true or 1, and a toggle writes a boolean straight into
            // the draft.
            if (type.equals("bool")) { CheckBox check = new CheckBox(activity); check.setText(label); check.setChecked(draft.optBoolean(key) || draft.optInt(key) == 1); check.setOnCheckedChangeListener((button, checked) -> NativeData.put(draft, key, checked)); activity.content.addView(check); continue; }
            if (type.equals("reference") || type.equals("choice") || type.equals("link")) {
                Button picker = activity.button(label + ": " + selectedLabel(f), () -> {
                    if (type.equals("link")) { NativeManagement.link(activity, NativeData.text(f, "reference"), selected -> { NativeData.put(draft, key, NativeData.text(selected, "id")); show(); }); return; }
                    List<JSONObject> choices = type.equals("reference") ? activity.store.records(NativeData.text(f, "reference")) : new ArrayList<>();
                    if (type.equals("choice")) for (int i = 0; i < NativeData.array(f, "options").length(); i++) choices.add(NativeData.obj("id", NativeData.array(f, "options").optString(i), "name", NativeData.label(NativeData.array(f, "options").optString(i))));
                    // The first entry always sets the value to "", so a selection can be undone.
                    // Choice options use the raw option as id and NativeData.label as name.
                    choices.add(0, NativeData.obj("id", "", "name", "Clear selection"));
                    new AlertDialog.Builder(activity).setTitle(label).setItems(choices.stream().map(NativeData::title).toArray(String[]::new), (dialog, which) -> { NativeData.put(draft, key, NativeData.text(choices.get(which), "id")); show(); }).show();
                });
                // An immutable picker is enabled only while initial has an empty id, that is,
                // while creating a record.
                picker.setEnabled(!f.optBoolean("immutable") || NativeData.text(initial, "id").isEmpty()); continue;
            }
            if (type.equals("references")) {
                List<JSONObject> choices = activity.store.records(NativeData.text(f, "reference"));
                activity.button(label + " · " + NativeData.array(draft, key).length() + " selected", () -> {
                    // Checked flags are rebuilt from the draft each time the dialog opens. Taps
                    // change only this array and the draft changes only on Apply, so dismissing
                    // the dialog keeps the old selection.
                    boolean[] checked = new boolean[choices.size()]; for (int i = 0; i < checked.length; i++) checked[i] = NativeData.contains(NativeData.array(draft, key), NativeData.text(choices.get(i), "id"));
                    new AlertDialog.Builder(activity).setTitle(label).setMultiChoiceItems(choices.stream().map(NativeData::title).toArray(String[]::new), checked, (dialog, which, on) -> checked[which] = on).setPositiveButton("Apply", (dialog, button) -> { JSONArray values = new JSONArray(); for (int i = 0; i < checked.length; i++) if (checked[i]) values.put(NativeData.text(choices.get(i), "id")); NativeData.put(draft, key, values); show(); }).show();
                }); continue;
            }
            if (type.equals("table")) {
                activity.say(label); JSONArray rows = NativeData.array(draft, key);
                // Each button captures the row index from when the screen was drawn. Removing a
                // row redraws the screen, so later rows shift down one number.
                for (int i = 0; i < rows.length(); i++) { JSONObject row = rows.optJSONObject(i); final int index = i; activity.button("Edit row " + (i + 1) + " · " + NativeData.title(row), () -> child(f, row, index)); final int removed = i; activity.button("Remove row " + (i + 1), () -> { rows.remove(removed); NativeData.put(draft, key, rows); show(); }); }
                // Index -1 makes child() append the new row instead of replacing one.
                activity.button("Add row", () -> child(f, NativeData.obj(), -1)); continue;
            }
            if (type.equals("datetime") || type.equals("date")) {
                activity.button(label + ": " + (inputs.getOrDefault(key, "").isEmpty() ? "Choose…" : inputs.get(key)), () -> {
                    Calendar now = Calendar.getInstance(); new DatePickerDialog(activity, (view, y, m, d) -> {
                        // The picker's month is zero-based, hence m + 1. Year, month and day are
                        // zero-padded to four, two and two digits.
                        String day = String.format(java.util.Locale.US, "%04d-%02d-%02d", y, m + 1, d);
                        // A datetime field follows the date with a 12-hour time picker. The local
                        // time is formatted with seconds set to zero and the device's UTC offset
                        // appended.
                        if (type.equals("date")) { inputs.put(key, day); show(); } else new TimePickerDialog(activity, (time, h, min) -> { Calendar chosen = Calendar.getInstance(); chosen.set(y, m, d, h, min, 0); inputs.put(key, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", java.util.Locale.US).format(chosen.getTime())); show(); }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), false).show();
                    }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE)).show();
                });
                // Clearing sets the text to "", which payload() stores as empty text unless the
                // field is required.
                if (!f.optBoolean("required")) activity.button("Clear " + label.toLowerCase(), () -> { inputs.put(key, ""); show(); });
                continue;
            }
            // All remaining types become text boxes. Number and money accept a decimal point and a
            // sign, but payload() rejects negatives unless allow_negative is set.
            EditText input = activity.input(label, inputs.getOrDefault(key, ""), type.equals("password")); if (type.equals("number") || type.equals("money")) input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
            else if (type.equals("email")) input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); else if (type.equals("phone")) input.setInputType(InputType.TYPE_CLASS_PHONE); else if (type.equals("multiline") || type.equals("lines")) { input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); input.setMinLines(3); }
            // Each edit is copied into inputs, so typed text survives rebuilds triggered by other
            // fields.
            MainActivity.changed(input, () -> inputs.put(key, input.getText().toString()));
        }
        // The listener is attached after the button exists so the handler can disable that same
        // button.
        Button save = activity.primary("Save", () -> {}); save.setOnClickListener(view -> {
            if (saving) return;
            // payload() runs before saving is set, so a validation error reaches activity.error
            // and leaves the button usable. The finally block restores the flag and button whether
            // apply succeeds or throws.
            try { JSONObject payload = payload(); saving = true; save.setEnabled(false); activity.work(() -> { try { this.save.apply(payload); } finally { activity.runOnUiThread(() -> { saving = false; save.setEnabled(true); }); } }, () -> {
                // After a password change the form stays on screen with a message instead of going
                // back.
                if (NativeData.text(module, "id").equals("password")) { activity.message("Password changed. Sign in with your new password."); return; }
                // refresh_after_save defaults to true; child row forms pass false.
                activity.back(); activity.message(module.optString("save_message", module.optBoolean("online") ? "Saved." : "Saved on this phone.")); if (module.optBoolean("refresh_after_save", true)) activity.reconnect(); });
            } catch (Exception error) { activity.error(error); }
        });
    }

    /**
     * For a reference field, shows the title of the record whose id equals store.resolve of the
     * stored value. Otherwise, or when nothing matches, it shows the raw value, or "Choose…" when
     * empty.
     */
    String selectedLabel(JSONObject field) { String value=NativeData.text(draft,NativeData.text(field,"key")); if (NativeData.text(field,"type").equals("reference")) for (JSONObject item:activity.store.records(NativeData.text(field,"reference"))) if (NativeData.text(item,"id").equals(activity.store.resolve(value))) return NativeData.title(item); return value.isEmpty()?"Choose…":value; }
    /**
     * The child's save only writes the row into this draft. Nothing persists until this form is
     * saved, so the child says so and skips the reconnect that could reload this form.
     */
    void child(JSONObject field, JSONObject childDraft, int index) { JSONObject childModule=NativeData.obj("title",NativeData.text(field,"label"),"fields",NativeData.array(field,"children"),"save_message","Row updated. Save this form to keep it.","refresh_after_save",false); activity.go(() -> new NativeForm(activity,childModule,childDraft,result->{ JSONArray rows=NativeData.array(draft,NativeData.text(field,"key")); if(index<0)rows.put(result);else rows.put(index,result); NativeData.put(draft,NativeData.text(field,"key"),rows); }).show()); }

    JSONObject payload() throws Exception {
        JSONObject data = NativeData.copy(draft);
        for (JSONObject field : NativeData.rows(NativeData.array(module, "fields"))) {
            String key = NativeData.text(field, "key"), type = NativeData.text(field, "type");
            if (field.optBoolean("read_only") || (!NativeData.text(field, "permission").isEmpty() && !activity.store.allows(NativeData.text(field, "permission")))) continue;
            // These types already live in the draft, so only the required check runs. Bool,
            // references and table never fail it; reference, choice and link fail when their text
            // is empty.
            if (Arrays.asList("bool", "references", "reference", "choice", "table", "link").contains(type)) { if (field.optBoolean("required") && NativeData.text(data, key).isEmpty() && !Arrays.asList("bool","references","table").contains(type)) throw new Exception("Choose " + NativeData.text(field, "label") + "."); continue; }
            String raw = inputs.getOrDefault(key, "");
            // The check uses trimmed text, so whitespace alone fails, but the raw untrimmed text
            // is what gets stored.
            if (field.optBoolean("required") && raw.trim().isEmpty()) throw new Exception("Enter " + NativeData.text(field, "label") + ".");
            // A blank optional password is removed from the payload rather than sent empty.
            if (type.equals("password") && raw.isEmpty() && !field.optBoolean("required")) { data.remove(key); continue; }
            if (type.equals("number") || type.equals("money")) {
                // keep_blank stores a blank money field as JSON null and a blank number field as
                // "".
                if (raw.isEmpty() && field.optBoolean("keep_blank")) { NativeData.put(data, key, type.equals("money") ? JSONObject.NULL : ""); continue; }
                if (raw.isEmpty() && field.optBoolean("optional_amount")) { data.remove(key); continue; }
                // A blank value becomes 0, and non-numeric text throws from parseDouble. Money is
                // rounded from the exact decimal text, so "12.345" gives 1234.5 and rounds half up
                // to 1235 cents. longValueExact throws if the cents exceed the long range.
                double number=raw.isEmpty()?0:Double.parseDouble(raw); if (!Double.isFinite(number)||number<0&&!field.optBoolean("allow_negative")) throw new Exception("Enter a valid "+NativeData.text(field,"label")+"."); if (type.equals("money")) number=new BigDecimal(raw.isEmpty()?"0":raw).movePointRight(2).setScale(0,RoundingMode.HALF_UP).longValueExact(); NativeData.put(data,key,number); continue;
            }
            // Lines are trimmed and blank ones dropped, so "a", an empty line and " b " give
            // ["a","b"].
            if (type.equals("lines")) { JSONArray values = new JSONArray(); for (String line : raw.split("\n")) if (!line.trim().isEmpty()) values.put(line.trim()); NativeData.put(data, key, values); continue; }
            NativeData.put(data, key, raw);
        }
        // For account_manage, the payload carries the record's access_version under "version".
        if (NativeData.text(module, "id").equals("account_manage")) NativeData.put(data, "version", initial.opt("access_version"));
        // When allowed_keys is non-empty, only the listed keys present in data are returned.
        // Anything unlisted, including version, is dropped.
        if (NativeData.array(module,"allowed_keys").length()>0){ JSONObject typed=NativeData.obj(); for(Object key:MainActivity.toList(NativeData.array(module,"allowed_keys"))) if(data.has(key.toString())) NativeData.put(typed,key.toString(),data.opt(key.toString())); return typed; }
        return data;
    }
}
