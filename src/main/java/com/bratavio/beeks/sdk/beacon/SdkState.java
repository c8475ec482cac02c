/*
 * Static fields shared by every caller in the process: a counter and one CcmCipher.
 */
package com.bratavio.beeks.sdk.beacon;

import com.bratavio.beeks.sdk.util2.CcmCipher;

public class SdkState
{
     public static int refCount = 0;
     public static CcmCipher session;
}
