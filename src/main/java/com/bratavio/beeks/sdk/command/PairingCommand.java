/*
 * Sends a pairing command byte 32, optionally followed by a one-byte key, reads the reply back and
 * broadcasts it as PAIRING_RSSI. send pauses the command thread and registers as the write
 * listener. onCharacteristicWrite then registers as the read listener and reads.
 * onCharacteristicRead checks the reply, broadcasts and resumes the thread. setPairingKey and
 * setUseDefault must be called before send to affect the request.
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

public class PairingCommand extends GattCommand implements CharacteristicReadListener, CharacteristicWriteListener {

    private byte pairingKey;
    private boolean useDefault = false;

    public PairingCommand(GattCommandThread manager, Context context, String label) {
        super(manager, context, label);
    }

    @Override
    public void send(BluetoothGatt gatt) {

        // pause the command thread so ensure synchronicity
        this.manager.setPaused(true);

        // Default mode sends only the command byte; otherwise the key follows it, so key 7
        // produces {32, 7}.
        byte command[] = useDefault ? new byte[]{32} : new byte[]{32,
                pairingKey};

        this.manager.setCharacteristicWriteListener(this);

        super.write(command, gatt);
    }

    public void setPairingKey(byte key) {
        this.pairingKey = key;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic
	                                  characteristic, int status) {
        // The write status is ignored; a read-back is always issued after the write callback.
        this.manager.setCharacteristicReadListener(this);
        super.read(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic
	                                 characteristic, int status) {

        byte payload[] = characteristic.getValue();
        // a read (default mode) sends no key, so only a write's reply must echo it
        if (payload[0] == -96 && payload.length > 1
                && (useDefault || payload[1] == pairingKey)) {

            Intent intent = new Intent(label);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.PAIRING_RSSI);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", true);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.PAIRING_RSSI", payload[1]);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", payload);
            context.sendBroadcast(intent);
        } else {
            Intent intent = new Intent(label);

            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.PAIRING_RSSI);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", false);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", payload);
            context.sendBroadcast(intent);

        }

        // resume running
        this.manager.setPaused(false);
    }

    public void setUseDefault(boolean useDefault) {
        this.useDefault = useDefault;
    }
}
