package com.privatro.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Today, tabs, search and Back; browsing records; offline edits and their sync. */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceTest {
    @Before public void startSuite() throws Exception { Suite.start(); AppDriver.screenLock(true); }
    @After public void stopSuite() throws Exception { Suite.stop(); }

    static AppDriver owner() throws Exception { return SignInTest.signIn(AppDriver.launch(), "owner@suite.example", "owner-pass-1", true); }

    @Test public void todaySearchTabsBackAndRestart() throws Exception {
        AppDriver app = owner();
        assertTrue(app.shows("Up next")); assertTrue(app.shows("Needs attention")); assertTrue(app.shows("New job"));
        app.type("Find a job or customer", "whitfield");
        assertTrue(app.shows("Whitfield kitchen remodel")); assertTrue(app.shows("dana@example.com"));
        app.type("Find a job or customer", "nobody here");
        assertTrue(app.shows("No matching results"));
        app.tab("Jobs"); app.tap("Whitfield kitchen remodel"); assertTrue(app.shows("Call customer"));
        app.tab("More"); app.tab("Jobs");
        assertTrue(app.shows("Call customer")); // the tab kept its screen
        // Back from the job returns to the Jobs list, which shows the other job too.
        app.back(); assertTrue(app.shows("Lee bathroom refresh"));
        // Opened just before restarting, so the detail screen, not the list, is what must come
        // back.
        app.tap("Whitfield kitchen remodel"); app = app.restart();
        assertTrue(app.shows("Call customer")); // the screen came back after the restart
    }

    @Test public void staffSeesOnlyWhatTheirPermissionsAllow() throws Exception {
        AppDriver app = SignInTest.signIn(AppDriver.launch(), "tech@suite.example", "tech-pass-2", true);
        // The tech account's lists and menu follow its seeded permissions: one job and Customers,
        // but no Invoices or Products & services.
        app.tab("Jobs"); assertTrue(app.shows("Whitfield kitchen remodel")); assertFalse(app.shows("Lee bathroom refresh"));
        app.tab("More"); assertTrue(app.shows("Customers")); assertFalse(app.shows("Invoices")); assertFalse(app.shows("Products & services"));
    }

    @Test public void browseListsAndDetails() throws Exception {
        AppDriver app = owner();
        app.tab("More"); app.tap("Invoices"); app.tap("INV-1001");
        // The detail labels its total and hides the job reference field and its raw value job_2.
        assertTrue(app.shows("Total cents: $909.50")); assertFalse(app.shows("Job id")); assertFalse(app.shows("job_2"));
        app.back(); app.back(); app.tap("Customers");
        app.type("Search customers", "nobody"); assertTrue(app.shows("No matching results"));
        // With the suite down, the 85 saves below stay queued and are searched as local records.
        Suite.stop();
        NativeStore store = SignInTest.store(app);
        for (int i = 0; i < 85; i++) store.queue("customer", "customer.save", new JSONObject().put("name", "Walk-in " + i));
        // 85 matches are more than one page shows, so a Show more row carries the full count;
        // after it, all are listed and the row is gone.
        app.type("Search customers", "walk-in"); assertTrue(app.shows("Show more · 85 matching records"));
        app.tap("Show more"); assertTrue(app.shows("Walk-in 0")); assertFalse(app.shows("Show more"));
        // Records not yet uploaded are marked on the list and, once opened, on their detail.
        assertTrue(app.shows("Saved on phone"));
        app.tap("Walk-in 0"); assertTrue(app.shows("Saved on this phone · waiting to sync"));
    }

    @Test public void offlineEditsSyncAndTheirIdsResolve() throws Exception {
        AppDriver app = SignInTest.signIn(AppDriver.launch(), "owner@suite.example", "owner-pass-1", false);
        Suite.stop();
        app.tab("More"); app.tap("Customers"); app.tap("Add customer"); app.tap("Save");
        // Saving without a name shows a dialog instead of queuing anything.
        assertTrue(app.shows("Enter Customer name.")); app.tap("OK");
        app.type("Customer name", "Ada Park"); app.type("Email", "ada@example.com"); app.tap("Save");
        assertTrue(app.shows("Ada Park")); assertTrue(app.shows("Saved on phone"));
        app.back(); app.tap("Properties"); app.tap("Add property"); app.tap("Customer: Choose"); app.tap("Ada Park");
        app.type("Service address", "9 Birch Lane"); app.tap("Save");
        NativeStore store = SignInTest.store(app);
        // Two entries: the customer, and the property that refers to it by its offline id.
        assertEquals(2, store.pending().length());
        // After a restart with the suite back, the app offers an online sign-in.
        Suite.start(); app = app.restart(); app.tap("Sign in online");
        SignInTest.signIn(app, "owner@suite.example", "owner-pass-1", true); store = SignInTest.store(app); store.refresh();
        assertEquals(0, store.pending().length());
        JSONObject customer = SignInTest.row(store, "customer", "name", "Ada Park"), property = SignInTest.row(store, "property", "address", "9 Birch Lane");
        // off_ prefixes offline ids: the synced customer carries the suite's id, and the
        // property's customer_id was rewritten to match.
        assertFalse(customer.getString("id").startsWith("off_"));
        assertEquals(customer.getString("id"), property.getString("customer_id"));
    }
}
