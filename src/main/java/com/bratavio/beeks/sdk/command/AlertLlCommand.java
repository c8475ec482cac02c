/*
 * Sends a two-byte request, header 0x02 followed by the alert type, reads the reply and broadcasts
 * an ALERT_LL event whose correctness flag depends on the reply's first byte. send pauses the
 * manager and chains the write, then the read, through the manager's listener slots; the read
 * callback always broadcasts and then clears the pause.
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

public class AlertLlCommand extends GattCommand implements CharacteristicReadListener, CharacteristicWriteListener {

    /**
     * Second payload byte, which stays 0 until setAlertType is called.
     */
    private byte alertType;

    public AlertLlCommand(GattCommandThread manager, Context context, String label) {
        
        super(manager, context, label);
    }


    @Override
    public void send(BluetoothGatt gatt) {

        manager.setPaused(true);
        byte header = 0x02;

        byte[] payload = new byte[2];
        payload[0] = header;
        payload[1] = alertType;

        manager.setCharacteristicWriteListener(this);
        super.write(payload, gatt);
    }


    public void setAlertType(byte b) {
        alertType = b;
    }


    /**
     * Starts the read of the reply right after the write, without checking the write status.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        
        manager.setCharacteristicReadListener(this);
        super.read(gatt);
    }


    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        
        byte[] data = decode(characteristic);

        // nothing is done for this response
        if(data == null || data.length == 0 || data[0] == (byte)0x99) {
        }

        // Only a non-empty reply starting with 0x82 is reported as correct; anything else,
        // including a null or empty decode, takes the else branch and is reported as incorrect,
        // with the data attached as it is.
        if(data != null && data.length > 0 && data[0] == (byte)0x82) {

            Intent intent = new Intent(label);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.ALERT_LL);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", true);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", data);
            context.sendBroadcast(intent);

            manager.setPaused(false);
        } else {

            Intent intent = new Intent(label);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.ALERT_LL);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", false);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", data);
            context.sendBroadcast(intent);

            manager.setPaused(false);
        }
    }
}
