/*
 * Robolectric tests of native push. Bridge tests launch MainActivity through App and wait for the
 * page. They then drive the SimpleChatNativePush bridge, read its JSON state and search the
 * recorded page scripts for the registration callbacks. Notification tests skip the activity: they
 * start SimpleChatMessagingService directly and hand it a RemoteMessage built from a Bundle. They
 * then look the result up in the shadow NotificationManager under the id the service derives from
 * the chat or call id. App.close runs after every test, so launches and recorded state do not
 * carry over between tests.
 */
package ru.zalrirex.simplechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.google.firebase.messaging.RemoteMessage;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * A complete push config; the first test drops the api_key entry by replacing that exact
     * substring, trailing comma included, so the key order and spacing here must stay as they are.
     */
    private static final String CONFIG = "{\"enabled\":true,\"project_id\":\"simplechat\","
            + "\"application_id\":\"1:42:android:7f\",\"api_key\":\"AIzaKey\",\"sender_id\":\"42\"}";
    private static final String[] NOTIFICATIONS = {Manifest.permission.POST_NOTIFICATIONS};
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private NativePushBridge bridge;

    @After
    public void close() {
        App.close();
    }

    /**
     * Launches the activity, waits for the page to load, then takes the bridge registered under
     * its JavaScript name; every bridge call in these tests needs open to have run first.
     */
    private void open() throws Exception {
        activity = App.launch();
        App.loaded(activity);
        bridge = App.bridge(activity, "SimpleChatNativePush");
    }

    private JSONObject state() throws Exception {
        return new JSONObject(bridge.getState());
    }

    /**
     * Builds the exact script expected on registration, with the permission flag as a bare true or
     * false; for example, registered("", false) gives the call with an empty id, this device's id
     * and false.
     */
    private String registered(String fid, boolean permission) {
        return "__simpleChatNativePushRegistered(\"" + fid + "\",\""
                + SimpleChatFirebase.deviceId(app) + "\"," + permission + ")";
    }

    @Test
    public void completeConfigRegistersWhileNotificationsAreAllowed() throws Exception {
        shadowOf(app).grantPermissions(NOTIFICATIONS);
        open();
        // With api_key missing the config is refused: configured stays false and no installation
        // id is created.
        bridge.configure(CONFIG.replace("\"api_key\":\"AIzaKey\",", ""));
        App.idle();
        assertEquals(false, state().getBoolean("configured"));
        assertEquals("", state().getString("installation_id"));

        bridge.configure(CONFIG);
        App.idle();
        JSONObject state = state();
        String fid = state.getString("installation_id");
        // The FirebaseInstallations stub encodes 17 random bytes as base64url and keeps the first
        // 22 characters, so any id it hands out has this length.
        assertEquals(22, fid.length());
        assertTrue(state.getBoolean("configured"));
        assertEquals(SimpleChatFirebase.deviceId(app), state.getString("device_id"));
        assertEquals("RSA", state.getJSONObject("preview_public_key").getString("kty"));
        // The permission was granted before launch, so registration follows configure directly and
        // reports permission true.
        assertTrue(App.scripts().contains(registered(fid, true)));
    }

    @Test
    public void registeringAsksForNotificationsFirst() throws Exception {
        // No permission is granted here, so registering must first request POST_NOTIFICATIONS from
        // the activity.
        open();
        bridge.configure(CONFIG);
        bridge.requestPermissionAndRegister();
        App.idle();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(state().getBoolean("permission_requested"));

        App.answer(activity, 7023, false, NOTIFICATIONS);
        // A refusal is still reported to the page, with an empty id and permission false.
        assertTrue(App.scripts().contains(registered("", false)));

        // Asking again and granting this time yields a 22-character id and a registration script
        // with permission true.
        bridge.requestPermissionAndRegister();
        App.answer(activity, 7023, true, NOTIFICATIONS);
        String fid = state().getString("installation_id");
        assertEquals(22, fid.length());
        assertTrue(App.scripts().contains(registered(fid, true)));
    }

    @Test
    public void unregisteringHandsThePageTheOldId() throws Exception {
        shadowOf(app).grantPermissions(NOTIFICATIONS);
        open();
        bridge.configure(CONFIG);
        App.idle();
        String fid = state().getString("installation_id");
        // Unregistering empties the stored id, yet the script sent to the page still carries the
        // id from before the call.
        bridge.unregister();
        App.idle();
        assertEquals("", state().getString("installation_id"));
        assertTrue(App.scripts().contains("__simpleChatNativePushUnregistered(\"" + fid + "\",\""
                + SimpleChatFirebase.deviceId(app) + "\")"));
    }

    /**
     * Builds the message data from chat_id plus alternating key and value arguments; push("c1",
     * "title", "Анна") gives chat_id=c1 and title=Анна, while an odd count of pairs throws at
     * pairs[index + 1].
     */
    private static Bundle push(String chatId, String... pairs) {
        Bundle data = new Bundle();
        data.putString("chat_id", chatId);
        for (int index = 0; index < pairs.length; index += 2) data.putString(pairs[index], pairs[index + 1]);
        return data;
    }

    /**
     * Each call sets up a fresh service; the lookup uses call_id for voice_call events and chat_id
     * otherwise, and yields null when nothing was posted under that id.
     */
    private Notification deliver(Bundle data) {
        SimpleChatMessagingService service = Robolectric.setupService(SimpleChatMessagingService.class);
        service.onMessageReceived(new RemoteMessage(data));
        String key = "voice_call".equals(data.getString("event_type")) ? data.getString("call_id") : data.getString("chat_id");
        return shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(SimpleChatMessagingService.notificationId(key));
    }

    @Test
    public void pushShowsANotificationThatOpensItsChat() throws Exception {
        shadowOf(app).grantPermissions(NOTIFICATIONS);
        Notification shown = deliver(push("c1", "title", "Анна", "body", "Привет"));
        assertEquals("Анна", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Привет", shown.extras.getString(Notification.EXTRA_TEXT));

        // The intent saved inside the notification's PendingIntent; launching with it must end in
        // openChatFromNotification("c1") once the page has loaded.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        activity = App.launch(tap);
        App.loaded(activity);
        assertTrue(App.scripts().contains("openChatFromNotification(\"c1\")"));
    }

    @Test
    public void pushForTheOpenChatIsSuppressedButNotACall() throws Exception {
        shadowOf(app).grantPermissions(NOTIFICATIONS);
        deliver(push("c1", "body", "раньше"));
        open();
        bridge.setActiveChat("c1");
        App.idle();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The notification shown for c1 before the chat opened is removed once the page marks c1
        // as the active chat.
        assertEquals(0, shadowOf(manager).size());

        // While c1 is active, a new message for it posts nothing, but a voice call in the same
        // chat still notifies, found under its call id v9.
        assertNull(deliver(push("c1", "body", "сейчас")));
        Notification call = deliver(push("c1", "event_type", "voice_call", "call_id", "v9", "body", "Звонок"));
        assertEquals("Звонок", call.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void encryptedPreviewOpensOnlyForItsChat() throws Exception {
        shadowOf(app).grantPermissions(NOTIFICATIONS);
        App.launch();
        JSONObject jwk = PushPreviewCrypto.publicJwk(app);
        // Rebuilds the app's RSA public key from the JWK modulus n and exponent e; BigInteger(1,
        // ...) reads the bytes as unsigned, so a leading high bit does not make the value
        // negative.
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(1, base64Url(jwk.getString("n"))), new BigInteger(1, base64Url(jwk.getString("e")))));
        byte[] aesKey = new byte[32];
        byte[] iv = new byte[12];
        iv[0] = 7;
        // The preview is hybrid: the AES key is wrapped with RSA-OAEP using SHA-1, and the text is
        // sealed with AES-GCM under a 128-bit tag.
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, key);
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, iv));
        // The associated data names chat c1, so the same payload delivered for c2 fails the GCM
        // check and the notification shows a generic text instead of the plain body.
        aes.updateAAD("simplechat-push-preview-v1:c1".getBytes(StandardCharsets.UTF_8));
        String[] preview = {"preview_key_id", PushPreviewCrypto.keyId(app),
                "preview_wrapped_key", base64Url(rsa.doFinal(aesKey)),
                "preview_iv", base64Url(iv),
                "preview_ciphertext", base64Url(aes.doFinal("Секрет".getBytes(StandardCharsets.UTF_8))),
                "body", "открытый текст"};

        assertEquals("Секрет", deliver(push("c1", preview)).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Сообщение", deliver(push("c2", preview)).extras.getString(Notification.EXTRA_TEXT));
    }

    /**
     * URL-safe base64 without padding or line breaks, the form of the JWK fields and the preview
     * fields.
     */
    private static byte[] base64Url(String value) {
        return Base64.decode(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static String base64Url(byte[] value) {
        return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
