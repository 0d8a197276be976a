// Stand-in for Firebase's FirebaseApp (com.google.firebase:firebase-common), which registers with
// Google Play services on a device. It only keeps the apps that this process initialised.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseApp {
    private static final List<FirebaseApp> APPS = new ArrayList<>();

    private final Context context;
    private final FirebaseOptions options;

    private FirebaseApp(Context context, FirebaseOptions options) {
        this.context = context;
        this.options = options;
    }

    /** The apps initialised for this application. */
    public static synchronized List<FirebaseApp> getApps(Context context) {
        List<FirebaseApp> apps = new ArrayList<>();
        for (FirebaseApp app : APPS) {
            if (app.context == context.getApplicationContext()) apps.add(app);
        }
        return apps;
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        FirebaseApp app = new FirebaseApp(context.getApplicationContext(), options);
        APPS.add(app);
        return app;
    }

    /** The app initialised last, as the real SDK's default app; fails before any. */
    public static synchronized FirebaseApp getInstance() {
        if (APPS.isEmpty()) {
            throw new IllegalStateException(
                    "Default FirebaseApp is not initialized in this process. "
                            + "Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
        return APPS.get(APPS.size() - 1);
    }

    public Context getApplicationContext() {
        return context;
    }
}
