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
 * Class to handle GATT commands for temperature.
 */
public class TemperatureCommand extends GattCommand implements CharacteristicReadListener, CharacteristicWriteListener {
    /**
     * Public constructor for TemperatureCommand class.
     *
     * @param connection beacon connection for command.
     * @param context    application context in which command is executed.
     * @param label      label for receiving  broadcasting intents.
     */
    public TemperatureCommand(GattCommandThread connection, Context context, String label) {
        super(connection, context, label);
    }

    /**
     * Method to execute a GATT write command to the beacon. Writes the temperature action code
     * to the beacon.
     *
     * @param gatt a reference to a currently open BLE gatt connection
     */
    @Override
    public void send(BluetoothGatt gatt) {
        // The single-byte request is 0x11; the reading arrives through the read issued from
        // onCharacteristicWrite.
        manager.setPaused(true);
        byte[] writeValue = new byte[1];
        writeValue[0] = (byte) 0x11;

        manager.setCharacteristicWriteListener(this);
        super.write(writeValue, gatt);
    }

    /**
     * Method fired on a characteristic being successfully written to the beacon.  Initiates read.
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

    /**
     * Method fired on a characteristic being successfully read from the beacon.  Broadcasts
     * response to programmer application.
     *
     * @param gatt           GATT object with successful read
     * @param characteristic Characteristic that was read
     * @param status         status flag for characteristic
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = decode(characteristic);
        boolean correct = true;
        // A valid reply begins with 0x91, the request byte 0x11 with the high bit set. Null, empty
        // or other headers are flagged incorrect but still broadcast.
        if (null == value || 0 == value.length || (byte) 0x91 != value[0]) {
            correct = false;
        }

        Intent i = new Intent(label);
        i.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.TEMPERATURE);
        i.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", correct);
        i.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", value);
        // This command only queries, so SET_OPERATION is always false.
        i.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.SET_OPERATION", false);

        context.sendBroadcast(i);
        // The pause is released after the broadcast on every read.
        manager.setPaused(false);
    }
}
