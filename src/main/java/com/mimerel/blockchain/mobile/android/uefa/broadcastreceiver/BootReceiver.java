/*
 * Starts the reminder service on any broadcast this receiver gets, without checking the action.
 * From Android O it uses startForegroundService, as the platform requires for starts from the
 * background.
 */
package com.mimerel.blockchain.mobile.android.uefa.broadcastreceiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.mimerel.blockchain.mobile.android.uefa.service.ReminderService;

public class BootReceiver extends BroadcastReceiver {

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(Context context, Intent intent) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(new Intent(context, ReminderService.class));
        } else {
            context.startForegroundService(new Intent(context, ReminderService.class));
        }
    }

}
