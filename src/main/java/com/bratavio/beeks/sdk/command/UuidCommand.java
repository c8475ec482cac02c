/*
 * Sets or queries a 16-byte beacon UUID through a GATT write followed by a read. send pauses the
 * manager and writes the header 0x29 0x10 alone for a query, or the header followed by the UUID
 * bytes in an 18-byte payload for a set. The write callback reads the reply. The read callback
 * decodes it, broadcasts it with a header check against 0x29 and a SET_OPERATION flag, then
 * unpauses the manager.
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

public class UuidCommand extends GattCommand implements CharacteristicReadListener, CharacteristicWriteListener {


    /**
     * Copied into payload bytes 2 to 17 on a set; at most 16 bytes fit, and a shorter array leaves
     * the trailing bytes zero.
     */
    private byte[] uuid;
    private boolean reading = false;

    public UuidCommand(GattCommandThread gattCommandThread, Context context, String intentName) {
        super(gattCommandThread, context, intentName);
    }

    public void setUuid(byte[] uuidBytes) {
        this.uuid = uuidBytes;
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        // The decoded reply is reported as is; correctness rests only on its header byte, not on
        // matching the sent UUID.
        byte[] value = decode(characteristic);

        Intent returnIntent = new Intent(label);
        returnIntent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.BEACON_ADV_UUID);
        returnIntent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", CryptoUtils.checkHeader((byte) 0x29, value));
        returnIntent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", value);
        returnIntent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.SET_OPERATION", !this.reading);
        context.sendBroadcast(returnIntent);

        manager.setPaused(false);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The read listener is registered before the read so the reply reaches
        // onCharacteristicRead above.
        manager.setCharacteristicReadListener(this);
        super.read(gatt);
    }

    @Override
    public void send(BluetoothGatt gatt) {
        // Stays paused until onCharacteristicRead runs.
        manager.setPaused(true);
        byte[] payload;

        if (this.reading) {
            payload = new byte[]{0x29, 0x10};
        } else {
            // Fixed at 18 bytes whatever the length of uuid.
            payload = new byte[18];
            payload[0] = 0x29;
            payload[1] = 0x10;

            for (int i = 0; i < uuid.length; i++) {
                payload[i + 2] = uuid[i];
            }
        }

        manager.setCharacteristicWriteListener(this);
        super.write(payload, gatt);
    }

    public void setReading(boolean reading) {
        this.reading = reading;
    }
}
