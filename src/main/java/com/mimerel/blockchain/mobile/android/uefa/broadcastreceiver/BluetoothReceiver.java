/*
 * Reacts to Bluetooth adapter state broadcasts by logging each state. When the adapter reports it
 * is on, it also starts the beacon service, as a foreground service from Android O upward. Other
 * broadcast actions are ignored.
 */
package com.mimerel.blockchain.mobile.android.uefa.broadcastreceiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.mimerel.blockchain.mobile.android.uefa.helpers.AppLogger;
import com.mimerel.blockchain.mobile.android.uefa.service.BeaconService;

public class BluetoothReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            // ERROR is the fallback when the extra is missing, so such an intent falls through to
            // the default log branch.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                BluetoothAdapter.ERROR);
            switch(state) {
                case BluetoothAdapter.STATE_OFF:
                    AppLogger.logVerbose(getClass(), "Bluetooth off");
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    AppLogger.logVerbose(getClass(), "Bluetooth turning off");
                    break;
                case BluetoothAdapter.STATE_ON:
                    // The service is started only if the default adapter still reports enabled
                    // when the broadcast is handled; otherwise only the log line runs.
                    if(BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                        // From Android O a start from the background must go through
                        // startForegroundService, which obliges the service to call
                        // startForeground soon after.
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            context.startService(new Intent(context, BeaconService.class));
                        } else {
                            context.startForegroundService(new Intent(context, BeaconService.class));
                        }
                    }
                    AppLogger.logVerbose(getClass(), "Bluetooth on");
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    AppLogger.logVerbose(getClass(), "Bluetooth turning on");
                    break;
                default:
                    AppLogger.logVerbose(getClass(), "Something happen with bluetooth");
                    break;
            }
        }
    }
}
