/*
 * Wraps the default SharedPreferences of a context in typed getters and setters. Each put changes
 * one key and saves with apply, which updates the in-memory values at once and writes them to disk
 * in the background.
 */
package torvito.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's default preferences.
 */
public class SharedPreferencesUtil {

    /**
     * Default preferences are one file per app, so every instance built from any context of the
     * app reads and writes the same values.
     */
    private final SharedPreferences preferences;

    public SharedPreferencesUtil(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        // apply gives no result, so a failed disk write is not reported to the caller; a following
        // get still sees the new value.
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
