/*
 * Holds the pending file chooser callback in static fields shared across the app, one for each
 * callback shape, plus the request code used to match the chooser's result.
 */
package nu.draranor.inbrowser.lib.handler;

import android.net.Uri;
import android.webkit.ValueCallback;

/**
 * The page's file chooser callbacks, waiting for the picked file (request 2048).
 */
public class UploadHandler {
    public static final int REQUEST_CODE = 2048;

    public static ValueCallback<Uri> fileuploadCallbackPreKitKat;
    public static ValueCallback<Uri[]> fileuploadCallbackKitKatPlus;
}
