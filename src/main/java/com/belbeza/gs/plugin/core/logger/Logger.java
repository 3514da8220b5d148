/*
 * All four levels write under the single tag below and differ only in the android.util.Log method
 * they call.
 */
package com.belbeza.gs.plugin.core.logger;

import android.util.Log;

/**
 * Plug-in wide logging through android.util.Log; each call formats its message with
 * String.format.
 */
public class Logger {
    /**
     * Every message from these helpers is logged under this one tag.
     */
    private static final String TAG = "GS-Plugin";

    public static void debug(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void info(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void warn(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    private static String format(String format, Object... args) {
        // With no arguments the text goes out as it is, so a lone '%' cannot break formatting, and
        // a null format is logged as "null".
        return args.length == 0 ? String.valueOf(format) : String.format(format, args);
    }
}
