/*
 * Drives the import of a previous app's saved workspace, both through the screens and by calling
 * NativeMigration directly. Before each test the suite starts and a screen lock is set.
 * withOldVault writes the old vault into a launched app and restarts it, so the import prompt is
 * there on first show. The tests check several rules: a wrong passcode is rejected; imported
 * records wait in the pending queue until sign-in syncs them; failures are counted and bring a
 * wait from the fifth; an import under another account is refused; a repeat import adds nothing.
 */
package com.privatro.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privatro.legacy.OldVault;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Importing the previous app's saved work, and the rules of the import. */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {
    @Before public void startSuite() throws Exception { Suite.start(); AppDriver.screenLock(true); }
    @After public void stopSuite() throws Exception { Suite.stop(); }

    static AppDriver withOldVault() throws Exception {
        // The vault is written after launch, so only the restarted app finds it and offers the
        // import.
        AppDriver app = AppDriver.launch(); OldVault.write(app.activity(), new File("stubs/legacy/old-vault.json")); return app.restart();
    }

    @Test public void oldWorkIsImportedAndSyncsAfterSignIn() throws Exception {
        AppDriver app = withOldVault();
        assertTrue(app.shows("Keep your saved work"));
        app.type("Saved password or device passcode", "not it"); app.tap("Import saved workspace");
        assertTrue(app.shows("did not open the old workspace")); app.tap("OK");
        app.type("Saved password or device passcode", "old-phone-pass"); app.tap("Import saved workspace");
        assertTrue(app.shows("Sign in to Privatro"));
        // Three queued changes come from the old vault before any sign-in; the sync after signing
        // in drains them to zero.
        assertEquals(3, SignInTest.store(app).pending().length());
        SignInTest.signIn(app, "owner@suite.example", "owner-pass-1", true);
        NativeStore store = SignInTest.store(app); store.refresh();
        assertEquals(0, store.pending().length());
        assertTrue(store.records("customer").toString().contains("Rosa Delgado"));
        assertTrue(store.records("room").toString().contains("Pantry"));
        assertTrue(store.records("attachment").toString().contains("pantry.jpg"));
    }

    @Test public void failedAttemptsCountAndWaitFromTheFifth() throws Exception {
        AppDriver app = withOldVault(); NativeStore store = SignInTest.store(app);
        // Inside the catch the stored counter is compared with the loop index, so after the fifth
        // wrong passcode it reads 5.
        for (int i = 1; i <= 5; i++) try { NativeMigration.migrate(app.activity(), store, "wrong".toCharArray()); } catch (Exception e) { assertEquals(i, store.state().optInt("migration_attempts")); }
        // From the fifth failure a future retry time is stored. Even the right passcode is then
        // turned away with the wait message and queues nothing.
        assertTrue(store.state().optLong("migration_next_try") > System.currentTimeMillis());
        try { NativeMigration.migrate(app.activity(), store, "old-phone-pass".toCharArray()); } catch (Exception e) { assertTrue(e.getMessage().startsWith("Wait a minute")); }
        assertEquals(0, store.pending().length());
    }

    @Test public void anotherAccountRefusesAndASecondImportAddsNothing() throws Exception {
        AppDriver app = withOldVault(); NativeStore store = SignInTest.store(app);
        store.login("tech@suite.example", "tech-pass-2", true);
        try { NativeMigration.migrate(app.activity(), store, "old-phone-pass".toCharArray()); throw new AssertionError("imported"); }
        catch (Exception e) { assertTrue(e.getMessage().startsWith("Sign in to the employee account")); }
        // With the suite stopped after switching back to the owner, nothing can sync, so imported
        // records stay pending where they can be counted.
        store.login("owner@suite.example", "owner-pass-1", true); Suite.stop();
        NativeMigration.migrate(app.activity(), store, "old-phone-pass".toCharArray());
        NativeMigration.migrate(app.activity(), store, "old-phone-pass".toCharArray());
        // Three, not six: the second import of the same vault adds no records.
        assertEquals(3, store.pending().length());
    }
}
