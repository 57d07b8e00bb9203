// Stand-in for Firebase Cloud Messaging's FirebaseMessaging. It hands out one random token per
// installation, kept in the app's no-backup files until deleteToken; it never delivers pushes.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final File token;

    private FirebaseMessaging(FirebaseApp app) { token = new File(app.getApplicationContext().getNoBackupFilesDir(), "fcm-token"); }

    /** Throws IllegalStateException while no default FirebaseApp exists. */
    public static synchronized FirebaseMessaging getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null) instance = new FirebaseMessaging(app);
        return instance;
    }

    public void setAutoInitEnabled(boolean enabled) {}

    /** The stored token, or a new random one once none is stored. */
    public synchronized Task<String> getToken() {
        try {
            if (!token.exists()) {
                byte[] random = new byte[32];
                new SecureRandom().nextBytes(random);
                token.getParentFile().mkdirs();
                Files.write(token.toPath(), Base64.getUrlEncoder().withoutPadding().encodeToString(random).getBytes(StandardCharsets.UTF_8));
            }
            return new Task<>(new String(Files.readAllBytes(token.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public synchronized Task<Void> deleteToken() { token.delete(); return new Task<>(null); }
}
