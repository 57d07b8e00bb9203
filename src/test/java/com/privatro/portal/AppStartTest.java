package com.privatro.portal;

import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Opening the app. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private static JSONObject workspace(long expiresAt) throws Exception {
        return new JSONObject().put("user_id", "u1").put("email", "owner@example.com")
                .put("snapshot", new JSONObject().put("offline_expires_at", expiresAt).put("user", new JSONObject().put("id", "u1").put("role", "owner")));
    }

    @Test public void freshInstallAsksToSignIn() throws Exception {
        assertTrue(AppDriver.launch().shows("Sign in to Privatro"));
    }

    @Test public void savedWorkspaceAsksToUnlockWhileItsWindowIsOpen() throws Exception {
        AppDriver app = AppDriver.launch(workspace(System.currentTimeMillis() / 1000 + 86400));
        assertTrue(app.shows("Unlock workspace"));
        assertTrue(app.shows("Sign in online"));
    }

    @Test public void savedWorkspaceWhoseWindowPassedGoesToSignIn() throws Exception {
        assertTrue(AppDriver.launch(workspace(System.currentTimeMillis() / 1000 - 60)).shows("Sign in to Privatro"));
    }
}
