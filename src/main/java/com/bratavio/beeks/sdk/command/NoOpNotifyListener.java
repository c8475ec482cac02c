/*
 * Implements the characteristic change listener with an empty handler, so any notification it
 * receives is accepted and ignored.
 */
package com.bratavio.beeks.sdk.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.bratavio.beeks.sdk.e.CharacteristicChangeListener;

public class NoOpNotifyListener implements CharacteristicChangeListener {
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

    }
}
