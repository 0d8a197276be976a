/*
 * Lets the server encrypt notification previews that only this device can read. An RSA key pair is
 * kept in the Android keystore: publicJwk exports its public half as a JWK, and keyId names it
 * after the device id. Senders wrap a fresh AES key with that public key. decrypt unwraps the AES
 * key, then opens the AES-GCM ciphertext bound to the chat id. Every public entry point calls
 * ensureKey first, so the order of calls does not matter.
 */
package ru.zalrirex.simplechat;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class PushPreviewCrypto {
    /**
     * Generation, export and decryption all use this alias, so changing it creates a new key and
     * previews sealed for the old public key stop opening.
     */
    private static final String KEY_ALIAS = "simplechat_push_preview_v2";
    private static final String KEY_ID_SUFFIX = "_p2";

    private PushPreviewCrypto() {}

    private static KeyStore keyStore() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        return store;
    }

    /**
     * Synchronized so that concurrent first callers cannot both generate a pair. The keystore
     * keeps the pair across restarts, so later calls return at the alias check. The private key
     * may only decrypt, with OAEP padding.
     */
    private static synchronized void ensureKey() throws Exception {
        if (keyStore().containsAlias(KEY_ALIAS)) return;
        final KeyPairGenerator generator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_RSA,
            "AndroidKeyStore"
        );
        generator.initialize(new KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_DECRYPT
        )
            .setKeySize(2048)
            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
            .build());
        generator.generateKeyPair();
    }

    /**
     * Returns the device id plus the suffix, or an empty string if the key cannot be created.
     */
    static String keyId(Context context) {
        try {
            ensureKey();
            return SimpleChatFirebase.deviceId(context) + KEY_ID_SUFFIX;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * In JWK, "RSA-OAEP" means OAEP with SHA-1, matching the parameters decrypt uses. Returns null
     * on any failure.
     */
    static JSONObject publicJwk(Context context) {
        try {
            ensureKey();
            final RSAPublicKey key = (RSAPublicKey) keyStore()
                .getCertificate(KEY_ALIAS)
                .getPublicKey();
            return new JSONObject()
                .put("kty", "RSA")
                .put("n", base64Url(unsigned(key.getModulus())))
                .put("e", base64Url(unsigned(key.getPublicExponent())))
                .put("alg", "RSA-OAEP")
                .put("ext", true)
                .put("key_ops", new JSONArray().put("encrypt"));
        } catch (Exception ignored) {
            return null;
        }
    }

    static String decrypt(
        Context context,
        String keyId,
        String wrappedKey,
        String iv,
        String ciphertext,
        String chatId
    ) throws Exception {
        // A payload addressed to any other key id fails here, before any decryption is attempted.
        if (!keyId(context).equals(keyId)) {
            throw new IllegalArgumentException("Unknown push preview key");
        }
        final PrivateKey privateKey =
            (PrivateKey) keyStore().getKey(KEY_ALIAS, null);
        final Cipher rsa = Cipher.getInstance(
            "RSA/ECB/OAEPPadding"
        );
        final OAEPParameterSpec oaep = new OAEPParameterSpec(
            "SHA-1",
            "MGF1",
            MGF1ParameterSpec.SHA1,
            PSource.PSpecified.DEFAULT
        );
        rsa.init(Cipher.DECRYPT_MODE, privateKey, oaep);
        final byte[] rawKey = rsa.doFinal(base64UrlDecode(wrappedKey));
        final SecretKey aesKey = new SecretKeySpec(rawKey, "AES");
        final Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(
            Cipher.DECRYPT_MODE,
            aesKey,
            new GCMParameterSpec(128, base64UrlDecode(iv))
        );
        // The chat id is authenticated data: a ciphertext sealed for chat "a" fails the GCM tag
        // check when it is opened with chat "b", and doFinal throws.
        aes.updateAAD(
            ("simplechat-push-preview-v1:" + chatId)
                .getBytes(StandardCharsets.UTF_8)
        );
        return new String(
            aes.doFinal(base64UrlDecode(ciphertext)),
            StandardCharsets.UTF_8
        );
    }

    /**
     * toByteArray is two's complement, so a value whose top bit is set gains a leading zero byte,
     * while JWK wants unsigned big-endian. For example, 255 gives {0x00, 0xFF} and becomes {0xFF};
     * a lone zero byte is kept.
     */
    private static byte[] unsigned(BigInteger value) {
        final byte[] bytes = value.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) {
            final byte[] next = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, next, 0, next.length);
            return next;
        }
        return bytes;
    }

    /**
     * JWK fields use unpadded URL-safe Base64 on one line, and base64UrlDecode mirrors these
     * flags.
     */
    private static String base64Url(byte[] value) {
        return Base64.encodeToString(
            value,
            Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP
        );
    }

    private static byte[] base64UrlDecode(String value) {
        return Base64.decode(
            value,
            Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP
        );
    }
}
