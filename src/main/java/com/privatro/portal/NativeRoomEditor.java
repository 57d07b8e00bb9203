/*
 * Edits one room's floor plan. The room is a JSON object whose points array holds the corner
 * polygon in feet, next to its openings, fixtures, wall work and notes. Edits are saved through
 * persist or persistNow. These compare a copy without underscore keys against the last checkpoint,
 * push changed states onto an undo stack of at most 20, and write the room with its undo, redo and
 * tab to a phone draft that the constructor reads back. show builds the tabbed screen around
 * PlanCanvas, which draws the plan and turns drags and taps into edits. fit keeps fixtures inside
 * the outline, and nameRooms validates and queues the finished room.
 */
package com.privatro.portal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeRoomEditor {
    final MainActivity activity;
    final JSONObject room;
    final String draftKey;
    /**
     * Selected tab index, in the order Measure, Openings, Fixtures, Notes. It is kept in the draft
     * as _ui_tool so a rebuilt editor opens on the same tab, and the canvas only hit-tests
     * openings when it is 1.
     */
    int tool = 0;
    /**
     * Undo snapshots with the newest at the head, because persistNow pushes. Each one is a clean
     * copy without underscore keys, and the stack is capped at 20 by dropping from the tail.
     */
    final Deque<JSONObject> undo = new ArrayDeque<>();
    /**
     * Redo snapshots, filled by restore when undoing. persistNow clears this stack whenever it
     * records a new change, so redo only replays states reached through undo.
     */
    final Deque<JSONObject> redo = new ArrayDeque<>();
    /**
     * Clean state as of the last save or restore. persistNow pushes it onto undo when the current
     * clean state serializes differently, so it is the state an undo returns to.
     */
    JSONObject checkpoint;
    /**
     * Replaced on every show, since show rebuilds the whole screen.
     */
    PlanCanvas canvas;

    NativeRoomEditor(MainActivity activity, JSONObject source) {
        this.activity = activity;
        this.room = NativeData.copy(source);
        // The draft key comes from an existing _draft_key, else from the room id, else from a
        // fresh NativeData.id(). Reopening a draft or a saved room therefore keeps writing to the
        // same draft slot; for example, id 42 gives room_42.
        this.draftKey = this.room.optString("_draft_key", "room_" + (NativeData.text(this.room, "id").isEmpty() ? NativeData.id() : NativeData.text(this.room, "id")));
        // Stored back into the room so the draft saved by saveHistoryOrThrow carries its own key
        // for the next open.
        NativeData.put(this.room, "_draft_key", this.draftKey);
        // A room without points gets a default 12 by 10 ft rectangle starting at (0,0), plus
        // height 8, a level, a manual source and empty fixture, opening and wall work lists.
        if (!this.room.has("points")) {
            NativeData.put(this.room, "points", (new JSONArray()).put((new JSONArray()).put(0).put(0)).put((new JSONArray()).put(12).put(0)).put((new JSONArray()).put(12).put(10)).put((new JSONArray()).put(0).put(10)));
            NativeData.put(this.room, "height", 8);
            NativeData.put(this.room, "level", "Main level");
            NativeData.put(this.room, "source", "manual");
            NativeData.put(this.room, "fixtures", new JSONArray());
            NativeData.put(this.room, "openings", new JSONArray());
            NativeData.put(this.room, "wall_work", new JSONArray());
        }

        // Every open marks the plan as feet. Input labels say ft, and captured() converts camera
        // metres before storing.
        NativeData.put(this.room, "input_unit", "ft");
        // Restores the tab saved in the draft, or 0 (Measure) when none is stored.
        this.tool = this.room.optInt("_ui_tool", 0);

        // Saved history is read back in array order with add, which appends to the tail. This
        // keeps the newest-first order that saveHistoryOrThrow wrote.
        for (JSONObject entry : NativeData.rows(NativeData.array(this.room, "_undo"))) {
            this.undo.add(entry);
        }

        for (JSONObject entry : NativeData.rows(NativeData.array(this.room, "_redo"))) {
            this.redo.add(entry);
        }

        // From here on the deques are the only copy of the history; saveHistoryOrThrow writes them
        // back into each draft.
        this.room.remove("_undo");
        this.room.remove("_redo");
        // The opening state becomes the baseline, so the first real edit pushes it onto undo.
        this.checkpoint = this.clean();
    }

    /**
     * Stores itself in activity.current, as cornersScreen does for its own screen. Tab changes,
     * restore and captured() call show again to rebuild everything from the room.
     */
    void show() {
        this.activity.current = this::show;
        this.activity.nav.mark("room:" + this.draftKey);
        this.activity.screen(NativeData.text(this.room, "name").isEmpty() ? "Room plan" : NativeData.text(this.room, "name"));
        // rooms.manage gates the undo row, every tab's editing controls, the save bar and canvas
        // touches. Without it, the tabs, the status line, a read-only notice and the photos button
        // remain.
        boolean allowed = this.activity.store.allows("rooms.manage");
        // Example: a room with source camera_estimate and verified false reads Feet ·
        // Camera-assisted · unverified.
        String status = "Feet · " + (this.room.optBoolean("verified") ? "Measurements checked on site" : (NativeData.text(this.room, "source").contains("camera") ? "Camera-assisted · unverified" : "Measurements unverified"));
        if (!allowed) {
            this.activity.say(status);
        }

        if (allowed) {
            LinearLayout historyRow = new LinearLayout(this.activity);
            ImageButton undoButton = this.activity.design.iconButton("back", "Undo room edit", () -> {
                this.restore(this.undo, this.redo);
            });
            // Buttons are disabled rather than hidden when their stack is empty; restore also does
            // nothing for an empty stack.
            undoButton.setEnabled(!this.undo.isEmpty());
            historyRow.addView(undoButton);
            ImageButton redoButton = this.activity.design.iconButton("next", "Redo room edit", () -> {
                this.restore(this.redo, this.undo);
            });
            redoButton.setEnabled(!this.redo.isEmpty());
            historyRow.addView(redoButton);
            historyRow.addView(this.activity.design.textView("Undo / redo · " + status, 14, this.activity.design.MUTED, false), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
            this.activity.content.addView(historyRow);
        }

        // activity.content is swapped to the side panel below, so activity helpers such as button,
        // say and input add into the panel. It is put back before the bottom bar is built.
        LinearLayout previousContent = this.activity.content;
        // Screens 600 dp or wider place canvas and panel side by side with equal weight; narrower
        // screens stack them.
        boolean wide = this.activity.getResources().getConfiguration().screenWidthDp >= 600;
        LinearLayout split = new LinearLayout(this.activity);
        split.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        previousContent.addView(split);
        this.canvas = new PlanCanvas();
        int screenHeightDp = this.activity.getResources().getConfiguration().screenHeightDp;
        // Canvas height in dp. A wide screen shorter than 500 dp gets its height minus 300, at
        // least 120 (height 450 gives 150), and other wide screens get 420. Narrow screens get
        // half the height clamped to 220 through 340 (height 800 gives 340, height 360 gives 220).
        int canvasHeight = this.activity.design.dp((float) (wide ? (screenHeightDp < 500 ? Math.max(120, screenHeightDp - 300) : 420) : Math.min(340, Math.max(220, screenHeightDp / 2))));
        split.addView(this.canvas, new LinearLayout.LayoutParams(wide ? 0 : LinearLayout.LayoutParams.MATCH_PARENT, canvasHeight, wide ? 1.0F : 0.0F));
        LinearLayout panel = this.activity.design.vertical();
        LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(wide ? 0 : LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, wide ? 1.0F : 0.0F);
        if (wide) {
            panelParams.setMarginStart(this.activity.design.dp(16.0F));
        }

        split.addView(panel, panelParams);
        // Until the restore further down, content helpers fill the panel instead of the page.
        this.activity.content = panel;
        // Choosing a tab stores it as _ui_tool, saves the draft and rebuilds the screen with that
        // tab's controls.
        this.activity.design.segments(new String[]{"Measure", "Openings", "Fixtures", "Notes"}, this.tool, (selected) -> {
            this.tool = selected;
            NativeData.put(this.room, "_ui_tool", selected);
            this.persist();
            this.show();
        });
        if (allowed) {
            switch (this.tool) {
                case 0:
                    // The details screen binds name, level and height directly to room keys
                    // through edit, so each field change is persisted.
                    this.activity.button("Room name, level & height", () -> {
                        this.activity.go(() -> {
                            this.activity.screen("Room details");
                            this.edit("Room name", "name");
                            this.edit("Floor / level", "level");
                            this.edit("Ceiling height (ft)", "height");
                        });
                    });
                    this.activity.button("Enter corners & wall measurements", () -> {
                        this.corners();
                    });
                    this.activity.button("Mark corners with camera", () -> {
                        // The draft is saved before handing off to the camera; the corner points
                        // come back later through captured().
                        this.persist();
                        this.activity.media.captureRoom(this);
                    });
                    CheckBox verifiedBox = new CheckBox(this.activity);
                    verifiedBox.setText("Measurements checked on site");
                    verifiedBox.setChecked(this.room.optBoolean("verified"));
                    // Toggling verified changes the clean room, so persist records it as an undo
                    // step.
                    verifiedBox.setOnCheckedChangeListener((box, checked) -> {
                        NativeData.put(this.room, "verified", checked);
                        this.persist();
                    });
                    this.activity.content.addView(verifiedBox);
                    break;
                case 1:
                    this.activity.button("Add door or window", () -> {
                        this.opening();
                    });
                    JSONArray openings = NativeData.array(this.room, "openings");

                    // Each opening gets a button labelled with its kind and 1-based wall number;
                    // the loop index is copied to a final local for the lambda.
                    for (int index = 0; index < openings.length(); ++index) {
                        JSONObject opening = openings.optJSONObject(index);
                        final int openingIndex = index;
                        this.activity.button(NativeData.label(NativeData.text(opening, "kind")) + " · wall " + (opening.optInt("wall") + 1), () -> {
                            this.editOpening(openingIndex);
                        });
                    }
                    break;
                case 2:
                    this.activity.button("Add cabinet, fixture or furniture", () -> {
                        this.addFixture();
                    });
                    JSONArray fixtures = NativeData.array(this.room, "fixtures");

                    for (int index = 0; index < fixtures.length(); ++index) {
                        JSONObject item = fixtures.optJSONObject(index);
                        final int itemIndex = index;
                        this.activity.button(NativeData.title(item), () -> {
                            this.fixture(itemIndex);
                        });
                        // Removing by index and then rebuilding the screen keeps every other
                        // button's captured index in step with the array.
                        this.activity.destructive("Remove " + NativeData.title(item), () -> {
                            NativeData.array(this.room, "fixtures").remove(itemIndex);
                            this.persist();
                            this.show();
                        });
                    }
                    break;
                case 3:
                    // Internal estimator notes; fit also appends fitting warnings to this same
                    // key.
                    this.edit("Estimator notes (internal)", "notes");
                    this.activity.button("Add wall work instructions", () -> {
                        this.wallWork();
                    });

                    // Wall work entries are only listed here. The button above and wall taps on
                    // the canvas are where they are edited.
                    for (JSONObject work : NativeData.rows(NativeData.array(this.room, "wall_work"))) {
                        this.activity.say("Wall " + (work.optInt("wall") + 1) + ": " + NativeData.text(work, "instructions"));
                    }
            }
        } else {
            this.activity.say("Read-only plan. Your account cannot change room measurements.");
        }

        if (this.activity.store.allows("files")) {
            this.activity.button("Add photos to this room", () -> {
                try {
                    // Photos need a room id. An unsaved room is queued once as room.save and takes
                    // the id from the returned record, and the draft is saved with that id before
                    // leaving.
                    if (NativeData.text(this.room, "id").isEmpty()) {
                        JSONObject queued = this.activity.store.queue("room", "room.save", this.clean());
                        NativeData.put(this.room, "id", NativeData.text(queued, "id"));
                        this.persist();
                    }

                    this.activity.go(() -> {
                        this.activity.media.show(NativeData.text(this.room, "job_id"), NativeData.text(this.room, "id"));
                    });
                } catch (Exception e) {
                    this.activity.error(e);
                }

            });
        }

        // Puts back the page container swapped out above, so the bottom bar and management link go
        // on the page rather than the panel.
        this.activity.content = previousContent;
        if (allowed) {
            this.activity.design.bottom("Room changes stay on this phone");
            // Saving starts with the naming dialog, which runs all validation before anything is
            // queued.
            this.activity.design.bottomButton("Save room on phone", NativeDesign.Action.PRIMARY, () -> {
                this.nameRooms();
            });
            this.activity.quiet("Room management", () -> {
                this.activity.go(() -> {
                    this.activity.screen("Manage room plan");
                    // A room with an id has a stored record to delete. One without an id exists
                    // only as a local draft, so discarding just clears that draft.
                    if (!NativeData.text(this.room, "id").isEmpty()) {
                        NativeRecordActions.deleteButton(this.activity, "room", this.room);
                    } else {
                        this.activity.destructive("Discard unsaved floor plan", () -> {
                            (new AlertDialog.Builder(this.activity)).setTitle("Discard this floor plan draft?").setMessage("Job photos stay saved.").setNegativeButton("Cancel", null).setPositiveButton("Discard", (dialog, which) -> {
                                this.activity.work(() -> {
                                    // The draft is cleared in the first work step and back is
                                    // called in the second.
                                    this.activity.store.clearDraft(this.draftKey);
                                }, () -> {
                                    this.activity.back();
                                });
                            }).show();
                        });
                    }

                });
            });
        }

    }

    /**
     * Clean copy of this room. Underscore keys hold editor state, such as the draft key, tab,
     * history and retry request, and are left out of snapshots and saved payloads.
     */
    JSONObject clean() { return clean(this.room); }

    static JSONObject clean(JSONObject room) {
        // Keys are dropped through the iterator so the copy can be filtered in one pass; only the
        // copy's keys are removed here.
        JSONObject copy = NativeData.copy(room);
        Iterator<String> keys = copy.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            if (key.startsWith("_")) {
                keys.remove();
            }
        }

        return copy;
    }

    /**
     * Moves one step through history: undo calls this with (undo, redo) and redo with (redo,
     * undo). The current clean state goes onto the target stack before the popped state replaces
     * it, so the step can be reversed. For example, undoing after an edit moves the edited state
     * to redo and puts the prior state back into the room.
     */
    void restore(Deque<JSONObject> from, Deque<JSONObject> to) {
        if (!from.isEmpty()) {
            to.push(this.clean());
            JSONObject state = from.pop();

            // The room is emptied and refilled in place rather than replaced, because the field is
            // final and the canvas and open screens read this same object. Underscore keys hold
            // draft state that snapshots lack, such as the rejected request a retry replaces, so
            // they stay.
            Iterator<String> keys = this.room.keys();
            while (keys.hasNext()) {
                if (!keys.next().startsWith("_")) keys.remove();
            }

            // Every key of the snapshot is copied into the emptied room, so non-underscore keys
            // missing from the snapshot stay removed.
            Iterator<String> stateKeys = state.keys();
            while (stateKeys.hasNext()) {
                String key = stateKeys.next();
                NativeData.put(this.room, key, state.opt(key));
            }

            // Snapshots come from clean() and so lack underscore keys. The draft key is set again
            // so later saves go to the same draft.
            NativeData.put(this.room, "_draft_key", this.draftKey);
            // The restored state becomes the baseline, so the next persistNow does not record the
            // restore itself as an edit.
            this.checkpoint = this.clean();
            // saveHistory rather than persist, so the shifted stacks are saved without pushing a
            // new undo entry or clearing redo.
            this.saveHistory();
            this.show();
        }
    }

    /**
     * Writes a full copy of the room, underscore keys included, under draftKey. Both stacks go in
     * as arrays, head first, along with the tab; the constructor reads these same keys back. Store
     * failures propagate to the caller.
     */
    void saveHistoryOrThrow() throws Exception {
        JSONObject draft = NativeData.copy(this.room);
        NativeData.put(draft, "_undo", new JSONArray(this.undo));
        NativeData.put(draft, "_redo", new JSONArray(this.redo));
        NativeData.put(draft, "_ui_tool", this.tool);
        this.activity.store.draft(this.draftKey, draft);
    }

    /**
     * Same save, but failures are reported through activity.error instead of thrown.
     */
    void saveHistory() {
        try {
            this.saveHistoryOrThrow();
        } catch (Exception e) {
            this.activity.error(e);
        }

    }

    /**
     * Edits one opening in place. The fields write straight into the room's opening object, so
     * every change is persisted at once and marks the room unverified.
     */
    void editOpening(int index) {
        JSONObject opening = NativeData.array(this.room, "openings").optJSONObject(index);
        this.activity.go(() -> {
            this.activity.screen("Opening · wall " + (opening.optInt("wall") + 1));
            // Each pair is a JSON key and its label. Values are stored as the typed strings, and
            // readers parse them with optDouble.
            String[][] fieldSpecs = new String[][]{{"width", "Width (ft)"}, {"height", "Height (ft)"}, {"offset", "Distance along wall (ft)"}, {"sill", "Sill height (ft)"}};

            for (int fieldIndex = 0; fieldIndex < fieldSpecs.length; ++fieldIndex) {
                String[] spec = fieldSpecs[fieldIndex];
                EditText field = this.activity.input(spec[1], NativeData.text(opening, spec[0]), false);
                // The corner fields below also allow a sign, so corner coordinates may be negative.
                field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                MainActivity.changed(field, () -> {
                    NativeData.put(opening, spec[0], field.getText().toString());
                    NativeData.put(this.room, "verified", false);
                    this.persist();
                });
            }

            // Uses the index this screen opened with, then leaves the screen at once so that stale
            // index is not used again.
            this.activity.destructive("Remove opening", () -> {
                NativeData.array(this.room, "openings").remove(index);
                NativeData.put(this.room, "verified", false);
                this.persist();
                this.activity.back();
            });
        });
    }

    /**
     * Shows the two corners that bound a wall: wall n runs from corner n to corner n+1, wrapping
     * to corner 0 after the last.
     */
    void wallMeasurements(int wall) {
        this.activity.go(() -> {
            this.activity.screen("Wall " + (wall + 1) + " measurements");
            JSONArray pointArray = NativeData.array(this.room, "points");

            for (int end = 0; end < 2; ++end) {
                // Example: with 4 corners, wall 3 uses corners 3 and 0, labelled Corner 4 and
                // Corner 1.
                int cornerIndex = end == 0 ? wall : (wall + 1) % pointArray.length();
                JSONArray corner = pointArray.optJSONArray(cornerIndex);

                for (int axis = 0; axis < 2; ++axis) {
                    EditText field = this.activity.input("Corner " + (cornerIndex + 1) + (axis == 0 ? " across (ft)" : " down (ft)"), corner.optString(axis), false);
                    field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    int axisIndex = axis;
                    MainActivity.changed(field, () -> {
                        try {
                            // Writes the typed text into the room's corner array, which the canvas
                            // and points() read and parse. put(int, …) is declared to throw, hence
                            // the catch.
                            corner.put(axisIndex, field.getText().toString());
                            NativeData.put(this.room, "verified", false);
                            this.persist();
                        } catch (Exception e) {
                            this.activity.error(e);
                        }

                    });
                }
            }

        });
    }

    /**
     * Opens the instructions form for one wall, prefilled with that wall's entry if one exists.
     * When several entries match, the last one wins.
     */
    void wallInstructions(int wall) {
        JSONObject existing = NativeData.obj("wall", wall);

        for (JSONObject work : NativeData.rows(NativeData.array(this.room, "wall_work"))) {
            if (work.optInt("wall") == wall) {
                existing = work;
            }
        }

        JSONObject values = existing;
        this.activity.go(() -> {
            (new NativeForm(this.activity, NativeData.obj("title", "Wall " + (wall + 1) + " instructions", "fields", (new JSONArray()).put(formField("instructions", "Work to do on this wall", "multiline"))), values, (saved) -> {
                JSONArray workList = NativeData.array(this.room, "wall_work");

                // Walks backwards so removals do not shift indexes still to be checked, then
                // appends the saved entry, leaving one entry for this wall.
                for (int index = workList.length() - 1; index >= 0; --index) {
                    if (workList.optJSONObject(index).optInt("wall") == wall) {
                        workList.remove(index);
                    }
                }

                workList.put(saved);
                NativeData.put(this.room, "wall_work", workList);
                this.persistNow();
            })).show();
        });
    }

    /**
     * Collects the plan name, plus one name per area when the room has several, then validates and
     * saves. Each failed check leaves the dialog open.
     */
    void nameRooms() {
        LinearLayout layout = new LinearLayout(this.activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(24, 12, 24, 12);
        TextView intro = new TextView(this.activity);
        intro.setText("Name each room. These names appear on the plan and estimate.");
        layout.addView(intro);
        EditText nameField = new EditText(this.activity);
        nameField.setHint("Room / floor plan name");
        nameField.setContentDescription("Room / floor plan name");
        nameField.setText(NativeData.text(this.room, "name"));
        layout.addView(nameField);
        List<EditText> areaFields = new ArrayList<>();
        List<JSONObject> areas = NativeData.rows(NativeData.array(this.room, "areas"));
        // Per-area fields appear only for two or more areas; a single area takes the plan name
        // further down.
        if (areas.size() > 1) {
            for (int index = 0; index < areas.size(); ++index) {
                EditText areaField = new EditText(this.activity);
                areaField.setHint("Room " + (index + 1) + " name");
                areaField.setContentDescription("Room " + (index + 1) + " name");
                areaField.setText(NativeData.text(areas.get(index), "name"));
                layout.addView(areaField);
                areaFields.add(areaField);
            }
        }

        ScrollView scroll = new ScrollView(this.activity);
        scroll.addView(layout);
        // The positive button gets a null listener here and its real listener in the show
        // listener.
        AlertDialog dialog = (new AlertDialog.Builder(this.activity)).setTitle("Name your rooms").setView(scroll).setNegativeButton("Back", null).setPositiveButton("Save floor plan", null).create();
        dialog.setOnShowListener((shown) -> {
            // The positive button's listener is replaced after the dialog is shown, so a
            // validation error leaves the dialog open instead of dismissing it.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener((View clicked) -> {
                try {
                    String name = nameField.getText().toString().trim();
                    // A name is required; setError shows a hint and the dialog stays open.
                    if (name.isEmpty()) {
                        nameField.setError("Enter a room name");
                    } else {
                        // The room name is written before the area checks run, so it stays set
                        // even if an area name is then rejected.
                        NativeData.put(this.room, "name", name);
                        Set<String> seen = new HashSet<>();

                        for (int index = 0; index < areaFields.size(); ++index) {
                            String areaName = areaFields.get(index).getText().toString().trim();
                            // Area names must be non-empty and unique ignoring case, with
                            // Locale.ROOT keeping lowercasing independent of the device language;
                            // for example, Kitchen and kitchen clash. The first bad field stops
                            // the save.
                            if (areaName.isEmpty() || !seen.add(areaName.toLowerCase(Locale.ROOT))) {
                                areaFields.get(index).setError("Use a different name for each room");
                                return;
                            }

                            NativeData.put(areas.get(index), "name", areaName);
                        }

                        if (areas.size() == 1) {
                            NativeData.put(areas.get(0), "name", name);
                        }

                        // Height may be stored as text; optDouble parses it and gives 0.0 when it
                        // is missing, which fails. The accepted range is above 0.1 up to 100 ft,
                        // so 8 passes while 0.05 and 120 do not.
                        double height = this.room.optDouble("height", 0.0);
                        if (!Double.isFinite(height) || height <= 0.1 || height > 100.0) {
                            throw new Exception("Enter a valid ceiling height.");
                        }

                        // The outline goes through RoomOutline.validate; anything it throws is
                        // reported by the catch below and the dialog stays open.
                        RoomOutline.validate(points(this.room));

                        // Every fixture is refitted to the final outline before saving. An item
                        // that cannot fit throws and blocks the save.
                        for (JSONObject item : NativeData.rows(NativeData.array(this.room, "fixtures"))) {
                            this.fit(item);
                        }

                        // Read before clean() strips underscore keys. A non-empty _retry_request
                        // makes this save replace that rejected request instead of queuing a new
                        // one.
                        String retryRequest = NativeData.text(this.room, "_retry_request");
                        JSONObject payload = this.clean();
                        // persistNow records the final state in history and saves the draft before
                        // the work step runs.
                        this.persistNow();
                        this.activity.work(() -> {
                            if (retryRequest.isEmpty()) {
                                this.activity.store.queue("room", "room.save", payload);
                            } else {
                                this.activity.store.replaceRejected(retryRequest, payload);
                            }

                            // The draft is cleared only after the queue or replacement call
                            // returns without throwing.
                            this.activity.store.clearDraft(this.draftKey);
                        }, () -> {
                            // After the work step: close the dialog, leave the editor, confirm the
                            // save and call reconnect.
                            dialog.dismiss();
                            this.activity.back();
                            this.activity.message("Floor plan saved on this phone.");
                            this.activity.reconnect();
                        });
                    }
                } catch (Exception e) {
                    this.activity.error(e);
                }

            });
        });
        dialog.show();
    }

    /**
     * Adds a text field bound to one room key; height gets a numeric keyboard without a sign.
     * Values are stored as text and each change is persisted.
     */
    void edit(String label, String key) {
        EditText field = this.activity.input(label, NativeData.text(this.room, key), false);
        if (key.equals("height")) {
            field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }

        MainActivity.changed(field, () -> {
            NativeData.put(this.room, key, field.getText().toString());
            this.persist();
        });
    }

    /**
     * Records history, then saves. States are compared by their JSON text, so a change that leaves
     * the clean room the same adds no undo entry. A real change pushes the old checkpoint, trims
     * undo and clears redo, because the redo states no longer follow from this one.
     */
    void persistNow() throws Exception {
        JSONObject current = this.clean();
        if (this.checkpoint != null && !current.toString().equals(this.checkpoint.toString())) {
            this.undo.push(this.checkpoint);

            // push adds at the head, so removeLast drops the oldest entry; 21 entries become 20.
            while (this.undo.size() > 20) {
                this.undo.removeLast();
            }

            this.redo.clear();
        }

        // The current state becomes the baseline even when nothing changed.
        this.checkpoint = current;
        this.saveHistoryOrThrow();
    }

    void persist() {
        try {
            this.persistNow();
        } catch (Exception e) {
            this.activity.error(e);
        }

    }

    void captured(Intent intent) {
        try {
            // The intent's points extra is a JSON array of [x, y] pairs in metres; a parse failure
            // is reported by the catch.
            JSONArray captured = new JSONArray(intent.getStringExtra("points"));
            JSONArray converted = new JSONArray();

            // Camera points arrive in metres; the plan is kept in feet.
            for (int index = 0; index < captured.length(); ++index) {
                JSONArray point = captured.getJSONArray(index);
                // Example: 3.048 m becomes 10 ft.
                converted.put((new JSONArray()).put(point.getDouble(0) / 0.3048).put(point.getDouble(1) / 0.3048));
            }

            // The camera outline replaces every corner and marks the plan as an unverified camera
            // estimate.
            NativeData.put(this.room, "points", converted);
            NativeData.put(this.room, "source", "camera_estimate");
            NativeData.put(this.room, "verified", false);

            // Fixtures are refitted against the new outline; one that cannot fit throws, and
            // persist and show are then skipped.
            for (JSONObject item : NativeData.rows(NativeData.array(this.room, "fixtures"))) {
                this.fit(item);
            }

            this.persist();
            this.show();
        } catch (Exception e) {
            this.activity.error(e);
        }

    }

    /**
     * Converts the points array into n rows of [x, y] doubles; optDouble parses stored text, so
     * typed strings and numbers both work.
     */
    static double[][] points(JSONObject room) {
        JSONArray pointArray = NativeData.array(room, "points");
        double[][] coords = new double[pointArray.length()][2];

        for (int index = 0; index < coords.length; ++index) {
            coords[index][0] = pointArray.optJSONArray(index).optDouble(0);
            coords[index][1] = pointArray.optJSONArray(index).optDouble(1);
        }

        return coords;
    }

    void corners() {
        // Opens the corner list through go; cornersScreen then rebuilds itself in place after
        // changes.
        this.activity.go(this::cornersScreen);
    }

    void cornersScreen() {
        // Registered as current so the activity's rebuilds come back to this screen.
        this.activity.current = this::cornersScreen;
        this.activity.screen("Room corners & walls");
        JSONArray pointArray = NativeData.array(this.room, "points");

        // Each corner gets its across and down fields, the length of the wall to the next corner,
        // and a remove button when allowed.
        for (int index = 0; index < pointArray.length(); ++index) {
            JSONArray corner = pointArray.optJSONArray(index);
            int number = index + 1;
            this.activity.say("Corner " + number);

            for (int axis = 0; axis < 2; ++axis) {
                EditText field = this.activity.input(axis == 0 ? "Across (ft)" : "Down (ft)", corner.optString(axis), false);
                field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                int axisIndex = axis;
                MainActivity.changed(field, () -> {
                    try {
                        corner.put(axisIndex, field.getText().toString());
                        NativeData.put(this.room, "verified", false);
                        this.persist();
                    } catch (Exception e) {
                        this.activity.error(e);
                    }

                });
            }

            // Wall lengths use the values at build time and refresh only when the screen is
            // rebuilt, not while fields are typed.
            double[][] coords = points(this.room);
            double[] start = coords[index];
            // Wall n runs from corner n to corner n+1, and the last wall wraps to corner 1; for
            // example, (0,0) to (12,0) shows Wall 1: 12.00 ft.
            double[] end = coords[number % coords.length];
            this.activity.say(String.format(Locale.US, "Wall %d: %.2f ft", number, Math.hypot(end[0] - start[0], end[1] - start[1])));
            // Removal is offered only above three corners, so this screen never reduces the
            // outline below a triangle.
            if (pointArray.length() > 3) {
                int removeIndex = index;
                this.activity.button("Remove this corner", () -> {
                    pointArray.remove(removeIndex);
                    NativeData.put(this.room, "verified", false);
                    this.persist();
                    // back leaves this screen after the removal, so no button keeps an index into
                    // the shortened array.
                    this.activity.back();
                });
            }
        }

        this.activity.button("Add corner", () -> {
            double[][] coords = points(this.room);
            // The new corner is placed at the midpoint of the last and first corners, splitting
            // the closing wall; for the default rectangle, (0,10) and (0,0) give (0,5).
            pointArray.put(NativeData.point((coords[0][0] + coords[coords.length - 1][0]) / 2.0, (coords[0][1] + coords[coords.length - 1][1]) / 2.0));
            NativeData.put(this.room, "verified", false);
            this.persist();
            // Rebuilds this screen directly so the new corner's fields appear.
            this.cornersScreen();
        });
    }

    /**
     * Builds one NativeForm field descriptor from its key, label and type.
     */
    static JSONObject formField(String key, String label, String type) {
        return NativeData.obj("key", key, "label", label, "type", type);
    }

    /**
     * Offers each kind by its label; the chosen index maps back into kinds.
     */
    void addFixture() {
        String[] kinds = new String[]{"base_cabinet", "wall_cabinet", "tall_cabinet", "island_cabinet", "toilet", "sink", "dishwasher", "oven", "range", "refrigerator", "washer", "dryer", "bathtub", "shower", "bed", "sofa", "table", "other"};
        (new AlertDialog.Builder(this.activity)).setTitle("Add room item").setItems(Arrays.stream(kinds).map(NativeData::label).toArray((size) -> {
            return new String[size];
        }), (dialog, which) -> {
            JSONArray fixtures = NativeData.array(this.room, "fixtures");
            // New items start at (6, 5), the centre of the default 12 by 10 room. Cabinets are 4
            // ft long and other kinds 2 ft, all 2 ft deep.
            JSONObject item = NativeData.obj("id", NativeData.id(), "kind", kinds[which], "label", NativeData.label(kinds[which]), "length", kinds[which].contains("cabinet") ? 4 : 2, "depth", 2, "x", 6, "y", 5, "angle", 0, "source", "manual", "measured", false);

            try {
                // Fitting runs before the item is added, so an item that cannot fit is reported
                // and never stored.
                this.fit(item);
                fixtures.put(item);
                NativeData.put(this.room, "fixtures", fixtures);
                this.persist();
                // Opens the new item's editor; it was appended, so its index is the last.
                this.fixture(fixtures.length() - 1);
            } catch (Exception e) {
                this.activity.error(e);
            }

        }).show();
    }

    /**
     * Edits one fixture through a generic form. On save, the form result is fitted and written
     * back at the same index.
     */
    void fixture(int index) {
        JSONObject item = NativeData.array(this.room, "fixtures").optJSONObject(index);
        JSONArray fields = new JSONArray();
        String[][] fieldSpecs = new String[][]{{"label", "Item label", "text"}, {"length", "Length along wall (ft)", "number"}, {"depth", "Depth (ft)", "number"}, {"x", "Position across (ft)", "number"}, {"y", "Position down (ft)", "number"}, {"angle", "Rotation (degrees)", "number"}, {"measured", "Dimensions measured on site", "bool"}};

        for (int fieldIndex = 0; fieldIndex < fieldSpecs.length; ++fieldIndex) {
            String[] spec = fieldSpecs[fieldIndex];
            // allow_negative is true only for x, y and angle.
            fields.put(NativeData.merged(formField(spec[0], spec[1], spec[2]), NativeData.obj("allow_negative", Arrays.asList("x", "y", "angle").contains(spec[0]))));
        }

        this.activity.go(() -> {
            (new NativeForm(this.activity, NativeData.obj("title", "Room item", "fields", fields), item, (saved) -> {
                // A failed fit throws before the fixture is replaced, so the stored item stays as
                // it was.
                this.fit(saved);
                NativeData.array(this.room, "fixtures").put(index, saved);
                this.persistNow();
            })).show();
        });
    }

    /**
     * Picks a wall first, then fills a door or window form that defaults to a 3 by 7 ft door at
     * the wall's start with no sill; the result is appended to openings.
     */
    void opening() {
        this.wallChoice((wall) -> {
            JSONArray fields = (new JSONArray()).put(formField("kind", "Type", "choice")).put(formField("width", "Opening width (ft)", "number")).put(formField("height", "Opening height (ft)", "number")).put(formField("offset", "Distance from start of wall (ft)", "number")).put(formField("sill", "Height above floor (ft)", "number"));
            NativeData.put(fields.optJSONObject(0), "options", (new JSONArray()).put("door").put("window"));
            this.activity.go(() -> {
                (new NativeForm(this.activity, NativeData.obj("title", "Door or window", "fields", fields), NativeData.obj("wall", wall, "kind", "door", "width", 3, "height", 7, "offset", 0, "sill", 0), (saved) -> {
                    JSONArray openings = NativeData.array(this.room, "openings");
                    openings.put(saved);
                    NativeData.put(this.room, "openings", openings);
                    this.persistNow();
                })).show();
            });
        });
    }

    /**
     * A closed outline has one wall per corner, so n corners give Wall 1 to Wall n; the chosen
     * 0-based index goes to the callback.
     */
    void wallChoice(Wall callback) {
        int count = NativeData.array(this.room, "points").length();
        String[] labels = new String[count];

        for (int index = 0; index < count; ++index) {
            labels[index] = "Wall " + (index + 1);
        }

        (new AlertDialog.Builder(this.activity)).setTitle("Choose wall").setItems(labels, (dialog, which) -> {
            callback.select(which);
        }).show();
    }

    /**
     * Like wallInstructions, but it always starts from a blank entry for the chosen wall; saving
     * still replaces any earlier entry for that wall.
     */
    void wallWork() {
        this.wallChoice((wall) -> {
            JSONArray fields = (new JSONArray()).put(formField("instructions", "Work to do on this wall", "multiline"));
            this.activity.go(() -> {
                (new NativeForm(this.activity, NativeData.obj("title", "Wall " + (wall + 1) + " instructions", "fields", fields), NativeData.obj("wall", wall), (saved) -> {
                    JSONArray workList = NativeData.array(this.room, "wall_work");

                    for (int index = workList.length() - 1; index >= 0; --index) {
                        if (workList.optJSONObject(index).optInt("wall") == wall) {
                            workList.remove(index);
                        }
                    }

                    workList.put(saved);
                    NativeData.put(this.room, "wall_work", workList);
                    this.persistNow();
                })).show();
            });
        });
    }

    // Shrinks the item step by step and searches a grid over the room's bounds for the
    // position nearest to the requested one where the whole footprint lies inside the room.
    void fit(JSONObject item) throws Exception {
        // The outline is read once; fits is run against it for every trial size and position.
        double[][] outline = points(this.room);
        double x = item.optDouble("x");
        double y = item.optDouble("y");
        double length = item.optDouble("length");
        double depth = item.optDouble("depth");
        // A length or depth below 0.05 ft is rejected, and so is a missing one, since optDouble
        // then gives NaN and the comparison fails.
        if (length >= 0.05 && depth >= 0.05) {
            // An item that already fits is left exactly as given.
            if (!fits(item, outline)) {
                double minX = Double.POSITIVE_INFINITY;
                double minY = Double.POSITIVE_INFINITY;
                double maxX = Double.NEGATIVE_INFINITY;
                double maxY = Double.NEGATIVE_INFINITY;

                // Candidate positions are limited to the outline's bounding box.
                for (double[] point : outline) {
                    minX = Math.min(minX, point[0]);
                    minY = Math.min(minY, point[1]);
                    maxX = Math.max(maxX, point[0]);
                    maxY = Math.max(maxY, point[1]);
                }

                // Sizes are tried from full size down to a tenth. The first size with any fitting
                // position wins, so an item is shrunk only when no position holds it whole.
                double[] factors = new double[]{1.0, 0.95, 0.9, 0.8, 0.7, 0.6, 0.5, 0.4, 0.3, 0.2, 0.1};

                for (int factorIndex = 0; factorIndex < factors.length; ++factorIndex) {
                    double factor = factors[factorIndex];
                    NativeData.put(item, "length", length * factor);
                    NativeData.put(item, "depth", depth * factor);
                    double bestDistance = Double.POSITIVE_INFINITY;
                    double bestX = 0.0;
                    double bestY = 0.0;

                    // A 61 by 61 grid gives 3721 candidates per size, spaced one sixtieth of the
                    // box apart; a 12 ft wide room gives 0.2 ft steps.
                    for (int column = 0; column <= 60; ++column) {
                        for (int row = 0; row <= 60; ++row) {
                            double candidateX = minX + (maxX - minX) * (double) column / 60.0;
                            double candidateY = minY + (maxY - minY) * (double) row / 60.0;
                            double distance = Math.hypot(candidateX - x, candidateY - y);
                            // Only candidates nearer than the best so far are tested. x and y are
                            // written into the item first because fits reads the position from the
                            // item.
                            if (!(distance >= bestDistance)) {
                                NativeData.put(item, "x", candidateX);
                                NativeData.put(item, "y", candidateY);
                                if (fits(item, outline)) {
                                    bestDistance = distance;
                                    bestX = candidateX;
                                    bestY = candidateY;
                                }
                            }
                        }
                    }

                    // A finite best distance means some candidate fitted. The item is then set to
                    // that best position, because the loop leaves the last tested one behind, and
                    // it loses its wall link and measured flag.
                    if (Double.isFinite(bestDistance)) {
                        NativeData.put(item, "x", bestX);
                        NativeData.put(item, "y", bestY);
                        item.remove("wall");
                        NativeData.put(item, "measured", false);
                        NativeData.put(this.room, "verified", false);
                        // Shrinking is logged in the room notes with the original size; for
                        // example, a 4 × 2 ft item fitted at 0.8 notes 4.00 × 2.00 ft.
                        if (factor < 1.0) {
                            NativeData.put(this.room, "notes", NativeData.text(this.room, "notes") + String.format(Locale.US, "\n%s fitted visually; original measured footprint %.2f × %.2f ft. Check dimensions before estimating.", NativeData.title(item), length, depth));
                        }

                        return;
                    }
                }

                // When no size fits, the original position and size are put back before throwing.
                NativeData.put(item, "x", x);
                NativeData.put(item, "y", y);
                NativeData.put(item, "length", length);
                NativeData.put(item, "depth", depth);
                throw new Exception("This item cannot fit in the room. Reduce its dimensions.");
            }
        } else {
            throw new Exception("Enter positive item dimensions.");
        }
    }

    // Ray-casting point-in-polygon test; points on an edge count as inside.
    static boolean inside(double x, double y, double[][] polygon) {
        // Starts as outside; each crossing edge flips the result.
        boolean result = false;

        for (int index = 0; index < polygon.length; ++index) {
            double[] start = polygon[index];
            double[] end = polygon[(index + 1) % polygon.length];
            // On-edge test: the cross product of the edge with the point is near zero, so they are
            // collinear, and the point lies within the edge's box, both with a 1e-6 tolerance.
            // Such points count as inside at once, so items flush with a wall still fit.
            if (Math.abs((end[0] - start[0]) * (y - start[1]) - (end[1] - start[1]) * (x - start[0])) < 1.0E-6 && x >= Math.min(start[0], end[0]) - 1.0E-6 && x <= Math.max(start[0], end[0]) + 1.0E-6 && y >= Math.min(start[1], end[1]) - 1.0E-6 && y <= Math.max(start[1], end[1]) + 1.0E-6) {
                return true;
            }

            // Counts edges that straddle the horizontal line through y and cross it to the right
            // of x. The strict comparisons count a vertex shared by two edges once, and straddling
            // guarantees a non-zero divisor.
            if (start[1] > y != end[1] > y && x < (end[0] - start[0]) * (y - start[1]) / (end[1] - start[1]) + start[0]) {
                result = !result;
            }
        }

        return result;
    }

    /**
     * Corners of a rotated rectangle centred on (x, y), with length along the angle and depth
     * across it; the angle is in degrees. Example: centre (6, 5), 4 by 2, angle 0 gives (4, 4),
     * (8, 4), (8, 6), (4, 6).
     */
    static double[][] footprint(JSONObject item) {
        double radians = Math.toRadians(item.optDouble("angle"));
        double length = item.optDouble("length");
        double depth = item.optDouble("depth");
        double[][] corners = new double[4][2];
        int[][] signs = new int[][]{{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};

        for (int index = 0; index < 4; ++index) {
            int[] sign = signs[index];
            corners[index][0] = item.optDouble("x") + sign[0] * length / 2.0 * Math.cos(radians) - sign[1] * depth / 2.0 * Math.sin(radians);
            corners[index][1] = item.optDouble("y") + sign[0] * length / 2.0 * Math.sin(radians) + sign[1] * depth / 2.0 * Math.cos(radians);
        }

        return corners;
    }

    /**
     * Checks 21 evenly spaced points on each of the four edges, corners included; the item fits
     * only if all 84 lie inside or on the outline.
     */
    static boolean fits(JSONObject item, double[][] outline) {
        double[][] corners = footprint(item);

        for (int index = 0; index < 4; ++index) {
            for (int step = 0; step <= 20; ++step) {
                double t = (double) step / 20.0;
                if (!inside(corners[index][0] * (1.0 - t) + corners[(index + 1) % 4][0] * t, corners[index][1] * (1.0 - t) + corners[(index + 1) % 4][1] * t, outline)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Callback that receives a 0-based wall index from wallChoice.
     */
    interface Wall {
        void select(int wall);
    }

    /**
     * Draws the plan turned by the angle from PlanOrientation, and maps touches back into plan
     * feet for dragging and tapping.
     */
    final class PlanCanvas extends View {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Pixels per foot. With ox and oy it maps plan feet to pixels as feet × scale + offset,
         * before the canvas rotation is applied.
         */
        float scale = 1.0F;
        float ox = 0.0F;
        float oy = 0.0F;
        /**
         * Index of the corner grabbed on touch down, or -1; item is the same for fixtures, and a
         * fixture takes priority when both were hit.
         */
        int corner = -1;
        int item = -1;
        /**
         * Touch-down position in pixels, used for the drag threshold.
         */
        float downX;
        float downY;
        /**
         * True once a drag has started. While it is set, onDraw keeps the current scale, offset
         * and rotation so the plan does not shift under the finger.
         */
        boolean moved = false;
        /**
         * Plan rotation in radians, taken from PlanOrientation.angle.
         */
        double rotation = 0.0D;

        PlanCanvas() {
            super(NativeRoomEditor.this.activity);
            this.setBackgroundColor(NativeRoomEditor.this.activity.design.WHITE);
            this.setContentDescription("Room floor plan; drag corners and items");
        }

        /**
         * Maps plan points to pixels and draws a closed path, filled or stroked. The style is
         * reset to fill afterwards because all drawing shares this paint.
         */
        void polygon(Canvas canvas, double[][] shape, int color, boolean fill) {
            Path path = new Path();

            for (int index = 0; index < shape.length; ++index) {
                float x = (float) shape[index][0] * this.scale + this.ox;
                float y = (float) shape[index][1] * this.scale + this.oy;
                if (index == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }

            path.close();
            this.paint.setColor(color);
            this.paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
            this.paint.setStrokeWidth(3.0F);
            canvas.drawPath(path, this.paint);
            this.paint.setStyle(Paint.Style.FILL);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            double[][] outline = NativeRoomEditor.points(NativeRoomEditor.this.room);
            // An outline with fewer than three corners draws nothing.
            if (outline.length >= 3) {
                // The layout is recomputed on every draw except during a drag.
                if (!this.moved) {
                    this.rotation = PlanOrientation.angle(outline);
                    double minX = Double.POSITIVE_INFINITY;
                    double minY = Double.POSITIVE_INFINITY;
                    double maxX = Double.NEGATIVE_INFINITY;
                    double maxY = Double.NEGATIVE_INFINITY;

                    for (double[] point : outline) {
                        double[] rotated = PlanOrientation.rotate(point[0], point[1], this.rotation);
                        minX = Math.min(minX, rotated[0]);
                        minY = Math.min(minY, rotated[1]);
                        maxX = Math.max(maxX, rotated[0]);
                        maxY = Math.max(maxY, rotated[1]);
                    }

                    // The scale fits the rotated bounding box into the view with a 35 px margin on
                    // each side; spans under 1 ft count as 1 to avoid dividing by zero. Example: a
                    // 1000 by 600 px view and a 12 by 10 ft box give min(930/12, 530/10) = 53 px
                    // per ft.
                    this.scale = (float) Math.min((double) (this.getWidth() - 70) / Math.max(1.0, maxX - minX), (double) (this.getHeight() - 70) / Math.max(1.0, maxY - minY));
                    // The offsets place the smallest rotated coordinate 35 px in from the left and
                    // top.
                    this.ox = 35.0F - (float) minX * this.scale;
                    this.oy = 35.0F - (float) minY * this.scale;
                }

                canvas.save();
                // Everything below is drawn in plan coordinates rotated about (ox, oy); label
                // undoes this rotation for text.
                canvas.rotate((float) Math.toDegrees(this.rotation), this.ox, this.oy);
                // Fill first, then the outline stroke on top.
                this.polygon(canvas, outline, NativeRoomEditor.this.activity.design.PALE, true);
                this.polygon(canvas, outline, NativeRoomEditor.this.activity.design.INK, false);
                this.paint.setTextSize(12.0F * NativeRoomEditor.this.activity.getResources().getDisplayMetrics().scaledDensity);

                for (int index = 0; index < outline.length; ++index) {
                    float x = (float) outline[index][0] * this.scale + this.ox;
                    float y = (float) outline[index][1] * this.scale + this.oy;
                    this.paint.setColor(NativeRoomEditor.this.activity.design.BLUE);
                    canvas.drawCircle(x, y, 8.0F, this.paint);
                    float nextX = (float) outline[(index + 1) % outline.length][0] * this.scale + this.ox;
                    float nextY = (float) outline[(index + 1) % outline.length][1] * this.scale + this.oy;
                    // Each wall label sits 8 px above the wall's midpoint and is numbered like the
                    // corner that starts the wall.
                    this.label(canvas, "W" + (index + 1), (x + nextX) / 2.0F, (y + nextY) / 2.0F - 8.0F);
                }

                for (JSONObject fixture : NativeData.rows(NativeData.array(NativeRoomEditor.this.room, "fixtures"))) {
                    this.polygon(canvas, NativeRoomEditor.footprint(fixture), Color.rgb(233, 185, 108), true);
                    // In dark mode labels are black so they stay readable on the light item fill.
                    this.paint.setColor(NativeRoomEditor.this.activity.design.dark ? Color.BLACK : NativeRoomEditor.this.activity.design.INK);
                    this.paint.setTextSize(12.0F * NativeRoomEditor.this.activity.getResources().getDisplayMetrics().scaledDensity);
                    this.label(canvas, NativeData.title(fixture), (float) fixture.optDouble("x") * this.scale + this.ox, (float) fixture.optDouble("y") * this.scale + this.oy);
                }

                for (JSONObject opening : NativeData.rows(NativeData.array(NativeRoomEditor.this.room, "openings"))) {
                    int wall = opening.optInt("wall");
                    // Openings whose wall index is outside the current outline, for example after
                    // a corner was removed, are skipped.
                    if (wall >= 0 && wall < outline.length) {
                        double[] start = outline[wall];
                        double[] end = outline[(wall + 1) % outline.length];
                        double wallLength = Math.hypot(end[0] - start[0], end[1] - start[1]);
                        // Offset and width become fractions of the wall length; on a 12 ft wall,
                        // offset 3 and width 3 draw from 0.25 to 0.5 of the way along.
                        double from = opening.optDouble("offset") / wallLength;
                        double to = (opening.optDouble("offset") + opening.optDouble("width")) / wallLength;
                        this.paint.setColor(Color.rgb(34, 161, 115));
                        this.paint.setStrokeWidth(9.0F);
                        canvas.drawLine((float) (start[0] + (end[0] - start[0]) * from) * this.scale + this.ox, (float) (start[1] + (end[1] - start[1]) * from) * this.scale + this.oy, (float) (start[0] + (end[0] - start[0]) * to) * this.scale + this.ox, (float) (start[1] + (end[1] - start[1]) * to) * this.scale + this.oy, this.paint);
                    }
                }

                canvas.restore();
            }
        }

        // Draws text upright, undoing the plan's rotation around the text position.
        void label(Canvas canvas, String text, float x, float y) {
            canvas.save();
            canvas.rotate(-((float) Math.toDegrees(this.rotation)), x, y);
            // Uses the paint's current colour and size, which the caller sets.
            canvas.drawText(text, x, y, this.paint);
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Without rooms.manage the canvas returns false, so touches go on to the parent.
            if (!NativeRoomEditor.this.activity.store.allows("rooms.manage")) {
                return false;
            } else {
                // Touch pixels are mapped back to plan feet: the offset is removed, the result
                // divided by scale, then rotated by the negative plan angle.
                double[] planPoint = PlanOrientation.rotate((event.getX() - this.ox) / this.scale, (event.getY() - this.oy) / this.scale, -this.rotation);
                float x = (float) planPoint[0];
                float y = (float) planPoint[1];
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    this.downX = event.getX();
                    this.downY = event.getY();
                    this.moved = false;
                    this.corner = -1;
                    this.item = -1;
                    double[][] outline = NativeRoomEditor.points(NativeRoomEditor.this.room);

                    // The corner hit radius is 30 px on screen, found as plan distance × scale;
                    // when hits overlap, the last match wins.
                    for (int index = 0; index < outline.length; ++index) {
                        double[] point = outline[index];
                        if (Math.hypot(point[0] - (double) x, point[1] - (double) y) * (double) this.scale < 30.0D) {
                            this.corner = index;
                        }
                    }

                    JSONArray fixtures = NativeData.array(NativeRoomEditor.this.room, "fixtures");

                    // A fixture is hit when the point lies inside its footprint. The last match
                    // wins, which is also the item drawn on top.
                    for (int index = 0; index < fixtures.length(); ++index) {
                        if (NativeRoomEditor.inside((double) x, (double) y, NativeRoomEditor.footprint(fixtures.optJSONObject(index)))) {
                            this.item = index;
                        }
                    }

                    // Stops scrolling parents from taking over the gesture.
                    this.getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Movement under 6 dp before a drag starts is treated as part of a tap.
                    if (Math.hypot(event.getX() - this.downX, event.getY() - this.downY) < NativeRoomEditor.this.activity.design.dp(6.0F) && !this.moved) {
                        return true;
                    }
                    this.moved = true;
                    // Dragging empty space is consumed but changes nothing.
                    if (this.item < 0 && this.corner < 0) {
                        return true;
                    } else {
                        try {
                            // Item drags win over corner drags. A moved item is detached from any
                            // wall and marked unmeasured.
                            if (this.item >= 0) {
                                JSONObject fixture = NativeData.array(NativeRoomEditor.this.room, "fixtures").optJSONObject(this.item);
                                NativeData.put(fixture, "x", x);
                                NativeData.put(fixture, "y", y);
                                fixture.remove("wall");
                                NativeData.put(fixture, "measured", false);
                            } else if (this.corner >= 0) {
                                // The dragged corner is replaced with float coordinates, which
                                // points() reads back as doubles.
                                NativeData.array(NativeRoomEditor.this.room, "points").put(this.corner, (new JSONArray()).put(x).put(y));
                            }

                            NativeData.put(NativeRoomEditor.this.room, "verified", false);
                            // During the drag the view is only redrawn; the change is saved once,
                            // on release.
                            this.invalidate();
                        } catch (Exception e) {
                            NativeRoomEditor.this.activity.error(e);
                        }

                        return true;
                    }
                } else if (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL) {
                    return true;
                } else {
                    // Up or cancel ends the gesture and lets the parent scroll again. persist
                    // records a whole drag as one undo step, because only the final state is
                    // compared with the checkpoint.
                    this.getParent().requestDisallowInterceptTouchEvent(false);
                    NativeRoomEditor.this.persist();
                    // performClick runs on every release, so click handling sees the touch.
                    this.performClick();
                    boolean wasMoved = this.moved;
                    this.moved = false;
                    this.invalidate();
                    // A release without a drag is a tap. A hit item opens its editor; otherwise
                    // the Openings tab tests openings first, then the nearest wall is offered.
                    if (event.getAction() == MotionEvent.ACTION_UP && !wasMoved) {
                        if (this.item >= 0) {
                            NativeRoomEditor.this.fixture(this.item);
                        } else {
                            double[][] outline = NativeRoomEditor.points(NativeRoomEditor.this.room);
                            if (NativeRoomEditor.this.tool == 1) {
                                JSONArray openings = NativeData.array(NativeRoomEditor.this.room, "openings");

                                for (int index = 0; index < openings.length(); ++index) {
                                    JSONObject opening = openings.optJSONObject(index);
                                    int wall = opening.optInt("wall", -1);
                                    if (wall >= 0 && wall < outline.length) {
                                        double[] start = outline[wall];
                                        double[] end = outline[(wall + 1) % outline.length];
                                        double wallLength = Math.hypot(end[0] - start[0], end[1] - start[1]);
                                        if (wallLength != 0.0) {
                                            // along is the tap's projection onto the wall, in feet
                                            // from its start, and across is its perpendicular
                                            // distance. The opening opens when along falls within
                                            // its span and across is under 24 dp on screen.
                                            double along = (((double) x - start[0]) * (end[0] - start[0]) + ((double) y - start[1]) * (end[1] - start[1])) / wallLength;
                                            double across = Math.abs(((double) x - start[0]) * (end[1] - start[1]) - ((double) y - start[1]) * (end[0] - start[0])) / wallLength;
                                            if (along >= opening.optDouble("offset") && along <= opening.optDouble("offset") + opening.optDouble("width") && across * (double) this.scale < (double) NativeRoomEditor.this.activity.design.dp(24.0F)) {
                                                NativeRoomEditor.this.editOpening(index);
                                                return true;
                                            }
                                        }
                                    }
                                }
                            }

                            // Walls farther than 24 dp on screen, converted to feet, are ignored.
                            double nearest = (double) NativeRoomEditor.this.activity.design.dp(24.0F) / (double) this.scale;
                            int nearestWall = -1;

                            for (int index = 0; index < outline.length; ++index) {
                                double[] start = outline[index];
                                double[] end = outline[(index + 1) % outline.length];
                                double dx = end[0] - start[0];
                                double dy = end[1] - start[1];
                                double lengthSquared = dx * dx + dy * dy;
                                if (lengthSquared != 0.0) {
                                    // t is the projection clamped to the segment, so the distance
                                    // is to the wall itself and not its extension; zero-length
                                    // walls are skipped.
                                    double t = Math.max(0.0D, Math.min(1.0D, (((double) x - start[0]) * dx + ((double) y - start[1]) * dy) / lengthSquared));
                                    double distance = Math.hypot((double) x - start[0] - dx * t, (double) y - start[1] - t * dy);
                                    if (distance < nearest) {
                                        nearest = distance;
                                        nearestWall = index;
                                    }
                                }
                            }

                            if (nearestWall >= 0) {
                                int chosenWall = nearestWall;
                                (new AlertDialog.Builder(NativeRoomEditor.this.activity)).setTitle("Wall " + (nearestWall + 1)).setItems(new String[]{"Numeric measurements", "Wall instructions"}, (dialog, which) -> {
                                    if (which == 0) {
                                        NativeRoomEditor.this.wallMeasurements(chosenWall);
                                    } else {
                                        NativeRoomEditor.this.wallInstructions(chosenWall);
                                    }

                                }).show();
                            }
                        }
                    }

                    return true;
                }
            }
        }

        @Override
        public boolean performClick() {
            super.performClick();
            return true;
        }
    }
}
