/*
 * Sets up Firebase from a configuration delivered at runtime and keeps push-related state in two
 * preference files. configure validates and persists the config, and initializeStored replays it
 * at process start; both go through initialize. The state file holds a device id, the messaging
 * installation id, the active chat and the app's visibility. The messaging service reads the chat
 * and visibility values to decide whether to show a notification.
 */
package ru.zalrirex.simplechat;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.util.UUID;

import org.json.JSONObject;

final class SimpleChatFirebase {
    static final String CONFIG_PREFS = "simplechat_firebase";
    static final String STATE_PREFS = "simplechat_push_state";

    private static final String KEY_CONFIG = "config";
    private static final String KEY_ACTIVE_CHAT = "active_chat";
    private static final String KEY_VISIBLE = "app_visible";
    private static final String KEY_PERMISSION_REQUESTED = "permission_requested";

    private SimpleChatFirebase() {}

    static synchronized boolean configure(
        Context context,
        String rawConfig
    ) {
        try {
            final JSONObject config = new JSONObject(rawConfig);
            // A config must set "enabled" to true and carry all four fields non-blank. A rejected
            // config is not stored, and any earlier stored config stays in place.
            if (!config.optBoolean("enabled", false)) return false;
            if (
                config.optString("project_id", "").trim().isEmpty() ||
                config.optString("application_id", "").trim().isEmpty() ||
                config.optString("api_key", "").trim().isEmpty() ||
                config.optString("sender_id", "").trim().isEmpty()
            ) return false;
            context.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_CONFIG, config.toString())
                .apply();
            // The config is saved before initializing, so a config that fails to initialize is
            // still replayed on the next start.
            return initialize(context, config);
        } catch (Exception ignored) {
            return false;
        }
    }

    static synchronized boolean initializeStored(Context context) {
        final String raw = context
            .getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE)
            .getString(KEY_CONFIG, "");
        if (raw.isEmpty()) return false;
        try {
            return initialize(context, new JSONObject(raw));
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean initialize(
        Context context,
        JSONObject config
    ) {
        try {
            // Any existing Firebase app counts as success, so a newly stored config takes effect
            // only at a later process start, when no app exists yet.
            return !FirebaseApp.getApps(context).isEmpty() ||
                FirebaseApp.initializeApp(
                    context.getApplicationContext(),
                    new FirebaseOptions.Builder()
                        .setProjectId(config.getString("project_id"))
                        .setApplicationId(config.getString("application_id"))
                        .setApiKey(config.getString("api_key"))
                        .setGcmSenderId(config.getString("sender_id"))
                        .build()
                ) != null;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Created on first use as a random UUID with the dashes removed, giving 32 hex characters, and
     * reused after that. The push preview key id is built from it.
     */
    static String deviceId(Context context) {
        final SharedPreferences prefs =
            context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE);
        final String value = prefs.getString("device_id", "");
        if (!value.isEmpty()) return value;
        final String newValue = UUID.randomUUID().toString().replace("-", "");
        prefs.edit().putString("device_id", newValue).apply();
        return newValue;
    }

    static void saveInstallationId(Context context, String value) {
        context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString("installation_id", value == null ? "" : value)
            .apply();
    }

    static String installationId(Context context) {
        return context
            .getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE)
            .getString("installation_id", "");
    }

    static void setActiveChat(Context context, String chatId) {
        context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ACTIVE_CHAT, chatId == null ? "" : chatId)
            .apply();
        // Also dismisses any notification already shown for the chat that just became active.
        SimpleChatMessagingService.cancelChatNotification(context, chatId);
    }

    static void setAppVisible(Context context, boolean visible) {
        context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_VISIBLE, visible)
            .apply();
    }

    /**
     * Suppresses only when the app is visible and the message's non-empty chat is the active one.
     * The active chat stays stored after the app hides, so the visibility flag is what gates
     * suppression.
     */
    static boolean shouldSuppress(Context context, String chatId) {
        final SharedPreferences prefs =
            context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_VISIBLE, false) &&
            !chatId.isEmpty() &&
            chatId.equals(prefs.getString(KEY_ACTIVE_CHAT, ""));
    }

    /**
     * A one-way flag: nothing in this class resets it.
     */
    static void markPermissionRequested(Context context) {
        context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_PERMISSION_REQUESTED, true)
            .apply();
    }

    static boolean permissionRequested(Context context) {
        return context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_PERMISSION_REQUESTED, false);
    }
}
