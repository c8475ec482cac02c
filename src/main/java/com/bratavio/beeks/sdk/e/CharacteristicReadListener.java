/*
 * Called when a characteristic read completes; commands register themselves before each read to
 * get the reply.
 */
package com.bratavio.beeks.sdk.e;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public interface CharacteristicReadListener {
    void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
}
