package com.mimerel.blockchain.mobile.android.uefa.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.TypedValue;

import java.util.concurrent.Executor;

/**
 * Static helpers shared by tasks and services.
 */
public final class AppUtils {

    /**
     * Runs the app's AsyncTasks in parallel.
     */
    public static final Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;

    /**
     * How a ticket activation ended, as written to the activation log.
     */
    public enum Outcome {
        SUCCESS, MANUAL, FAIL
    }

    private AppUtils() {
    }

    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Tells whether a network is connected; when it is not and showDialog is set, tells the user
     * with the given title and message.
     */
    public static boolean checkNetwork(Context context, String title, String message, boolean showDialog) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        boolean connected = network != null && network.isConnected();
        if (!connected && showDialog) {
            new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                    .setPositiveButton(android.R.string.ok, null).show();
        }
        return connected;
    }

    public static float convertMmToPixels(Context context, float mm) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, mm,
                context.getResources().getDisplayMetrics());
    }

    public static String getDeviceName() {
        return Build.MODEL.startsWith(Build.MANUFACTURER) ? Build.MODEL : Build.MANUFACTURER + " " + Build.MODEL;
    }
}
