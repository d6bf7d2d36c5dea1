package torvito.core;

import android.util.Log;

/**
 * Writes the app's log lines under one tag.
 */
public class Logger {

    private static final String TAG = "torvito";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    /**
     * log() writes at verbose level, below debug.
     */
    public static void log(String message) {
        Log.v(TAG, message);
    }
}
