/*
 * Draws the clarification step of an estimate draft and sends the answers to the server. The
 * user's replies and any extra work text are kept in editor.draft under _clarification_answers and
 * _clarification_more, and each edit calls editor.persist(). submit() builds request bodies with
 * payload() and replies(), then calls the clarify endpoint, ai.propose and the questions endpoint
 * on NativeStore.analysis. It folds each response in with merge() and returns to the UI thread.
 * There the result goes to applyAI, but only if the screen, stillValid and the draft text are all
 * unchanged since the call began. editor.generating is set for the whole round trip, and render()
 * and submit() both check it.
 */
package com.privatro.portal;

import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeEstimateClarifications {
    /**
     * Overlay keys are written into the result one level deep, so on a clash the overlay wins:
     * base {a:1,b:2} with overlay {b:3} gives {a:1,b:3}.
     */
    static JSONObject merge(JSONObject base, JSONObject overlay) {
        JSONObject result = NativeData.copy(base);
        Iterator<String> keys = overlay.keys();
        while (keys.hasNext()) { String key = keys.next(); NativeData.put(result, key, overlay.opt(key)); }
        return result;
    }

    /**
     * specs, clarification_history and clarification_context always come from draft. request and
     * room_work come from draft only when draft has its own key (ai_request for the request), and
     * otherwise from base.
     */
    static JSONObject payload(JSONObject base, JSONObject draft) {
        JSONObject result = NativeData.copy(base); NativeData.put(result, "specs", NativeData.array(draft, "specs"));
        NativeData.put(result, "request", draft.has("ai_request") ? NativeData.text(draft, "ai_request") : NativeData.text(base, "request"));
        NativeData.put(result, "room_work", draft.has("room_work") ? NativeData.array(draft, "room_work") : NativeData.array(base, "room_work"));
        NativeData.put(result, "clarification_history", NativeData.array(draft, "clarification_history"));
        NativeData.put(result, "clarification_context", NativeData.text(draft, "clarification_context")); return result;
    }

    /**
     * Questions are walked in their order and matched to answers by id. Only a question with at
     * least one filled field or a skip flag is kept, so answers {q1:{fields:{qty:"3"}}} for
     * questions q1 and q2 give [{id:q1, fields:{qty:"3"}, skip:false}].
     */
    static JSONArray replies(JSONObject answers, JSONArray questions) {
        JSONArray result = new JSONArray();
        for (JSONObject item : NativeData.rows(questions)) {
            JSONObject answer = NativeData.object(answers, NativeData.text(item, "id")); JSONObject fields = NativeData.object(answer, "fields");
            if (fields.length() > 0 || answer.optBoolean("skip")) result.put(NativeData.obj("id", NativeData.text(item, "id"), "fields", fields, "skip", answer.optBoolean("skip")));
        }
        return result;
    }

    static void render(NativeEstimateEditor editor, JSONObject base, JSONObject draft, BooleanSupplier stillValid, Consumer<JSONObject> applyAI, Runnable render) {
        // Nothing is drawn when the draft has no clarification_context.
        MainActivity activity = editor.activity; if (NativeData.text(draft, "clarification_context").isEmpty()) return;
        activity.section(NativeData.array(draft, "clarifications").length() > 0 ? "Questions to finish this draft" : "Continue this estimate");
        // While a request is running, only this note is shown, so no answer can be edited
        // mid-call.
        if (editor.generating) { activity.say("Processing the answers and additional work…"); return; }
        activity.say("Answer what you know. Completed items and existing prices stay in the draft. Replies save on this phone; connect to submit them.");
        // The answers object is put back into editor.draft, so entries added below are held by the
        // draft that persist() saves.
        JSONObject saved = NativeData.object(editor.draft, "_clarification_answers"); NativeData.put(editor.draft, "_clarification_answers", saved);
        for (JSONObject item : NativeData.rows(NativeData.array(draft, "clarifications"))) {
            activity.section(NativeData.text(item, "room_name") + " · " + NativeData.text(item, "task")); activity.say(NativeData.text(item, "prompt"));
            if (!NativeData.text(item, "instruction").isEmpty()) activity.say("Requested: " + NativeData.text(item, "instruction"));
            // The entry and its fields object are attached the same way, so the listeners below
            // write straight into the saved answers.
            String id = NativeData.text(item, "id"); JSONObject entry = NativeData.object(saved, id); JSONObject fields = NativeData.object(entry, "fields"); NativeData.put(saved, id, entry); NativeData.put(entry, "fields", fields);
            Map<String, EditText> inputs = new HashMap<>();
            for (JSONObject field : NativeData.rows(NativeData.array(item, "fields"))) {
                String name = NativeData.text(field, "name"), type = NativeData.text(field, "type");
                // Catalog and room fields become picker buttons whose label gains " · selected"
                // once a value is stored; every other type becomes a text input.
                if (type.equals("catalog") || type.equals("room")) activity.button(NativeData.text(field, "label") + (NativeData.text(fields, name).isEmpty() ? "" : " · selected"), () -> {
                    if (type.equals("room")) activity.chooseRecord("room", room -> {
                        // Resolved job ids are compared, so a room from another job is refused and
                        // nothing is stored.
                        if (!activity.store.resolve(NativeData.text(room, "job_id")).equals(activity.store.resolve(NativeData.text(editor.draft, "job_id")))) { activity.message("Choose a room from this job."); return; }
                        NativeData.put(fields, name, NativeData.text(room, "id")); editor.persist(); render.run();
                    });
                    else activity.go(() -> {
                        activity.screen("Choose service for this task"); EditText search = activity.input("Search product name or code", "", false); LinearLayout list = new LinearLayout(activity); list.setOrientation(LinearLayout.VERTICAL); activity.content.addView(list);
                        // refresh rebuilds the list on every search change with a case-insensitive
                        // match on title, code and description. It skips products whose active
                        // flag is false (a missing flag counts as active) and shows at most 20,
                        // because the 21st match hits shown++ >= 20 and stops the loop.
                        Runnable refresh = () -> { list.removeAllViews(); String query = search.getText().toString().toLowerCase(Locale.ROOT); int shown = 0;
                            for (JSONObject product : activity.store.records("catalog")) {
                                String haystack = (NativeData.title(product) + " " + NativeData.text(product, "code") + " " + NativeData.text(product, "description")).toLowerCase(Locale.ROOT);
                                if (!product.optBoolean("active", true) || !haystack.contains(query)) continue; if (shown++ >= 20) break; Button choice = new Button(activity); choice.setAllCaps(false);
                                choice.setText(NativeData.title(product) + " · " + NativeData.text(product, "unit")); choice.setOnClickListener(ignored -> { NativeData.put(fields, name, NativeData.text(product, "id")); editor.persist(); activity.back(); }); list.addView(choice);
                            } };
                        MainActivity.changed(search, refresh); refresh.run();
                    }); });
                else { EditText input = activity.input(NativeData.text(field, "label"), NativeData.text(fields, name), false); input.setInputType(type.equals("number") ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | (name.equals("price") ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0) : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    // A blank value removes the key instead of storing "", so replies() does not
                    // count the field as answered.
                    inputs.put(name, input); MainActivity.changed(input, () -> { String value = input.getText().toString().trim(); if (value.isEmpty()) fields.remove(name); else NativeData.put(fields, name, value); editor.persist(); }); }
            }
            // A choice only fills a text input of this question; a choice naming a catalog, room
            // or unknown field finds no input and does nothing.
            for (JSONObject choice : NativeData.rows(NativeData.array(item, "choices"))) activity.button(NativeData.text(choice, "label"), () -> {
                EditText target = inputs.get(NativeData.text(choice, "field")); if (target != null) target.setText(NativeData.text(choice, "value"));
            });
            CheckBox skip = new CheckBox(activity); skip.setText("Skip this task"); skip.setChecked(entry.optBoolean("skip"));
            skip.setOnCheckedChangeListener((ignored, checked) -> { NativeData.put(entry, "skip", checked); editor.persist(); }); activity.content.addView(skip);
        }
        EditText more = activity.input("Add more work or details (optional)", NativeData.text(editor.draft, "_clarification_more"), false); more.setMinLines(3); more.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        MainActivity.changed(more, () -> { NativeData.put(editor.draft, "_clarification_more", more.getText().toString()); editor.persist(); });
        // The button stays disabled unless the store is authenticated and no request is running.
        activity.primary("Continue with these answers", () -> submit(editor, base, draft, stillValid, applyAI, render)).setEnabled(activity.store.authenticated && !editor.generating);
        for (JSONObject pair : NativeData.rows(NativeData.array(draft, "clarification_history"))) { activity.say(NativeData.text(pair, "question")); activity.say(NativeData.text(pair, "answer")); }
    }

    static void submit(NativeEstimateEditor editor, JSONObject base, JSONObject draft, BooleanSupplier stillValid, Consumer<JSONObject> applyAI, Runnable render) {
        // A running request, or a draft that can no longer be sent to the AI or is no longer
        // valid, stops the submit before anything is sent.
        MainActivity activity = editor.activity; if (editor.generating) return; if (!editor.canAI() || !stillValid.getAsBoolean()) { activity.message("This draft changed. Build a fresh proposal before answering."); return; }
        JSONArray answers = replies(NativeData.object(editor.draft, "_clarification_answers"), NativeData.array(draft, "clarifications"));
        // At least one answered or skipped question, or some extra work text, is required.
        String request = NativeData.text(editor.draft, "_clarification_more").trim(); if (answers.length() == 0 && request.isEmpty()) { activity.message("Answer a question or add more work to continue."); return; }
        // The draft text is captured to detect later edits, and scope records the current screen,
        // so a late result is dropped after navigation.
        String original = draft.toString(); editor.generating = true; render.run(); Runnable scope = activity.current;
        NativeStore.analysis.execute(() -> {
            try { activity.requireOnline();
                JSONObject updated = NativeData.copy(draft);
                // Answers go first, and the clarify response is merged before any extra work is
                // added on top of it.
                if (answers.length() > 0) { JSONObject answeredPayload = payload(base, updated); NativeData.put(answeredPayload, "answers", answers);
                    updated = merge(updated, activity.store.api.request("/api/estimate-assistant/clarify", answeredPayload)); }
                String addError = "";
                // Extra work is proposed on its own, with room_work empty. The questions call then
                // gets the proposal's specs and the joined request: "Paint kitchen" plus "tile
                // bath" becomes "Paint kitchen; tile bath".
                if (!request.isEmpty()) try {
                    String combined = NativeData.text(payload(base, updated), "request");
                    combined = combined.isEmpty() ? request : combined + "; " + request;
                    JSONObject scopePayload = payload(base, updated);
                    NativeData.put(scopePayload, "request", request); NativeData.put(scopePayload, "room_work", new JSONArray());
                    JSONObject proposal = activity.store.api.action("ai.propose", scopePayload);
                    JSONObject followUpPayload = payload(base, updated);
                    NativeData.put(followUpPayload, "specs", NativeData.array(proposal, "specs")); NativeData.put(followUpPayload, "request", combined); NativeData.put(followUpPayload, "additional_request", request);
                    updated = merge(merge(updated, proposal), activity.store.api.request("/api/estimate-assistant/questions", followUpPayload));
                    NativeData.put(updated, "summary", NativeData.text(proposal, "summary"));
                } catch (Exception e) { if (answers.length() == 0) throw e; addError = e.getMessage() == null ? "Retry adding the extra work when connected." : e.getMessage(); }
                // The base_* fields are restored from the original draft, or removed when it had
                // none, so no server response can change them.
                for (String field : new String[]{"base_specs", "base_tax_bp", "base_estimate_id", "base_job_id"}) if (draft.has(field)) NativeData.put(updated, field, draft.opt(field)); else updated.remove(field);
                // generating is cleared even when the screen changed, so a later visit is not
                // stuck in the processing state.
                String finalAddError = addError; JSONObject finalUpdated = updated; activity.runOnUiThread(() -> { editor.generating = false; if (activity.current != scope) return;
                    // Saved answers are cleared on success, but the extra work text is kept when
                    // adding it failed, so the user can retry it.
                    if (stillValid.getAsBoolean() && original.equals(draft.toString())) { NativeData.put(editor.draft, "_clarification_answers", NativeData.obj()); if (finalAddError.isEmpty()) NativeData.put(editor.draft, "_clarification_more", ""); applyAI.accept(finalUpdated); editor.persist(); render.run(); if (!finalAddError.isEmpty()) activity.message("Your answers are kept. Additional work could not finish: " + finalAddError); }
                    else { render.run(); activity.message("The draft changed while answers were being processed. Your current draft was kept."); } });
            } catch (Exception error) { activity.runOnUiThread(() -> { editor.generating = false; if (activity.current == scope) { render.run(); activity.error(error); } }); }
        });
    }

    /**
     * Each of the three note fields is copied into the draft only when the assistant response has
     * it.
     */
    static void applyNotes(JSONObject draft, JSONObject assistant) {
        for (String field : new String[]{"ai_request", "room_work", "clarification_history"}) if (assistant.has(field)) NativeData.put(draft, field, assistant.opt(field));
    }
}
