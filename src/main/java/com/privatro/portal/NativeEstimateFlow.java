/*
 * Builds a four-page estimate editor (scope, items, review, send) on the shared MainActivity and
 * prices the draft JSON held by NativeEstimateEditor. show draws the shared header, save status
 * and bottom bar, then hands off to one page builder chosen by editor.page. Page actions change
 * editor.draft, call editor.persist() and then editor.show(), so every edit redraws the whole
 * screen. totals is the one pricing path, and summary, headline, review and send all read its five
 * slots. product, room and source look up catalog rows and job rooms by id to build each item's
 * text.
 */
package com.privatro.portal;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONArray;
import org.json.JSONObject;

/** Section pages, pricing and preview/send actions. */
final class NativeEstimateFlow {
  /**
   * The order matches editor.page: 0 is scope, 1 items, 2 review, and any other index falls
   * through to send in show.
   */
  static final String[] SECTIONS = {"Scope", "Items", "Review", "Send"};

  /**
   * These delegate to NativeEstimateDrafts; send compares signature against
   * editor.submittedSignature to detect edits not yet submitted.
   */
  static JSONObject payload(JSONObject draft) { return NativeEstimateDrafts.payload(draft); }
  static String signature(JSONObject draft) { return NativeEstimateDrafts.signature(draft); }

