/*
 * Static helpers around one cipher setup. encrypt and decrypt each build a fresh Cipher through
 * getCipher with the same key and IV. So either direction works on its own, and calls share no
 * cipher state across threads.
 */
package com.mideno.mideno.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) with the app's fixed key and IV, as Base64 text without line breaks.
 * The result is deterministic, so the same phone number always gives the same text: the server
 * matches friends by these values, and the coin balance is kept in preferences this way.
 */
public class EncryptionUtils {

    /**
     * PKCS5 padding rounds the output up to whole 16-byte blocks: a 10-byte input gives 16 bytes,
     * and a 16-byte input gives 32.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String CHARSET = "UTF-8";
    /**
     * 16 bytes long, so AES runs with a 128-bit key.
     */
    private static final byte[] KEY = {
            0x2a, 0x0E, 0x3B, 0x76, 0x37, 0x15, 0x1b, 0x37, 0x73, 0x7D, 0x3a, 0x11, 0x1A, 0x16, 0x25, 0x01};
    /**
     * CBC needs an IV of exactly one 16-byte block.
     */
    private static final byte[] IV = {
            0x4d, 0x69, 0x64, 0x65, 0x4e, 0x6f, 0x2d, 0x69, 0x76, 0x2d, 0x35, 0x36, 0x37, 0x38, 0x39, 0x30};

    /**
     * Encrypts the UTF-8 bytes of plain. A null argument throws a RuntimeException.
     */
    public static String encrypt(String plain) throws IllegalBlockSizeException, BadPaddingException,
            InvalidAlgorithmParameterException, InvalidKeyException, UnsupportedEncodingException {
        // UTF-8 makes non-ASCII text give the same bytes on every device. A 10-character ASCII
        // number becomes one 16-byte block, which is 24 Base64 characters.
        byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(CHARSET));
        // NO_WRAP keeps the text on one line with no trailing newline, so equal inputs give
        // identical strings to compare.
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /**
     * Reverses encrypt. Text that is not Base64 throws IllegalArgumentException; text that was not
     * made by encrypt throws BadPaddingException or IllegalBlockSizeException.
     */
    public static String decrypt(String encrypted) throws IllegalBlockSizeException, BadPaddingException,
            InvalidAlgorithmParameterException, InvalidKeyException, UnsupportedEncodingException {
        // Decoded with the same flag that encrypt used.
        byte[] decrypted = getCipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
        return new String(decrypted, CHARSET);
    }

    private static Cipher getCipher(int mode) throws InvalidAlgorithmParameterException, InvalidKeyException {
        Cipher cipher;
        try {
            // Wrapped as unchecked, so callers only handle the exceptions that init and doFinal
            // can throw.
            cipher = Cipher.getInstance(TRANSFORMATION);
        } catch (GeneralSecurityException e) {
            // AES/CBC/PKCS5Padding is available on every Android and JVM.
            throw new IllegalStateException(e);
        }
        // init throws InvalidKeyException or InvalidAlgorithmParameterException if the key or IV
        // does not fit AES, which is why both are declared.
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return cipher;
    }
}
