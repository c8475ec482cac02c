/*
 * Static helpers for hex display, single-block AES encryption and passphrase key derivation.
 */
package com.bratavio.beeks.sdk.util2;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    /**
     * Puts space between bytes but not after the last one: {0x0A, 0xFF} with ":" gives "0A:FF". A
     * length of zero or less gives an empty string.
     */
    public static String toHexString(byte[] b, int offset, int length, String space) {
        if (length <= 0)
            return "";
        StringBuffer sb = new StringBuffer("");
        int i;
        for (i = offset; i < offset + length - 1; i++) {
            sb.append(String.format("%02X" + space, b[i]));

        }
        sb.append((String.format("%02X", b[i])));
        return sb.toString();
    }

    /**
     * Encrypts one 16-byte block with AES in ECB mode without padding, using only the first 16 key
     * bytes. On any exception it returns false and leaves dataOut unchanged. The input is copied
     * first, so dataOut may be the same array as dataIn.
     */
    public static boolean aesEncryptBlock(byte[] dataIn, int offsetIn, byte[] dataOut, int offsetOut, byte[] key) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            SecretKeySpec k =
                    new SecretKeySpec(Arrays.copyOfRange(key, 0, 16), "AES");
            c.init(Cipher.ENCRYPT_MODE, k);

            byte[] output = c.doFinal(Arrays.copyOfRange(dataIn, offsetIn, offsetIn + 16));
            System.arraycopy(output, 0, dataOut, offsetOut, 16);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same single-block encryption, but returns a new 16-byte array, or null on failure.
     */
    public static byte[] aesEncrypt(byte[] dataIn, int offsetIn, byte[] key) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            SecretKeySpec k =
                    new SecretKeySpec(Arrays.copyOfRange(key, 0, 16), "AES");
            c.init(Cipher.ENCRYPT_MODE, k);

            byte[] dataOut = c.doFinal(Arrays.copyOfRange(dataIn, offsetIn, offsetIn + 16));
            return dataOut;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * PBKDF2 with HMAC-SHA1, using appId as salt, 1000 iterations and 256 bits of output; only the
     * first 16 bytes are returned.
     */
    public static byte[] deriveKey(char[] passphrase, byte[] appId) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // take hashed passphrase
        byte[] dataOut =
                SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                        .generateSecret(
                                new PBEKeySpec(passphrase, appId, 1000, 256)
                        ).getEncoded();
        // derive the first half
        return Arrays.copyOfRange(dataOut, 0, 16);
    }


    /**
     * Subtracting 128 flips the top bit in byte arithmetic, so header 0x05 expects a first data
     * byte of 0x85. Null or empty data gives false.
     */
    public static boolean checkHeader(byte header, byte[] data) {
        return data != null && data.length > 0 && data[0] == (byte) (header - (1 << 7));
    }
}
