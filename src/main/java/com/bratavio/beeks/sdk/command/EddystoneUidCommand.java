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

import java.util.Arrays;

/**
 * Reads or writes the Eddystone UID slot. When the buffer max is above 381, frames start 0x29 0x22
 * 0x01. Otherwise they start 0x29 0x21.
 */
public class EddystoneUidCommand extends GattCommand implements
        CharacteristicReadListener, CharacteristicWriteListener {

    /**
     * Must be set before a send that is not a read. It may hold at most 16 bytes for the 24-byte
     * frame or 18 for the 26-byte frame, or the copy loop runs past the end.
     */
    private byte[] uidData;
    private boolean reading = false;

    public EddystoneUidCommand(GattCommandThread manager, Context context,
                               String assignedContextId) {
        super(manager, context, assignedContextId);
    }

    public void setUidData(byte[] uidData) {
        this.uidData = uidData;
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status) {

        byte[] data = decode(characteristic);
        Intent intent = new Intent(label);
        intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE",
                BeaconEvent.BEACON_ADV_EDDYSTONE_UID);
        intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT",
                CryptoUtils.checkHeader((byte) 0x29, data));
        intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", data);
        // SET_OPERATION is true for a write (reading false) and false when only the header was
        // sent.
        intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.SET_OPERATION", !reading);
        context.sendBroadcast(intent);

        manager.setPaused(false);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, int status) {
        manager.setCharacteristicReadListener(this);
        super.read(gatt);
    }

    @Override
    public void send(BluetoothGatt gatt) {
        manager.setPaused(true);

        byte[] value;

        short bufferMax = manager.getBuffer().getInterval();
        // When reading, only the header goes out, with no UID bytes.
        if(reading){
            if (bufferMax > 381) {
                value = new byte[] {
                        (byte) 0x29, (byte) 0x22, (byte) 0x01
                };
            }else {
                value = new byte[] {
                        (byte) 0x29, (byte) 0x21
                };
            }
        }else {
            if (bufferMax > 381) {
                // Padded with zeros to 24 bytes: 8 header bytes plus 16 UID bytes. A shorter
                // uidData leaves trailing zeros.
                value = Arrays.copyOf(new byte[] { (byte) 0x29, (byte) 0x22, (byte) 0x01,
                        (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00 }, 24);
            }else {
                // Padded with zeros to 26 bytes: 8 header bytes plus room for 18 data bytes.
                value = Arrays.copyOf(new byte[] {
                        // Header
                        (byte) 0x29, (byte) 0x21,
                        // Namespace header
                        (byte) 0xAA, (byte) 0xFE, (byte) 0x01, (byte) 0x28,
                        (byte) 0x28, (byte) 0x28 }, 26);
            }
            // UID bytes are filled in from index 8
            for (int i = 0; i < uidData.length; i++) {
                value[8 + i] = uidData[i];
            }
        }

        manager.setCharacteristicWriteListener(this);
        super.write(value, gatt);
    }

    public void setReading(boolean reading) {
        this.reading = reading;
    }
}
