/*
 * Sets or queries two 16-bit beacon values, major and minor, through a GATT write followed by a
 * read. send pauses the manager and writes either the two-byte header 0x29 0x11 for a query or a
 * ten-byte set payload. The reply passes through the inherited decode, and one broadcast reports
 * the decoded bytes. Correctness is judged only by CryptoUtils.checkHeader against 0x29, and
 * SET_OPERATION marks a set. setMajor and setMinor must both run before a set is sent.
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

public class MajorMinorCommand extends GattCommand implements CharacteristicReadListener, CharacteristicWriteListener {


    /**
     * Two bytes each, high byte first, built by setMajor and setMinor.
     */
    private byte[] major;
    private byte[] minor;
    private boolean reading = false;

    public MajorMinorCommand(GattCommandThread gattCommandThread, Context context, String intentName) {
        super(gattCommandThread, context, intentName);
    }

    @Override
    public void send(BluetoothGatt gatt) {

        manager.setPaused(true);

        byte[] payload;
        if (this.reading) {
            payload = new byte[]{0x29, 0x11};
        } else {
            // The layout is the two-byte header, major, minor, then fixed trailing bytes that are
            // sent unchanged.
            payload = new byte[]{
                    0x29, 0x11,
                    this.major[0], this.major[1],
                    this.minor[0], this.minor[1],
                    0x01,
                    (byte) 0xf6, (byte) 0xf6, (byte) 0xf6
            };
        }
        manager.setCharacteristicWriteListener(this);
        super.write(payload, gatt);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        manager.setCharacteristicReadListener(this);
        super.read(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        // Uses decode rather than getValue, and nothing is compared against the sent major or
        // minor.
        byte[] value = decode(characteristic);

        Intent returnIntent = new Intent(label);
        returnIntent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.BEACON_ADV_MAJOR_MINOR);
        returnIntent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", CryptoUtils.checkHeader((byte) 0x29, value));
        returnIntent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", value);
        // True for a set, false for a query.
        returnIntent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.SET_OPERATION", !this.reading);
        context.sendBroadcast(returnIntent);

        manager.setPaused(false);
    }

    public void setReading(boolean reading) {
        this.reading = reading;
    }

    public void setMajor(int value) {
        /*store value in 2 byte byte array*/
        this.major = new byte[2];
        // Example: 0x1234 gives major[0] = 0x12 and major[1] = 0x34; bits above 16 are lost to the
        // byte casts, so 0x10001 is stored as 0x00 0x01.
        major[0] = (byte) (value >> 8);
        major[1] = (byte) (value & 0x00FF);
    }

    public void setMinor(int value) {
        /*store value in 2 byte byte array*/
        this.minor = new byte[2];
        // Same high-byte-first split as setMajor.
        minor[0] = (byte) (value >> 8);
        minor[1] = (byte) (value & 0x00FF);
    }
}
