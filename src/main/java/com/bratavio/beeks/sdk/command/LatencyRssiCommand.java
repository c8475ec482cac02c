/*
 * Sets or queries two one-byte settings on a beacon, a level difference and a slot count, through
 * a GATT write followed by a read. send pauses the shared manager, registers this object as the
 * write listener and writes 0x06 alone for a query, or 0x06 followed by both settings for a set.
 * The write callback reads the reply, and the read callback compares it, broadcasts the result on
 * the label action and unpauses the manager. Both setters and setReading must be called before
 * send, and reading must not change until the reply is handled.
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

public class LatencyRssiCommand extends GattCommand implements CharacteristicReadListener, CharacteristicWriteListener {

    /**
     * Sent as payload byte 1 and expected back as reply byte 1.
     */
    private byte levelDifference;
    /**
     * Sent as payload byte 2 and expected back as reply byte 2.
     */
    private byte slotCount;
    private boolean reading = false;

    public LatencyRssiCommand(GattCommandThread gattCommandThread, Context context, String intentName) {
        super(gattCommandThread, context, intentName);
    }

    @Override
    public void send(BluetoothGatt gatt) {

        manager.setPaused(true);

        byte[] payload;
        if (this.reading) {
            payload = new byte[]{0x06};
        } else {
            // The set form is three bytes in a fixed order, and that order matches the index
            // checks in matchesResponse.
            payload = new byte[]{0x06, this.levelDifference, this.slotCount};
        }

        manager.setCharacteristicWriteListener(this);
        super.write(payload, gatt);
    }

    public void setLevelDifference(byte levelDifference) {
        this.levelDifference = levelDifference;
    }

    public void setSlotCount(byte slotCount) {
        this.slotCount = slotCount;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The read listener is registered before the read so the reply is routed to this object.
        manager.setCharacteristicReadListener(this);
        super.read(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        byte[] value = characteristic.getValue();

        // A read checks only the header, while a write also
        // checks the two echoed bytes.
        if (this.matchesResponse(value, reading)) {

            Intent returnIntent = new Intent(label);
            returnIntent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.LATENCY_RSSI_CTRL);
            returnIntent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", true);
            // Both stored settings are returned on success, even after a query, where neither was
            // sent.
            returnIntent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.LEVEL_DIFFERENCE", this.levelDifference);
            returnIntent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.NUMBER_OF_SLOTS", this.slotCount);
            returnIntent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", value);
            context.sendBroadcast(returnIntent);
            manager.setPaused(false);
        } else {

            Intent returnIntent = new Intent(label);
            returnIntent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.LATENCY_RSSI_CTRL);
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
     * Makes sure the value returned as a response matches the value sent or 0x86 if reading
     */
    public boolean matchesResponse(byte[] value, boolean reading) {
        if (reading) {
            // 0x86 is 0x06 with its top bit set; for example, a set with difference 2 and 4 slots
            // passes only on a reply starting 0x86 0x02 0x04.
            return value[0] == (byte) 0x86;
        } else {
            return value[0] == (byte) 0x86 && value[1] == this.levelDifference && value[2] == this.slotCount;
        }
    }
}
