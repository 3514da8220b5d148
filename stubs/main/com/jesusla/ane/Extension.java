// Stand-in for the native-extension bridge's logger (not served by any registry): logs through android.util.Log.
package com.jesusla.ane;

import android.util.Log;

public class Extension {
    private static final String TAG = "Extension";

    public static void debug(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void warn(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void warn(Throwable throwable, String format, Object... args) {
        Log.w(TAG, format(format, args), throwable);
    }

    private static String format(String format, Object... args) {
        return args.length == 0 ? String.valueOf(format) : String.format(format, args);
    }
}
