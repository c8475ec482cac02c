/*
 * Reads the power-off timer by writing command 9, optionally followed by four session-key bytes,
 * then reading the reply back and broadcasting it as POWER_OFF_TIMER. send pauses the command
 * thread and registers as write listener. onCharacteristicWrite switches to the read listener and
 * reads. onCharacteristicRead validates with isValidResponse, broadcasts the decoded timer or a
 * failure, and resumes the thread.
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

import java.util.Arrays;

public class PowerOffTimerCommand extends GattCommand implements CharacteristicReadListener, CharacteristicWriteListener {

    /**
     * Four bytes from ByteUtils.lowFourBytes; must be set before send unless useDefault is true,
     * because the keyed request and the response check both index it.
     */
    private byte[] sessionKey;
    private boolean useDefault = false;

    public PowerOffTimerCommand(GattCommandThread manager, Context context, String label) {
        super(manager, context, label);
    }

    @Override
    public void send(BluetoothGatt gatt) {

        // pause the command thread so ensure synchronicity
        this.manager.setPaused(true);

        // Keyed requests are five bytes, {9, k0, k1, k2, k3}; default mode sends only {9}.
        byte command[] = useDefault ? new byte[]{9} : new byte[]{9,
                sessionKey[0], sessionKey[1], sessionKey[2], sessionKey[3]};

        this.manager.setCharacteristicWriteListener(this);

        super.write(command, gatt);
    }

    public void setSessionKey(Long key) {
        sessionKey = ByteUtils.lowFourBytes(key);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic
	                                  characteristic, int status) {
        // The write status is not checked; the read-back follows every write callback.
        this.manager.setCharacteristicReadListener(this);
        super.read(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic
	                                 characteristic, int status) {

        byte payload[] = characteristic.getValue();
        if (isValidResponse(payload, useDefault)) {

            Intent intent = new Intent(label);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.POWER_OFF_TIMER);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", true);

            // payload[0] command Id
            // payload[1-4] power off timer
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.POWER_OFF_TIMER", ByteUtils.readBigEndianLong(Arrays.copyOfRange(payload, 1, 5), 0));
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", payload);
            context.sendBroadcast(intent);
        } else {
            Intent intent = new Intent(label);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.POWER_OFF_TIMER);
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

    /**
     * -119 is 0x89, the sent command 9 with bit 7 set. Default mode checks only that byte. Keyed
     * mode also requires bytes 1..4 to equal the session key in order, so the reply must be at
     * least five bytes long.
     */
    public boolean isValidResponse(byte[] payload, boolean useDefault) {
        return useDefault ?
                payload[0] == -119 :
                payload[0] == -119
                        && payload[1] == sessionKey[0]
                        && payload[2] == sessionKey[1]
                        && payload[3] == sessionKey[2]
                        && payload[4] == sessionKey[3];
    }
}
