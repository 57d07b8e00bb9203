/*
 * Turns push notifications on for the signed-in account, keeps that registration current, and
 * turns it off again. enable and refresh both go through register. register checks the Android
 * permission and system setting on the calling thread. Then, in background work, it fetches the
 * server's Android push configuration, stores it in the shared preferences and starts Firebase.
 * Once a token arrives, it sends the token to the server with a stable installation id. The
 * preferences "enabled", "token_changed" and "registered_at" decide whether refresh registers
 * again, and unregister clears the first and last of these.
 */
package com.privatro.portal;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

final class NativeNotifications {
    static void enable(MainActivity activity) { register(activity, true); }

    static void refresh(MainActivity activity) {
        SharedPreferences prefs = PrivatroPushApplication.prefs(activity);
        // Quiet re-registration only happens for an authenticated user who has already enabled
        // notifications; it passes explicit = false, so the user sees no permission prompt or
        // message.
        if (!activity.store.authenticated || !prefs.getBoolean("enabled", false)) return;
        // A registration counts as expired after one day: 24 × 60 × 60 × 1000 = 86,400,000 ms. A
        // registered_at of 0, either never set or reset by unregister, is always older than that.
        boolean expired = System.currentTimeMillis() - prefs.getLong("registered_at", 0) > 24L * 60 * 60 * 1000;
        if (prefs.getBoolean("token_changed", false) || expired) register(activity, false);
    }

    /**
     * explicit is true only when called from enable. It controls whether the user is prompted and
     * messaged, and whether a server that is not ready raises an error instead of returning
     * silently.
     */
    private static void register(MainActivity activity, boolean explicit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            if (explicit) {
                // Nothing is registered on this tap; after granting, the user must tap again,
                // because the permission result is not waited for here.
                activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 53);
                activity.message("Allow notifications, then tap Enable notifications again.");
            }
            return;
        }
        if (!NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
            if (explicit) activity.message("Allow Privatro notifications in Android Settings, then try again.");
            return;
        }
        activity.work(() -> {
            activity.requireOnline();
            // The user id is captured before the network round trips, so the token callback can
            // tell whether a different account signed in meanwhile.
            String expectedUser = NativeData.text(activity.store.state(), "user_id");
            JSONObject config = activity.store.api.action("push.config", NativeData.obj());
            if (!config.optBoolean("android_ready")) {
                if (explicit) throw new Exception("The owner must finish Android notification configuration in the suite.");
                return;
            }
            JSONObject android = NativeData.object(config, "android");
            SharedPreferences prefs = PrivatroPushApplication.prefs(activity);
            String previousApplication = PrivatroPushApplication.runningApplication();
            SharedPreferences.Editor editor = prefs.edit();
            // The four Firebase settings are only staged in the editor here; they are written
            // either by the restart branch below or by the apply that also stores the installation
            // id.
            for (String key : new String[]{"app_id", "api_key", "sender_id", "project_id"}) editor.putString(key, NativeData.text(android, key));
            // Firebase was already set up with a different app id in this process, so the new
            // settings cannot take effect until a restart. They are stored, so the restart starts
            // Firebase with them.
            if (!previousApplication.isEmpty() && !previousApplication.equals(NativeData.text(android, "app_id"))) {
                editor.apply();
                throw new Exception("Notification settings changed. Restart Privatro before enabling alerts.");
            }
            // The stored installation id is reused, so the server sees the same installation on
            // every re-registration; NativeData.id() supplies a new one only when none is stored
            // yet.
            String installationId = prefs.getString("installation_id", NativeData.id());
            // This apply also commits the staged Firebase settings, so they are saved before
            // Firebase is initialized.
            editor.putString("installation_id", installationId).apply();
            PrivatroPushApplication.initialize(activity);
            PrivatroPushPlugin.channel(activity);
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            // The token arrives asynchronously, outside the surrounding work, so the server call
            // is wrapped in a new activity.work.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(tokenTask -> {
                if (!tokenTask.isSuccessful()) {
                    if (explicit) activity.message("Google Play services could not register notifications. Try again when connected.");
                    return;
                }
                activity.work(() -> {
                    activity.requireOnline();
                    if (!expectedUser.equals(NativeData.text(activity.store.state(), "user_id"))) throw new Exception("Sign in to your account and enable notifications again.");
                    activity.store.api.action("push.register", NativeData.obj("installation_id", installationId, "platform", "android", "token", tokenTask.getResult(), "record_alerts", true));
                    // The flags are updated only after push.register returns. If it throws, the
                    // old values stay, and a later refresh tries again.
                    prefs.edit().putBoolean("enabled", true).putBoolean("token_changed", false).putLong("registered_at", System.currentTimeMillis()).apply();
                }, () -> { if (explicit) activity.message("Reminders and review alerts enabled for this account."); });
            });
        }, () -> {});
    }

    /**
     * Local flags are cleared first, so refresh stops re-registering even if the server or
     * Firebase calls fail; those failures are swallowed. The server is called directly here rather
     * than inside activity.work.
     */
    static void unregister(MainActivity activity) {
        SharedPreferences prefs = PrivatroPushApplication.prefs(activity);
        String installationId = prefs.getString("installation_id", "");
        // installation_id is kept, so enabling again reuses the same installation.
        prefs.edit().putBoolean("enabled", false).putLong("registered_at", 0).apply();
        try {
            if (!installationId.isEmpty()) activity.store.api.action("push.unregister", NativeData.obj("installation_id", installationId));
        } catch (Exception ignored) {}
        try {
            FirebaseMessaging.getInstance().setAutoInitEnabled(false);
            FirebaseMessaging.getInstance().deleteToken();
        } catch (Exception ignored) {}
        NotificationManagerCompat.from(activity).cancelAll();
    }
}
