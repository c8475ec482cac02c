package com.bratavio.beeks.sdk.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bratavio.beeks.sdk.beacon.BeaconEvent;
import com.bratavio.beeks.sdk.util2.CryptoUtils;
import com.bratavio.beeks.sdk.e.CharacteristicReadListener;
import com.bratavio.beeks.sdk.e.CharacteristicWriteListener;
import com.bratavio.beeks.sdk.util.GattCommandThread;

/**
 * Class to handle GATT commands for logging temperature.
 */
public class TemperatureLogCommand extends GattCommand implements CharacteristicReadListener, CharacteristicWriteListener {

    /**
     * Indicates whether operation involves read only.
     */
    private boolean queryOnly = false;

    /**
     * Log mode - one byte
     */
    private byte logMode;

    /**
     * Public constructor for TemperatureLogCommand class.
     *
     * @param connection beacon connection for command.
     * @param context    application context in which command is executed.
     * @param label      label for receiving  broadcasting intents.
     */
    public TemperatureLogCommand(GattCommandThread connection, Context context, String label) {
        super(connection, context, label);
        Log.e("TempLog", "Into temp log");
    }

    /**
     * Method to execute a GATT write command to the beacon.  Writes operation and configuration values
     * for temperature logging on the beacon.  Can also write only an operation to perform a read.
     *
     * @param gatt a reference to a currently open BLE gatt connection
     */
    @Override
    public void send(BluetoothGatt gatt) {
        // logMode selects the frame. -1 sends 0x1F 0xFF, 0 sends 0x1F 0x00 0x00, and a positive
        // mode m sends 0x1F m m.
        Log.e("TempLog", "Executing: " + logMode);
        // (byte) 0xFF compares equal to -1, so setLogMode((byte) 0xFF) takes this branch.
        if (logMode == -1) {
            manager.setPaused(true);
            byte[] writeValue = new byte[2];
            writeValue[0] = (byte) 0x1F;
            writeValue[1] = logMode;
            manager.setCharacteristicWriteListener(this);
            super.write(writeValue, gatt);
        }
        if (logMode == 0) {
            manager.setPaused(true);
            byte[] writeValue = new byte[3];
            writeValue[0] = (byte) 0x1F;
            writeValue[1] = (byte) 0x00;
            writeValue[2] = (byte) 0x00;
            manager.setCharacteristicWriteListener(this);
            super.write(writeValue, gatt);
        }
        // Other negative values, -2 down to -128, match no branch: nothing is written and no pause
        // is taken.
        if (logMode > 0 && logMode != -1) {
            manager.setPaused(true);
            byte[] writeValue = new byte[3];
            writeValue[0] = (byte) 0x1F;
            writeValue[1] = logMode;
            writeValue[2] = logMode;
            manager.setCharacteristicWriteListener(this);
            super.write(writeValue, gatt);
        }
    }

    public void setLogMode(byte logMode) {
        this.logMode = logMode;
    }

    /**
     * Method fired on a characteristic being successfully written to the beacon.  Registers this
     * command as read listener.
     *
     * @param gatt           GATT object with successful write
     * @param characteristic Characteristic that was written
     * @param status         status flag for characteristic
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        manager.setCharacteristicReadListener(this);
        super.read(gatt);
    }

    /**
     * Method fired on a characteristic being successfully read from the beacon.  Broadcasts and
     * response to programmer application.
     *
     * @param gatt           GATT object with successful read
     * @param characteristic Characteristic that was read
     * @param status         status flag for characteristic
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = decode(characteristic);
        Intent i = new Intent(label);
        i.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.TEMPERATURE_LOG);
        // The header check is given 0x1F, the request byte itself.
        i.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", CryptoUtils.checkHeader((byte) 0x1F, value));
        i.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", value);
        // queryOnly has no setter in this class and starts false, so SET_OPERATION is true.
        i.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.SET_OPERATION", !queryOnly);
        // OPERATION carries the mode as sent, for example -1 for the 0x1F 0xFF frame.
        i.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.OPERATION", logMode);
        context.sendBroadcast(i);
        manager.setPaused(false);
    }
}
