// Stand-in for Firebase's FirebaseMessagingService: the service Firebase hands tokens and pushes to.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {}
    public void onMessageReceived(RemoteMessage message) {}
    @Override public final IBinder onBind(Intent intent) { return null; }
}
