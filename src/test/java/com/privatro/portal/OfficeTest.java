/*
 * Drives a signed-in owner through the office screens against the suite. It covers employee
 * invitations, communications settings, website sections and blog drafts, notifications, the
 * profile, Google Calendar, password change, sign-out, and review of AI drafts. Each test starts
 * from WorkspaceTest.owner and checks both what the screen shows and what lands in the NativeStore
 * snapshot or in the suite's API replies. The private helpers find a marketing draft by title,
 * find a checkbox by its text, and type into a hintless dialog field by walking the dialog's view
 * tree breadth first.
 */
package com.privatro.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Office administration, profile and account, AI employee reviews. */
@RunWith(RobolectricTestRunner.class)
public class OfficeTest {
    @Before public void startSuite() throws Exception { Suite.start(); AppDriver.screenLock(true); }
    @After public void stopSuite() throws Exception { Suite.stop(); }

    @Test public void officeSectionsFormsWebsiteNotificationsAndInvitation() throws Exception {
        AppDriver app = WorkspaceTest.owner(); NativeStore store = SignInTest.store(app);
        app.tab("More"); app.tap("Employee accounts"); assertTrue(app.shows("Olivia Grant · Active"));
        app.tap("Invite employee"); app.type("Employee name", "Lena Ruiz"); app.type("Employee email", "lena@suite.example");
        // Tapping the label opens a chooser, and Estimator sets the invited account's role before
        // saving.
        app.tap("Account type:"); app.tap("Estimator"); app.tap("Save");
        assertTrue(app.shows("Private invitation link")); app.tap("Copy link");
        ClipboardManager clipboard = (ClipboardManager) app.activity().getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied link must start with the invite URL followed by a token; the invited account
        // is then listed as Inactive.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("https://app.example/invite?token="));
        assertTrue(app.shows("Lena Ruiz · Inactive"));
        // Communications: the settings form only while the suite says they are managed here.
        app.back(); app.tap("Customer communications");
        assertTrue(app.shows("Sender name: Grant Renovations")); assertTrue(app.shows("Message settings"));
        // The manage flag is changed straight in the stored state and committed without a server
        // call. On reopening, the screen rereads it and hides the settings form.
        JSONObject state = store.state(); state.getJSONObject("snapshot").getJSONObject("native_data").getJSONObject("communications").put("manage", false); store.commit(state);
        app.back(); app.tap("Customer communications"); assertFalse(app.shows("Message settings"));
        // A website section: a new draft, the photo library with its pages and search, then publish.
        app.back(); app.tap("Website & marketing"); app.tap("Home page banner");
        app.type("Headline", "Kitchens, baths and basements"); app.tap("Change post photo"); app.tap("Website photos");
        // Page one of the library lacks the tiled shower photo and the next page has it. A search
        // result shows no Next page.
        assertTrue(app.shows("Choose photo · page 1")); assertFalse(app.shows("Tiled shower"));
        app.tap("Next page"); assertTrue(app.shows("Tiled shower")); app.tap("Search");
        // The search dialog's field has no hint, so app.type cannot find it by label.
        typeInDialog(app, "kitchen"); app.tap("Search");
        assertTrue(app.shows("Finished kitchen, white cabinets")); assertFalse(app.shows("Next page")); app.tap("Kitchen island");
        app.tap("Save"); app.tap("Home page banner · Draft"); app.tap("Publish"); app.tap("Confirm");
        JSONObject hero = store.snapshot().getJSONObject("native_data").getJSONObject("marketing").getJSONArray("sections").getJSONObject(0).getJSONObject("fields");
        // Publishing writes the fields into the first marketing section of the snapshot, with the
        // library photo stored by its asset id.
        assertEquals("Kitchens, baths and basements", hero.getString("headline")); assertEquals("asset_6", hero.getString("image"));
        // A blog post written by the suite, with a job portal photo, then archived.
        app.back(); assertEquals(1, app.texts().stream().filter("Home page banner · Published"::equals).count()); // the copy it replaced is no longer live
        app.tap("Write blog post"); app.type("Topic", "Tile backsplash ideas");
        app.tap("Choose post photo"); app.tap("Job portal photos"); app.tap("kitchen-before.png - Whitfield kitchen remodel"); app.tap("Save");
        app.tap("Tile backsplash ideas · Draft"); app.tap("Archive draft"); app.tap("Confirm");
        JSONObject post = draft(store, "Tile backsplash ideas");
        // A job portal photo is stored as a portal: reference to the attachment id, unlike the
        // library photo's asset id.
        assertEquals("Archived", post.getString("status")); assertEquals("portal:attachment_1", post.getJSONObject("fields").getString("image"));
        // Notifications: mark read, then follow the record link.
        app.back(); app.back(); app.tap("Notifications"); app.tap("Marcus Lee viewed EST-2 · Unread"); app.tap("Mark read"); app.tap("Confirm");
        app.back(); assertTrue(app.shows("Marcus Lee viewed EST-2 · Read"));
        // Opening the linked estimate leaves the notification screen, so its Mark read action is
        // no longer shown.
        app.tap("Marcus Lee viewed EST-2"); app.tap("Open linked estimate"); assertTrue(app.shows("Scope of work")); assertFalse(app.shows("Mark read"));
    }

