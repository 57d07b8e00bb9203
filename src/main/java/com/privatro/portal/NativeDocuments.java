/*
 * Builds Android controls for estimates, work orders, invoices and payments on a MainActivity,
 * showing each control only when the store grants the needed permission. Online actions call
 * store.api.action and then store.refresh. Work-order progress is instead queued on the phone,
 * after which reconnect is called. Invoice and payment forms are lists of JSON field descriptors
 * handed to NativeForm with a submit callback.
 */
package com.privatro.portal;

import android.app.AlertDialog;
import android.util.Base64;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Estimate, work order and invoice actions. */
final class NativeDocuments {
    /**
     * An Approved estimate can show both the issue button and, with dispatch permission, the
     * work-order conversion, which sends an empty employee list. Invoices other than Draft always
     * get payment recording.
     */
    static void actions(MainActivity a, String type, JSONObject row) {
        if (type.equals("estimate") && a.store.allows("estimates.manage")) {
            String status = NativeData.text(row, "status");
            if (status.equals("Draft")) confirmEstimate(a, row, false);
            if (status.equals("Approved")) confirmEstimate(a, row, true);
            if (Arrays.asList("Approved", "Issued", "Accepted").contains(status) && a.store.allows("dispatch"))
                a.onlineButton("Create technician work order", "operations.convert", NativeData.obj("estimate_id", NativeData.text(row, "id"), "version", row.opt("version"), "employee_ids", new JSONArray()));
            if (Arrays.asList("Issued", "Declined", "Changes requested").contains(status))
                a.onlineButton("Create revision", "estimate.revise", row);
        }
        if (type.equals("invoice") && a.store.allows("billing.manage")) {
            if (NativeData.text(row, "status").equals("Draft")) a.onlineButton("Issue invoice", "invoice.issue", row);
            else a.button("Record received payment", () -> payment(a, row));
        }
    }

    static void confirmEstimate(MainActivity a, JSONObject estimate, boolean issue) {
        a.primary(issue ? "Issue to customer portal" : "Approve estimate", () -> {
            // The customer is found through the job's customer_id; a missing job or customer shows
            // "Customer unavailable".
            JSONObject job = NativeJobStart.find(a.store, "job", NativeData.text(estimate, "job_id"));
            JSONObject customer = job == null ? null : NativeJobStart.find(a.store, "customer", NativeData.text(job, "customer_id"));
            new AlertDialog.Builder(a)
                .setTitle(issue ? "Issue this revision to the customer portal?" : "Approve this estimate revision?")
                .setMessage(((customer == null ? "Customer unavailable" : NativeData.title(customer) + "\n" + NativeData.text(customer, "email")) + "\nRevision " + estimate.optInt("revision", 1) + " · record version " + NativeData.text(estimate, "version") + (issue ? "\nThis makes the document available in the customer's portal. Follow-up delivery has its own status." : "\nThe office will validate current measurements, pricing and required reviews.")))
                .setNegativeButton("Cancel", null)
                .setPositiveButton(issue ? "Issue to portal" : "Approve", (d, w) -> a.work(() -> {
                    // Connectivity and permission are checked again when confirmed, since both may
                    // change after the button is drawn.
                    a.requireOnline();
                    if (!a.store.allows("estimates.manage")) throw new Exception("Estimate permission is required.");
                    // Sends the id and the record version held when the screen was built; issuing
                    // also sends confirm: true.
                    JSONObject p = NativeData.obj("id", NativeData.text(estimate, "id"), "version", estimate.opt("version"));
                    if (issue) NativeData.put(p, "confirm", true);
                    a.store.api.action(issue ? "estimate.issue" : "estimate.approve", p);
                    // After the refresh, the success callback shows the message and reruns
                    // a.current to redraw the screen.
                    a.store.refresh();
                }, () -> { a.message(issue ? "Revision issued to the customer portal." : "Estimate approved by the office."); if (a.current != null) a.current.run(); }))
                .show();
        }).setEnabled(a.store.authenticated);
    }

