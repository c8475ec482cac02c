/*
 * Queries or sets four two-byte connection parameters. In query mode send writes the single byte
 * 0x04. In write mode it appends the four stored fields. Once the write completes, the reply is
 * read and decoded. It is checked for the 0x84 header and broadcast with the four fields unpacked
 * as ints, the raw bytes and the mode flag. The manager stays paused from send until that
 * broadcast.
 */
package com.bratavio.beeks.sdk.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.beacon.BeaconEvent;
import com.bratavio.beeks.sdk.util2.ByteUtils;
import com.bratavio.beeks.sdk.e.CharacteristicReadListener;
import com.bratavio.beeks.sdk.e.CharacteristicWriteListener;
import com.bratavio.beeks.sdk.util.GattCommandThread;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class ConnectionSettingsCommand extends GattCommand implements
        CharacteristicReadListener, CharacteristicWriteListener {

    private byte[] smallestInterval;
    private byte[] highestInterval;
    private byte[] connectionLatency;
    private byte[] lostTimeout;
    /**
     * False by default, so send issues the one-byte query and the four setters are needed only
     * after this is set to true.
     */
    private boolean writeMode = false;
    public ConnectionSettingsCommand(GattCommandThread manager, Context context,
                                     String assignedContextId) {
        super(manager, context, assignedContextId);
    }

    @Override
    public void send(BluetoothGatt gatt) {
        manager.setPaused(true);
        byte[] value;
        if (!writeMode) {
            value = new byte[] {
                    (byte) 0x04};
        } else {
            // In write mode all four setters must have run first, or the arrays are null. The
            // field order is smallest interval, highest interval, latency, lost timeout, each as
            // two bytes, high byte first.
            value = new byte[] {
                    (byte) 0x04, smallestInterval[0],
                    smallestInterval[1], highestInterval[0],
                    highestInterval[1], connectionLatency[0],
                    connectionLatency[1], lostTimeout[0],
                    lostTimeout[1]};
        }

        manager.setCharacteristicWriteListener(this);
        super.write(value, gatt);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, int status) {
        manager.setCharacteristicReadListener(this);
        super.read(gatt);
    }

    /**
     * Keeps the low 16 bits in big-endian order. For example, 400 is 0x00000190, so the stored
     * bytes are {0x01, 0x90}. A value above 65535 loses its upper bits, and -1 becomes {0xFF,
     * 0xFF}.
     */
    public void setSmallestInterval(int interval) {
        ByteBuffer b = ByteBuffer.allocate(4);
        b.putInt(interval);
        // Integers are 4 bytes, so only take the last two.
        smallestInterval = Arrays.copyOfRange(b.array(), 2, 4);
    }

    public void setHighestInterval(int interval) {
        ByteBuffer b = ByteBuffer.allocate(4);
        b.putInt(interval);
        // Integers are 4 bytes, so only take the last two.
        highestInterval = Arrays.copyOfRange(b.array(), 2, 4);
    }

    public void setConnectionLatency(int latency) {
        ByteBuffer b = ByteBuffer.allocate(4);
        b.putInt(latency);
        // Integers are 4 bytes, so only take the last two.
        connectionLatency = Arrays.copyOfRange(b.array(), 2, 4);
    }

    public void setLostTimeout(int timeout) {
        ByteBuffer b = ByteBuffer.allocate(4);
        b.putInt(timeout);
        // Integers are 4 bytes, so only take the last two.
        lostTimeout = Arrays.copyOfRange(b.array(), 2, 4);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status) {
        byte[] data = decode(characteristic);
        boolean correct = true;
        // The expected first byte is the request code 0x04 with its top bit set. A null or empty
        // result or any other header marks the reply incorrect, and the decoded fields are left
        // out of the broadcast.
        if (data == null || data.length == 0 || data[0] != (byte) 0x84) {
            correct = false;
        }
        Intent intent = new Intent(label);
        intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE",
                BeaconEvent.CON_SETTINGS);
        intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT",
                correct);
        if (correct) {
            // The reply fields sit at offsets 1–2, 3–4, 5–6 and 7–8, the same order in which send
            // packs them after the 0x04 byte.
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.SMALLEST_ACCEPTABLE_INTERVAL",
                    ByteUtils.readInt(Arrays.copyOfRange(data, 1, 3), 0));
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.HIGHEST_ACCEPTABLE_INTERVAL",
                    ByteUtils.readInt(Arrays.copyOfRange(data, 3, 5), 0));
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.CONNECTION_LATENCY",
                    ByteUtils.readInt(Arrays.copyOfRange(data, 5, 7), 0));
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.CONNECTION_LOST_TIMEOUT",
                    ByteUtils.readInt(Arrays.copyOfRange(data, 7, 9), 0));
        }
        intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", data);
        // Lets the receiver tell whether this reply followed a write of new values or a plain
        // query.
        intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.SET_OPERATION", writeMode);
        context.sendBroadcast(intent);

        // Releases the pause taken in send, whether or not the reply was correct.
        manager.setPaused(false);
    }

    public void setWriteMode(boolean writeMode) {
        this.writeMode = writeMode;
    }

}
