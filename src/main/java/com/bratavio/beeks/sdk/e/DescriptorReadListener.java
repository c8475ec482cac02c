/*
 * Called when a GATT descriptor read completes, with the descriptor and status.
 */
package com.bratavio.beeks.sdk.e;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

public interface DescriptorReadListener {
    void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);
}
