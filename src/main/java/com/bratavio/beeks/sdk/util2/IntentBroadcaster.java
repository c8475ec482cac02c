/*
 * Sends SDK status events as Android broadcasts: each public sender builds an intent with the
 * shared action and puts one BeaconEvent under a single extra key. send uses the static context
 * directly, so setContext must be called before any sender. Without setAction, the intents carry a
 * null action.
 */
package com.bratavio.beeks.sdk.util2;

import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.beacon.BeaconEvent;

public class IntentBroadcaster {
    /**
     * Receivers read the event value from this extra key.
     */
    private static String INTENT_TYPE = "com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE";

    private static Context context;
    private static String action;

    public static void sendConnectionNotReady() {
        Intent i = new Intent(action);
        i.putExtra(INTENT_TYPE, BeaconEvent.CONNECTION_NOT_READY);
        send(i);
    }

    public static void sendInvalidBluetoothDevice() {
        Intent i = new Intent(action);
        i.putExtra(INTENT_TYPE, BeaconEvent.INVALID_BLUETOOTH_DEVICE);
        send(i);
    }

    public static void sendNotValidSnfBeacon() {
        Intent i = new Intent(action);
        i.putExtra(INTENT_TYPE, BeaconEvent.NOT_VALID_SNF_BEACON);
        send(i);
    }

    public static void sendNotificationEnabled() {
        Intent i = new Intent(action);
        i.putExtra(INTENT_TYPE, BeaconEvent.NOTIFICATION_ENABLED);
        send(i);
    }

    public static void sendNotificationDisabled() {
        Intent i = new Intent(action);
        i.putExtra(INTENT_TYPE, BeaconEvent.NOTIFICATION_DISABLED);
        send(i);
    }

    private static void send(Intent intent) {
        context.sendBroadcast(intent);
    }

    public static void setContext(Context context) {
        IntentBroadcaster.context = context;
    }

    public static void setAction(String action) {
        IntentBroadcaster.action = action;
    }

}
