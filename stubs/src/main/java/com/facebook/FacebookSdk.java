// Stand-in for the Facebook SDK (no servers behind it).
package com.facebook;

import android.content.Context;

public final class FacebookSdk
{
    private FacebookSdk()
    {
    }

    /**
     * Nothing to set up: the stand-in reaches no server.
     */
    public static void sdkInitialize(final Context context)
    {
    }
}
