// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which registers
// through Google Play services on a device. Registration here ends at once and successfully; no
// push service is reached.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private volatile boolean autoInitEnabled;

    private FirebaseMessaging() {}

    /** Fails, as the real one does, before a FirebaseApp is initialised. */
    public static FirebaseMessaging getInstance() {
        FirebaseApp.getInstance();
        return INSTANCE;
    }

    public void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }

    public Task<Void> register() {
        return new Task<>(null, null);
    }

    public Task<Void> unregister() {
        return new Task<>(null, null);
    }
}
