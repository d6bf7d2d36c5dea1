/*
 * Static shortcuts that read strings, styled text flattened to a plain String, and colors from the
 * application context, so callers need no Context of their own.
 */
package torvito.util;

import android.support.v4.content.ContextCompat;

import torvito.core.App;

/**
 * Reads the app's resources through the application context.
 */
public class ResourcesUtil {

    public static String getString(int id) {
        return App.getContext().getString(id);
    }

    public static String getText(int id) {
        return App.getContext().getText(id).toString();
    }

    public static int getColor(int id) {
        return ContextCompat.getColor(App.getContext(), id);
    }
}
