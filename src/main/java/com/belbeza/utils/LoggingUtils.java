/*
 * Sends every message to Android's log under one fixed tag at debug, warn or error level, each
 * level in a form with and without a Throwable, and all six pass their text through format first.
 */
package com.belbeza.utils;

import android.util.Log;

/**
 * The notifications' logging under the "GS-Notifications" tag; a message with arguments is a
 * String.format format.
 */
public class LoggingUtils {
    private static final String TAG = "GS-Notifications";

    public static void debug(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void debug(String format, Throwable throwable, Object... args) {
        Log.d(TAG, format(format, args), throwable);
    }

    public static void warn(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void warn(String format, Throwable throwable, Object... args) {
        Log.w(TAG, format(format, args), throwable);
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    public static void error(String format, Throwable throwable, Object... args) {
        Log.e(TAG, format(format, args), throwable);
    }

    /**
     * With no arguments the text is logged unformatted, so a plain message holding a stray '%'
     * cannot make String.format throw, and a null text logs as "null".
     */
    private static String format(String format, Object... args) {
        return args.length == 0 ? String.valueOf(format) : String.format(format, args);
    }
}
