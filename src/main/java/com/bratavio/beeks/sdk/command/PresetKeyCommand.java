/*
 * Writes a fixed six-byte buffer, 0x7A 0x01 followed by one of two preset keys, reads the
 * acknowledgment back and reports the outcome to the manager's connection params instead of
 * broadcasting. send does nothing when no connection params exist. Otherwise it pauses the manager
 * and registers this object for the write, and the write callback starts the read. The read
 * callback unpauses the manager and passes the outcome, with the reading flag, to handleOutcome.
 */
package com.bratavio.beeks.sdk.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.bratavio.beeks.sdk.beacon.Keys;
import com.bratavio.beeks.sdk.e.CharacteristicReadListener;
import com.bratavio.beeks.sdk.e.CharacteristicWriteListener;
import com.bratavio.beeks.sdk.util.GattCommandThread;

public class PresetKeyCommand extends GattCommand implements CharacteristicReadListener, CharacteristicWriteListener {
    private boolean reading = false;
    /**
     * Set by selectPayload to key A or key B; it is null until then, so selectPayload must run
     * before send.
     */
    private byte[] payload;

    public PresetKeyCommand(GattCommandThread gattCommandThread, Context context, String intentName) {
        super(gattCommandThread, context, intentName);
    }

    @Override
    public void send(BluetoothGatt gatt) {
        // Returns before pausing, so without connection params the manager stays unpaused and no
        // listener is registered.
        if (null == manager.getConnectionParams()) {
            return;
        }

        manager.setPaused(true);

        // Header in bytes 0 and 1, key bytes from index 2 on; a key shorter than four bytes leaves
        // the remaining bytes zero.
        byte[] buffer = new byte[6];
        buffer[0] = 0x7A;
        buffer[1] = 0x01;
        for (int i = 0; i < payload.length; i++) {
            buffer[i + 2] = payload[i];
        }
        manager.setCharacteristicWriteListener(this);
        super.write(buffer, gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = decode(characteristic);
        boolean written = status == BluetoothGatt.GATT_SUCCESS && value != null && value.length > 1
                && value[0] == (byte) 0xFA && value[1] == 0x01;

        // Unpaused before the outcome is handed on, whether or not the acknowledgment matched.
        manager.setPaused(false);
        // Success is a successful read of the acknowledgment 0xFA 0x01. reading only sets the
        // second argument, since send writes the same buffer either way.
        if (null != manager.getConnectionParams()) {
            manager.getConnectionParams().handleOutcome(written, this.reading);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        manager.setCharacteristicReadListener(this);
        super.read(gatt);
    }

    public void selectPayload(boolean selectA) {
        if (selectA) {
            this.payload = Keys.keyA;
        } else {
            this.payload = Keys.keyB;
        }
    }

    public void setReading(boolean reading) {
        this.reading = reading;
    }

}
