/*
 * Sets or queries a beacon melody of any length through a GATT write followed by a read. send
 * pauses the manager and writes 0x14 alone for a query, or 0x14 followed by every melody byte for
 * a set. The write callback reads the reply, and the read callback checks it, broadcasts the
 * result on the label action and unpauses the manager. setMelody and setReading must be called
 * before send, and a set checks the reply only by its header and length.
 */
package com.bratavio.beeks.sdk.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.beacon.BeaconEvent;
import com.bratavio.beeks.sdk.e.CharacteristicReadListener;
import com.bratavio.beeks.sdk.e.CharacteristicWriteListener;
import com.bratavio.beeks.sdk.util.GattCommandThread;

public class MelodyCommand extends GattCommand implements CharacteristicReadListener, CharacteristicWriteListener {


    /**
     * Raw melody bytes placed after the header on a set; their count also fixes the reply length a
     * set expects.
     */
    private byte[] melody;
    private boolean reading = false;

    public MelodyCommand(GattCommandThread gattCommandThread, Context context, String intentName) {
        super(gattCommandThread, context, intentName);
    }

    @Override
    public void send(BluetoothGatt gatt) {

        manager.setPaused(true);

        byte[] payload;
        if (this.reading) {
            payload = new byte[]{0x14};
        } else {
            // Example: a three-byte melody gives a four-byte payload 0x14, m0, m1, m2, with each
            // byte shifted one place right by the loop.
            payload = new byte[melody.length + 1];
            payload[0] = 0x14;
            for (int i = 1; i <= melody.length; i++) {
                payload[i] = this.melody[i - 1];
            }
        }

        manager.setCharacteristicWriteListener(this);
        super.write(payload, gatt);
    }

    public void setMelody(byte[] melody) {
        this.melody = melody;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The read is started only after the write callback, so the reply reflects the finished
        // write.
        manager.setCharacteristicReadListener(this);
        super.read(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        byte[] value = characteristic.getValue();

        // A read checks only the header, while a write also
        // requires the reply length to equal the melody length plus one.
        if (this.matchesResponse(value, reading)) {

            Intent returnIntent = new Intent(label);
            returnIntent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.MELODY);
            returnIntent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", true);
            // Returns the stored melody, which after a query is whatever setMelody last held.
            returnIntent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.MELODY", this.melody);
            returnIntent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", value);
            context.sendBroadcast(returnIntent);
            manager.setPaused(false);
        } else {

            Intent returnIntent = new Intent(label);
            returnIntent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.MELODY);
            returnIntent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", false);
            returnIntent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", value);
            context.sendBroadcast(returnIntent);
            manager.setPaused(false);
        }
    }

    public void setReading(boolean reading) {
        this.reading = reading;
    }

    /**
     * Makes sure the value returned as a response matches the value sent or 0x94 if reading
     */
    public boolean matchesResponse(byte[] value, boolean reading) {
        if (reading) {
            // 0x94 is the command byte 0x14 with its top bit set.
            return value[0] == (byte) 0x94;
        } else {
            // Only the length is compared, not the melody bytes; for example, with a three-byte
            // melody any four-byte reply starting 0x94 passes.
            return value[0] == (byte) 0x94 && (value.length - 1) == this.melody.length;
        }
    }
}
