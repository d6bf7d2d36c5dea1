// Stand-in for the OneSignal push SDK (no servers behind it): the subscription and tags are kept in memory.
package com.onesignal;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class OneSignal
{
    private static boolean subscribed;
    private static final Map<String, String> tags = Collections.synchronizedMap(new HashMap<String, String>());

    private OneSignal()
    {
    }

    public static void setSubscription(final boolean enable)
    {
        subscribed = enable;
    }

    public static void sendTag(final String key, final String value)
    {
        // Keeps empty values; OneSignal deletes such tags.
        tags.put(key, value);
    }

    /**
     * The tags sent so far (the stand-in keeps them for tests to read).
     */
    public static Map<String, String> getTags()
    {
        return tags;
    }
}
