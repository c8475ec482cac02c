/*
 * Sends a two-byte parameter write, header 0x1E followed by paramValue, and clears the manager's
 * pause as soon as the write callback fires.
 */
package com.bratavio.beeks.sdk.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.bratavio.beeks.sdk.e.CharacteristicWriteListener;
import com.bratavio.beeks.sdk.util.GattCommandThread;

/*
 * Writes a one-byte parameter; no response is read.
 */

public class ParamCommand extends GattCommand implements CharacteristicWriteListener {


    private byte paramValue;

    public ParamCommand(GattCommandThread manager, Context context, String label) {
        super(manager, context, label);
    }

    @Override
    public void send(BluetoothGatt gatt) {
        manager.setPaused(true);
        byte[] data = new byte[2];
        data[0] = 0x1E;
        data[1] = this.paramValue;
        manager.setCharacteristicWriteListener(this);
        super.write(data, gatt);
    }


    public void setParamValue(byte paramValue) {
        this.paramValue = paramValue;
    }


    /**
     * Clears the pause set in send whatever the write status, since no read listener is registered
     * for a reply.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        manager.setPaused(false);
    }
}
