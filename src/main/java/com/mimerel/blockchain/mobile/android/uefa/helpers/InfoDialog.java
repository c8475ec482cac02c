/*
 * Wraps AlertDialog.Builder to show a titled message with a single platform OK button, building a
 * new dialog on each show call.
 */
package com.mimerel.blockchain.mobile.android.uefa.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A message with a title and one OK button.
 */
public class InfoDialog {

    private final Context context;

    public InfoDialog(Context context) {
        this.context = context;
    }

    public void show(String title, String message, DialogInterface.OnClickListener okListener) {
        // Cancelable is never set, so the builder default applies and back can close the dialog
        // without calling okListener.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .show();
    }
}
