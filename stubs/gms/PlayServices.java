package gms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Google Play services app on the device (package com.google.android.gms), with
 * Google's push servers behind it: the host's part of push messaging, which can't be had here. It
 * answers the instance-id library's token request with this install's one token, and delivers a
 * data message to an app as Play services does. The host installs it as that package, holding the
 * c2dm SEND permission, and registers it for TOKEN_REQUEST.
 */
public class PlayServices extends BroadcastReceiver {

    public static final String PACKAGE = "com.google.android.gms";
    public static final String SEND_PERMISSION = "com.google.android.c2dm.permission.SEND";
    public static final String TOKEN_REQUEST = "com.google.iid.TOKEN_REQUEST";

    private final String token = UUID.randomUUID().toString().replace("-", "");

    /** A token request: the reply goes to the request's messenger, its key id followed by the token. */
    @Override
    public void onReceive(Context context, Intent request) {
        Message reply = Message.obtain();
        reply.obj = new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("registration_id", request.getStringExtra("kid") + token);
        try {
            ((Messenger) request.getParcelableExtra("google.messenger")).send(reply);
        } catch (RemoteException e) {
            // the requesting app is gone, and no token is waited for
        }
    }

    /**
     * Delivers a data message from the sender to the app: an ordered broadcast
     * com.google.android.c2dm.intent.RECEIVE to the app's package, the data as string extras.
     */
    public void deliver(Context app, String from, Map<String, String> data) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("from", from).putExtra("google.message_id", "0:" + UUID.randomUUID());
        data.forEach(message::putExtra);
        app.sendOrderedBroadcast(message, null);
    }
}
