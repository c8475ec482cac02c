package com.bratavio.beeks.sdk.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.bratavio.beeks.sdk.e.CharacteristicReadListener;
import com.bratavio.beeks.sdk.e.CharacteristicWriteListener;
import com.bratavio.beeks.sdk.util.GattCommandThread;

/**
 * Class to handle GATT commands to send confirm operation to beacon.
 */
public class ConfirmCommand extends GattCommand implements CharacteristicReadListener, CharacteristicWriteListener {

    /**
     * Public constructor for ConfirmCommand class.
     *
     * @param connection beacon connection for command.
     * @param context    application context in which command is executed.
     * @param label      label for receiving  broadcasting intents.
     */
    public ConfirmCommand(GattCommandThread connection, Context context, String label) {
        super(connection, context, label);
    }

    /**
     * Method to execute a GATT write command to the beacon.  Writes the action bytes 0x7A 0x02.
     *
     * @param gatt a reference to a currently open BLE gatt connection
     */
    @Override
    public void send(BluetoothGatt gatt) {
        // Writes the same two bytes ChallengeCommand writes after a failed verification. Without
        // connection params nothing is sent and no pause is taken.
        if (manager.getConnectionParams() != null) {
            manager.setPaused(true);
            byte[] writeValue = new byte[2];
            writeValue[0] = (byte) 0x7A;
            writeValue[1] = (byte) 0x02;
            manager.setCharacteristicWriteListener(this);
            super.write(writeValue, gatt);
        }
    }

    /**
     * Method fired on a characteristic being successfully read from the beacon.
     *
     * @param gatt           GATT object with successful read
     * @param characteristic Characteristic that was read
     * @param status         status flag for characteristic
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Confirmed only by a successful read of the acknowledgment 0xFA 0x02.
        byte[] returned = characteristic.getValue();
        boolean confirmed = status == BluetoothGatt.GATT_SUCCESS && returned != null && returned.length > 1
                && returned[0] == (byte) 0xFA && returned[1] == 0x02;
        // The pause is released before the application callback runs.
        manager.setPaused(false);
        if (manager.getConnectionParams() != null) {
            manager.getConnectionParams().handleResetResult(confirmed);
        }
    }

    /**
     * Method fired on a characteristic being successfully written to the beacon.  Initiated read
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
}
