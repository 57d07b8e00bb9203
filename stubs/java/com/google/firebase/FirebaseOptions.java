// Stand-in for Firebase's FirebaseOptions: the project settings an app is initialised with.
package com.google.firebase;

public final class FirebaseOptions {
    private final String applicationId, apiKey, gcmSenderId, projectId;

    private FirebaseOptions(Builder b) { applicationId = b.applicationId; apiKey = b.apiKey; gcmSenderId = b.gcmSenderId; projectId = b.projectId; }

    public String getApplicationId() { return applicationId; }
    public String getApiKey() { return apiKey; }
    public String getGcmSenderId() { return gcmSenderId; }
    public String getProjectId() { return projectId; }

    public static final class Builder {
        private String applicationId, apiKey, gcmSenderId, projectId;

        // Firebase refuses an empty application id or API key here, as the real builder does.
        public Builder setApplicationId(String value) { applicationId = notEmpty(value, "ApplicationId must be set."); return this; }
        public Builder setApiKey(String value) { apiKey = notEmpty(value, "ApiKey must be set."); return this; }
        public Builder setGcmSenderId(String value) { gcmSenderId = value; return this; }
        public Builder setProjectId(String value) { projectId = value; return this; }
        public FirebaseOptions build() { return new FirebaseOptions(this); }

        private static String notEmpty(String value, String message) {
            if (value == null || value.isEmpty()) throw new IllegalArgumentException(message);
            return value;
        }
    }
}
