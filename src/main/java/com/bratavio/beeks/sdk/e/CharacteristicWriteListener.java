/*
 * Called when a characteristic write completes; commands use it to start reading the reply.
 */
package com.bratavio.beeks.sdk.e;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public interface CharacteristicWriteListener {
    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
}
