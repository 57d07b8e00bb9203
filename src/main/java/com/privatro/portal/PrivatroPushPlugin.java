/*
 * Capacitor plugin that lets the web page register for push and learn about notification taps.
 * Both plugin methods first call trusted, which reads the WebView's current URL and throws unless
 * WorkspaceOrigin.bridge accepts it; every exception becomes a rejection. register prepares the
 * channel, handles the API 33 permission, then registerToken stores Firebase fields and returns an
 * FCM token with a lasting installation id. Taps reach the page two ways: handleOnNewIntent emits
 * reviewOpened, and pendingReview reports and clears the launch intent.
 */
package com.privatro.portal;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@CapacitorPlugin(
        name = "PrivatroPush",
        permissions = @Permission(alias = "notifications", strings = Manifest.permission.POST_NOTIFICATIONS)
)
public class PrivatroPushPlugin extends Plugin {
    static final String CHANNEL = "privatro_reviews";

    /**
     * The WebView URL is read on the UI thread: inline when already there, otherwise posted and
     * awaited for up to 5 seconds. A timeout throws and so ends in the caller's rejection.
     */
    private void trusted() throws Exception {
        FutureTask<String> task = new FutureTask<>(() -> getBridge().getWebView().getUrl());
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else getActivity().runOnUiThread(task);
        if (!WorkspaceOrigin.bridge(Uri.parse(task.get(5, TimeUnit.SECONDS)).toString())) {
            throw new SecurityException();
        }
    }

    /**
     * Static so the messaging service can call it too. Below API 26 channels do not exist, so it
     * does nothing.
     */
    static void channel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Reminders and reviews",
                NotificationManager.IMPORTANCE_HIGH);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    @PluginMethod
    public void register(PluginCall call) {
        try {
            trusted();
            channel(getContext());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && getPermissionState("notifications") != PermissionState.GRANTED) {
                // ask defaults to false, so the system prompt appears only when the page passes
                // ask: true; otherwise the call resolves with granted false.
                if (Boolean.TRUE.equals(call.getBoolean("ask", false))) {
                    // The result comes back to permissionResult, matched by its method name.
                    requestPermissionForAlias("notifications", call, "permissionResult");
                } else call.resolve(new JSObject().put("granted", false));
                return;
            }
            // Reached when permission is already granted or the device is below API 33.
            registerToken(call);
        } catch (Exception ignored) {
            call.reject("Open notification settings from the signed-in Privatro suite.");
        }
    }

    @PermissionCallback
    private void permissionResult(PluginCall call) {
        if (getPermissionState("notifications") == PermissionState.GRANTED) registerToken(call);
        else call.resolve(new JSObject().put("granted", false));
    }

    /**
     * Firebase options cannot change once the default app exists in this process. A different
     * app_id is therefore rejected; its fields are stored, so the restart starts Firebase with them.
     */
    private void registerToken(PluginCall call) {
        // Notifications can be switched off in settings even where no runtime permission exists.
        // That case resolves with granted false rather than rejecting.
        if (!NotificationManagerCompat.from(getContext()).areNotificationsEnabled()) {
            call.resolve(new JSObject().put("granted", false));
            return;
        }
        try {
            SharedPreferences preferences = PrivatroPushApplication.prefs(getContext());
            String application = call.getString("app_id", "");
            // An empty app_id throws into the catch below, which rejects as incomplete settings.
            if (application.isEmpty()) throw new IllegalArgumentException();
            String previous = PrivatroPushApplication.runningApplication();
            SharedPreferences.Editor edit = preferences.edit();
            // All four fields are overwritten; any field the call omits is stored as an empty
            // string.
            for (String field : new String[] {"app_id", "project_id", "sender_id", "api_key"}) {
                edit.putString(field, call.getString(field, ""));
            }
            // An empty previous value means Firebase has not started, so the new fields can be
            // used now. For example, running "A" and requested "B" stores B and rejects; the next
            // process start initializes with B.
            if (!previous.isEmpty() && !previous.equals(application)) {
                edit.apply();
                call.reject("Firebase project changed. Restart the app before registering notifications.");
                return;
            }
            // The default UUID is only used when none is stored, so the id stays the same across
            // registrations.
            String installation = preferences.getString("installation_id", UUID.randomUUID().toString());
            edit.putString("installation_id", installation).apply();
            // Does nothing when the default app already runs with the same app_id.
            PrivatroPushApplication.initialize(getContext());
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            // The call resolves or rejects later, from this listener, once the token request
            // completes.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    call.reject("Android notification registration failed. Check Google Play services and the connection.");
                    return;
                }
                call.resolve(new JSObject().put("token", task.getResult())
                        .put("installation_id", installation).put("granted", true));
            });
        } catch (Exception ignored) {
            call.reject("Android notification settings are incomplete.");
        }
    }

    @PluginMethod
    public void pendingReview(PluginCall call) {
        try {
            trusted();
            Intent intent = getActivity().getIntent();
            // PRIVATRO_RECORD intents also carry notification_id, so they count as open too.
            boolean open = intent != null && ("PRIVATRO_REVIEW".equals(intent.getAction())
                    || intent.hasExtra("notification_id"));
            if (open) {
                // Resetting the action and removing the extras consumes the tap, so a second call
                // reports false.
                intent.setAction(Intent.ACTION_MAIN).removeExtra("notification_id");
                intent.removeExtra("task_id");
            }
            call.resolve(new JSObject().put("open", open));
        } catch (Exception ignored) {
            call.reject("Open reviews from Privatro.");
        }
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        // Storing the new intent lets a later pendingReview see it. Passing true to
        // notifyListeners keeps the event until a listener takes it.
        getActivity().setIntent(intent);
        boolean review = "PRIVATRO_REVIEW".equals(intent.getAction()) || intent.hasExtra("notification_id");
        if (review) notifyListeners("reviewOpened", new JSObject(), true);
    }
}
