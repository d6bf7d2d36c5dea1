// Stand-in for the ad-tracking SDK's service (no servers behind it): logs the data it is started with and stops.
package com.torvito;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class TorvitoAdTrackingService extends Service
{
    private static final String TAG = "TorvitoAdTracking";

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null)
        {
            Log.i(TAG, "moolocker_data:" + intent.getStringExtra("moolocker_data"));
            Log.i(TAG, "moolocker_cookie:" + intent.getStringExtra("moolocker_cookie"));
            Log.i(TAG, "moolocker_debug:" + intent.getBooleanExtra("moolocker_debug", false));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        return null;
    }
}