  static void show(NativeEstimateEditor editor) {
    MainActivity a = editor.activity;
    // Without estimates.manage the method shows a message and returns before a.current, the
    // navigation mark or any page is set up.
    if (!a.store.allows("estimates.manage")) { a.screen("Estimate access"); a.say("Your account cannot edit estimates."); return; }
    a.current = editor::show; a.nav.mark("estimate:" + editor.key); a.screen("Estimate");
    // A tap stores the chosen index in the draft as _ui_section and persists before redrawing, so
    // the selected page is saved with the draft.
    a.design.segments(SECTIONS, editor.page, index -> { editor.page = index; NativeData.put(editor.draft, "_ui_section", index); editor.persist(); editor.show(); });

    editor.headline = a.say(headline(editor)); editor.headline.setTextColor(a.design.INK);
    // The headline is still built and assigned on the items page but hidden there.
    if (editor.page == 1) editor.headline.setVisibility(View.GONE);
    JSONObject job = NativeJobStart.find(a.store, "job", NativeData.text(editor.draft, "job_id"));
    a.say(job == null ? "Choose a job to connect this estimate." : NativeWorkspace.customer(a, job) + "\n" + NativeWorkspace.address(a, job) + " · " + NativeData.title(job));
    LinearLayout status = new LinearLayout(a); status.setGravity(Gravity.CENTER_VERTICAL);
    editor.saveStatus = a.design.textView(NativeEstimateDrafts.status(a.store, editor.key, editor.draft), 14, a.design.MUTED, false);
    // A polite live region lets accessibility services announce save-status text changes without
    // interrupting.
    editor.saveStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    status.addView(editor.saveStatus, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    status.addView(a.design.iconButton("sync", "Upload status & retry", () -> a.go(a::syncPage)));
    a.content.addView(status, a.design.space(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 8));
    editor.resumeQuestionControl();

    if (editor.page == 0) scope(editor); else if (editor.page == 1) items(editor); else if (editor.page == 2) review(editor); else send(editor);
    a.design.bottom(summary(editor));
    // This cast assumes design.bottom puts the summary TextView as its first child; editor.summary
    // then points at that view.
    editor.summary = (TextView) a.design.bottom.getChildAt(0);
    editor.saveButton = a.design.bottomButton("Save draft", NativeDesign.Action.PRIMARY, editor::save);
    // Runs last, after editor.summary and editor.saveButton have been assigned.
    NativeEstimateSave.watch(editor);
  }

  static void jobButton(NativeEstimateEditor editor) {
    // No button is shown once the draft has an id, or once it has both a job and at least one
    // spec. The job therefore cannot be switched under a saved estimate or existing items.
    if (!NativeData.text(editor.draft, "id").isEmpty() || (!NativeData.text(editor.draft, "job_id").isEmpty() && NativeData.array(editor.draft, "specs").length() > 0)) return;
    editor.activity.button(NativeData.text(editor.draft, "job_id").isEmpty() ? "Choose customer & job" : "Change customer & job", () -> NativeEstimatePicker.jobs(editor));
  }

  static void scope(NativeEstimateEditor editor) {
    MainActivity a = editor.activity;
    jobButton(editor);
    editor.edit("estimate_label", "Estimate label");
    editor.edit("scope", "Scope of work");
    a.button("Room instructions & AI", () -> a.go(() -> {
      a.screen("Room instructions & AI");
      editor.roomWorkFields();
      if (editor.canAI()) editor.edit("ai_request", "General instructions for AI (optional)");
    }));
    a.quiet("Advanced references & presentation", () -> a.go(() -> {
      a.screen("Estimate references");
      editor.edit("purchase_order", "Purchase order / reference");
      a.button("Document sections, photos & S500 references", () -> a.go(new NativeEstimatePresentation(editor)::show));
    }));
    if (editor.canAI()) a.button("Import PDF or ask AI for changes", () -> {
      if (NativeData.text(editor.draft, "job_id").isEmpty()) { a.message("Choose a job first."); return; }
      a.go(new NativeEstimateAssistant(editor).screen);
    });
  }

  /**
   * Scans the catalog by id. With no match it returns an empty object, so callers' text, optDouble
   * and optBoolean reads fall back to defaults rather than failing on null.
   */
  static JSONObject product(NativeEstimateEditor editor, JSONObject item) {
    for (JSONObject product : editor.activity.store.records("catalog")) {
      if (NativeData.text(product, "id").equals(NativeData.text(item, "item_id"))) return product;
    }
    return NativeData.obj();
  }

  static double rate(NativeEstimateEditor editor, JSONObject item) {
    // A rate_cents key on the item wins over the catalog, even when its value is not numeric
    // (which yields NaN). NaN means no price, while an explicit 0 is kept and shown as a $0 rate.
    return item.has("rate_cents") ? item.optDouble("rate_cents", Double.NaN) : product(editor, item).optDouble("rate_cents", Double.NaN);
  }

  /**
   * Matches room_id against the job's rooms. An area whose id equals area_id gives the area title,
   * otherwise the room title is used, and with no matching room the item is placed under "Whole
   * job".
   */
  static String room(NativeEstimateEditor editor, JSONObject item) {
    for (JSONObject room : editor.jobRooms()) {
      if (!NativeData.text(room, "id").equals(NativeData.text(item, "room_id"))) continue;
      for (JSONObject area : NativeData.rows(NativeData.array(room, "areas"))) {
        if (NativeData.text(area, "id").equals(NativeData.text(item, "area_id"))) return NativeData.title(area);
      }
      return NativeData.title(room);
    }
    return "Whole job";
  }

  static String source(NativeEstimateEditor editor, JSONObject item) {
    String rule = NativeData.text(product(editor, item), "rule");
    // Custom items and the count, manual_quantity and equipment_days rules report typed-in
    // quantities, so room measurement state is not checked for them.
    if (NativeData.text(item, "kind").equals("custom") || java.util.Arrays.asList("count", "manual_quantity", "equipment_days").contains(rule)) return "Entered quantity";
    for (JSONObject room : editor.jobRooms()) {
      if (!NativeData.text(room, "id").equals(NativeData.text(item, "room_id"))) continue;
      // Verified takes precedence; otherwise a source containing "camera" is labelled
      // camera-assisted, and anything else is plain unverified room measurements.
      return room.optBoolean("verified") ? "Measurements checked on site" : NativeData.text(room, "source").contains("camera") ? "Camera-assisted · unverified" : "Room measurements · unverified";
    }
    return "Service quantity";
  }

  static String quantity(NativeEstimateEditor editor, JSONObject item) {
    double value = editor.quantity(item);
    String unit = NativeData.text(item, "kind").equals("custom") ? NativeData.text(item, "unit") : NativeData.text(product(editor, item), "unit");
    // stripTrailingZeros drops padding: a value of 12.50 prints as "12.5" and 3.0 as "3", followed
    // by the unit. Locale.US fixes the number format, and a non-finite quantity prints "Quantity
    // needed".
    return Double.isFinite(value) ? String.format(java.util.Locale.US, "%s %s", BigDecimal.valueOf(value).stripTrailingZeros().toPlainString(), unit) : "Quantity needed";
  }

  static String itemSummary(NativeEstimateEditor editor, JSONObject item) {
    double value = rate(editor, item), amount = editor.amount(item);
    // A discount line is appended only when the item's discount type is neither empty nor "none".
    return quantity(editor, item) + " · " + (!Double.isFinite(value) ? "Price needed" : value == 0 ? "$0 rate (explicit)" : NativeEstimateEditor.money(value) + " per unit") + "\n" + (Double.isFinite(amount) ? "Total " + NativeEstimateEditor.money(amount) : "Incomplete item") + " · " + source(editor, item) + (NativeData.text(NativeData.object(item, "discount"), "type").isEmpty() || NativeData.text(NativeData.object(item, "discount"), "type").equals("none") ? "" : "\n" + NativeDiscount.label(item));
  }

  static void items(NativeEstimateEditor editor) {
    MainActivity a = editor.activity;
    JSONArray specs = NativeData.array(editor.draft, "specs");
    jobButton(editor); a.primary("Add product / service", editor::products).setEnabled(!NativeData.text(editor.draft, "job_id").isEmpty());
    a.button("Add custom item", () -> NativeEstimateItems.add(editor)).setEnabled(!NativeData.text(editor.draft, "job_id").isEmpty());
    String section = "";
    // section holds the heading last printed. A header sets it to its title, and an item prints
    // its room name only when that differs, so consecutive items in one room share one heading.
    for (int i = 0; i < specs.length(); i++) {
      JSONObject spec = specs.optJSONObject(i);
      if (NativeData.text(spec, "kind").equals("header")) {
        section = NativeData.text(spec, "title"); double subtotal = 0;
        // Adds the finite amounts of the items after this header up to the next header; incomplete
        // items add nothing to the section subtotal.
        for (int j = i + 1; j < specs.length() && !NativeData.text(specs.optJSONObject(j), "kind").equals("header"); j++) if (Double.isFinite(editor.amount(specs.optJSONObject(j)))) subtotal += editor.amount(specs.optJSONObject(j));
        final int h = i; a.design.row(a.content, section, "Section subtotal · " + NativeEstimateEditor.money(subtotal), "", "estimate", () -> editor.header(h));
      } else {
        String placement = room(editor, spec); if (!placement.equals(section)) { a.section(placement); section = placement; }
        final int index = i;
        a.design.row(a.content, editor.titleFor(spec), itemSummary(editor, spec), "", "estimate", () -> NativeEstimateItems.edit(editor, index));
        // The removal dialog deletes by the index captured when the row was built, then persists
        // and redraws so all row indices are rebuilt.
        a.quiet("Remove item · " + editor.titleFor(spec), () -> new AlertDialog.Builder(a).setTitle("Remove this item?").setMessage(editor.titleFor(spec))
            .setNegativeButton("Keep item", null).setPositiveButton("Remove", (dialog, button) -> { specs.remove(index); NativeData.put(editor.draft, "specs", specs); editor.persist(); editor.show(); }).show());
      }
    }
    if (specs.length() == 0) a.design.empty(a.content, "No items yet", "Add a saved service or enter a custom item. Room instructions and AI are in Scope.");
    a.button("Add section header", () -> editor.header(-1));
    a.button("Tax & requested deposit", () -> a.go(() -> {
      a.screen("Tax & requested deposit");
      // Raw typed text is stored and persisted as is; totals parses and range-checks it on each
      // call.
      EditText tax = a.input("Tax (%)", editor.tax, false); tax.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); MainActivity.changed(tax, () -> { editor.tax = tax.getText().toString(); editor.persist(); });
      EditText deposit = a.input("Deposit (%)", editor.deposit, false); deposit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); MainActivity.changed(deposit, () -> { editor.deposit = deposit.getText().toString(); editor.persist(); });
    }));
  }

  /**
   * Returns {subtotal, tax, total, deposit, complete flag} in cents. A tax or deposit string that
   * fails to parse, or a tax outside 0–30 or deposit outside 0–100, returns all zeros, so the flag
   * is 0 as well.
   */
  static double[] totals(NativeEstimateEditor editor) {
    double taxPercent, depositPercent;
    try {
      taxPercent = Double.parseDouble(editor.tax); depositPercent = Double.parseDouble(editor.deposit);
    } catch (Exception ignored) { return new double[]{0, 0, 0, 0, 0}; }
    if (!Double.isFinite(taxPercent) || !Double.isFinite(depositPercent) || taxPercent < 0 || taxPercent > 30 || depositPercent < 0 || depositPercent > 100) return new double[]{0, 0, 0, 0, 0};
    double subtotal = 0, tax = 0; boolean complete = true; int priced = 0;
    for (JSONObject spec : NativeData.rows(NativeData.array(editor.draft, "specs"))) {
      // Headers carry no price and are skipped; priced counts every other row, including
      // incomplete ones.
      if (NativeData.text(spec, "kind").equals("header")) continue;
      priced++; double amount = editor.amount(spec);
      // An item without a finite amount marks the estimate incomplete but leaves the other items'
      // sums intact.
      if (!Double.isFinite(amount)) { complete = false; continue; }
      subtotal += amount;
      boolean taxable = NativeData.text(spec, "kind").equals("custom") ? spec.optBoolean("taxable") : product(editor, spec).optBoolean("taxable");
      // Only custom items can carry tax_override_cents; a finite override replaces the computed
      // tax, even for a non-taxable item.
      double itemTax = NativeData.text(spec, "kind").equals("custom") ? spec.optDouble("tax_override_cents", Double.NaN) : Double.NaN;
      // The percent becomes whole basis points before multiplying. At 8.25%, 825 basis points
      // times 10000 cents divided by 10000 gives 825 cents, rounded half up to a whole cent per
      // item.
      if (!Double.isFinite(itemTax)) itemTax = taxable ? BigDecimal.valueOf(amount).multiply(BigDecimal.valueOf(Math.round(taxPercent * 100))).divide(BigDecimal.valueOf(10000), 0, RoundingMode.HALF_UP).doubleValue() : 0;
      tax += itemTax;
    }
    // The deposit uses the same basis-point rounding on the taxed total: 10825 cents at 50% gives
    // 5412.5, which rounds to 5413.
    double total = subtotal + tax, deposit = BigDecimal.valueOf(total).multiply(BigDecimal.valueOf(Math.round(depositPercent * 100))).divide(BigDecimal.valueOf(10000), 0, RoundingMode.HALF_UP).doubleValue();
    // The flag is 1 only when every item had a finite amount, at least one item exists and the
    // total is positive.
    return new double[]{subtotal, tax, total, deposit, complete && priced > 0 && total > 0 ? 1 : 0};
  }

  static String summary(NativeEstimateEditor editor) {
    double[] t = totals(editor);
    // Unlike headline, the deposit line is left out when the deposit amount is zero.
    return (t[4] == 1 ? "Draft total · " : "Provisional total · ") + NativeEstimateEditor.money(t[2]) + (t[3] == 0 ? "" : "\nRequested deposit (" + editor.deposit + "%) · " + NativeEstimateEditor.money(t[3]));
  }

  static String headline(NativeEstimateEditor editor) {
    double[] t = totals(editor);
    return (t[4] == 1 ? "Estimate total: " : "Provisional estimate total: ") + NativeEstimateEditor.money(t[2]) + "\nRequested deposit (" + editor.deposit + "%): " + NativeEstimateEditor.money(t[3]);
  }

  static void review(NativeEstimateEditor editor) {
    MainActivity a = editor.activity;
    a.section("Customer-facing preview");
    a.say(NativeData.text(editor.draft, "estimate_label"));
    a.say(NativeData.text(editor.draft, "scope"));
    // Presentation sections are shown ahead of the item list, in stored order.
    for (JSONObject section : NativeData.rows(NativeData.array(NativeData.object(editor.draft, "presentation"), "sections"))) {
      a.section(NativeData.text(section, "title"));
      a.say(NativeData.text(section, "body"));
    }
    for (JSONObject spec : NativeData.rows(NativeData.array(editor.draft, "specs"))) {
      if (NativeData.text(spec, "kind").equals("header")) a.section(NativeData.text(spec, "title"));
      else {
        a.say(editor.titleFor(spec) + " · " + room(editor, spec));
        a.say(itemSummary(editor, spec));
      }
    }
    double[] t = totals(editor); a.section("Totals");
    a.say("Subtotal: " + NativeEstimateEditor.money(t[0]) + "\nTax: " + NativeEstimateEditor.money(t[1]) + "\nEstimate total: " + NativeEstimateEditor.money(t[2]) + "\nRequested deposit (" + editor.deposit + "%): " + NativeEstimateEditor.money(t[3]));
    a.section("Customer-visible details");
    String[][] extra = {{"client_note", "Note to customer"}, {"exclusions", "Exclusions"}, {"terms", "Approval terms"}};
    for (String[] pair : extra) editor.edit(pair[0], pair[1]);
    // include_layout defaults to true when absent, the same default mediaPreview uses.
    CheckBox layout = new CheckBox(a); layout.setText("Include floor plan in document"); layout.setChecked(editor.draft.optBoolean("include_layout", true));
    layout.setOnCheckedChangeListener((box, checked) -> { NativeData.put(editor.draft, "include_layout", checked); editor.persist(); }); a.content.addView(layout);
    a.say("Internal room instructions are kept separately from these customer notes.");
    mediaPreview(editor);
    a.button("Choose document photos & presentation", () -> a.go(new NativeEstimatePresentation(editor)::show));
    JSONObject saved = NativeJobStart.find(a.store, "estimate", NativeData.text(editor.draft, "id"));
    // The office PDF is offered only for an estimate saved on the server and not pending. The
    // download runs in a.work, and a.exportBytes carries the bytes to the completion callback that
    // opens them.
    if (saved != null && !saved.optBoolean("pending")) a.button("Open current office PDF", () -> a.work(() -> { a.requireOnline(); a.exportBytes = a.store.api.send("/api/download/estimate/" + NativeData.text(saved, "id"), "GET", null, null, null); }, () -> a.openBytes(NativeData.title(saved) + ".pdf", "application/pdf", a.exportBytes)));
    a.say("The office PDF uses your configured template and saved revision. This local preview can contain newer unsynced changes.");
  }

  static void send(NativeEstimateEditor editor) {
    MainActivity a = editor.activity;
    JSONObject job = NativeJobStart.find(a.store, "job", NativeData.text(editor.draft, "job_id"));
    JSONObject customer = job == null ? null : NativeJobStart.find(a.store, "customer", NativeData.text(job, "customer_id"));
    a.section("Recipient & document");
    a.say(customer == null ? "Choose a job with a customer first." : NativeData.title(customer) + "\n" + (NativeData.text(customer, "email").isEmpty() ? "No email saved" : NativeData.text(customer, "email")) + "\n" + (NativeData.text(customer, "phone").isEmpty() ? "No phone saved" : NativeData.text(customer, "phone")));
    JSONObject saved = NativeJobStart.find(a.store, "estimate", NativeData.text(editor.draft, "id"));
    // changed compares against the last submitted signature, while unsynced reflects the server
    // record being missing or still pending; both gate the delivery actions.
    boolean changed = !signature(editor.draft).equals(editor.submittedSignature); boolean unsynced = saved == null || saved.optBoolean("pending");
    a.say(saved == null ? "Saved on this phone only" : NativeWorkspace.state(a, "estimate", saved) + " · " + NativeData.text(saved, "status") + " · Revision " + saved.optInt("revision", 1));
    if (changed) a.say("This draft contains changes not yet submitted to the office.");
    a.button("Sync draft with office", editor::save);
    a.quiet("Refresh office status", () -> a.work(() -> { a.store.connectForWrites(); a.requireOnline(); }, editor::show));
    if (totals(editor)[4] != 1) a.design.inlineError("Complete item prices, quantities and a positive total before approval or issue.");
    // Document actions appear only for a saved, synced revision that has not been edited since
    // submission and whose totals are complete.
    if (saved != null && !unsynced && !changed && totals(editor)[4] == 1) {
      a.say("Delivery action: issue this approved revision to the customer's portal. Email or SMS delivery is a separate state in follow-up records.");
      NativeDocuments.actions(a, "estimate", saved);
    } else {
      a.say("Save and sync this draft before requesting office approval. Server validation and measurement review still apply.");
    }
    a.button("Saved work & upload details", () -> a.go(a::syncPage));
  }

  static void mediaPreview(NativeEstimateEditor editor) {
    MainActivity a = editor.activity;
    JSONObject p = NativeData.object(editor.draft, "presentation");
    a.section("Selected photos & floor plan");
    int photos = 0;
    for (JSONObject att : a.store.records("attachment")) {
      // Short-circuit order matters: photos is incremented only after all filters pass, so it
      // counts every matching image while only the first three get buttons. A null photo_ids
      // selects every shared image.
      if (NativeData.text(att, "job_id").equals(a.store.resolve(NativeData.text(editor.draft, "job_id"))) && att.optBoolean("shared") && NativeData.text(att, "mime").startsWith("image/") && p.optBoolean("include_photos", true) && (p.isNull("photo_ids") || NativeData.contains(NativeData.array(p, "photo_ids"), NativeData.text(att, "id"))) && ++photos <= 3) {
        a.button("View selected photo · " + NativeData.text(att, "filename"), () -> a.work(() -> { a.requireOnline(); a.exportBytes = a.store.api.send("/api/download/attachment/" + NativeData.text(att, "id"), "GET", null, null, null); }, () -> a.openBytes(NativeData.text(att, "filename"), NativeData.text(att, "mime"), a.exportBytes)));
      }
    }
    a.say(photos + " customer-shared photos selected. Photo bytes load only when opened.");
    if (editor.draft.optBoolean("include_layout", true)) {
      int rooms = 0; for (JSONObject room : editor.jobRooms()) {
        a.say(NativeData.title(room)); NativeRoomEditor roomEditor = new NativeRoomEditor(a, room); NativeRoomEditor.PlanCanvas canvas = roomEditor.new PlanCanvas();
        // The touch listener consumes every event, which keeps the embedded plan canvas from
        // reacting to input.
        canvas.setContentDescription("Read-only floor plan: " + NativeData.title(room)); canvas.setOnTouchListener((v, event) -> true); a.content.addView(canvas, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, a.design.dp(180)));
        // At most three room plans are drawn.
        if (++rooms == 3) break;
      }
      // Counts all job rooms again, so the note appears whenever any rooms were left out of the
      // preview.
      if (editor.jobRooms().size() > 3) a.say("Additional rooms are included in the office PDF.");
    }
  }

  static void explain(NativeEstimateEditor editor, JSONObject item) {
    MainActivity a = editor.activity; a.say(itemSummary(editor, item)); String rule = NativeData.text(product(editor, item), "rule");
    // The rule-specific explanations print only when the item's room_id matches one of the job's
    // rooms.
    for (JSONObject room : editor.jobRooms()) if (NativeData.text(room, "id").equals(NativeData.text(item, "room_id"))) {
      if (rule.equals("floor")) a.say("Floor area from the saved room outline: " + quantity(editor, item) + ". Named areas use their own outline.");
      if (java.util.Arrays.asList("wall", "partial_wall", "baseboard", "route").contains(rule)) a.say("Uses the selected walls and saved opening deductions. Edit walls below or return to the room for numeric measurements.");
    }
    // Catalog products priced on a purchase basis get an extra note about allowance and package
    // rounding.
    if (NativeData.text(product(editor, item), "pricing_basis").equals("purchase")) a.say("Purchase quantity includes the catalog allowance and package rounding.");
    a.say("Measurements are not marked verified by this estimate editor.");
  }
}
