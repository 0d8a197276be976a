/*
 * Turns push data messages into notifications that open the main activity on the right chat or
 * call. A message is dropped when it targets the chat on screen (voice calls excepted) or when
 * notifications are not permitted. Otherwise an encrypted preview, if the payload carries one, is
 * decrypted for the notification text. The per-chat notification id also keys the PendingIntent
 * and lets setActiveChat cancel a chat's notification.
 */
package ru.zalrirex.simplechat;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class SimpleChatMessagingService extends FirebaseMessagingService {
    static final String CHANNEL_ID = "simplechat_messages";

    /**
     * Uses the chat id's hash, or 0 for a null or empty id. A chat always maps to the same id, so
     * its newest message replaces the older notification.
     */
    static int notificationId(String chatId) {
        return chatId == null || chatId.isEmpty() ? 0 : chatId.hashCode();
    }

    static void cancelChatNotification(Context context, String chatId) {
        if (chatId == null || chatId.isBlank()) return;
        NotificationManagerCompat.from(context).cancel(notificationId(chatId));
    }

    /**
     * Returns early when the channel already exists, so this can run at every start and for every
     * message.
     */
    static void ensureNotificationChannel(Context context) {
        final NotificationManager manager =
            context.getSystemService(NotificationManager.class);
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return;
        final NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Сообщения SimpleChat",
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Новые сообщения и ответы");
        manager.createNotificationChannel(channel);
    }

    @Override
    public void onRegistered(String installationId) {
        SimpleChatFirebase.saveInstallationId(this, installationId);
    }

    @Override
    public void onUnregistered(String installationId) {
        // Clears the stored id only when it is the one being unregistered, so a notice about an
        // older id leaves the current one in place.
        if (installationId.equals(SimpleChatFirebase.installationId(this))) {
            SimpleChatFirebase.saveInstallationId(this, "");
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        final Map<String, String> data = remoteMessage.getData();
        final String chatId = data.getOrDefault("chat_id", "");
        final String eventType = data.getOrDefault("event_type", "");
        final boolean voiceCall = "voice_call".equals(eventType);
        if (
            !voiceCall &&
                SimpleChatFirebase.shouldSuppress(this, chatId)
        ) return;
        // From Android 13, posting requires the runtime permission; without it the message is
        // dropped silently.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
        ) return;
        ensureNotificationChannel(this);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, which receives these extras as
        // a new intent instead of being created again.
        final Intent intent = new Intent(this, MainActivity.class)
            .putExtra("simplechat_chat_id", chatId)
            .putExtra("simplechat_message_id", data.getOrDefault("message_id", ""))
            .putExtra("simplechat_call_id", data.getOrDefault("call_id", ""))
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A call with a call id gets its own notification rather than replacing the chat's message
        // notification.
        final String notificationKey =
            voiceCall ? data.getOrDefault("call_id", chatId) : chatId;
        final int requestCode = notificationId(notificationKey);
        // Using the notification id as the request code, with UPDATE_CURRENT, keeps one
        // PendingIntent per chat or call and refreshes its extras.
        final PendingIntent pending = PendingIntent.getActivity(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        String body = data.getOrDefault("body", "Сообщение");
        // Any failure, including a key id that is not this device's, replaces the body with the
        // generic text, even when the payload also had a plain body.
        try {
            if (!voiceCall && data.containsKey("preview_key_id")) {
                body = PushPreviewCrypto.decrypt(
                    this,
                    data.getOrDefault("preview_key_id", ""),
                    data.getOrDefault("preview_wrapped_key", ""),
                    data.getOrDefault("preview_iv", ""),
                    data.getOrDefault("preview_ciphertext", ""),
                    chatId
                );
            }
        } catch (Exception ignored) {
            body = "Сообщение";
        }
        NotificationCompat.Builder notificationBuilder =
            new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(data.getOrDefault("title", "SimpleChat"))
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(voiceCall ? NotificationCompat.CATEGORY_CALL : NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setContentIntent(pending);
        if (voiceCall) {
            // An unanswered call notification is removed after 60,000 ms, which is one minute.
            notificationBuilder.setTimeoutAfter(60_000);
        }
        NotificationManagerCompat.from(this).notify(requestCode, notificationBuilder.build());
    }
}
