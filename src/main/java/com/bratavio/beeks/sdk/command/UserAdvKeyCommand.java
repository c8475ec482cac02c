package com.bratavio.beeks.sdk.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.beacon.BeaconEvent;
import com.bratavio.beeks.sdk.e.CharacteristicReadListener;
import com.bratavio.beeks.sdk.e.CharacteristicWriteListener;
import com.bratavio.beeks.sdk.util.GattCommandThread;

/**
 * Beacon command to set the user adv key.
 */
public class UserAdvKeyCommand extends GattCommand implements CharacteristicReadListener, CharacteristicWriteListener {

    /**
     * Holds the value for the desired user adv key.
     */
    private byte[] userAdvKey;

    /**
     * Public constructor for UserAdvKeyCommand class.
     *
     * @param connection beacon connection for command.
     * @param context    application context in which command is executed.
     * @param label      label for receiving  broadcasting intents.
     */
    public UserAdvKeyCommand(GattCommandThread connection, Context context, String label) {
        super(connection, context, label);
    }

    /**
     * Method to write the new user adv key value to the beacon.
     *
     * @param gatt a reference to a currently open BLE gatt connection
     */
    @Override
    public void send(BluetoothGatt gatt) {
        // Paused until the response read; both outcomes of onCharacteristicRead release it.
        this.manager.setPaused(true);

        // The 17-byte frame is 0x1B followed by 16 key positions.
        byte[] writeValue = new byte[17];

        writeValue[0] = (byte) 0x1B;
        // userAdvKey must be non-null with at least 16 elements, or this loop throws.
        for (int i = 0; i < 16; i++) {
            writeValue[i + 1] = this.userAdvKey[i];
        }

        manager.setCharacteristicWriteListener(this);
        super.write(writeValue, gatt);
    }

    /**
     * Method to set the new user adv key value for the command.
     *
     * @param key new user adv key value.
     */
    public void setUserAdvKey(byte[] key) {
        // The array is kept by reference, so its contents at send time are what get written.
        this.userAdvKey = key;
    }

    /**
     * Method fired on a characteristic being successfully written to the beacon.  Initiates read
     * to retrieve response.
     *
     * @param gatt           GATT object with successful write
     * @param characteristic Characteristic that was written
     * @param status         status flag for characteristic
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The read listener is registered only once the write is acknowledged.
        manager.setCharacteristicReadListener(this);
        super.read(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] data = characteristic.getValue();
        // A valid reply starts with 0x9B, the request byte 0x1B with the high bit set. Other,
        // empty or null data is broadcast as incorrect.
        if (null != data && data.length > 0 && (byte) 0x9B == data[0]) {
            Intent i = new Intent(label);
            i.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.USER_ADV_KEY);
            i.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", true);
            i.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", data);
            context.sendBroadcast(i);
            manager.setPaused(false);
        } else {
            Intent i = new Intent(label);
            i.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.USER_ADV_KEY);
            i.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", false);
            i.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", data);
            context.sendBroadcast(i);
            // Both branches broadcast the raw data and release the pause.
            manager.setPaused(false);
        }
    }
}
