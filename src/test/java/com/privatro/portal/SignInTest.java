package com.privatro.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Signing in online and unlocking saved work offline against the suite stand-in, and the session rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Before public void startSuite() throws Exception { Suite.start(); AppDriver.screenLock(true); }
    @After public void stopSuite() throws Exception { Suite.stop(); }

    /**
     * The stay-signed-in box is tapped only when stay is false, so callers rely on it starting
     * checked.
     */
    static AppDriver signIn(AppDriver app, String email, String password, boolean stay) throws Exception {
        app.type("Email", email); app.type("Password", password);
        if (!stay) app.tap("Stay signed in on this phone");
        app.tap("Sign in"); return app;
    }

    static NativeStore store(AppDriver app) { return ((MainActivity) app.activity()).store; }

    /** The first stored row of this kind whose key holds this value. */
    static JSONObject row(NativeStore store, String kind, String key, String value) {
        // optString returns "" for a missing key, so a row without the key matches only an empty
        // value.
        for (JSONObject row : store.records(kind)) if (row.optString(key).equals(value)) return row;
        return null;
    }

    @Test public void ownerSignsInAndStaysSignedInOverARestart() throws Exception {
        AppDriver app = signIn(AppDriver.launch(), "owner@suite.example", "owner-pass-1", true);
        assertTrue(app.shows("Up next")); assertTrue(app.shows("Jobs")); assertTrue(app.shows("Estimates"));
        app = app.restart();
        assertTrue(app.shows("Up next")); assertFalse(app.shows("Unlock workspace"));
    }

    @Test public void wrongPasswordAndClientAccountsAreRefused() throws Exception {
        AppDriver app = signIn(AppDriver.launch(), "owner@suite.example", "wrong", true);
        assertTrue(app.shows("Email or password is incorrect.")); app.tap("OK");
        signIn(app, "client@suite.example", "client-pass-3", true);
        assertTrue(app.shows("Use your employee account."));
        // A refused account leaves no user id in the store.
        assertTrue(store(app).state().optString("user_id").isEmpty());
    }

    @Test public void savedPasswordFillsTheFormAfterTheDeviceCredential() throws Exception {
        AppDriver app = AppDriver.launch(); app.tap("Save password securely on this phone");
        app = signIn(app, "owner@suite.example", "owner-pass-1", false).restart();
        // Reads every vault file as ISO-8859-1, so each byte maps to one character and the plain
        // password would show up as text if stored.
        for (File file : new File(app.activity().getNoBackupFilesDir(), "native-vault").listFiles()) assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("owner-pass-1"));
        // answer(true, null) passes the device-credential prompt, which must come before the saved
        // password fills the form.
        app.tap("Sign in online"); app.tap("Use saved password"); app.answer(true, null);
        assertTrue(app.shows("owner@suite.example")); assertTrue(app.shows("owner-pass-1"));
    }

    @Test public void savedWorkspaceUnlocksOfflineWithTheDeviceCredential() throws Exception {
        // Signs in without staying signed in, restarts, then stops the suite, so only the offline
        // unlock remains.
        AppDriver app = signIn(AppDriver.launch(), "owner@suite.example", "owner-pass-1", false).restart();
        Suite.stop();
        assertTrue(app.shows("Unlock workspace")); assertTrue(app.shows("Sign in online"));
        // With no screen lock set, the unlock is refused with a pointer to Android Settings.
        AppDriver.screenLock(false); app.tap("Unlock saved workspace");
        assertTrue(app.shows("Set a screen lock in Android Settings"));
        AppDriver.screenLock(true); app.tap("Unlock saved workspace"); app.answer(true, null);
        assertTrue(app.shows("Up next")); assertTrue(app.shows("Dana Whitfield"));
    }

    @Test public void anotherUsersUnsyncedWorkBlocksTheSwitch() throws Exception {
        AppDriver app = signIn(AppDriver.launch(), "owner@suite.example", "owner-pass-1", false);
        Suite.stop(); store(app).queue("customer", "customer.save", new JSONObject().put("name", "Kept offline"));
        Suite.start(); app = app.restart(); app.tap("Sign in online");
        signIn(app, "tech@suite.example", "tech-pass-2", true);
        assertTrue(app.shows("This phone has unsynced work for owner@suite.example"));
        // The switch is refused, and the store still belongs to the first user.
        assertEquals("user_1", store(app).state().optString("user_id"));
    }

    @Test public void aFailedOrRefusedSignInKeepsTheSignedInSession() throws Exception {
        AppDriver app = signIn(AppDriver.launch(), "owner@suite.example", "owner-pass-1", true);
        // Locks the workspace and then fails two sign-ins, a wrong password and a client account.
        app.tap("My profile & calendar"); app.tap("Lock saved workspace"); app.tap("Sign in online");
        signIn(app, "owner@suite.example", "wrong", true); app.tap("OK");
        signIn(app, "client@suite.example", "client-pass-3", true); app.tap("OK");
        NativeStore store = store(app); store.queue("customer", "customer.save", new JSONObject().put("name", "Queued while locked").put("email", "").put("phone", ""));
        app.settle(); store.sync();
        // The queued upload still goes through on the original session, which stays authenticated.
        assertEquals(0, store.pending().length()); assertTrue(store.authenticated);
        assertTrue(store.records("customer").toString().contains("Queued while locked"));
    }

    @Test public void aSessionTheSuiteNoLongerKnowsLocksTheWorkspace() throws Exception {
        AppDriver app = signIn(AppDriver.launch(), "owner@suite.example", "owner-pass-1", true);
        Suite.start(); // a fresh suite has no sessions: /api/me answers 401
        app = app.restart();
        // The unknown session leaves the store unavailable and returns to sign-in.
        assertTrue(app.shows("Sign in to Privatro")); assertFalse(store(app).available());
    }

    @Test public void aStaleCsrfTokenIsRenewedAndTheUploadRetried() throws Exception {
        AppDriver app = signIn(AppDriver.launch(), "owner@suite.example", "owner-pass-1", true);
        // A wrong csrf token makes the first upload attempt fail. An empty queue afterwards shows
        // the token was renewed and the upload sent again.
        NativeStore store = store(app); store.api.csrf = "stale";
        store.queue("customer", "customer.save", new JSONObject().put("name", "Retried customer").put("email", "").put("phone", ""));
        app.settle(); store.sync();
        assertEquals(0, store.pending().length());
        assertTrue(store.records("customer").toString().contains("Retried customer"));
    }
}
