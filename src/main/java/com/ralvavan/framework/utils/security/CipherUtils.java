/*
 * Stores and reads strings in SharedPreferences as Base64 of a fresh random 16-byte IV followed by
 * AES/CBC cipher text. Both methods derive the same key from the preference name, so a value is
 * loaded under the same key string it was stored with.
 */
package com.ralvavan.framework.utils.security;

import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps strings AES-encrypted in SharedPreferences: Base64 of a random IV followed by the AES/CBC cipher text.
 * The key is derived from the preference name, so a value copied under another name does not decrypt.
 */
public class CipherUtils {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String KEY_SALT = "com.ralvavan.framework.utils.security.CipherUtils";
    private static final int IV_LENGTH = 16;

    public static void storeEncyptedSharedPrefString(SharedPreferences.Editor editor, String key, String value)
            throws GeneralSecurityException {
        // A new IV on each store makes equal values encrypt to different text.
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
        byte[] crypted = cipher.doFinal(value.getBytes(UTF8));
        // For example, "abc" (3 bytes) pads to one 16-byte block, so stored is 32 bytes and its
        // Base64 text is 44 characters.
        byte[] stored = Arrays.copyOf(iv, IV_LENGTH + crypted.length);
        System.arraycopy(crypted, 0, stored, IV_LENGTH, crypted.length);
        // This only puts the value in the editor; the caller still has to apply or commit it.
        editor.putString(key, Base64.encodeToString(stored, Base64.NO_WRAP));
    }

    /**
     * @return the decrypted value, or null when the preference is not set
     */
    @Nullable
    public static String loadEncyptedSharedPrefString(SharedPreferences prefs, String key) throws GeneralSecurityException {
        String stored = prefs.getString(key, null);
        if (stored == null) {
            return null;
        }
        byte[] data = Base64.decode(stored, Base64.NO_WRAP);
        // Cipher text is at least one block long, so 16 bytes or fewer cannot hold both an IV and
        // data.
        if (data.length <= IV_LENGTH) {
            throw new GeneralSecurityException("Not an encrypted value: " + key);
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), UTF8);
    }

    private static SecretKeySpec secretKey(String prefName) throws GeneralSecurityException {
        // The first 16 bytes of the SHA-256 digest of the salt, a colon and the preference name
        // form an AES-128 key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((KEY_SALT + ":" + prefName).getBytes(UTF8));
        return new SecretKeySpec(digest, 0, 16, "AES");
    }
}
