/*
 * Starts the default FirebaseApp from values kept in the private "privatro-push" preferences,
 * which PrivatroPushPlugin writes. Startup happens at process creation and again from
 * registration; both paths do nothing until an app_id is stored.
 */
package com.privatro.portal;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

/** Initializes Firebase only once a Firebase project has been stored. */
public class PrivatroPushApplication extends Application {
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("privatro-push", MODE_PRIVATE);
    }

    /**
     * Synchronized so two callers cannot both see no default app and initialize twice. getInstance
     * throws IllegalStateException only while no default app exists, and that is the case that
     * continues to initialization.
     */
    static synchronized void initialize(Context context) {
        SharedPreferences preferences = prefs(context);
        String application = preferences.getString("app_id", "");
        if (application.isEmpty()) return;
        try { FirebaseApp.getInstance(); return; } catch (IllegalStateException ignored) {}
        FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                .setApplicationId(application).setApiKey(preferences.getString("api_key", ""))
                .setGcmSenderId(preferences.getString("sender_id", ""))
                .setProjectId(preferences.getString("project_id", "")).build());
    }

    /** The app id Firebase runs with in this process; empty before it starts. */
    static String runningApplication() {
        // PrivatroPushPlugin compares this with a newly requested app_id to detect a project
        // change.
        try { return FirebaseApp.getInstance().getOptions().getApplicationId(); } catch (IllegalStateException notStarted) { return ""; }
    }

    @Override public void onCreate() { super.onCreate(); initialize(this); }
}
