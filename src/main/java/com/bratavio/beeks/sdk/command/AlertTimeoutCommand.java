/*
 * Sends a two-byte alert-timeout request, header 0x03 followed by the timeout byte, then reads the
 * reply and broadcasts an ALERT_TIMEOUT event with the label as action. The write callback starts
 * the read, and the read callback reports the reply and clears the pause set in send.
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

public class AlertTimeoutCommand extends GattCommand implements CharacteristicReadListener, CharacteristicWriteListener {

    private byte timeout;

    public AlertTimeoutCommand(GattCommandThread manager, Context context, String label) {

        super(manager, context, label);
    }

    public void setTimeout(byte b){

        timeout = b;
    }

    @Override
    public void send(BluetoothGatt gatt) {

        byte header = 0x03;

        byte[] payload = new byte[2];
        payload[0] = header;
        payload[1] = timeout;

        // The pause is set only once the payload is built, just before the write listener is
        // registered and the write goes out.
        manager.setPaused(true);
        manager.setCharacteristicWriteListener(this);
        super.write(payload, gatt);

    }


    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
        manager.setCharacteristicReadListener(this);
        super.read(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        byte[] data = decode(characteristic);

        // The reply is correct only when it is non-null, non-empty and starts with 0x83; a null
        // decode is still broadcast, with a null value extra.
        boolean correctCommand = true;
        if (data == null || data.length == 0)
            correctCommand = false;

        else
            if (data[0] != (byte)0x83)
                correctCommand = false;


        Intent intent = new Intent(label);
        intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.ALERT_TIMEOUT);
        intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", correctCommand);
        intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", data);
        context.sendBroadcast(intent);

        manager.setPaused(false);
    }

}
