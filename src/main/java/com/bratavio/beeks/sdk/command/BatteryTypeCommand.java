/*
 * Requests the battery type with the single byte 0x26 and, depending on enabled, either broadcasts
 * the reply as a BATTERY_TYPE event or stores it in the manager's BeaconConfig. send pauses the
 * manager and registers for the write callback; that callback registers for the read callback and
 * reads; the read callback handles the reply and clears the pause in both modes.
 */
package com.bratavio.beeks.sdk.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.beacon.BeaconEvent;
import com.bratavio.beeks.sdk.util2.CryptoUtils;
import com.bratavio.beeks.sdk.e.CharacteristicReadListener;
import com.bratavio.beeks.sdk.e.CharacteristicWriteListener;
import com.bratavio.beeks.sdk.util.GattCommandThread;

import java.nio.ByteBuffer;

public class BatteryTypeCommand extends GattCommand implements CharacteristicReadListener, CharacteristicWriteListener {

    private boolean setOperation;
    /**
     * False means the reply is reported by broadcast; true means it is stored in the config buffer
     * with no broadcast.
     */
    private boolean enabled = false;

    public BatteryTypeCommand(GattCommandThread manager, Context context, String label) {
        super(manager, context, label);
    }

    @Override
    public void send(BluetoothGatt gatt) {
        manager.setPaused(true);
        byte[] data = { 0x26 };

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

        //when disabled the response is broadcast, when enabled it is stored in the config buffer

        if(!isEnabled()) {

            Intent intent = new Intent(label);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.BATTERY_TYPE);
            // Correctness is decided by CryptoUtils.checkHeader, given the request header 0x26 and
            // the decoded reply.
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", CryptoUtils.checkHeader((byte)0x26, data));
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", data);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.SET_OPERATION", !setOperation);
            context.sendBroadcast(intent);

        } else {        //store the response in the config buffer

            // A null or short reply stores 255 as the battery type and leaves the channel
            // unchanged; otherwise the header byte is skipped, byte 1 becomes the channel and byte
            // 2 the battery type.
            if(data == null || data.length < 3) {
                manager.getBuffer().setBatteryType(255);
            } else {
                ByteBuffer buffer = ByteBuffer.wrap(data);
                buffer.get();
                manager.getBuffer().setChannel(buffer.get());
                manager.getBuffer().setBatteryType(buffer.get());
            }
        }

        manager.setPaused(false);
    }

    public boolean isEnabled(){
        return enabled;
    }

    public void setEnabled(boolean value){
        enabled = value;
    }
}
