// Stand-in for Firebase's FirebaseOptions (com.google.firebase:firebase-common): the four ids
// the app reads from its server's config.
package com.google.firebase;

public final class FirebaseOptions {
    private final String projectId;
    private final String applicationId;
    private final String apiKey;
    private final String gcmSenderId;

    private FirebaseOptions(Builder builder) {
        projectId = builder.projectId;
        applicationId = builder.applicationId;
        apiKey = builder.apiKey;
        gcmSenderId = builder.gcmSenderId;
    }

    public static final class Builder {
        private String projectId;
        private String applicationId;
        private String apiKey;
        private String gcmSenderId;

        public Builder setProjectId(String value) {
            projectId = value;
            return this;
        }

        public Builder setApplicationId(String value) {
            applicationId = value;
            return this;
        }

        public Builder setApiKey(String value) {
            apiKey = value;
            return this;
        }

        public Builder setGcmSenderId(String value) {
            gcmSenderId = value;
            return this;
        }

        /**
         * Builds with any values, null included, unlike the real FirebaseOptions, which throws
         * when the application id is unset or blank.
         */
        public FirebaseOptions build() {
            return new FirebaseOptions(this);
        }
    }
}
