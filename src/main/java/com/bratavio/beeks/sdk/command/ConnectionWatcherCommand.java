/*
 * Reads or sets a beacon's connection-watcher timeout in one write-then-read exchange. send writes
 * opcode 8, adding two timeout bytes unless in reading mode, and onCharacteristicWrite requests
 * the reply. onCharacteristicRead validates the reply and broadcasts a CON_WATCHER event; on
 * success it adds the timeout decoded by ByteUtils.readInt from reply bytes 1 and 2. The
 * GattCommandThread stays paused from send until the reply has been handled.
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

public class ConnectionWatcherCommand extends GattCommand implements CharacteristicReadListener, CharacteristicWriteListener {

    /**
     * Selects the one-byte read form or the three-byte write form, and the matching reply check;
     * false by default.
     */
    private boolean reading = false;
    /**
     * Holds the two bytes written after the opcode and expected back at reply bytes 1 and 2.
     */
    private byte[] timeoutBytes;


    public ConnectionWatcherCommand(GattCommandThread manager, Context context, String receiverTag) {
        super(manager, context, receiverTag);
    }

    @Override
    public void send(BluetoothGatt gatt) {
        manager.setPaused(true);

        byte[] commandBytes = null;
        if(reading) {
            commandBytes = new byte[]{ 8 };
        }else{
            // For a write, setTimeout must be called first, because timeoutBytes starts out
            // null.
            commandBytes = new byte[]{ 8, timeoutBytes[0], timeoutBytes[1] };
        }

        manager.setCharacteristicWriteListener(this);
        super.write(commandBytes, gatt);
    }


    /**
     * Only the low 16 bits are kept. For example, 300 (0x0000012C) gives {0x01, 0x2C}, and 70000
     * (0x00011170) gives {0x11, 0x70}, which is 4464.
     */
    public void setTimeout(int timeout) {
        // keep the two low-order bytes of the big-endian value
        ByteBuffer b = ByteBuffer.allocate(4).putInt(timeout);
        timeoutBytes = Arrays.copyOfRange(b.array(), 2, 4);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The read listener is set after the write completes, so the reply read is routed back to
        // this command.
        manager.setCharacteristicReadListener(this);
        super.read(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] returnValue = characteristic.getValue();

        if (isValidWatcherResponse(returnValue, reading)) {
            Intent intent = new Intent(label);
            intent.putExtra(
                    "com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE",
                    BeaconEvent.CON_WATCHER);
            intent.putExtra(
                    "com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT",
                    true);
            intent.putExtra(
                    "com.bratavio.programmersdk.constants.broadcastintentkeys.CONNECTION_WATCHER_TIMEOUT",
                    ByteUtils.readInt(Arrays.copyOfRange(returnValue, 1, 3), 0));
            intent.putExtra(
                    "com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE",
                    returnValue);
            context.sendBroadcast(intent);
            manager.setPaused(false);
        } else {
            Intent intent = new Intent(label);
            intent.putExtra(
                    "com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE",
                    BeaconEvent.CON_WATCHER);
            intent.putExtra(
                    "com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT",
                    false);
            intent.putExtra(
                    "com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE",
                    returnValue);
            context.sendBroadcast(intent);
            // The thread is unpaused on failure as well, so a bad reply does not stall the queue.
            manager.setPaused(false);
        }

    }

    public void setReading(boolean reading) {
        this.reading = reading;
    }

    /**
     * Write replies must echo both timeout bytes in order, which needs setTimeout to have
     * been called. Read replies are checked on byte 0 only.
     */
    public boolean isValidWatcherResponse(byte[] responseBytes, boolean reading) {
        boolean isValid = true;
        // -120 is 0x88, which is opcode 8 with bit 7 set. In read mode only byte 0 is checked, so
        // any length of 1 or more passes if it matches.
        if(reading) {
            if (responseBytes[0] != -120) {
                isValid = false;
            }
        }else{
            if ((responseBytes[0] != -120 ||
                    responseBytes[1] != timeoutBytes[0] ||
                    responseBytes[2] != timeoutBytes[1])) {
                isValid = false;
            }
        }
        return isValid;
    }
}
