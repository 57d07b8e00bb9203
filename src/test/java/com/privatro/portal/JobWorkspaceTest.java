/*
 * Exercises the new-job wizard and the job and calendar screens through AppDriver against the
 * suite. The first test builds a customer, property and job with the office stopped, checks the
 * wizard's validation and that the unfinished draft survives a restart, then restarts with the
 * office up and checks the three queued saves arrive in order with their references rewritten to
 * office ids. The second test walks the job workspace tabs, the dial and map intents, and the
 * Calendar agenda, using listedOnItsDay to find which day heading an entry sits under.
 */
package com.privatro.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Starting a job, the job workspace and the Calendar tab. */
@RunWith(RobolectricTestRunner.class)
public class JobWorkspaceTest {
    @Before public void startSuite() throws Exception { Suite.start(); AppDriver.screenLock(true); }
    @After public void stopSuite() throws Exception { Suite.stop(); }

    @Test public void newJobIsQueuedOfflineKeptAsADraftAndUploadedInOrder() throws Exception {
        AppDriver app = SignInTest.signIn(AppDriver.launch(), "tech@suite.example", "tech-pass-2", true);
        // The office is stopped before the wizard so every save queues on the phone.
        Suite.stop();
        app.tap("New job"); app.tap("Add new customer"); app.tap("Continue to work details");
        assertTrue(app.shows("Enter a customer name and email or phone."));
        // "ada@" passes this step, which only needs a name and some contact; the email format is
        // checked later, at save.
        app.type("Customer name", "Ada Park"); app.type("Email", "ada@"); app.tap("Continue to work details");
        assertTrue(app.shows("Enter the service address."));
        app.type("Service address", "9 Birch Lane"); app.tap("Continue to work details");
        assertTrue(app.shows("2 of 3 · Work details"));
        // The restart brings the app back where the unfinished wizard is offered as Continue new
        // job.
        app = app.restart(); app.back(); // the unfinished wizard is kept on the phone
        app.tap("Continue new job"); app.type("Job name (optional)", "Park basement"); app.tap("Save job & choose next step");
        assertTrue(app.shows("Enter a valid email address.")); app.tap("OK");
        app.tap("Change customer or property"); app.type("Email", "ada@example.com"); app.tap("Continue to work details");
        app.tap("Save job & choose next step");
        assertTrue(app.shows("Job saved on this phone")); assertTrue(app.shows("Add rooms")); assertTrue(app.shows("Take photos"));
        assertFalse(app.shows("Create estimate")); assertFalse(app.shows("Schedule visit")); // not in this account's permissions
        JSONArray pending = SignInTest.store(app).pending();
        assertEquals(3, pending.length());
        // Customer, property, job is the only order that lets each later save refer to an id made
        // by an earlier one.
        for (int i = 0; i < 3; i++) assertEquals(new String[]{"customer.save", "property.save", "job.save"}[i], pending.getJSONObject(i).getString("action"));
        Suite.start(); app = SignInTest.signIn(app.restart(), "tech@suite.example", "tech-pass-2", true);
        NativeStore store = SignInTest.store(app); store.refresh();
        assertEquals(0, store.pending().length());
        JSONObject customer = SignInTest.row(store, "customer", "name", "Ada Park"), property = SignInTest.row(store, "property", "address", "9 Birch Lane"), job = SignInTest.row(store, "job", "name", "Park basement");
        // After upload the job carries an office id, not the phone's off_ one, and the two lines
        // below show the references were rewritten to match.
        assertFalse(job.getString("id").startsWith("off_"));
        assertEquals(customer.getString("id"), property.getString("customer_id"));
        assertEquals(customer.getString("id"), job.getString("customer_id")); assertEquals(property.getString("id"), job.getString("property_id"));
        // A finished and uploaded wizard leaves no draft behind.
        assertTrue(store.state().optJSONObject("job_start_draft") == null);
    }

    /** The title is listed under the heading of its day. */
    private static void listedOnItsDay(AppDriver app, String title, long start) {
        // Walks up from the title to the nearest text shaped like "Monday, Jan 5"; if none is
        // found the search stops at index 0 and the comparison below fails.
        List<String> texts = app.texts(); int i = texts.indexOf(title);
        assertTrue(title, i >= 0); while (i > 0 && !texts.get(i).matches("\\w+day, \\w+ \\d+")) i--;
        assertEquals(title, new SimpleDateFormat("EEEE, MMM d", Locale.getDefault()).format(new Date(start)), texts.get(i));
    }

    @Test public void jobOverviewRelatedListsIntentsAndTheAgenda() throws Exception {
        AppDriver app = WorkspaceTest.owner();
        app.tab("Jobs"); app.tap("Whitfield kitchen remodel");
        for (String shown : new String[]{"Dana Whitfield", "12 Elm Street, Springfield", "In progress · Synced with office", "Olivia Grant, Sam Ortiz",
                "Customer has a dog; keep the side gate closed.", "Cabinet installation", "Tile follow-up"}) assertTrue(shown, app.shows(shown));
        app.tap("Call customer");
        Intent call = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction()); assertEquals("tel:555-0141", call.getData().toString());
        app.tap("Directions");
        Intent directions = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction()); assertEquals("12 Elm Street, Springfield", directions.getData().getQueryParameter("query"));
        app.tap("Fieldwork"); assertTrue(app.shows("Kitchen")); assertTrue(app.shows("Kitchen cabinet install"));
        app.tap("Documents"); assertTrue(app.shows("EST-1")); assertTrue(app.shows("No invoices saved for this job."));
        app.tap("Activity"); assertTrue(app.shows("kitchen-before.png")); assertTrue(app.shows("Morning visits preferred"));

        app.tab("Calendar");
        // Every stored visit must sit under the heading of its own start day, whatever the seed
        // dates are.
        for (JSONObject visit : SignInTest.store(app).records("appointment")) listedOnItsDay(app, visit.getString("title"), NativeData.date(visit.getString("start_at")));
        app.tap("My calendar connection & personal events"); app.tap("Personal event");
        app.type("Title", "Dentist"); app.tap("Start: Choose…");
        Calendar tomorrow = Calendar.getInstance(); tomorrow.add(Calendar.DATE, 1);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DATE));
        // The first OK closes the date picker and the second accepts the time picker; %tF prints
        // the chosen date as yyyy-mm-dd.
        app.tap("OK"); app.tap("OK"); assertTrue(app.shows(String.format("Start: %tF", tomorrow))); app.tap("Save");
        assertTrue(app.shows("Saved.")); app.back();
        listedOnItsDay(app, "Dentist", tomorrow.getTimeInMillis());
        // The text two places after the title is the event's visibility line.
        assertEquals("Private to you", app.texts().get(app.texts().indexOf("Dentist") + 2));
        // An event at midnight today, as an all-day one starts, is still today's.
        app.tap("My calendar connection & personal events"); app.tap("Personal event");
        // Keeps today's date, then sets 00:00 in the time picker, the exact start of the day.
        app.type("Title", "School holiday"); app.tap("Start: Choose…"); app.tap("OK");
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(0, 0); app.tap("OK"); app.tap("Save"); app.back();
        listedOnItsDay(app, "School holiday", System.currentTimeMillis());
    }
}
