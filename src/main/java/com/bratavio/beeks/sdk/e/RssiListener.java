package com.bratavio.beeks.sdk.e;

import android.bluetooth.BluetoothGatt;

public interface RssiListener {
    // Receives the connection state changes of the GATT client.
    void onReadRemoteRssi(BluetoothGatt gatt, int status, int newState);
}
