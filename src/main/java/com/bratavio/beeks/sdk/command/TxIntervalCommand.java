/*
 * Sets or queries advertising timing for an entry picked by count, through a GATT write followed
 * by a read. send pauses the manager and writes either a three-byte query or a nine-byte set that
 * holds a window and an interval, each scaled by toScaledUnits, plus a channel mask and flags. The
 * read callback decodes the reply and gives it to the listener if one is set, or otherwise
 * broadcasts it with a header check against 0x29. The callback unpauses the manager in both cases.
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

public class TxIntervalCommand extends GattCommand implements CharacteristicReadListener, CharacteristicWriteListener {
    private boolean reading = false;
    private byte count;
    private float intervalMs;
    private float windowMs;
    private byte channelMask;
    private byte flags;
    /**
     * When set, receives the decoded reply in place of the broadcast.
     */
    private ResponseHandler listener;

    public TxIntervalCommand(GattCommandThread gattCommandThread, Context context, String intentName) {
        super(gattCommandThread, context, intentName);
    }

    @Override
    public void send(BluetoothGatt gatt) {
        manager.setPaused(true);
        byte[] payload;
        if (this.reading) {
            // A query still carries count as its third byte, so count must be set for queries too.
            payload = new byte[]{0x29, 0x01, this.count};
        } else {
            // The two scaled times are stored low byte first; for example, windowMs 0.5 scales to
            // 800, which is 0x0320, sent as 0x20 then 0x03.
            payload = new byte[]{
                    0x29,
                    0x01,
                    this.count,
                    (byte) toScaledUnits(windowMs),
                    (byte) (toScaledUnits(windowMs) >> 8),
                    this.channelMask,
                    (byte) toScaledUnits(intervalMs),
                    (byte) (toScaledUnits(intervalMs) >> 8),
                    this.flags
            };
        }
        manager.setCharacteristicWriteListener(this);
        super.write(payload, gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = decode(characteristic);

        if (listener != null) {
            // The second argument is always 0 here, and the pause is still released below.
            listener.handle(value, 0);
        } else {
            Intent returnIntent = new Intent(label);
            returnIntent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.BEACON_ADV_TX_INTERVAL);
            returnIntent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", CryptoUtils.checkHeader((byte) 0x29, value));
            returnIntent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", value);
            // True for a set, false for a query.
            returnIntent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.SET_OPERATION", !this.reading);
            context.sendBroadcast(returnIntent);
        }

        manager.setPaused(false);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        manager.setCharacteristicReadListener(this);
        super.read(gatt);
    }

    public void setFlags(byte flags) {
        this.flags = flags;
    }

    public void setChannelMask(byte channelMask) {
        this.channelMask = channelMask;
    }

    public void setIntervalMs(float intervalMs) {
        this.intervalMs = intervalMs;
    }

    public void setWindowMs(float windowMs) {
        this.windowMs = windowMs;
    }

    public void setCount(byte count) {
        this.count = count;
    }

    public void setReading(boolean reading) {
        this.reading = reading;
    }

    /**
     * Scales the value by 1600 and clamps it to 16..65535; zero stays zero.
     */
    private int toScaledUnits(float originMSValue) {
        // An exact zero skips the clamp, so a zero time is sent as two zero bytes, while a tiny
        // nonzero time becomes 16.
        if (0 == originMSValue) return 0;

        int scaled = 0;
        float max = 0xffff;
        float min = 16;
        // Examples: 0.005 gives 8, raised to 16; 50 gives 80000, capped at 65535; 0.5 rounds to
        // 800. Negative inputs also end at 16.
        float v = (float) (originMSValue * 1600.0);
        if (v > max) {
            scaled = (int) max;
        } else if (v < min) {
            scaled = (int) min;
        } else {
            scaled = Math.round(v);
        }

        return scaled;
    }

    public void setListener(ResponseHandler listener) {
        this.listener = listener;
    }
}
