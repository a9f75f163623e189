// Stand-in for the Play licensing library's AESObfuscator, which no registry here serves.
package com.google.android.vending.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Obfuscates stored values with AES under a key derived from the salt, the application id and the
 * device id. Each value is bound to the name it is stored under, so text made for another name,
 * device, application or salt does not unobfuscate.
 */
public class AESObfuscator {
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private final SecretKeySpec mKey;
    private final SecureRandom mRandom = new SecureRandom();

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            digest.update((applicationId + "\n" + deviceId).getBytes(StandardCharsets.UTF_8));
            // Key derivation is a single SHA-256 here, not the library's PBKDF2, so text does not
            // carry over between the two.
            mKey = new SecretKeySpec(Arrays.copyOf(digest.digest(), 16), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String obfuscate(String original, String key) {
        if (original == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            mRandom.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal((key + "\n" + original).getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String unobfuscate(String obfuscated, String key) throws ValidationException {
        if (obfuscated == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(obfuscated, Base64.NO_WRAP);
            if (in.length <= IV_LENGTH) {
                throw new ValidationException("Too short: " + obfuscated);
            }
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(in, 0, IV_LENGTH));
            String plain = new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
            String header = key + "\n";
            if (!plain.startsWith(header)) {
                throw new ValidationException("Not made for " + key);
            }
            return plain.substring(header.length());
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new ValidationException(e.getMessage());
        }
    }
}