    @Test public void profileStaySignedInCalendarPasswordAndSignOut() throws Exception {
        AppDriver app = WorkspaceTest.owner(); NativeStore store = SignInTest.store(app);
        app.tap("My profile & calendar"); app.tap("Profile details & password"); assertTrue(app.shows("Google Calendar setup & connections"));
        app.tap("Edit profile"); assertTrue(app.shows("Email: owner@suite.example"));
        app.type("Name", "Olivia Grant-Ruiz"); app.tap("Save");
        // The saved name must reach the snapshot's user object, not only the screen.
        assertEquals("Olivia Grant-Ruiz", store.snapshot().getJSONObject("user").getString("name"));
        // This toggle turns stay_signed_in off in the vault, so the next launch asks to unlock
        // instead of resuming.
        app.back(); app.tap("Stay signed in on this phone");
        assertFalse(new NativeVault(app.activity()).load().optBoolean("stay_signed_in"));
        app = app.restart(); assertTrue(app.shows("Unlock workspace"));
        app.tap("Sign in online"); SignInTest.signIn(app, "owner@suite.example", "owner-pass-1", true); store = SignInTest.store(app);
        // Google Calendar: connect opens the trusted handoff, which the browser finishes; then sync and disconnect.
        app.tap("My profile & calendar"); app.tap("My Google Calendar");
        assertTrue(app.shows("Not connected")); assertTrue(app.shows("Supplier showroom visit"));
        app.tap("Connect Google Calendar");
        // Connect starts a browser activity, and its data Uri must pass
        // WorkspaceOrigin.calendarHandoff.
        Uri handoff = shadowOf(app.activity()).getNextStartedActivity().getData();
        assertTrue(WorkspaceOrigin.calendarHandoff(handoff.toString()));
        // Fetching the same path and query from the suite finishes the handoff as the browser
        // would; the body is read and dropped.
        try (InputStream in = new URL("https://suite.example" + handoff.getPath() + "?" + handoff.getQuery()).openStream()) { in.readAllBytes(); }
        app.back(); app.tap("My Google Calendar"); assertFalse(app.shows("Not connected"));
        app.tap("Sync Google Calendar"); assertTrue(app.shows("Accountant"));
        // Disconnect removes what sync brought in, so the synced entry disappears again.
        app.tap("Disconnect Google Calendar"); assertTrue(app.shows("Not connected")); assertFalse(app.shows("Accountant"));
        // A password change signs out; the new password signs in.
        app.back(); app.tap("Profile details & password"); app.tap("Change password");
        app.type("Current password", "owner-pass-1"); app.type("New password", "owner-pass-9"); app.tap("Save");
        // A password change ends the session, so the sign-in screen follows Save.
        assertTrue(app.shows("Sign in to Privatro"));
        SignInTest.signIn(app, "owner@suite.example", "owner-pass-9", true); assertTrue(app.shows("Up next"));
        // Sign out: the push installation is unregistered, the session ends, saved work stays.
        shadowOf(app.activity().getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app.tap("My profile & calendar"); app.tap("Enable notifications");
        assertTrue(PrivatroPushApplication.prefs(app.activity()).getBoolean("enabled", false));
        // A local draft made before sign-out must survive it.
        store.draft("room_kept", new JSONObject().put("name", "Kept room"));
        // The session cookie is kept so it can be replayed after sign-out.
        String cookie = store.api.cookie;
        app.tap("Sign out"); app.tap("Sign out");
        // The sign-in screen still shows the last account's email.
        assertTrue(app.shows("Sign in to Privatro")); assertTrue(app.shows("owner@suite.example"));
        assertFalse(PrivatroPushApplication.prefs(app.activity()).getBoolean("enabled", true));
        assertTrue(store.state().getJSONObject("drafts").has("room_kept"));
        // Restoring the old cookie on the same API object and calling /api/me gets 401, so
        // sign-out ended the session on the server, not only on the phone.
        NativeAPI api = store.api; api.cookie = cookie; assertEquals(401, assertThrows(NativeAPI.Failure.class, () -> api.request("/api/me", null)).status);
    }

    @Test public void reviewsApproveRejectAndTheAutoMessageSetting() throws Exception {
        AppDriver app = WorkspaceTest.owner(); NativeStore store = SignInTest.store(app);
        // The count starts at 1: one draft in the suite is already reviewed.
        app.tap("AI employee reviews"); assertTrue(app.shows("1 drafts reviewed"));
        app.tap("Visit reminder for Dana Whitfield");
        app.type("Message", "Hi Dana, the crew arrives at 9 tomorrow."); app.type("Feedback for future drafts", "Give exact times.");
        // Approving with feedback removes the draft from the list and raises the count; the
        // feedback is read back later from employees.snapshot.
        app.tap("Approve and send / mark reviewed"); app.tap("Confirm");
        assertTrue(app.shows("2 drafts reviewed")); assertFalse(app.shows("Visit reminder for Dana Whitfield"));
        app.tap("Balance reminder for Marcus Lee"); app.type("Feedback for future drafts", "Wait for the final walkthrough.");
        app.tap("Reject"); app.tap("Confirm"); assertTrue(app.shows("3 drafts reviewed"));
        // Read straight from the suite's API; tasks 0 and 1 are the approved and the rejected
        // drafts.
        JSONObject tasks = store.api.action("employees.snapshot", new JSONObject());
        assertEquals("Give exact times.", tasks.getJSONArray("tasks").getJSONObject(0).getString("feedback"));
        assertEquals("Rejected", tasks.getJSONArray("tasks").getJSONObject(1).getString("status"));
        assertFalse(checkBox(app, "Send routine customer messages automatically").isChecked());
        // Each tap saves at once, shown by the message; three taps starting from off end on, which
        // the reopened screen shows as checked.
        for (int i = 0; i < 3; i++) { app.tap("Send routine customer messages automatically"); assertTrue(app.shows("Message policy saved.")); } // on, off, on: one visit
        app.back(); app.tap("AI employee reviews"); assertTrue(checkBox(app, "Send routine customer messages automatically").isChecked());
    }

    private static JSONObject draft(NativeStore store, String title) throws Exception {
        // Searches the marketing drafts of the current snapshot for an exact title and returns the
        // first match.
        for (JSONObject row : NativeData.rows(store.snapshot().getJSONObject("native_data").getJSONObject("marketing").getJSONArray("drafts")))
            if (row.optString("title").equals(title)) return row;
        // A missing title fails the test instead of returning null.
        throw new AssertionError("No draft " + title);
    }

    private static CheckBox checkBox(AppDriver app, String text) {
        // findViewsWithText matches any view whose text contains the given text, ignoring case,
        // across the whole window. The first match is cast to CheckBox, which throws if it is
        // another view.
        ArrayList<View> found = new ArrayList<>(); app.activity().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return (CheckBox) found.get(0);
    }

    /** Types into the field of the showing dialog, which has no hint. */
    private static void typeInDialog(AppDriver app, String value) throws Exception {
        // Walks the latest dialog's views breadth first. The first EditText gets the value, then
        // the looper settles so listeners see it. With no EditText, nothing is typed.
        ArrayList<View> views = new ArrayList<>(); views.add(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        while (!views.isEmpty()) {
            View view = views.remove(0);
            if (view instanceof EditText) { ((EditText) view).setText(value); app.settle(); return; }
            if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views.add(((ViewGroup) view).getChildAt(i));
        }
    }
}
