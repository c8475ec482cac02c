/*
 * Asks the beacon for its device id by writing the single byte 0x1C. After the write completes it
 * reads the reply and broadcasts a DEVICE_ID event with the raw bytes and a correctness flag. send
 * sets the write listener, the write callback sets the read listener, and the read callback ends
 * the chain by unpausing the manager.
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

public class DeviceIdCommand extends GattCommand implements
        CharacteristicReadListener, CharacteristicWriteListener {

    public DeviceIdCommand(GattCommandThread manager, Context context,
                           String assignedContextId) {
        super(manager, context, assignedContextId);
    }

    @Override
    public void send(BluetoothGatt gatt) {
        manager.setPaused(true);
        byte[] value = new byte[] { (byte) 0x1C };

        manager.setCharacteristicWriteListener(this);
        super.write(value, gatt);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, int status) {
        // The read is chained from the write callback, so the reply is requested only after the
        // request byte has been written.
        manager.setCharacteristicReadListener(this);
        super.read(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status) {
        byte[] data = characteristic.getValue();
        // A reply is correct only when it is non-empty and starts with 0x9C. A null or empty reply
        // goes to the else branch and is still broadcast, flagged false, with whatever getValue
        // returned.
        if (data != null && data.length > 0 && data[0] == (byte) 0x9C) {
            Intent intent = new Intent(label);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE",
                    BeaconEvent.DEVICE_ID);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT",
                    true);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", data);
            context.sendBroadcast(intent);

            // Both branches unpause, so the manager resumes whatever the reply held.
            manager.setPaused(false);
        } else {
            Intent intent = new Intent(label);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.DEVICE_ID);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", false);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", data);
            context.sendBroadcast(intent);

            manager.setPaused(false);
        }
    }
}
