/*
 * Holds two public four-byte arrays; final fixes the references, not their contents.
 */
package com.bratavio.beeks.sdk.beacon;

public class Keys
{
    public static final byte[] keyA = {0x00, 0x00, 0x00, 0x00};
    public static final byte[] keyB = {0x00, 0x00, 0x00, 0x00};
}
