package com.privatro.portal;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An estimate's approval, issue, work order and revision; invoices, payments and their documents. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    @Before public void startSuite() throws Exception { Suite.start(); AppDriver.screenLock(true); }
    @After public void stopSuite() throws Exception { Suite.stop(); }

    @Test public void approveIssueWorkOrderInvoicePaymentRevisionAndDocuments() throws Exception {
        AppDriver app = WorkspaceTest.owner(); app.tab("Estimates"); app.tap("Dana Whitfield · EST-1");
        app.tap("Approve estimate"); app.tap("Approve");
        assertTrue(app.shows("Approved · Saved to office")); assertTrue(app.shows("Estimate approved by the office."));
        app.tap("Issue to customer portal"); app.tap("Issue to portal"); assertTrue(app.shows("Issued · Saved to office"));
        app.tap("Create technician work order"); app.tap("Confirm");

        app.tab("More"); app.tap("Work orders"); app.tap("Work order for EST-1 - Kitchen cabinets and floor");
        assertTrue(app.shows("Kitchen: Base cabinet install · 3 lf"));
        app.tap("Kitchen: Base cabinet install - Install new base cabinets"); app.type("Add technician note", "Cabinets set");
        app.tap("Save progress on phone"); assertTrue(app.shows("Saved on this phone."));
        JSONObject order = SignInTest.row(SignInTest.store(app), "work_order", "estimate_id", "estimate_1");
        assertEquals("[\"step_1\"]", order.getJSONArray("completed_step_ids").toString()); assertEquals("Cabinets set", order.getString("note"));
        assertTrue(order.getJSONArray("checklist").getJSONObject(0).getBoolean("done"));

        app.back(); app.back(); app.tap("Invoices"); app.tap("Create invoice"); app.tap("Accepted estimate: Choose…"); app.tap("EST-1");
        app.type("Deposit amount", "-5"); app.tap("Save"); assertTrue(app.shows("Enter a valid Deposit amount.")); app.tap("OK");
        app.type("Deposit amount", "4600"); app.tap("Save");
        assertTrue(app.shows("The amount is more than the estimate's unpaid total of $2,799.38.")); app.tap("OK");
        app.type("Deposit amount", "1140.94"); app.tap("Save");
        app.tap("INV-1003"); assertTrue(app.shows("Total cents: $1140.94"));
        app.tap("Issue invoice"); app.tap("Confirm"); assertTrue(app.shows("Status: Issued"));
        app.tap("Record received payment"); app.type("Amount received", "1000");
        app.type("Unique receipt / transaction reference", "CHK-77"); app.tap("This payment has already been received"); app.tap("Save");
        assertTrue(app.shows("Status: Partially paid")); assertTrue(app.shows("Balance cents: $140.94"));

        app.back(); app.back(); app.tap("Photos & files"); app.tap("kitchen-before.png"); app.tap("Open document");
        Intent view = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals("image/png", view.getType()); assertEquals("content://com.privatro.portal.fileprovider/documents/kitchen-before.png", String.valueOf(view.getData()));

        // With no app that views PDFs, the receipt goes to the save-as picker (request 44).
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent saveAs = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/octet-stream");
        ResolveInfo picker = new ResolveInfo(); picker.activityInfo = new ActivityInfo(); picker.activityInfo.packageName = "documents"; picker.activityInfo.name = "documents.SaveAs";
        shadowOf(app.activity().getPackageManager()).addResolveInfoForIntent(saveAs, picker);
        app.back(); app.back(); app.tap("Receipts"); app.tap("RCPT-502"); app.tap("Open document");
        // The chosen document's provider takes the bytes.
        File chosen = File.createTempFile("receipt", ".pdf"); ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(app.activity().getContentResolver()).registerOutputStream(Uri.fromFile(chosen), saved);
        app.answer(true, chosen);
        assertTrue(app.shows("Backup exported.")); assertTrue(saved.toString(ISO_8859_1).startsWith("%PDF-"));
        assertTrue(saved.toString(ISO_8859_1).contains("Amount: $1,000.00"));

        app.tab("Estimates"); app.tap("Dana Whitfield · EST-1"); app.tap("Create revision"); app.tap("Confirm");
        assertEquals("Superseded", NativeJobStart.find(SignInTest.store(app), "estimate", "estimate_1").getString("status"));
        assertEquals("Draft", SignInTest.row(SignInTest.store(app), "estimate", "revises_id", "estimate_1").getString("status"));
    }
}
