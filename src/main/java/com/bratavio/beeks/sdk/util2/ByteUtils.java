/*
 * Big-endian conversions between numbers and byte arrays.
 */
package com.bratavio.beeks.sdk.util2;

import java.nio.ByteBuffer;

public class ByteUtils {
    /**
     * Keeps the low 32 bits in big-endian order, so 0x102030405L gives {02, 03, 04, 05}.
     */
    public static byte[] lowFourBytes(Long value) {
        byte[] allBytes = ByteBuffer.allocate(8).putLong(value).array();
        return new byte[]{allBytes[4], allBytes[5], allBytes[6], allBytes[7]};
    }

    public static int readInt(byte[] arr, int offset) {
        int value = 0;
        // Stops at the array end, so fewer than four bytes give a smaller value: {0x01, 0x02}
        // reads as 0x0102.
        for (int i = 0; i < 4 && i + offset < arr.length; i++) {
            value = (value << 8) | (arr[i + offset] & 0xFF);
        }
        return value;
    }

    public static long readBigEndianLong(byte[] arr, int offset) {
        long value = 0;
        for (int i = offset; i < offset + 8 && i < arr.length; i++) {
            value = (value << 8) + (arr[i] & 0xFF);
        }
        return value;
    }
}
