/*
 * Tears down the GATT link. send pauses the manager, registers for connection-state changes, calls
 * disconnect and starts a timer. After one second, every 100 ms, the timer reissues disconnect
 * while the GATT profile still reports the device connected or connecting. A state callback with a
 * failed status or a disconnected state closes the gatt and stops the timer. It then broadcasts
 * DISCONNECTED_FROM_GATT_SERVER, clears the manager's queue and interrupts it. The closed flag is
 * shared by the timer task, the callback and send.
 */
package com.bratavio.beeks.sdk.command;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bratavio.beeks.sdk.beacon.BeaconEvent;
import com.bratavio.beeks.sdk.e.ConnectionStateListener;
import com.bratavio.beeks.sdk.util.BeaconManager;
import com.bratavio.beeks.sdk.util.GattCommandThread;

import java.util.Timer;
import java.util.TimerTask;

public class DisconnectCommand extends GattCommand implements ConnectionStateListener {

    /**
     * One Timer per command. Once cancelled it cannot schedule anything again.
     */
    private Timer disconnectTimer;
    /**
     * Set whenever the timer is cancelled, so a later send skips scheduling and only calls
     * disconnect.
     */
    private boolean closed = false;

    public DisconnectCommand(GattCommandThread manager, Context context,
                             String assignedContextId) {
        super(manager, context, assignedContextId);
        disconnectTimer = new Timer();
    }

    @Override
    public void send(BluetoothGatt gatt) {
        manager.setPaused(true);
        manager.setConnectionStateListener(this);
        Log.e("Disc", "Disconnecting");
        gatt.disconnect();
        if (!closed) {
            try {
                // Waits 1000 ms, then runs every 100 ms. java.util.Timer throws if this task was
                // already scheduled or the timer was cancelled, and that is caught, so a repeated
                // send just issues another disconnect.
                disconnectTimer.schedule(disconnectTask, 1000, 100);
            } catch (Exception e) {
                // Timer already cancelled or task already scheduled.
            }
        }
    }

    // Periodically retries the disconnect while the device still reports a connection.
    private TimerTask disconnectTask = new TimerTask() {

        @Override
        public void run() {
            // The manager's device and gatt are fetched again on each tick rather than held from
            // send.
            BluetoothManager bluetoothManager = BeaconManager.getInstance().getBluetoothManager();
            BluetoothDevice device = manager.getDevice();
            BluetoothGatt gatt = manager.getServiceGatt();

            if (bluetoothManager != null && device != null) {
                BluetoothAdapter adapter = bluetoothManager.getAdapter();
                if (adapter != null) {
                    adapter.cancelDiscovery();
                }
                int state = bluetoothManager
                        .getConnectionState(
                                device,
                                BluetoothProfile.GATT);

                // The disconnect is reissued only while the GATT profile still reports connected
                // or connecting. Otherwise the link is down and the timer ends.
                if (state == BluetoothGatt.STATE_CONNECTED
                        || state == BluetoothGatt.STATE_CONNECTING) {
                    if (gatt != null) {
                        gatt.disconnect();
                    }
                } else {
                    // Cancelling from inside run stops all later runs. The current run still
                    // finishes.
                    disconnectTimer.cancel();
                    closed = true;
                }

            }

        }

    };

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.e("Disconnect", "-> onConnectionStateChange status: " + status
                + " newState: " + newState);
        // Any non-success status is treated as final. The gatt is disconnected and closed at once,
        // without waiting for a STATE_DISCONNECTED callback.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.e("Disconnect", "Got the status " + status + ", closing gatt");
            gatt.disconnect();
            gatt.close();
            if (disconnectTimer != null) {
                disconnectTimer.purge();
                disconnectTimer.cancel();
                closed = true;
            }
            Intent intent = new Intent(label);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE",
                    BeaconEvent.DISCONNECTED_FROM_GATT_SERVER);
            if (context != null) {
                context.sendBroadcast(intent);
            }
            // Pending commands are dropped before the manager is interrupted, so nothing queued
            // behind the disconnect runs on the closed link.
            manager.clearQueue();
            manager.interrupt();
            // Returning here keeps the disconnected branch below from closing the gatt and
            // broadcasting a second time.
            return;
        }

        // Normal completion runs the same cleanup, but here the broadcast goes out before the
        // timer is stopped.
        if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            Log.e("Disconnect", "GATT DISCONNECTED");
            gatt.close();
            Intent intent = new Intent(label);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE",
                    BeaconEvent.DISCONNECTED_FROM_GATT_SERVER);
            if (context != null) {
                context.sendBroadcast(intent);
            }
            if (disconnectTimer != null) {
                disconnectTimer.purge();
                disconnectTimer.cancel();
                closed = true;
            }
            manager.clearQueue();
            manager.interrupt();
        }
    }
}
