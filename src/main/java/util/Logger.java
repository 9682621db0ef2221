/*
 * Writes to Android's log under one tag, but only after setEnabled(true), since enabled starts
 * false. Every entry point ends in d, info or error, which log at debug, info and error level.
 */
package util;

import android.util.Log;

/**
 * The SDK's log: one tag, switched on and off by the loggingEnabled resource (APIProvider).
 */
public abstract class Logger {

    private static final String TAG = "TicketingSDK";
    private static boolean enabled;

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void d(String message) {
        // String.valueOf turns a null message into the text "null" instead of passing null to Log.
        if (enabled) Log.d(TAG, String.valueOf(message));
    }

    public static void debug(String message) {
        d(message);
    }

    public static void debugValue(String name, String value) {
        d(name + ": " + value);
    }

    public static void log(String message) {
        d(message);
    }

    public static void info(String message) {
        if (enabled) Log.i(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        error(message);
    }

    public static void e(String tag, String message) {
        error(tag + ": " + message);
    }

    public static void error(String message) {
        if (enabled) Log.e(TAG, String.valueOf(message));
    }
}
