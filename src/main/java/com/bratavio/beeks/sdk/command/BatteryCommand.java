/*
 * Requests the battery reading with the single byte 0x12, reads the reply and broadcasts a BATTERY
 * event. Control passes from send to the write callback, which starts the read, and then to the
 * read callback, which broadcasts and clears the manager's pause.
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

public class BatteryCommand extends GattCommand implements CharacteristicReadListener, CharacteristicWriteListener {
    public BatteryCommand(GattCommandThread manager, Context context, String label) {
        super(manager, context, label);
    }

    @Override
    public void send(BluetoothGatt gatt) {
        // The manager stays marked paused from here until onCharacteristicRead clears it.
        manager.setPaused(true);
        byte[] data = { 0x12 };

        manager.setCharacteristicWriteListener(this);
        super.write(data, gatt);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        manager.setCharacteristicReadListener(this);
        super.read(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] data = decode(characteristic);

        // -110 is the signed form of 0x92. A correct reply needs at least two bytes, because byte
        // 1 is sent as the BATTERY extra; a null or one-byte reply is reported as incorrect and
        // carries no BATTERY extra.
        if(data != null && data.length > 1 && data[0] == -110) {
            Intent intent = new Intent(label);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.BATTERY);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", true);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.BATTERY", data[1]);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", data);
            context.sendBroadcast(intent);

            manager.setPaused(false);
        } else {
            Intent intent = new Intent(label);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.BATTERY);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", false);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", data);
            context.sendBroadcast(intent);

            manager.setPaused(false);
        }
    }
}
