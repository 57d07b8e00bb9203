// Stand-in for Firebase's FirebaseApp: the single default app of the process.
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;
    private final FirebaseOptions options;

    private FirebaseApp(Context context, FirebaseOptions options) { this.context = context; this.options = options; }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        return instance;
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (instance != null) throw new IllegalStateException("FirebaseApp name [DEFAULT] already exists!");
        Context application = context.getApplicationContext();
        instance = new FirebaseApp(application == null ? context : application, options);
        return instance;
    }

    public Context getApplicationContext() { return context; }

    public FirebaseOptions getOptions() { return options; }
}
