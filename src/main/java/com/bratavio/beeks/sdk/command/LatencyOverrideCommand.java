/*
 * Sets or queries a one-byte override level on a beacon through a GATT write followed by a read.
 * send pauses the shared manager, registers this object as the write listener and writes 0x05
 * alone for a query, or 0x05 plus the level for a set. The write callback hands over to the read
 * path, and the read callback checks the reply, broadcasts the outcome on the label action and
 * unpauses the manager. setLevel and setReading must be called before send, and reading must stay
 * unchanged until the reply is handled.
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

public class LatencyOverrideCommand extends GattCommand implements CharacteristicReadListener, CharacteristicWriteListener {


    /**
     * Second byte of a set payload, and the value expected back in reply byte 1.
     */
    private byte level;
    private boolean reading = false;

    public LatencyOverrideCommand(GattCommandThread gattCommandThread, Context context, String intentName) {
        super(gattCommandThread, context, intentName);
    }

    @Override
    public void send(BluetoothGatt gatt) {

        // Released in onCharacteristicRead on both the success and the failure branch.
        manager.setPaused(true);

        byte[] payload;
        if (this.reading) {
            payload = new byte[]{0x05};
        } else {
            payload = new byte[]{0x05, this.level};
        }

        manager.setCharacteristicWriteListener(this);
        super.write(payload, gatt);
    }

    public void setLevel(byte level) {
        this.level = level;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // This object becomes the read listener before reading, so the reply lands in
        // onCharacteristicRead below.
        manager.setCharacteristicReadListener(this);
        super.read(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        byte[] value = characteristic.getValue();

        // A read needs only the header, while a write also
        // needs value[1] to equal level.
        if (this.matchesResponse(value, reading)) {

            Intent returnIntent = new Intent(label);
            returnIntent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.LATENCY_OVERRIDE);
            returnIntent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", true);
            // No level extra is added; on a successful set the level is reply byte 1 of
            // RETURNING_VALUE.
            returnIntent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", value);
            context.sendBroadcast(returnIntent);
            manager.setPaused(false);
        } else {

            Intent returnIntent = new Intent(label);
            returnIntent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.LATENCY_OVERRIDE);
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
     * Makes sure the value returned as a response matches the value sent or 0x85 if reading
     */
    public boolean matchesResponse(byte[] value, boolean reading) {
        if (reading) {
            // 0x85 is the command byte 0x05 with its top bit set; for example, a set of level 3
            // passes only on a reply starting 0x85 0x03.
            return value[0] == (byte) 0x85;
        } else {
            return value[0] == (byte) 0x85 && value[1] == this.level;
        }
    }
}
