// Stand-in for Firebase Installations (com.google.firebase:firebase-installations): the
// installation id is made once at random and kept in the app's preferences, as the real SDK
// keeps it on the device; no Firebase server is asked.
package com.google.firebase.installations;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public final class FirebaseInstallations {
    private static final String PREFS = "com.google.firebase.installations";
    private static final String KEY_FID = "fid";

    private final Context context;

    private FirebaseInstallations(Context context) {
        this.context = context;
    }

    public static FirebaseInstallations getInstance() {
        return new FirebaseInstallations(FirebaseApp.getInstance().getApplicationContext());
    }

    public Task<String> getId() {
        synchronized (FirebaseInstallations.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String fid = prefs.getString(KEY_FID, "");
            if (fid.isEmpty()) {
                byte[] bytes = new byte[17];
                new SecureRandom().nextBytes(bytes);
                // 22 base64url characters, as installation ids are.
                fid = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)
                        .substring(0, 22);
                prefs.edit().putString(KEY_FID, fid).commit();
            }
            return new Task<>(fid, null);
        }
    }
}
