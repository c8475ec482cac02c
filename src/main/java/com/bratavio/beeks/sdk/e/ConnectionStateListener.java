package com.bratavio.beeks.sdk.e;

import android.bluetooth.BluetoothGatt;

public interface ConnectionStateListener {
    // Receives the connection state changes of the GATT client.
    void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);
}
