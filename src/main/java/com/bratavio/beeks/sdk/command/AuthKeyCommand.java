/*
 * Sends a 16-byte key to the connected device and reports the device's reply as a broadcast named
 * by label. send pauses the command thread, registers this object as write listener and writes the
 * frame. The write callback then registers it as read listener and reads, and the read callback
 * checks the reply's first byte, broadcasts the outcome and unpauses the thread. setAuthKey must
 * be called before send.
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

public class AuthKeyCommand extends GattCommand implements CharacteristicReadListener, CharacteristicWriteListener {
    private byte[] authKey;

    public AuthKeyCommand(GattCommandThread manager, Context context, String label) {
        
        super(manager, context, label);
    }


    @Override
    public void send(BluetoothGatt gatt) {

        manager.setPaused(true);
        // The frame is opcode 0x06 followed by exactly 16 key bytes; a null key or one shorter
        // than 16 bytes throws, and bytes past the sixteenth are not sent.
        byte[] data = new byte[17];
        data[0] = 0x06;
        for(int i = 1; i <= 16; i++) {
            data[i] = this.authKey[i - 1];
        }

        // Registered before the write so the write completion reaches onCharacteristicWrite here.
        manager.setCharacteristicWriteListener(this);
        super.write(data, gatt);
    }


    public void setAuthKey(byte[] key) {
        this.authKey = key;
    }


    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
       
        // The write status is not checked; the reply is read whatever it was.
        manager.setCharacteristicReadListener(this);
        super.read(gatt);
    }


    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        byte[] data = characteristic.getValue();

        if(isAck(data)) {           // SUCCESS
            Intent intent = new Intent(label);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.LATENCY_RSSI_CTRL);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", true);
            // Only the success broadcast carries the key that was sent.
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.AUTH_KEY", this.authKey);
            // The key stays inside this app.
            intent.setPackage(context.getPackageName());
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", data);
            context.sendBroadcast(intent);

            // Both branches resume the thread, so the queue moves on whatever the reply.
            manager.setPaused(false);
        } else {                    // FAIL
            Intent intent = new Intent(label);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.LATENCY_RSSI_CTRL);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", false);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", data);
            context.sendBroadcast(intent);

            manager.setPaused(false);
        }
    }


    /**
     * True only for a non-empty reply whose first byte is 0x86; null or empty counts as failure.
     */
    public boolean isAck(byte[] data) {
        return data != null && data.length > 0 && data[0] == (byte)0x86;
    }
}
