package com.bratavio.beeks.sdk.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.beacon.BeaconEvent;
import com.bratavio.beeks.sdk.e.CharacteristicReadListener;
import com.bratavio.beeks.sdk.e.CharacteristicWriteListener;
import com.bratavio.beeks.sdk.util.GattCommandThread;

import java.nio.ByteBuffer;
import java.util.Date;

/**
 * Class to handle GATT commands for system time.
 */
public class SystemTimeCommand extends GattCommand implements CharacteristicReadListener, CharacteristicWriteListener {

    /**
     * Holds the reference timestamp value.
     */
    private Date timestamp = new Date();

    /**
     * Indicates whether operation pending.
     */
    private boolean pending = false;

    /**
     * Public constructor for SystemTimeCommand class.
     *
     * @param connection beacon connection for command.
     * @param context    application context in which command is executed.
     * @param label      label for receiving  broadcasting intents.
     */
    public SystemTimeCommand(GattCommandThread connection, Context context, String label) {
        super(connection, context, label);
    }

    /**
     * Method to execute a GATT write command to the beacon.  Writes the timestamp in seconds
     * to the beacon.
     *
     * @param gatt a reference to a currently open BLE gatt connection
     */
    @Override
    public void send(BluetoothGatt gatt) {
        // The frame is 5 bytes: 0x10 followed by the time in seconds as 4 big-endian bytes.
        manager.setPaused(true);
        byte[] writeValue = new byte[5];
        writeValue[0] = 0x10;

        // ByteBuffer defaults to big-endian, so all[4..7] are the low 32 bits, most significant
        // first.
        ByteBuffer b = ByteBuffer.allocate(Long.SIZE / 8);
        // Seconds, not milliseconds: 1,700,000,000 is 0x6553F100 and goes out as 65 53 F1 00.
        // Values of 2^32 or more lose their upper bits.
        b.putLong(timestamp.getTime() / 1000);
        byte[] all = b.array();

        // We only want the last 4 bytes as the long has 8 slots
        writeValue[1] = all[4];
        writeValue[2] = all[5];
        writeValue[3] = all[6];
        writeValue[4] = all[7];

        manager.setCharacteristicWriteListener(this);
        super.write(writeValue, gatt);
    }

    /**
     * Set the timestamp value for the command.
     *
     * @param timestamp reference time
     */
    public void setTimestamp(Date timestamp) {
        // Without a call here, send uses the time captured when the command was constructed.
        this.timestamp = timestamp;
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
     * Method fired on a characteristic being successfully read from the beacon.  Broadcasts response
     * value to programmer application.
     *
     * @param gatt           GATT object with successful read
     * @param characteristic Characteristic that was read
     * @param status         status flag for characteristic
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] data = characteristic.getValue();
        // A correct reply starts with 0x90, the request byte 0x10 with the high bit set. Null or
        // empty data is reported as incorrect.
        if (null != data && data.length > 0 && (byte) 0x90 == data[0]) {
            Intent i = new Intent(label);
            i.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.SYSTEM_TIME);
            i.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", true);
            i.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", data);
            context.sendBroadcast(i);
            // Both branches broadcast the raw data and release the pause.
            manager.setPaused(false);
        } else {
            Intent i = new Intent(label);
            i.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.SYSTEM_TIME);
            i.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", false);
            i.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", data);
            context.sendBroadcast(i);
            manager.setPaused(false);
        }
    }

    /**
     * Set the boolean flag indicating the operation is pending.
     *
     * @param pending boolean flag
     */
    public void setPending(boolean pending) {
        this.pending = pending;
    }
}
