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
 * Class to handle GATT commands for advertising RSSI value.
 */
public class AdvRssiCommand extends GattCommand implements CharacteristicReadListener, CharacteristicWriteListener {

    /**
     * Indicates whether operation involves read only.
     */
    private boolean queryOnly = false;

    /**
     * value to be set for rssi
     */
    private byte rssiSetting;

    /**
     * Public constructor for AdvRssiCommand class.
     *
     * @param connection beacon connection for command.
     * @param context    application context in which command is executed.
     * @param label      label for receiving  broadcasting intents.
     */
    public AdvRssiCommand(GattCommandThread connection, Context context, String label) {
        super(connection, context, label);
    }

    /**
     * Method to execute a GATT write command to the beacon.  Either requests an Rssi advertisement
     * value or sets a new one.
     *
     * @param gatt a reference to a currently open BLE gatt connection
     */
    @Override
    public void send(BluetoothGatt gatt) {
        // The query frame is just 0x1D. A set frame adds the setting byte; for example, -59 goes
        // out as 0xC5.
        manager.setPaused(true);
        byte[] writeValue = null;
        // queryOnly defaults to false, so without setQueryOnly(true) a send writes rssiSetting,
        // which is 0 if never set.
        if (queryOnly) {
            writeValue = new byte[1];
            writeValue[0] = (byte) 0x1D;
        } else {
            writeValue = new byte[2];
            writeValue[0] = (byte) 0x1D;
            writeValue[1] = rssiSetting;
        }

        manager.setCharacteristicWriteListener(this);
        super.write(writeValue, gatt);
    }

    /**
     * Set the advertisement RSSI value to set on the beacon.
     *
     * @param val rssi value to set
     */
    public void setRssiSetting(byte val) {
        this.rssiSetting = val;
    }


    /**
     * Method fired on a characteristic being successfully written to the beacon.  Initiates read to
     * retrieve response.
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
     * Method fired on a characteristic being successfully read from the beacon.  Broadcast response
     * to programmer application to inform user of current advertisement RSSI value.
     *
     * @param gatt           GATT object with successful read
     * @param characteristic Characteristic that was read
     * @param status         status flag for characteristic
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = decode(characteristic);
        boolean correct = true;

        // A valid reply starts with 0x9D, the request byte 0x1D with the high bit set. Null, empty
        // or other headers are broadcast as incorrect.
        if (null == value || 0 == value.length || (byte) 0x9D != value[0]) {
            correct = false;
        }

        Intent i = new Intent(label);
        i.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.ADV_RSSI_SETTINGS);
        i.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", correct);
        i.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", value);
        // SET_OPERATION mirrors the frame that was sent: true when rssiSetting was written.
        i.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.SET_OPERATION", !queryOnly);

        context.sendBroadcast(i);
        // The pause is released after every read, whatever the header.
        manager.setPaused(false);
    }

    /**
     * Method to set query only operation.
     *
     * @param queryOnly boolean
     */
    public void setQueryOnly(boolean queryOnly) {
        this.queryOnly = queryOnly;
    }
}
