/*
 * Stand-in for Firebase's FirebaseOptions, which no registry reached here serves: the settings of
 * a Firebase app; the API key and the application id are required.
 */
package com.google.firebase;

public final class FirebaseOptions {
    private final String applicationId;
    private final String gcmSenderId;

    /**
     * The builder takes an API key and a database URL, but unlike Firebase's options no getter
     * returns them.
     */
    private FirebaseOptions(Builder b) {
        applicationId = b.applicationId;
        gcmSenderId = b.gcmSenderId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    public static final class Builder {
        private String apiKey;
        private String applicationId;
        private String databaseUrl;
        private String gcmSenderId;

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setDatabaseUrl(String databaseUrl) {
            this.databaseUrl = databaseUrl;
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        public FirebaseOptions build() {
            if (apiKey == null || apiKey.isEmpty() || applicationId == null || applicationId.isEmpty()) {
                throw new IllegalArgumentException("an API key and an application id are required");
            }
            return new FirebaseOptions(this);
        }
    }
}
