package com.bratavio.beeks.sdk.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.bratavio.beeks.sdk.e.CharacteristicReadListener;
import com.bratavio.beeks.sdk.e.CharacteristicWriteListener;
import com.bratavio.beeks.sdk.util.GattCommandThread;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Class to handle GATT commands to check flags on beacon.
 */
public class FlagCheckCommand extends GattCommand implements CharacteristicReadListener, CharacteristicWriteListener {

    /**
     * Public constructor for FlagCheckCommand class.
     *
     * @param connection beacon connection for command.
     */
    public FlagCheckCommand(GattCommandThread connection, Context context, String label) {
        super(connection, context, label);
    }

    @Override
    public void send(BluetoothGatt gatt) {
        // Without connection params nothing is written and no pause is taken, so no callback
        // follows.
        if (manager.getConnectionParams() != null) {
            manager.setPaused(true);
            byte[] cmd = new byte[1];
            cmd[0] = (byte) 0x7A;
            // Only the write listener is registered now; the read listener is added once the write
            // completes.
            manager.setCharacteristicWriteListener(this);
            super.write(cmd, gatt);
        }
    }

    /**
     * Method fired on a characteristic being successfully read from the beacon.  Informs application
     * if beacon is factory reset.
     *
     * @param gatt           GATT object with successful read
     * @param characteristic Characteristic that was read
     * @param status         status flag for characteristic
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] recvVal = decode(characteristic);

        boolean factoryReset = false;
        // Responses under 5 bytes (1 header byte plus a 4-byte flag word) report false instead of
        // failing.
        if (recvVal.length >= 5) {
            ByteBuffer bb = ByteBuffer.wrap(recvVal).order(ByteOrder.LITTLE_ENDIAN);

            bb.get();
            // The word is little-endian, and the mask 0x40000 is 1 << 18. Flag bytes 00 00 04 00
            // give 0x00040000, which reports a factory reset.
            int flags = bb.getInt();

            // Mask bit 18 - that's all we care about
            factoryReset = (0x40000 == (flags & 0x40000));
        }

        if (manager.getConnectionParams() != null) {
            manager.getConnectionParams().handleVerifyResult(factoryReset);
        }
        // The pause is released whether or not params are present at read time.
        manager.setPaused(false);
    }

    /**
     * Method fired on a characteristic being successfully written to the beacon.  Initiates
     * read to retrieve response.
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
}
