/*
 * Reads the default display's pixel size once, when constructed; getInstance always builds a new
 * object, so one that is kept does not follow later changes of the display.
 */
package nu.draranor.inbrowser.util;

import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DisplaySize {

    private final DisplayMetrics metrics = new DisplayMetrics();

    private DisplaySize(WindowManager windowManager) {
        windowManager.getDefaultDisplay().getMetrics(metrics);
    }

    public static DisplaySize getInstance(WindowManager windowManager) {
        return new DisplaySize(windowManager);
    }

    public int getWidth() {
        return metrics.widthPixels;
    }

    public int getHeight() {
        return metrics.heightPixels;
    }
}
