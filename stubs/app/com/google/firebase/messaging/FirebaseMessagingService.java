// Stand-in for Firebase's FirebaseMessagingService (com.google.firebase:firebase-messaging): the
// service the push SDK hands messages and registration changes to.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {}

    public void onRegistered(String installationId) {}

    public void onUnregistered(String installationId) {}
}
