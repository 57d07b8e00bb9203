/*
 * Calls Capacitor plug-ins through BridgeActivity the way page script does. A JSON message is
 * posted to the WebView's androidBridge interface, and the reply is read from the last JavaScript
 * the bridge evaluated. bridge installs a current WebView package and builds the activity. call
 * numbers each request with the calls counter so reply can match its callbackId, polling the main
 * looper because plug-ins answer from Capacitor's own thread. The tests cover push registration
 * and review launches, room capture support and its outline, and refusal of pages on another
 * origin. nextProcess resets the AR availability and cookie handler the tests change.
 */
package com.privatro.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.StandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The plug-ins in Capacitor's BridgeActivity, called as the Workspace page's script calls them. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    /**
     * Callback ids for this test instance. The last call's id, that of addListener, is reused to
     * read the event replies sent on it.
     */
    private int calls;

    /** A new process next time: the phone supports AR again and Capacitor's cookie handler is gone. */
    @After public void nextProcess() { StandIn.availability = ArCoreApk.Availability.SUPPORTED_INSTALLED; java.net.CookieHandler.setDefault(null); }

    /** Opens the bridge on this intent; the phone has a current system WebView. */
    static AppDriver bridge(Intent intent) throws Exception {
        // A system WebView package is set in Robolectric before the activity is built, so the
        // bridge finds one.
        PackageInfo webView = new PackageInfo(); webView.packageName = "com.google.android.webview"; webView.versionName = "124.0.6367.82";
        ShadowWebView.setCurrentWebViewPackage(webView);
        AppDriver app = new AppDriver(); app.controller = Robolectric.buildActivity(BridgeActivity.class, intent).setup(); app.settle(); return app;
    }

    static WebView page(AppDriver app) { return ((BridgeActivity) app.activity()).getBridge().getWebView(); }

    /** Posts a call to the bridge's message handler and returns Capacitor's reply to the page. */
    JSONObject call(AppDriver app, String plugin, String method, JSONObject options) throws Exception {
        // Ids are unique within a test, and reply depends on that to match the right answer.
        String id = String.valueOf(++calls);
        ((MessageHandler) shadowOf(page(app)).getJavascriptInterface("androidBridge")).postMessage(new JSONObject().put("type", "message")
                .put("callbackId", id).put("pluginId", plugin).put("methodName", method).put("options", options).toString());
        return reply(app, id);
    }

    static JSONObject reply(AppDriver app, String id) throws Exception {
        // Up to 500 rounds of about 10 ms each, roughly five seconds, before the call counts as
        // unanswered.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(page(app)).getLastEvaluatedJavascript();
            // The evaluated script wraps the reply JSON in a call; the text between its first '('
            // and last ')' is parsed.
            if (script != null && script.contains("\"callbackId\":\"" + id + "\"")) return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
            Thread.sleep(10); // the plug-in runs on Capacitor's own thread
        }
        throw new AssertionError("No reply to call " + id);
    }

    @Test public void pushRegistersAndReportsReviewLaunches() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AppDriver app = bridge(new Intent(RuntimeEnvironment.getApplication(), BridgeActivity.class).setAction("PRIVATRO_REVIEW").putExtra("notification_id", "notification_3"));
        JSONObject project = new JSONObject().put("app_id", "1:1234567890:android:privatro").put("project_id", "privatro-stand-in").put("sender_id", "1234567890").put("api_key", "stand-in-key");
        JSONObject registered = call(app, "PrivatroPush", "register", project).getJSONObject("data");
        assertTrue(registered.getBoolean("granted")); assertFalse(registered.getString("token").isEmpty());
        // Registering again with the same project keeps the same installation id.
        assertEquals(registered.getString("installation_id"), call(app, "PrivatroPush", "register", project).getJSONObject("data").getString("installation_id"));
        // A different app_id while Firebase is running is refused with a restart message instead
        // of registering.
        JSONObject changed = call(app, "PrivatroPush", "register", new JSONObject(project.toString()).put("app_id", "1:99:android:other"));
        assertEquals("Firebase project changed. Restart the app before registering notifications.", changed.getJSONObject("error").getString("message"));
        // The launch's review is reported once: the first pendingReview says open and the second
        // does not.
        assertTrue(call(app, "PrivatroPush", "pendingReview", new JSONObject()).getJSONObject("data").getBoolean("open"));
        assertFalse(call(app, "PrivatroPush", "pendingReview", new JSONObject()).getJSONObject("data").getBoolean("open"));
        // The listener keeps its callback id, so the event for the next intent arrives as another
        // reply under that id.
        call(app, "PrivatroPush", "addListener", new JSONObject().put("eventName", "reviewOpened"));
        app.controller.newIntent(new Intent("PRIVATRO_REVIEW").putExtra("notification_id", "notification_4"));
        // calls still holds the addListener id here.
        assertTrue(reply(app, String.valueOf(calls)).getBoolean("success"));
        assertTrue(call(app, "PrivatroPush", "pendingReview", new JSONObject()).getJSONObject("data").getBoolean("open"));
    }

    @Test public void roomCaptureReportsSupportAndReturnsTheOutline() throws Exception {
        AppDriver app = bridge(new Intent(RuntimeEnvironment.getApplication(), BridgeActivity.class));
        assertTrue(call(app, "RoomCapture", "availability", new JSONObject()).getJSONObject("data").getBoolean("supported"));
        // Changing the availability field turns support off for the next availability call;
        // nextProcess puts it back.
        StandIn.availability = ArCoreApk.Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE;
        assertFalse(call(app, "RoomCapture", "availability", new JSONObject()).getJSONObject("data").getBoolean("supported"));
        // Camera is granted so that capture goes straight to the capture activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ((MessageHandler) shadowOf(page(app)).getJavascriptInterface("androidBridge")).postMessage(new JSONObject().put("type", "message")
                .put("callbackId", "capture").put("pluginId", "RoomCapture").put("methodName", "capture").put("options", new JSONObject()).toString());
        // A second capture while the first still waits for its result is refused.
        assertEquals("Finish the current room capture first.", call(app, "RoomCapture", "capture", new JSONObject()).getJSONObject("error").getString("message"));
        assertEquals(RoomCaptureActivity.class.getName(), shadowOf(app.activity()).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        // The outline comes back as JSON text in the extras, and hidden_corners lists corner index
        // 3.
        shadowOf(app.activity()).receiveResult(shadowOf(app.activity()).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                new Intent().putExtra("points", "[[0,0],[3,0],[3,2.5],[0,2.5]]").putExtra("hidden_corners", "[3]"));
        JSONObject outline = reply(app, "capture").getJSONObject("data");
        assertEquals(4, outline.getJSONArray("points").length()); assertEquals(3, outline.getJSONArray("hidden_corners").getInt(0));
        // The plug-in adds metre units, a camera_estimate source and verified false to the outline
        // it returns.
        assertEquals("m", outline.getString("units")); assertEquals("camera_estimate", outline.getString("source")); assertFalse(outline.getBoolean("verified"));
    }

    @Test public void pagesOnAnotherOriginAreRefused() throws Exception {
        AppDriver app = bridge(new Intent(RuntimeEnvironment.getApplication(), BridgeActivity.class));
        // With another origin loaded in the bridge's WebView, both plug-ins reject calls, each
        // with its own message.
        page(app).loadUrl("https://elsewhere.example/");
        assertEquals("Open notification settings from the signed-in Privatro suite.", call(app, "PrivatroPush", "register", new JSONObject()).getJSONObject("error").getString("message"));
        assertEquals("Open room capture from your signed-in Workspace.", call(app, "RoomCapture", "availability", new JSONObject()).getJSONObject("error").getString("message"));
    }
}
