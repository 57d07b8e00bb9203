package com.privatro.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A record that only saves online; delete, correct a refused upload, review a stale edit. */
@RunWith(RobolectricTestRunner.class)
public class RecordChangesTest {
    /**
     * The suite is started before any app is launched, and the screen lock is reported as set, so
     * device-credential steps can proceed.
     */
    @Before public void startSuite() throws Exception { Suite.start(); AppDriver.screenLock(true); }
    @After public void stopSuite() throws Exception { Suite.stop(); }

    /** The owner signed in on another device: the office, calling the suite directly. */
    static NativeAPI office() throws Exception {
        NativeAPI office = new NativeAPI();
        // The csrf string from the login reply is kept on this NativeAPI so that its later
        // requests carry it.
        office.csrf = office.request("/api/login", NativeData.obj("email", "owner@suite.example", "password", "owner-pass-1", "remember", false)).getString("csrf");
        return office;
    }

    /** The suite's row of this kind and id, null when it has none. */
    static JSONObject suiteRow(NativeAPI office, String kind, String id) throws Exception {
        // A fresh snapshot is fetched on every call, so the row reflects the suite at that moment,
        // not a cached copy.
        JSONArray rows = office.request("/api/mobile/snapshot", new JSONObject()).getJSONObject("records").getJSONArray(kind);
        // Linear scan that returns the first row whose id matches; with no match it falls through
        // to null.
        for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).getString("id").equals(id)) return rows.getJSONObject(i);
        return null;
    }

    @Test public void anOnlineOnlyInvoiceSavesStraightToTheSuite() throws Exception {
        AppDriver app = WorkspaceTest.owner(); NativeStore store = SignInTest.store(app);
        app.tab("More"); app.tap("Invoices"); app.tap("Create invoice");
        assertTrue(app.shows("Requires a connection to save."));
        app.tap("Accepted estimate: Choose…"); app.tap("EST-2"); app.type("Deposit amount", "250.00"); app.tap("Save");
        // An empty pending queue right after Save shows the invoice went straight to the suite
        // rather than being queued.
        assertTrue(app.shows("INV-1003")); assertEquals(0, store.pending().length());
        JSONObject invoice = SignInTest.row(store, "invoice", "number", "INV-1003");
        // The 250.00 deposit typed above is stored in cents: 250.00 × 100 = 25000.
        assertEquals(25000, invoice.getLong("total_cents"));
        // Tapping EST-2 links the invoice to the suite's estimate_2.
        assertEquals("estimate_2", suiteRow(office(), "invoice", invoice.getString("id")).getString("estimate_id"));
    }

    @Test public void deleteCorrectAndReviewAConflictingEdit() throws Exception {
        AppDriver app = WorkspaceTest.owner(); NativeStore store = SignInTest.store(app); NativeAPI office = office();
        // Delete: record.delete after /api/me; the row is gone here and in the suite, and stays gone.
        app.tab("More"); app.tap("Customers"); app.tap("Marcus Lee"); app.tap("Delete customer"); app.tap("Delete");
        assertTrue(app.shows("Up next"));
        app.tab("More"); app.tap("Customers"); assertFalse(app.shows("Marcus Lee"));
        // After a refresh from the suite and reopening the list, Marcus Lee is still absent, so
        // the delete is not undone by newer suite data.
        store.refresh(); app.back(); app.tap("Customers"); assertFalse(app.shows("Marcus Lee"));
        assertEquals(null, suiteRow(office, "customer", "customer_2"));
        // Correct: the suite refuses a customer without a name (422); the corrected copy goes under a new request id.
        store.queue("customer", "customer.save", NativeData.obj("name", " ", "email", "ada@example.com")); app.settle();
        // The refused request's id is kept for comparison with the backups the corrections leave
        // behind.
        String refused = store.pending().getJSONObject(0).getString("id");
        app.back(); app.tap("Sync & saved work");
        assertTrue(app.shows("Upload failed")); assertTrue(app.shows("Customer name is required."));
        app.tap("Correct saved customer"); app.type("Customer name", "Ada Park"); app.tap("Save");
        assertEquals(0, store.pending().length());
        // The refused request leaves the queue but is kept as the first reviewed backup, under its
        // original id.
        assertEquals(refused, NativeData.array(store.state(), "reviewed_backups").getJSONObject(0).getString("id"));
        assertTrue(store.records("customer").toString().contains("Ada Park"));
        // Review: the office changes Dana's phone after the phone saw version 1, so the phone's edit gets 409.
        office.request("/api/mobile/action", NativeData.obj("request_id", "office-edit", "action", "customer.save",
                "payload", NativeData.obj("id", "customer_1", "version", 1, "name", "Dana Whitfield", "phone", "555-0999")));
        app.back(); app.tap("Customers"); app.tap("Dana Whitfield"); app.tap("Edit"); app.type("Email", "dana@new.example"); app.tap("Save");
        // The conflicting upload stays queued, with the suite's 409 recorded on the entry.
        assertEquals(409, store.pending().getJSONObject(0).getInt("status"));
        app.back(); app.back(); app.tap("Sync & saved work"); assertTrue(app.shows("Needs review"));
        app.tap("Review office changes");
        assertTrue(app.shows("Email: dana@new.example")); assertTrue(app.shows("Phone: 555-0999"));
        app.tap("Apply my saved edit to this version"); app.tap("Apply");
        assertEquals(0, store.pending().length());
        JSONObject dana = suiteRow(office, "customer", "customer_1");
        // Version 3: the office save took it from 1 to 2, and applying the phone's edit took it
        // from 2 to 3.
        assertEquals("dana@new.example", dana.getString("email")); assertEquals(3, dana.getInt("version"));
        // The second backup is the 409'd request, which has its own request id, distinct from the
        // refused customer's.
        assertNotEquals(refused, NativeData.array(store.state(), "reviewed_backups").getJSONObject(1).getString("id"));
    }
}
