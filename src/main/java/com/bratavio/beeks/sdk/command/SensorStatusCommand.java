package com.bratavio.beeks.sdk.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.beacon.BeaconEvent;
import com.bratavio.beeks.sdk.e.CharacteristicReadListener;
import com.bratavio.beeks.sdk.util.GattCommandThread;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Class to poll beacon for sensor status info.  Unless a status update is pending, it sends a
 * broadcast to the programmer application with the status info.  Otherwise it passes the status
 * flags on to the connection.
 */
public class SensorStatusCommand extends GattCommand implements CharacteristicReadListener {
    /**
     * Indicates whether a status flag update is pending.
     */
    private boolean statusPending = false;

    /**
     * Public constructor for SensorStatusCommand class.
     *
     * @param connection beacon connection for command.
     * @param context    application context in which command is executed.
     * @param label      label for receiving  broadcasting intents.
     */
    public SensorStatusCommand(GattCommandThread connection, Context context, String label) {
        super(connection, context, label, false, true);
    }

    /**
     * Method to execute a GATT read for sensor status info.
     *
     * @param gatt a reference to a currently open BLE gatt connection
     */
    @Override
    public void send(BluetoothGatt gatt) {
        // The pause is released in onCharacteristicRead on either branch.
        manager.setPaused(true);
        manager.setCharacteristicReadListener(this);
        super.read(gatt);
    }

    /**
     * Method fired on a characteristic being successfully read from the beacon.  Broadcast response.
     *
     * @param gatt           GATT object with successful read
     * @param characteristic Characteristic that was read
     * @param status         status flag for characteristic
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] response = characteristic.getValue();
        // Without a pending update, the raw response goes to the application unchanged, even when
        // it is null or short.
        if (!getStatusPending()) {
            Intent i = new Intent(label);
            i.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.STATUS);
            i.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", true);
            i.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", response);
            i.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.SET_OPERATION", false);
            context.sendBroadcast(i);
        } else if (null != response && response.length >= 19) {
            // Update the internal status flags from the response.
            ByteBuffer bb = ByteBuffer.wrap(response);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            // Offset 1 is a signed byte in steps of 10 above 2600, scaled by 0.001. For example,
            // 50 gives (500 + 2600) * 0.001 = 3.1, and bytes above 127 read as negative.
            float batteryLevel = (bb.get(1) * 10 + 2600) * 0.001f;
            // A little-endian signed short at offsets 2-3 in quarter steps: 100 gives 25.0.
            float temperature = bb.getShort(2) * 0.25f;
            // Offsets 17-18 hold the flags, which is why at least 19 bytes are required.
            short flagReg = bb.getShort(17);
            manager.getBuffer().setInterval(flagReg);
        }
        // Released even when a pending update gets a short or null response; the flags then stay
        // unchanged.
        manager.setPaused(false);
    }

    /**
     * Get boolean indicating if status flags pending.
     *
     * @return status pending flag.
     */
    public boolean getStatusPending() {
        return statusPending;
    }

    /**
     * Set boolean indicating if status flags pending.
     *
     * @param statusPending flag.
     */
    public void setStatusPending(boolean statusPending) {
        this.statusPending = statusPending;
    }
}
