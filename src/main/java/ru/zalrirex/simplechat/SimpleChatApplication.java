/*
 * At process start, marks the app hidden, re-initializes Firebase from any stored config, and
 * makes sure the notification channel exists.
 */
package ru.zalrirex.simplechat;

import android.app.Application;

public final class SimpleChatApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        SimpleChatFirebase.setAppVisible(this, false);
        SimpleChatFirebase.initializeStored(this);
        SimpleChatMessagingService.ensureNotificationChannel(this);
    }
}
