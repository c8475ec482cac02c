/*
 * Writes one advertising-parameter frame to the beacon, then reads the reply and broadcasts it.
 * send pauses the manager, registers this command as the write listener and writes the frame. The
 * write callback registers it as the read listener and issues the read. The read callback
 * broadcasts the result under this command's label and unpauses. All five setters should be called
 * before send, since any field left unset goes out as zero.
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

public class BeaconAdvParamsCommand extends GattCommand implements CharacteristicReadListener,
        CharacteristicWriteListener {

    private byte advFlags;
    private byte advInterval;
    private byte advPower;
    private byte advMode;
    private byte advTimeout;

    public BeaconAdvParamsCommand(GattCommandThread manager, Context context,
                                  String assignedContextId) {
        super(manager, context, assignedContextId);
    }

    @Override
    public void send(BluetoothGatt gatt) {
        manager.setPaused(true);
        // Frame layout is 0x29, 0x01, then flags, interval, mode, power, timeout; mode comes
        // before power here, which is not the order the fields are declared in.
        byte[] value = new byte[] { (byte) 0x29, (byte) 0x01, advFlags,
                advInterval, advMode, advPower, advTimeout };
        manager.setCharacteristicWriteListener(this);
        super.write(value, gatt);
    }

    public void setAdvFlags(byte flags) {
        advFlags = flags;
    }

    public void setAdvInterval(byte interval) {
        advInterval = interval;
    }

    public void setAdvPower(byte power) {
        advPower = power;
    }

    public void setAdvMode(byte mode) {
        advMode = mode;
    }

    public void setAdvTimeout(byte timeout) {
        advTimeout = timeout;
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status) {
        byte[] data = characteristic.getValue();
        // The reply counts as correct only when its first byte is 0xA7. Both branches send the
        // same event type and the raw reply bytes, differ only in the correctness flag, and both
        // release the pause taken in send.
        if (data[0] == (byte) 0xA7) {
            Intent intent = new Intent(label);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE",
                    BeaconEvent.BEACON_ADV);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", true);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE",
                    data);
            context.sendBroadcast(intent);

            manager.setPaused(false);
        } else {
            Intent intent = new Intent(label);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE",
                    BeaconEvent.BEACON_ADV);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", false);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE",
                    data);
            context.sendBroadcast(intent);

            manager.setPaused(false);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, int status) {
        // The read is started only from the write callback, so the reply is fetched after the
        // device has taken the request.
        manager.setCharacteristicReadListener(this);
        super.read(gatt);
    }
}
