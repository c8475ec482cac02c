/*
 * Builds and shows a new AlertDialog on each show call; the cancelable flag fixed at construction
 * decides whether back or an outside tap can dismiss it.
 */
package com.mimerel.blockchain.mobile.android.uefa.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A question with a positive button of the caller's wording and a cancel button.
 */
public class ConfirmDialog {

    private final Context context;
    private final boolean cancelable;

    public ConfirmDialog(Context context, boolean cancelable) {
        this.context = context;
        this.cancelable = cancelable;
    }

    /**
     * The cancel button uses the platform's Cancel string. dismissListener runs whenever the
     * dialog closes: after either button's listener, and on cancel.
     */
    public void show(String title, String message, String positiveText,
                     DialogInterface.OnClickListener positiveListener,
                     DialogInterface.OnClickListener negativeListener,
                     DialogInterface.OnDismissListener dismissListener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(android.R.string.cancel, negativeListener)
                .setOnDismissListener(dismissListener)
                .show();
    }
}
