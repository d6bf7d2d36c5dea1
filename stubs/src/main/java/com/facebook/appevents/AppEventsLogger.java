// Stand-in for the Facebook SDK's app events (no servers behind it): events go to the log.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger
{
    private static final String TAG = "AppEventsLogger";

    private AppEventsLogger()
    {
    }

    public static AppEventsLogger newLogger(final Context context)
    {
        return new AppEventsLogger();
    }

    public void logEvent(final String eventName)
    {
        Log.i(TAG, eventName);
    }
}
