/*
 * Called when a characteristic's value changes on a GATT connection, with the changed
 * characteristic.
 */
package com.bratavio.beeks.sdk.e;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public interface CharacteristicChangeListener {
    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
}