    /** Shows a work order's scope, checklist and progress controls. */
    static void workOrder(MainActivity a, JSONObject order) {
        a.say(NativeData.text(order, "scope_summary"));
        for (JSONObject scope : NativeData.rows(NativeData.array(order, "scope")))
            a.say(NativeData.text(scope, "description") + " · " + NativeData.text(scope, "qty") + " " + NativeData.text(scope, "unit"));
        a.say(NativeData.text(order, "instructions"));
        a.say(NativeData.text(order, "estimator_notes"));
        List<CheckBox> checks = new ArrayList<>();
        for (JSONObject step : NativeData.rows(NativeData.array(order, "checklist"))) {
            CheckBox box = new CheckBox(a);
            // The label falls back from text to title to description, then "Task".
            box.setText(step.optString("text", step.optString("title", step.optString("description", "Task"))));
            // A step shows as done if its own done flag is set or its id appears in
            // completed_step_ids.
            box.setChecked(step.optBoolean("done") || NativeData.contains(NativeData.array(order, "completed_step_ids"), NativeData.text(step, "id")));
            // The tag keeps the step id so the save handler can collect checked ids.
            box.setTag(NativeData.text(step, "id")); a.content.addView(box); checks.add(box);
        }
        Spinner status = new Spinner(a);
        String[] states = new String[]{"Ready", "In progress", "Blocked", "Completed"};
        status.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_spinner_dropdown_item, states));
        // An unknown status gives indexOf -1, which Math.max turns into 0, selecting "Ready".
        status.setSelection(Math.max(0, Arrays.asList(states).indexOf(NativeData.text(order, "status"))));
        a.content.addView(status);
        EditText note = a.input("Add technician note", "", false);
        if (a.store.allows("work_orders.update")) a.button("Save progress on phone", () -> {
            // Checked steps are read when Save is pressed, not when the screen is built.
            JSONArray done = new JSONArray(); for (CheckBox c : checks) if (c.isChecked()) done.put(c.getTag());
            JSONObject p = NativeData.obj("id", NativeData.text(order, "id"), "version", order.opt("version"), "completed_step_ids", done, "note", note.getText().toString(), "status", status.getSelectedItem().toString());
            // Progress is queued under work_order instead of sent online, then reconnect is
            // called.
            a.work(() -> a.store.queue("work_order", "operations.work_progress", p), () -> { a.message("Saved on this phone."); a.reconnect(); });
        });
        // Shown only when a base64 PDF is stored and NativeStore.workAvailable accepts the order.
        if (!NativeData.text(order, "offline_pdf").isEmpty() && NativeStore.workAvailable(order))
            a.button("Open saved work order PDF", () -> a.openBytes(NativeData.title(order) + ".pdf", "application/pdf", Base64.decode(NativeData.text(order, "offline_pdf"), Base64.DEFAULT)));
        a.button("Job rooms", () -> a.go(() -> a.list(a.store.module("room"), "job_id", NativeData.text(order, "job_id"))));
        if (a.store.allows("files")) a.button("Add job photos", () -> a.go(() -> a.media.show(NativeData.text(order, "job_id"), "")));
    }

    static void invoice(MainActivity a) {
        JSONArray fields = new JSONArray()
            .put(NativeData.obj("key", "estimate_id", "label", "Accepted estimate", "type", "reference", "reference", "estimate", "required", true))
            .put(NativeData.obj("key", "purpose", "label", "Invoice type", "type", "choice", "options", new JSONArray().put("deposit").put("final"), "default", "deposit"))
            .put(NativeRoomEditor.formField("amount_cents", "Deposit amount", "money"));
        // The form is marked online; the estimate reference is required and the invoice type
        // defaults to deposit.
        a.go(() -> new NativeForm(a, NativeData.obj("title", "Create invoice", "fields", fields, "online", true), NativeData.obj(), v -> {
            a.requireOnline();
            a.store.api.action("invoice.create", v); a.store.refresh();
        }).show());
    }

    static void payment(MainActivity a, JSONObject invoice) {
        JSONArray fields = new JSONArray()
            .put(NativeRoomEditor.formField("amount_cents", "Amount received", "money"))
            .put(NativeData.obj("key", "method", "label", "Payment method", "type", "choice", "options", new JSONArray().put("check").put("cash").put("bank_transfer"), "default", "check"))
            .put(NativeData.obj("key", "reference", "label", "Unique receipt / transaction reference", "type", "text", "required", true))
            .put(NativeRoomEditor.formField("confirmed", "This payment has already been received", "bool"));
        // No field collects invoice_id; it goes in the object passed after the form definition.
        a.go(() -> new NativeForm(a, NativeData.obj("title", "Record payment", "fields", fields, "online", true), NativeData.obj("invoice_id", NativeData.text(invoice, "id")), v -> { a.requireOnline(); a.store.api.action("payment.record", v); a.store.refresh(); }).show());
    }
}
