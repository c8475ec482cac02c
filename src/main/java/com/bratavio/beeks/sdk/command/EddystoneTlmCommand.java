/*
 * Enables or disables the Eddystone TLM slot, and only when the manager's buffer interval is at
 * least 382. Below that threshold send does nothing: no pause, no write, no later read or
 * broadcast. Otherwise the write callback starts a read. The read callback broadcasts whether the
 * decoded reply passes CryptoUtils.checkHeader for 0x29, along with the data and SET_OPERATION as
 * !disable, and then unpauses.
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

public class EddystoneTlmCommand extends GattCommand implements
        CharacteristicReadListener, CharacteristicWriteListener {

    private boolean disable = false;
    /**
     * Chooses between the two enable frames in send. It has no effect when disable is true.
     */
    private boolean advanced = false;

    public EddystoneTlmCommand(GattCommandThread manager, Context context,
                               String assignedContextId) {
        super(manager, context, assignedContextId);
    }

    public void setAdvanced(boolean sts)
    {
        advanced = sts;
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status) {

        // decode from the base class produces the bytes that are both header-checked and
        // broadcast.
        byte[] data = decode(characteristic);
        Intent intent = new Intent(label);
        intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE",
                BeaconEvent.BEACON_ADV_EDDYSTONE_TLM);
        intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT",
                CryptoUtils.checkHeader((byte) 0x29, data));
        intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", data);
        intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.SET_OPERATION", !disable);
        context.sendBroadcast(intent);

        // Releases the pause taken in send.
        manager.setPaused(false);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, int status) {
        // Chained from the write callback so the reply is read only after the frame was written.
        manager.setCharacteristicReadListener(this);
        super.read(gatt);
    }

    @Override
    public void send(BluetoothGatt gatt) {

        byte[] value;

        // Only this value from the manager's buffer decides whether anything is sent.
        short bufferMax = manager.getBuffer().getInterval();
        // This is the same threshold as the "> 381" test used by the other Eddystone commands.
        // Below it nothing is written, so the manager is not paused.
        if (bufferMax >= 382) {
            manager.setPaused(true);
            if (disable) {
                value = new byte[] { (byte) 0x29, (byte) 0x22, (byte) 0x02 };
            } else {
                // The two enable frames share their first seven bytes and differ only in the last
                // two: 0x20, 0x20 when advanced and 0xFF, 0x00 otherwise.
                value = (advanced)?
                        new byte[] {
                                (byte) 0x29, (byte) 0x22, (byte) 0x02,
                                (byte) 0x01, (byte) 0x00, (byte) 0x00,
                                (byte) 0x00, (byte) 0x20, (byte) 0x20}
                        :new byte[] {
                        (byte) 0x29, (byte) 0x22, (byte) 0x02,
                        (byte) 0x01, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0xFF, (byte) 0x00 };
            }

            manager.setCharacteristicWriteListener(this);
            super.write(value, gatt);
        }
    }
}
