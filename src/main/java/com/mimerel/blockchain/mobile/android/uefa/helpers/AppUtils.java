/*
 * Collects static helpers used across the app: a shared AsyncTask executor and hex encoding. It
 * also has a network check that can warn the user through InfoDialog, and unit conversions from
 * millimetres and dp to pixels. The remaining helpers are small view and window tweaks: dimming
 * buttons, hiding the keyboard and setting window brightness.
 */
package com.mimerel.blockchain.mobile.android.uefa.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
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

    /**
     * Each byte becomes two lower-case hex digits, and negative bytes print as unsigned: {0x0a,
     * -1} gives "0aff".
     */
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
        // A missing ConnectivityManager counts as no network.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        boolean connected = network != null && network.isConnected();
        // The dialog is only shown, not awaited: the result is returned at once, and the dialog's
        // OK button just dismisses it.
        if (!connected && showDialog) {
            new InfoDialog(context).show(title, message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        return connected;
    }

    public static float convertMmToPixels(Context context, float mm) {
        // applyDimension scales millimetres by the display's physical density and returns an
        // unrounded float pixel count.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, mm,
                context.getResources().getDisplayMetrics());
    }

    public static String getDeviceName() {
        // Avoids repeating the maker when the model already starts with it. The check is
        // case-sensitive, so a model that begins with the maker in different letter case still
        // gets the maker prefixed.
        return Build.MODEL.startsWith(Build.MANUFACTURER) ? Build.MODEL : Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static void enableButton(Context context, Button button) {
        button.setEnabled(true);
        button.setAlpha(1f);
    }

    public static void disableButton(Context context, Button button) {
        button.setEnabled(false);
        // Half alpha shows the disabled state; enableButton restores full opacity.
        button.setAlpha(0.5f);
    }

    /**
     * Runs doValidation after each change of the text.
     */
    public abstract static class ValidationWatcher implements TextWatcher {

        public abstract void doValidation();

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only the after-change callback validates, so validation runs once per edit with the
            // final text already in place.
            doValidation();
        }
    }

    public static int dpToPx(Context context, int dp) {
        // Multiplies by the display density and rounds to the nearest pixel: 16 dp at density
        // 2.625 gives 42 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            // When nothing has focus, the decor view supplies a window token, so the hide request
            // can still be made.
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void setupSwipeRefresh(Activity activity, SwipeRefreshLayout swipeRefreshLayout,
                                         SwipeRefreshLayout.OnRefreshListener listener) {
        swipeRefreshLayout.setOnRefreshListener(listener);
    }

    public static void setFormattedText(TextView textView, String prefix, String value) {
        textView.setText(prefix + value);
    }

    /**
     * brightness is a percentage: 100 is full brightness.
     */
    public static void setScreenBrightness(Activity activity, float brightness) {
        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        // Converts the percentage to the 0..1 scale the window expects, so 50 becomes 0.5. It
        // affects only this activity's window, not the system setting.
        layoutParams.screenBrightness = brightness / 100f;
        activity.getWindow().setAttributes(layoutParams);
    }

    /**
     * The same day at 00:00:00.000, local time.
     */
    public static Date truncateToDay(Date date) {
        // Uses the default time zone, so the result is local midnight and differs between zones
        // for the same instant.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
