/*
 * Keeps one 128-bit AES key as Base64 in the private preferences file "ska" under the entry "ska",
 * and uses it to turn strings into Base64 ciphertext and back. The constructor creates that key
 * once. On API 18 and later it first tries to wrap the key with a keystore-backed
 * SecretKeyWrapper; otherwise, or when wrapping fails, it stores the raw key bytes. Every encrypt
 * and decrypt call reloads the key through loadSecretKey, which unwraps it when a wrapper exists.
 * When the AES cipher cannot be set up, both directions fall back to dummyCipher.
 */
package com.mimerel.blockchain.mobile.android.uefa.helpers.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import com.mimerel.blockchain.mobile.android.uefa.helpers.AppLogger;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AesStringCipher {
    /**
     * Holds the single Base64 key entry, which loadSecretKey reads again on every encrypt and
     * decrypt call.
     */
    private SharedPreferences preferences;

    /**
     * Null before API 18, or when the wrapper could not be built or failed to wrap a new key; in
     * that case loadSecretKey reads the stored bytes as a plain AES key.
     */
    private SecretKeyWrapper wrapper;

    private Context context;

    public AesStringCipher(final Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("ska",
                Context.MODE_PRIVATE);
        // Runs in the constructor so the key entry is written before any encrypt or decrypt call
        // reads it.
        initSecretKey();
    }

    private void initSecretKey() {
        // The keystore wrapper needs API 18; on older versions wrapper stays null and the key is
        // stored unwrapped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            AppLogger
                    .logVerbose(AesStringCipher.class, "Loading secret key wrapper");
            try {
                wrapper = new SecretKeyWrapper(context,
                        "ska");
            } catch (final Exception e) {
                AppLogger.logWarning(AesStringCipher.class, e,
                        "SecretKeyWrapper creation failed");
                // A failure here only turns wrapping off; construction goes on and the key is
                // stored in clear.
                wrapper = null;
            }
        }

        final String base64EncodedSecretKey = preferences.getString(
                "ska", null);
        // An existing value is kept as is, so the key is created once and reused across runs;
        // nothing records whether it was wrapped.
        if (base64EncodedSecretKey == null) {
            AppLogger.logVerbose(AesStringCipher.class,
                    "The secret key does not exist, so we create it");
            byte[] encodedKey = null;
            try {
                final SecretKey secretKey = generateSecretKey();
                if (wrapper != null) {
                    try {
                        encodedKey = wrapper.wrap(secretKey);
                        AppLogger.logVerbose(AesStringCipher.class,
                                "The secret key has been wrapped");
                    } catch (final GeneralSecurityException e) {
                        AppLogger
                                .logWarning(AesStringCipher.class, e,
                                        "Secret key wrapping failed");
                        // Clearing the wrapper makes the block below store the plain key, and
                        // makes loadSecretKey in this instance read it as plain bytes.
                        wrapper = null;
                    }
                }
                if (wrapper == null) {
                    AppLogger.logVerbose(AesStringCipher.class,
                            "Secret key generated but not wrapped");
                    encodedKey = secretKey.getEncoded();
                }
            } catch (final SecurityException e) {
                AppLogger.logWarning(AesStringCipher.class, e,
                        "Error when creating secret key");
            }
            if (encodedKey == null) {
                // Neither a wrapped nor a plain secret key is available, so a
                // random dummy key is stored in clear instead.
                AppLogger
                        .logInfo(AesStringCipher.class,
                                "Secret key generation failed, we create a dummy key");
                // Sixteen bytes match the 128-bit size generateSecretKey uses, so loadSecretKey
                // can still build an AES SecretKeySpec from them.
                encodedKey = new byte[16];
                final SecureRandom secureRandom = new SecureRandom();
                secureRandom.nextBytes(encodedKey);
            }
            // NO_WRAP keeps the value on one line; loadSecretKey decodes it with the same flag.
            final String base64 = Base64.encodeToString(encodedKey,
                    Base64.NO_WRAP);
            preferences.edit().putString("ska", base64)
                    .apply();
        } else {
            AppLogger.logVerbose(AesStringCipher.class,
                    "A secret key has already been generated");
        }
    }

    /**
     * Returns a fresh random 128-bit AES key; a missing AES algorithm is rethrown as the unchecked
     * SecurityException that initSecretKey catches.
     */
    private SecretKey generateSecretKey() throws SecurityException {
        final SecureRandom secureRandom = new SecureRandom();
        KeyGenerator keyGenerator;
        try {
            keyGenerator = KeyGenerator.getInstance("AES");
        } catch (final NoSuchAlgorithmException e) {
            throw new SecurityException("Error generating secret key", e);
        }
        keyGenerator.init(128, secureRandom);
        return keyGenerator.generateKey();

    }

    /**
     * The key is not cached. With a wrapper, the stored bytes are unwrapped with the keystore
     * private key; if that fails, as for a key stored in clear on a run where wrapping failed, the
     * same bytes are used directly as an AES key.
     */
    private SecretKey loadSecretKey() {
        SecretKey secretKey = null;
        final String base64EncodedSecretKey = preferences.getString(
                "ska", null);
        final byte[] encodedKey = Base64.decode(base64EncodedSecretKey,
                Base64.NO_WRAP);
        if (wrapper != null) {
            try {
                secretKey = wrapper.unwrap(encodedKey);
                AppLogger.logVerbose(AesStringCipher.class,
                        "The secret key has been retrieved and unwrapped");
            } catch (final GeneralSecurityException e) {
                AppLogger.logDebug(AesStringCipher.class, "Error unwraping key");
                secretKey = new SecretKeySpec(encodedKey, "AES");
            }
        } else {
            AppLogger
                    .logVerbose(AesStringCipher.class,
                            "The secret key has been retrieved in clear");
            secretKey = new SecretKeySpec(encodedKey, "AES");
        }
        return secretKey;
    }

    /**
     * Encrypts the UTF-8 bytes of text and returns Base64 without line breaks; a null text throws,
     * since getBytes is called on it. If the cipher cannot be obtained or initialised, the XOR
     * bytes from dummyCipher are encoded instead, and the result does not mark which path produced
     * it.
     */
    public String encrypt(final String text) {
        final SecretKey secretKey = loadSecretKey();
        byte[] encryptedData;
        try {
            // The bare "AES" transformation uses the provider's default mode and padding, so
            // decrypt must request the same string to read this output.
            final Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            encryptedData = cipher.doFinal(text.getBytes("UTF-8"));
            AppLogger
                    .logVerbose(AesStringCipher.class,
                            "The data has been successfully encrypted with the secret key");
        } catch (final GeneralSecurityException e) {
            AppLogger.logError(AesStringCipher.class, e,
                    "The default encryption failed, we use the dummy one");
            encryptedData = dummyCipher(text);
        } catch (final UnsupportedEncodingException e) {
            AppLogger.logError(AesStringCipher.class, e,
                    "The default encryption failed, we use the dummy one");
            encryptedData = dummyCipher(text);
        }
        return Base64.encodeToString(encryptedData, Base64.NO_WRAP);
    }

    // XORs each character with the secret key's bytes read as text.
    public byte[] dummyCipher(final String text) {
        AppLogger.logVerbose(AesStringCipher.class,
                "The data is encrypted/decrypted using the dummy algorithm");
        // The same stored key feeds the XOR. Because XOR is its own inverse, passing the output
        // back through this method, as decrypt does, restores the text.
        final SecretKey secretKey = loadSecretKey();
        String key;
        try {
            key = new String(secretKey.getEncoded(), "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            key = new String(secretKey.getEncoded());
        }
        final StringBuilder toReturn = new StringBuilder();
        // The index wraps with i % key.length(); with a 16-char key string, i = 16 is XORed with
        // key.charAt(0).
        for (int i = 0; i < text.length(); i++) {
            toReturn.append((char) (text.charAt(i) ^ key.charAt(i
                    % key.length())));
        }
        byte[] toReturnBytes;
        try {
            // Chars above 0x7F take two or more UTF-8 bytes, so the output can be longer than
            // text.length().
            toReturnBytes = toReturn.toString().getBytes("UTF-8");
        } catch (final UnsupportedEncodingException e) {
            toReturnBytes = toReturn.toString().getBytes();
        }
        return toReturnBytes;
    }

    /**
     * A null input returns null, so a missing preference reads as null rather than failing. A value
     * that a usable key cannot decrypt (wrong key or corrupted data) reads as null too.
     */
    public String decrypt(final String encryptedDataBase64)
            throws SecurityException {
        String toReturn;
        if (encryptedDataBase64 == null) {
            toReturn = null;
        } else {
            final SecretKey secretKey = loadSecretKey();
            final byte[] encryptedData = Base64.decode(encryptedDataBase64,
                    Base64.NO_WRAP);

            byte[] data;
            try {
                final Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.DECRYPT_MODE, secretKey);
                data = cipher.doFinal(encryptedData);
                AppLogger
                        .logVerbose(AesStringCipher.class,
                                "The data has been successfully decrypted with the secret key");
            } catch (final BadPaddingException | IllegalBlockSizeException e) {
                // Only a key unusable for AES makes encrypt store dummy output, so a failure after
                // init is no dummy value.
                AppLogger.logError(AesStringCipher.class, e, "The decryption failed");
                return null;
            } catch (final GeneralSecurityException e) {
                AppLogger.logError(AesStringCipher.class, e,
                        "The default decryption failed, we use the dummy one");
                try {
                    // Decoding as UTF-8 undoes dummyCipher's final getBytes, and the second XOR
                    // with the same key restores the original chars.
                    data = dummyCipher(new String(encryptedData, "UTF-8"));
                } catch (final UnsupportedEncodingException e1) {
                    data = dummyCipher(new String(encryptedData));
                }
            }
            try {
                // Both the AES path and the dummy path end here, reading the bytes as UTF-8, the
                // charset used when they were written.
                toReturn = new String(data, "UTF-8");
            } catch (final UnsupportedEncodingException e) {
                toReturn = new String(data);
            }
        }
        return toReturn;
    }
}
