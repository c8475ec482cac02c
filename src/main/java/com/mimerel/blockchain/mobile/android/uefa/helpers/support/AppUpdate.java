package com.mimerel.blockchain.mobile.android.uefa.helpers.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.mimerel.blockchain.mobile.android.uefa.notification.FCMRegistrationIntentService;

import store.AppStore;

/**
 * Push registration and the store's version of the app.
 */
public final class AppUpdate {

    private static final String UPDATE_ACTION = "appUpdateAction";

    private AppUpdate() {
    }

    /**
     * Registers for push messages; the screens wait for the registration broadcast.
     */
    public static void checkPlayServices(Context context) {
        context.startService(new Intent(context, FCMRegistrationIntentService.class));
    }

    public static void startGcmRegistration(Context context) {
        checkPlayServices(context);
    }

    /**
     * The version the app store publishes for this app, or null when it tells none.
     */
    public static String getStoreVersion(Context context) {
        return AppStore.getVersion(context.getPackageName());
    }

    public static void sendUpdateBroadcast(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(UPDATE_ACTION));
    }

    public static void registerUpdateReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(UPDATE_ACTION));
    }

    public static void unregisterUpdateReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }
}
