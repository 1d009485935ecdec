package com.ralvavan.dp.connection.utils;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The sealed envelope of the connection protocol, used the same way by the app and by the server.<br>
 * <br>
 * Wire format. Both sides hold the certificate's serverKey and applicationKey; D = SHA-256(UTF-8(serverKey + "\n" +
 * applicationKey)), its first 16 bytes are the sealing key, its last 16 bytes the HMAC key. Each message gets a fresh
 * AES-128 key K and a fresh 16 byte IV. All binary values are Base64 URL-safe, without padding ("b64"):
 * <ul>
 * <li>crypt = b64(IV || AES/CBC/PKCS5Padding(K, IV, UTF-8(json))): the encrypted payload,</li>
 * <li>envKey = b64(AES/ECB/NoPadding(sealing key, K)): the envelope key, sealed with the certificate's keys,</li>
 * <li>crypted = b64(HMAC-SHA256(HMAC key, crypt + "." + envKey)): the seal over both.</li>
 * </ul>
 * The three values form the data dictionary {"crypt": crypt, "seal": {"crypted": crypted, "envKey": envKey}}.
 * {@link #encodedDataWithString(String)} returns b64(UTF-8(that dictionary as JSON)), URL-safe as is: the request's
 * "data" parameter. A response carries the dictionary itself under "data";
 * {@link #stringWithDataDictionary(String, String, String)} checks the seal and returns the json.
 */
public class DPConnect
{
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int KEY_LENGTH = 16;

    private final SecretKeySpec _sealingKey;
    private final SecretKeySpec _macKey;
    private final SecureRandom _random;

    public DPConnect(String serverKey, String applicationKey)
    {
        byte[] digest;
        try
        {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            digest = sha256.digest((serverKey + "\n" + applicationKey).getBytes(UTF8));
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
        _sealingKey = new SecretKeySpec(Arrays.copyOfRange(digest, 0, KEY_LENGTH), "AES");
        _macKey = new SecretKeySpec(Arrays.copyOfRange(digest, digest.length - KEY_LENGTH, digest.length), "HmacSHA256");
        _random = new SecureRandom();
    }

    /**
     * Seals the given json string.
     *
     * @return the data dictionary, as Base64 URL-safe JSON (see the class comment)
     */
    public String encodedDataWithString(String json)
    {
        try
        {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(KEY_LENGTH * 8, _random);
            SecretKey key = generator.generateKey();

            byte[] iv = new byte[KEY_LENGTH];
            _random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(json.getBytes(UTF8));
            byte[] payload = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, payload, 0, iv.length);
            System.arraycopy(encrypted, 0, payload, iv.length, encrypted.length);

            Cipher sealer = Cipher.getInstance("AES/ECB/NoPadding");
            sealer.init(Cipher.ENCRYPT_MODE, _sealingKey);
            String envKey = encode(sealer.doFinal(key.getEncoded()));

            String crypt = encode(payload);
            String dictionary = "{\"crypt\":\"" + crypt + "\",\"seal\":{\"crypted\":\"" + seal(crypt, envKey)
                    + "\",\"envKey\":\"" + envKey + "\"}}";
            return encode(dictionary.getBytes(UTF8));
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens a sealed envelope.
     *
     * @return the json string it holds
     * @throws IllegalArgumentException when the seal doesn't match or the values can't be decrypted
     */
    public String stringWithDataDictionary(String crypt, String crypted, String envKey)
    {
        try
        {
            if (!MessageDigest.isEqual(seal(crypt, envKey).getBytes(UTF8), String.valueOf(crypted).getBytes(UTF8)))
            {
                throw new IllegalArgumentException("Broken seal");
            }

            Cipher opener = Cipher.getInstance("AES/ECB/NoPadding");
            opener.init(Cipher.DECRYPT_MODE, _sealingKey);
            SecretKeySpec key = new SecretKeySpec(opener.doFinal(decode(envKey)), "AES");

            byte[] payload = decode(crypt);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(payload, 0, KEY_LENGTH));
            return new String(cipher.doFinal(payload, KEY_LENGTH, payload.length - KEY_LENGTH), UTF8);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalArgumentException("Undecodable data", e);
        }
    }

    private String seal(String crypt, String envKey) throws GeneralSecurityException
    {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(_macKey);
        return encode(mac.doFinal((crypt + "." + envKey).getBytes(UTF8)));
    }

    private static String encode(byte[] bytes)
    {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] decode(String value)
    {
        return Base64.getUrlDecoder().decode(value);
    }
}
