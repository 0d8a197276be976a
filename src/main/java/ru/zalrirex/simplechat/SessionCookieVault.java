/*
 * Keeps the WebView session cookie alive by saving an encrypted copy of it. capture reads the
 * chat_session cookie for the app URL, seals it with an AES-GCM keystore key, and stores the
 * ciphertext and IV in private preferences. restore writes the cookie back only when the cookie
 * manager lacks it, and clear removes both the cookie and the stored copy. All three methods lock
 * on the class, so a capture cannot interleave with a restore or a clear.
 */
package ru.zalrirex.simplechat;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.webkit.CookieManager;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SessionCookieVault {
    private static final String APP_URL = "https://chat.example/";
    private static final String COOKIE_NAME = "chat_session";
    private static final String PREFS = "simplechat_session_vault";
    private static final String KEY_ALIAS = "simplechat_session_cookie_v1";
    private static final String KEY_CIPHERTEXT = "ciphertext";
    private static final String KEY_IV = "iv";
    /**
     * 10 × 365 × 24 × 60 × 60 = 315,360,000 seconds, used as the restored cookie's Max-Age; leap
     * days are not counted.
     */
    private static final long TEN_YEARS_SECONDS = 10L * 365L * 24L * 60L * 60L;

    private SessionCookieVault() {}

    static synchronized void capture(Context context) {
        final String token = cookieToken(CookieManager.getInstance().getCookie(APP_URL));
        // With no cookie there is nothing to save, and the earlier copy is left as it is rather
        // than erased.
        if (token.isEmpty()) return;
        try {
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the keystore chooses a fresh random one, which getIV reads back
            // for storage.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey());
            // The cookie name is authenticated data. restore must supply the same bytes, or the
            // tag check fails.
            cipher.updateAAD(COOKIE_NAME.getBytes(StandardCharsets.UTF_8));
            final byte[] encrypted = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_CIPHERTEXT, encode(encrypted))
                .putString(KEY_IV, encode(cipher.getIV()))
                .apply();
        } catch (Exception ignored) {
            // Saving is best-effort; on failure the stored copy stays unchanged.
        }
    }

    static synchronized boolean restore(Context context) {
        // A cookie that is already present wins: the stored copy is neither read nor used to
        // overwrite it.
        if (!cookieToken(CookieManager.getInstance().getCookie(APP_URL)).isEmpty()) {
            return true;
        }
        final SharedPreferences prefs =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        final String encrypted = prefs.getString(KEY_CIPHERTEXT, "");
        final String iv = prefs.getString(KEY_IV, "");
        // Both values are needed. If either is missing, as after clear, there is nothing to
        // restore.
        if (encrypted.isEmpty() || iv.isEmpty()) return false;
        try {
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(
                Cipher.DECRYPT_MODE,
                secretKey(),
                new GCMParameterSpec(128, decode(iv))
            );
            cipher.updateAAD(COOKIE_NAME.getBytes(StandardCharsets.UTF_8));
            final String token = new String(
                cipher.doFinal(decode(encrypted)),
                StandardCharsets.UTF_8
            );
            if (token.isEmpty()) return false;
            final CookieManager manager = CookieManager.getInstance();
            manager.setAcceptCookie(true);
            manager.setCookie(
                APP_URL,
                COOKIE_NAME + "=" + token +
                    "; Path=/; Secure; HttpOnly; SameSite=Lax; Max-Age=" +
                    TEN_YEARS_SECONDS
            );
            // flush writes the cookie to persistent storage, so it survives the process being
            // killed.
            manager.flush();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    static synchronized void clear(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply();
        final CookieManager manager = CookieManager.getInstance();
        // Max-Age=0 expires the cookie at once, so a later restore finds neither a cookie nor a
        // stored copy and returns false.
        manager.setCookie(
            APP_URL,
            COOKIE_NAME + "=; Path=/; Secure; HttpOnly; SameSite=Lax; Max-Age=0"
        );
        manager.flush();
    }

    /**
     * Reuses the existing alias; otherwise creates a 256-bit AES key restricted to GCM with no
     * padding.
     */
    private static SecretKey secretKey() throws Exception {
        final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) {
            return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        }
        final KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        );
        generator.init(new KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        return generator.generateKey();
    }

    /**
     * Picks the value out of a "name=value; name=value" header by matching the exact name followed
     * by "=". For example, "theme=dark; chat_session=abc" yields "abc", and a null header, a blank
     * header or a header without the cookie yields an empty string.
     */
    private static String cookieToken(String header) {
        if (header == null || header.isBlank()) return "";
        for (String part : header.split(";")) {
            final String clean = part.trim();
            if (clean.startsWith(COOKIE_NAME + "=")) {
                return clean.substring(COOKIE_NAME.length() + 1).trim();
            }
        }
        return "";
    }

    /**
     * Standard Base64 on one line; decode must use the same flags.
     */
    private static String encode(byte[] value) {
        return Base64.encodeToString(value, Base64.NO_WRAP);
    }

    private static byte[] decode(String value) {
        return Base64.decode(value, Base64.NO_WRAP);
    }
}
