/*
 * Each tracking method only writes one info line through Logger; nothing is sent anywhere else.
 * getEventsLogger builds a new Facebook AppEventsLogger on every call from App's static context,
 * so it depends on App.onCreate having run first.
 */
package torvito.core;

import android.util.Log;

import com.facebook.appevents.AppEventsLogger;

import java.util.Map;

/**
 * Screens, events and exceptions go to the log; app events go to Facebook's logger.
 */
public class Analytics {

    public static void trackScreen(String screen) {
        Logger.info("Analytics screen:" + screen);
    }

    public static void trackScreen(String screen, Map<String, String> extra) {
        // The map is printed with its own toString; a HashMap gives "{key=value}".
        Logger.info("Analytics screen:" + screen + " " + extra);
    }

    public static void trackEvent(String category, String action, String label) {
        Logger.info("Analytics event:" + category + ", " + action + ", " + label);
    }

    public static void logException(Throwable throwable) {
        Logger.info("Analytics exception:" + Log.getStackTraceString(throwable));
    }

    public static AppEventsLogger getEventsLogger() {
        return AppEventsLogger.newLogger(App.getContext());
    }
}
