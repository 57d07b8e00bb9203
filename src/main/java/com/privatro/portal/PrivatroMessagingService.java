/*
 * Turns Firebase push messages into a notification that opens MainActivity. onNewToken only sets a
 * token_changed flag in the shared push preferences. A message is shown only if ReminderLink.valid
 * accepts its record fields or its screen is "employees", notification permission is held, and it
 * carries a notification_id. The id's hash is both the notification id and the PendingIntent
 * request code, so a repeated id replaces the earlier notification.
 */
package com.privatro.portal;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PrivatroMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String value) {
        PrivatroPushApplication.prefs(this).edit().putBoolean("token_changed", true).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage remote) {
        String kind = remote.getData().get("record_kind");
        String record = remote.getData().get("record_id");
        String id = remote.getData().get("notification_id");
        boolean valid = ReminderLink.valid(kind, record, id);
        if (!valid && !"employees".equals(remote.getData().get("screen"))) return;
        // The channel must exist before notify on API 26 and later, so it is created on every
        // shown message.
        PrivatroPushPlugin.channel(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) return;
        // Without an id there is no hash to key the notification on, so "employees" messages
        // lacking one are dropped.
        if (id == null) return;
        Intent intent = new Intent(this, MainActivity.class).setAction("PRIVATRO_REVIEW")
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("notification_id", id);
        // Record messages switch to PRIVATRO_RECORD. Both actions still carry notification_id,
        // which is what PrivatroPushPlugin checks for.
        if (valid) intent.setAction("PRIVATRO_RECORD").putExtra("record_kind", kind).putExtra("record_id", record);
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with the same
        // request code.
        PendingIntent pending = PendingIntent.getActivity(this, id.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManagerCompat.from(this).notify(id.hashCode(), new NotificationCompat.Builder(this,
                PrivatroPushPlugin.CHANNEL).setSmallIcon(R.drawable.ic_review_notification)
                .setContentTitle(valid ? ReminderLink.title(kind) : "Privatro review needed")
                .setContentText(valid ? "Open your workspace to review an update." : "An AI employee has saved work for your review.")
                .setContentIntent(pending).setAutoCancel(true).build());
    }
}
