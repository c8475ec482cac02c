/*
 * Called when a GATT descriptor write completes, with the descriptor and status.
 */
package com.bratavio.beeks.sdk.e;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

public interface DescriptorWriteListener {
    void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);
}
