/*
 * Reads or sets a beacon's connection power level in one write-then-read exchange. send writes
 * opcode 21, adding the level byte unless in reading mode, and onCharacteristicWrite then requests
 * the reply. onCharacteristicRead validates the reply and broadcasts a CON_POWER event with a
 * correctness flag and the raw bytes. The GattCommandThread stays paused from send until the reply
 * has been handled, whichever way it is judged.
 */
package com.bratavio.beeks.sdk.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.beacon.BeaconEvent;
import com.bratavio.beeks.sdk.e.CharacteristicReadListener;
import com.bratavio.beeks.sdk.e.CharacteristicWriteListener;
import com.bratavio.beeks.sdk.util.GattCommandThread;

public class ConnectionPowerCommand extends GattCommand implements CharacteristicReadListener, CharacteristicWriteListener {

    /**
     * Chooses both the command form in send and the check in isValidPowerResponse; false by
     * default, which means a write.
     */
    private boolean reading = false;
    /**
     * Sent as byte 1 of a write and compared with byte 1 of the reply, so it must be set before
     * send.
     */
    private byte powerLevel;


    public ConnectionPowerCommand(GattCommandThread manager, Context context, String receiverTag) {
        super(manager, context, receiverTag);
    }

    @Override
    public void send(BluetoothGatt gatt) {
        manager.setPaused(true);

        byte[] commandBytes = null;
        // A read writes only the opcode; the power byte is not sent.
        if(reading) {
            commandBytes = new byte[]{ 21 };
        }else{
            commandBytes = new byte[]{ 21, powerLevel };
        }

        manager.setCharacteristicWriteListener(this);
        super.write(commandBytes, gatt);
    }


    public void setPowerLevel(byte powerLevel) {
        this.powerLevel = powerLevel;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The read listener is set only once the write completes, so the reply read comes back to
        // this command.
        manager.setCharacteristicReadListener(this);
        super.read(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] returnValue = characteristic.getValue();

        // For example, a write of level 4 is accepted only if the reply starts {-107, 4}.
        if (isValidPowerResponse(returnValue, reading)) {
            Intent intent = new Intent(label);
            intent.putExtra(
                    "com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE",
                    BeaconEvent.CON_POWER);
            intent.putExtra(
                    "com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT",
                    true);
            // The decoded level extra is added only on success and is taken from byte 1 of the
            // reply.
            intent.putExtra(
                    "com.bratavio.programmersdk.constants.broadcastintentkeys.CON_POWER",
                    returnValue[1]);
            intent.putExtra(
                    "com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE",
                    returnValue);
            context.sendBroadcast(intent);
            manager.setPaused(false);
        } else {
            Intent intent = new Intent(label);
            intent.putExtra(
                    "com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE",
                    BeaconEvent.CON_POWER);
            intent.putExtra(
                    "com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT",
                    false);
            intent.putExtra(
                    "com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE",
                    returnValue);
            context.sendBroadcast(intent);
            // Failure still unpauses the thread, so the queue moves on after a bad reply.
            manager.setPaused(false);
        }

    }

    public void setReading(boolean reading) {
        this.reading = reading;
    }

    /**
     * Expects a non-null response of at least two bytes, the second the level. Write
     * replies must echo the level from setPowerLevel in byte 1. Read replies are judged by
     * byte 0 beside it.
     */
    public boolean isValidPowerResponse(byte[] responseBytes, boolean reading) {
        boolean isValid = true;
        // A reply shorter than two bytes fails before any byte is compared.
        if (responseBytes.length < 2) {
            isValid = false;
        } else if(reading) {
            // -107 is 0x95, which is opcode 21 (0x15) with bit 7 set.
            if (responseBytes[0] != -107) {
                isValid = false;
            }
        }else{
            if( responseBytes[0] != -107 ||
                    responseBytes[1] != powerLevel) {
                isValid = false;
            }
        }
        return isValid;
    }
}
