/*
 * Exercises push notifications under Robolectric: enabling them from the profile screen,
 * registering again on refresh, turning Firebase messages into posted notifications, and routing
 * taps back into MainActivity. push hands a data map to PrivatroMessagingService and looks up the
 * notification posted under the hash of its notification_id. open replays that notification's
 * saved intent as a new intent. The last two tests clear FirebaseApp's static instance by
 * reflection and call the application's onCreate again, as a process start would. They check that
 * Firebase starts only once an app id is stored, and that a changed app id needs a restart.
 */
package com.privatro.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Notifications, and the application start. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    @Before public void startSuite() throws Exception { Suite.start(); AppDriver.screenLock(true); }
    @After public void stopSuite() throws Exception { Suite.stop(); }

    /**
     * These are the preferences the application code reads, so tests can seed and inspect
     * registration state through them.
     */
    static SharedPreferences prefs() { return PrivatroPushApplication.prefs(RuntimeEnvironment.getApplication()); }

    /** A push as Firebase hands it to the messaging service; returns the notification posted, if any. */
    static Notification push(Map<String, String> data) {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Robolectric.buildService(PrivatroMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // The notification id is looked up as notification_id.hashCode(); a push that posts
        // nothing returns null here.
        return shadowOf(manager).getNotification(data.get("notification_id").hashCode());
    }

    /** Taps the notification: its intent reaches the running MainActivity. */
    static void open(AppDriver app, Notification notification) throws Exception {
        // The PendingIntent's saved Intent is delivered as a new intent to the running activity,
        // and settling lets the resulting screen show.
        app.controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent()); app.settle();
    }

    @Test public void enablePushAndOpenRemindersAndReviews() throws Exception {
        // Granting POST_NOTIFICATIONS first keeps the enable action from stopping at a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AppDriver app = WorkspaceTest.owner();
        app.tap("My profile & calendar"); app.tap("Enable notifications");
        assertTrue(app.shows("Reminders and review alerts enabled for this account."));
        assertTrue(prefs().getBoolean("enabled", false)); assertFalse(prefs().getString("installation_id", "").isEmpty());
        // A day later the refresh registers again.
        prefs().edit().putLong("registered_at", 1).apply(); NativeNotifications.refresh((MainActivity) app.activity()); app.settle();
        // Any real timestamp exceeds the seeded 1, so this holds only if refresh wrote a new one.
        assertTrue(prefs().getLong("registered_at", 0) > 1);
        // An estimate reminder is posted on the plug-in's channel, and opening it shows the
        // estimate.
        Notification reminder = push(Map.of("record_kind", "estimate", "record_id", "estimate_2", "notification_id", "notification_3"));
        assertEquals(PrivatroPushPlugin.CHANNEL, reminder.getChannelId());
        open(app, reminder); assertTrue(app.shows("EST-2"));
        // A record this account cannot see gets a message rather than a screen.
        open(app, push(Map.of("record_kind", "appointment", "record_id", "appointment_1", "notification_id", "notification_1")));
        assertTrue(app.shows("This reminder is no longer available to your account.")); app.tap("OK");
        open(app, push(Map.of("screen", "employees", "notification_id", "notification_9")));
        assertTrue(app.shows("AI employee reviews"));
        // A record intent missing record_id is reported as incomplete; a push missing it posts no
        // notification at all.
        app.controller.newIntent(new Intent("PRIVATRO_RECORD").putExtra("record_kind", "estimate").putExtra("notification_id", "notification_3")); app.settle();
        assertTrue(app.shows("This reminder link is incomplete."));
        assertEquals(null, push(Map.of("record_kind", "estimate", "notification_id", "notification_5")));
        // onNewToken only records token_changed in the preferences; no registration is checked
        // here.
        Robolectric.buildService(PrivatroMessagingService.class).create().get().onNewToken("next");
        assertTrue(prefs().getBoolean("token_changed", false));
        // The second Sign out tap confirms; signing out also turns notifications off.
        app.tap("My profile & calendar"); app.tap("Sign out"); app.tap("Sign out");
        assertTrue(app.shows("Sign in to Privatro")); assertFalse(prefs().getBoolean("enabled", true));
    }

    @Test public void aChangedAppIdTakesEffectAfterARestart() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // This install started Firebase with an app id the owner has since replaced in the suite.
        Field instance = FirebaseApp.class.getDeclaredField("instance"); instance.setAccessible(true); instance.set(null, null);
        PrivatroPushApplication application = (PrivatroPushApplication) RuntimeEnvironment.getApplication();
        // onCreate starts Firebase from these stored values. When the enable action later brings a
        // different app id, the app asks for a restart instead of registering.
        prefs().edit().putString("app_id", "1:99:android:earlier").putString("api_key", "stand-in-key").apply(); application.onCreate();
        AppDriver app = WorkspaceTest.owner();
        app.tap("My profile & calendar"); app.tap("Enable notifications");
        assertTrue(app.shows("Notification settings changed. Restart Privatro before enabling alerts.")); app.tap("OK");
        // onCreate leaves a running FirebaseApp in place, as the last test shows, so the instance
        // is cleared first; the newer stored app id then takes effect.
        instance.set(null, null); application.onCreate(); app = app.restart(); // the process starts again
        app.tap("My profile & calendar"); app.tap("Enable notifications");
        assertTrue(app.shows("Reminders and review alerts enabled for this account."));
    }

    @Test public void firebaseStartsOnceAnAppIdIsStored() throws Exception {
        // The static default instance is cleared so this test starts with no Firebase app.
        Field instance = FirebaseApp.class.getDeclaredField("instance"); instance.setAccessible(true); instance.set(null, null);
        PrivatroPushApplication application = (PrivatroPushApplication) RuntimeEnvironment.getApplication();
        application.onCreate();
        // With no app_id stored, onCreate starts nothing, so getInstance throws.
        assertThrows(IllegalStateException.class, FirebaseApp::getInstance);
        prefs().edit().putString("app_id", "1:1234567890:android:privatro").putString("api_key", "stand-in-key").apply();
        application.onCreate(); FirebaseApp started = FirebaseApp.getInstance(); assertNotNull(started);
        // A further onCreate keeps the same instance rather than starting a second one.
        application.onCreate(); assertTrue(started == FirebaseApp.getInstance());
    }
}
