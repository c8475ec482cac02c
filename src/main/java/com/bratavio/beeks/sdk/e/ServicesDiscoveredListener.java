/*
 * Called once GATT service discovery finishes, with the discovery status.
 */
package com.bratavio.beeks.sdk.e;

import android.bluetooth.BluetoothGatt;

public interface ServicesDiscoveredListener {
    void onServicesDiscovered(BluetoothGatt gatt, int status);
}
