/*
 * Sends a fixed 18-byte frame (header 0x7a, command 0x03, then the payload) over GATT, reads the
 * characteristic back, and reports success to the manager's connection parameters. When
 * getConnectionParams returns null, nothing is sent and the manager is not paused. setPayload must
 * be called before send.
 */
package com.bratavio.beeks.sdk.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.bratavio.beeks.sdk.e.CharacteristicReadListener;
import com.bratavio.beeks.sdk.e.CharacteristicWriteListener;
import com.bratavio.beeks.sdk.util.GattCommandThread;

public class PayloadWriteCommand extends GattCommand implements CharacteristicReadListener, CharacteristicWriteListener{
    private byte[] payload;

    public PayloadWriteCommand(GattCommandThread manager, Context context, String label) {
        super(manager, context, label);
    }

    @Override
    public void send(BluetoothGatt gatt) {
        if(manager.getConnectionParams()!=null) {
            manager.setPaused(true);
            // Two header bytes leave room for 16 payload bytes. A 10-byte payload fills positions
            // 2 to 11 and leaves 12 to 17 as zero. A payload over 16 bytes throws
            // ArrayIndexOutOfBoundsException, and a null one throws NullPointerException.
            byte[] buffer = new byte[18];
            buffer[0] = 0x7a;//header
            buffer[1] = 0x03;//command

            //copy payload
            for (int i = 0; i < payload.length; i++) {
                buffer[i + 2] = payload[i];
            }
            manager.setCharacteristicWriteListener(this);
            write(buffer, gatt);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            manager.setPaused(false);//don't pause anymore
            if(manager.getConnectionParams()!=null) {
                // Reports true whatever the read status or returned bytes.
                manager.getConnectionParams().handleKeyResult(true);
            }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            manager.setCharacteristicReadListener(this);//receive the read response
            read(gatt);
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }
}
