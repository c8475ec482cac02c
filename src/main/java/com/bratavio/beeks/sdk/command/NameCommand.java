/*
 * Sets or queries a three-byte beacon name through a GATT write followed by a read. send pauses
 * the manager and writes 0x13 alone for a query, or 0x13 followed by the first three name bytes
 * for a set. The write callback reads the reply, and the read callback compares it, broadcasts the
 * outcome on the label action and unpauses the manager. setName and setReading must be called
 * before send, and reading must stay unchanged until the reply is handled.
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

import java.util.Arrays;

public class NameCommand extends GattCommand implements CharacteristicReadListener, CharacteristicWriteListener {


    /**
     * Only name[0] to name[2] are sent and compared, so the array needs at least three bytes for a
     * set.
     */
    private byte[] name;
    private boolean reading = false;

    public NameCommand(GattCommandThread gattCommandThread, Context context, String intentName) {
        super(gattCommandThread, context, intentName);
    }

    @Override
    public void send(BluetoothGatt gatt) {

        manager.setPaused(true);

        byte[] payload;
        if (this.reading) {
            payload = new byte[]{0x13};
        } else {
            // Four bytes in total: the header, then the name bytes in their original order.
            payload = new byte[]{0x13, this.name[0], this.name[1], this.name[2]};
        }

        manager.setCharacteristicWriteListener(this);
        super.write(payload, gatt);
    }

    public void setName(byte[] name) {
        this.name = name;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // This object takes over as the read listener before the reply is read.
        manager.setCharacteristicReadListener(this);
        super.read(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        byte[] value = characteristic.getValue();

        // A read checks only the header, while a write also
        // checks the three echoed name bytes.
        if (this.matchesResponse(value, reading)) {
            Intent returnIntent = new Intent(label);
            returnIntent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.NAME);
            returnIntent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", true);
            // The NAME extra holds the reply bytes at indices 1 to 4; copyOfRange pads with zero
            // bytes if the reply is shorter.
            returnIntent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.NAME", Arrays.copyOfRange(value, 1, 5));
            returnIntent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", value);
            context.sendBroadcast(returnIntent);
            manager.setPaused(false);
        } else {

            Intent returnIntent = new Intent(label);
            returnIntent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.NAME);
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
     * Makes sure the value returned as a response matches the value sent or 0x93 if reading
     */
    public boolean matchesResponse(byte[] value, boolean reading) {
        if (reading) {
            // 0x93 is 0x13 with its top bit set; a set passes only when reply bytes 1 to 3 equal
            // the three name bytes in the same order.
            return value[0] == (byte) 0x93;
        } else {
            return value[0] == (byte) 0x93 && value[1] == this.name[0] && value[2] == this.name[1] && value[3] == this.name[2];
        }
    }
}
