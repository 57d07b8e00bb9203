// Stand-in for Firebase's FirebaseOptions: the project settings an app is initialised with.
package com.google.firebase;

public final class FirebaseOptions {
    private final String applicationId;

    private FirebaseOptions(String applicationId) { this.applicationId = applicationId; }

    public String getApplicationId() { return applicationId; }

    public static final class Builder {
        private String applicationId;

        // Firebase refuses an empty application id or API key here, as the real builder does.
        public Builder setApplicationId(String value) { notEmpty(value, "ApplicationId must be set."); applicationId = value; return this; }
        public Builder setApiKey(String value) { notEmpty(value, "ApiKey must be set."); return this; }
        public Builder setGcmSenderId(String value) { return this; }
        public Builder setProjectId(String value) { return this; }
        public FirebaseOptions build() { return new FirebaseOptions(applicationId); }

        private static void notEmpty(String value, String message) {
            if (value == null || value.isEmpty()) throw new IllegalArgumentException(message);
        }
    }
}
