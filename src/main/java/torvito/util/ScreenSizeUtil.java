package torvito.util;

import torvito.core.App;

public class ScreenSizeUtil {

    /**
     * The screen width in pixels.
     */
    public static int getScreenWidth() {
        // Follows the current orientation, so the value changes when the screen rotates.
        return App.getContext().getResources().getDisplayMetrics().widthPixels;
    }
}
