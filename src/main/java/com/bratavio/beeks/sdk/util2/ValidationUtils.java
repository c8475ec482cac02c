/*
 * Checks single bytes or lengths against fixed allowed values. Besides returning false, each
 * failed check broadcasts an invalid-Bluetooth-device event.
 */
package com.bratavio.beeks.sdk.util2;

public class ValidationUtils {

    public static boolean isValidCommand(byte cmd) {
        boolean b = containsByte(new byte[]{1, 2, 3}, cmd);
        if (!b) IntentBroadcaster.sendInvalidBluetoothDevice();
        return b;
    }

    public static boolean isValidFlag(byte flag) {
        boolean b = containsByte(new byte[]{0, 1}, flag);
        if (!b) IntentBroadcaster.sendInvalidBluetoothDevice();
        return b;
    }

    public static boolean isValidSync(byte sync) {
        // The cast turns 0xAA into the signed byte -86, so it compares equal to a byte argument
        // holding that bit pattern.
        boolean b = containsByte(new byte[]{0x55, (byte) 0xAA}, sync);
        if (!b) IntentBroadcaster.sendInvalidBluetoothDevice();
        return b;
    }

    public static boolean isValidSequence(byte sequence) {
        // Only 0 through 8 pass; any other value, including any negative byte, fails.
        boolean b = containsByte(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8}, sequence);
        if (!b) IntentBroadcaster.sendInvalidBluetoothDevice();
        return b;
    }

    public static boolean isNonNegative(int length){
        boolean b = length >= 0;
        if (!b) IntentBroadcaster.sendInvalidBluetoothDevice();
        return b;
    }

    public static boolean isValidKind(byte[] value) {
        boolean b = passes(3, value);
        if (!b) IntentBroadcaster.sendInvalidBluetoothDevice();
        return b;
    }

    /**
     * Linear scan that keeps going after a match; the order of lookAt and any duplicates in it
     * make no difference.
     */
    private static boolean containsByte(byte[] lookAt, byte item) {
        boolean contains = false;

        for (byte check : lookAt) {
            if (check == item)
                contains = true;
        }

        return contains;
    }

    private static boolean passes(int testNumber, byte[] arr) {
        return true;
    }

}
