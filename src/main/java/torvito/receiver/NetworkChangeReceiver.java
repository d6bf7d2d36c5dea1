/*
 * On each broadcast, checks whether the active network is connected and at least minIntervalMillis
 * have passed since the time stored under "DATE" in the default preferences. If so, it records the
 * current time and, when the "RETRY_TRACKING" flag is set, restarts ad tracking.
 */
package torvito.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import torvito.common.Ad;

public class NetworkChangeReceiver extends BroadcastReceiver {
    private static final Long minIntervalMillis = 1000l;

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // "DATE" defaults to 0, so the first connected event always passes. Later events within a
        // second of the last accepted one are dropped; for example, DATE 5000 and a current time
        // of 5600 give 600, which is below 1000, so nothing happens.
        if (networkInfo != null && networkInfo.isConnected() && (System.currentTimeMillis() - sharedPreferences.getLong("DATE", 0)) >= minIntervalMillis) {
            // The time is stored before the flag is checked, so the throttle applies even when no
            // tracking restarts; apply writes asynchronously.
            sharedPreferences.edit().putLong("DATE", System.currentTimeMillis()).apply();
            if (sharedPreferences.getBoolean("RETRY_TRACKING", false)) {
                Ad.startAdTracking(context, true);
            }
        }
    }
}
