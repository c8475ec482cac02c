/*
 * Thin wrapper over android.util.Log. Every level takes the calling class, whose simple name
 * becomes the tag, and an optional format pattern with arguments; warning and error also pass a
 * Throwable so its stack trace is logged.
 */
package com.mimerel.blockchain.mobile.android.uefa.helpers;

import android.util.Log;

/**
 * Static logging helpers. The tag is the caller's simple class name; the message is a
 * String.format pattern when arguments follow it.
 */
public final class AppLogger {

    private AppLogger() {
    }

    public static void logVerbose(Class<?> source, String message, Object... args) {
        Log.v(source.getSimpleName(), format(message, args));
    }

    public static void logDebug(Class<?> source, String message, Object... args) {
        Log.d(source.getSimpleName(), format(message, args));
    }

    public static void logInfo(Class<?> source, String message, Object... args) {
        Log.i(source.getSimpleName(), format(message, args));
    }

    public static void logWarning(Class<?> source, Throwable error, String message, Object... args) {
        Log.w(source.getSimpleName(), format(message, args), error);
    }

    public static void logError(Class<?> source, Throwable error, String message, Object... args) {
        Log.e(source.getSimpleName(), format(message, args), error);
    }

    private static String format(String message, Object... args) {
        // With no arguments the message is used as is, so a literal '%' in it is not parsed as a
        // format specifier. With arguments, String.format uses the default locale and throws when
        // the pattern does not fit them.
        return args.length == 0 ? message : String.format(message, args);
    }
}
