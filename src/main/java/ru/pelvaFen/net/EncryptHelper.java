package ru.pelvaFen.net;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption of the strings exchanged with the server: the "api" query parameter, the
 * login and subscription bodies and the "Captcha" header. Both sides use this class with the same
 * fixed key, so it is part of the protocol, not a secret.
 * <p>
 * Format: AES-128/CBC/PKCS5 with a random IV; the IV is put in front of the cipher text and the
 * whole is written as URL-safe Base64 without padding or line breaks, so the result can go into a
 * URL unescaped and into an HTTP header.
 */
public class EncryptHelper {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String KEY_SEED = "ru.pelvaFen.api.v1";
    private static final int IV_LENGTH = 16;
    /**
     * Decoding must use the same flags. Without padding, 32 bytes encode to 43 characters, not 44.
     */
    private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static SecretKeySpec sKey;

    /**
     * Encrypts UTF-8 text. Returns null for null input or when the cipher is unavailable.
     */
    public static String encrypt(String text) {
        if (text == null) {
            return null;
        }
        try {
            // A fresh random IV per call, so the same text encrypts differently each time. A
            // 5-byte text gives 16 IV bytes plus 16 cipher bytes, 43 characters in all.
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // The layout is the IV (16 bytes) and then the cipher text; decrypt splits at
            // IV_LENGTH.
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encodeToString(out, BASE64_FLAGS);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reverses {@link #encrypt(String)}. Returns null when the input is null, not Base64, too short
     * or does not decrypt with the shared key.
     */
    public static String decrypt(String encoded) {
        if (encoded == null) {
            return null;
        }
        try {
            // Tolerates the standard alphabet and padding too, in case a proxy rewrote the text
            String normalized = encoded.trim().replace('+', '-').replace('/', '_').replace("=", "");
            byte[] data = Base64.decode(normalized, BASE64_FLAGS);
            // A message needs the IV plus at least one 16-byte block. 16 bytes or fewer return
            // null here, and other bad lengths fail in doFinal.
            if (data.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(Arrays.copyOfRange(data, 0, IV_LENGTH)));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * synchronized so that concurrent first calls build the key only once. The first 16 bytes of
     * the SHA-256 digest give an AES-128 key.
     */
    private static synchronized SecretKeySpec key() throws Exception {
        if (sKey == null) {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes(StandardCharsets.UTF_8));
            sKey = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
        }
        return sKey;
    }
}
