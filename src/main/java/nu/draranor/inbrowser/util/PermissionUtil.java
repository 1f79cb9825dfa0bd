/*
 * Wraps the support library's runtime permission check and request for external storage writes,
 * which downloads need; the answer to the request comes back to the activity's
 * onRequestPermissionsResult with REQUEST_DOWNLOAD_PERMISSIONS as its request code.
 */
package nu.draranor.inbrowser.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtil {

    public static final String WRITE_EXTERNAL_STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final int REQUEST_DOWNLOAD_PERMISSIONS = 1024;

    public static boolean hasSelfPermission(Activity activity, String permission) {
        // True only for PERMISSION_GRANTED; any other result counts as not granted.
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestDownloadPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{WRITE_EXTERNAL_STORAGE_PERMISSION}, REQUEST_DOWNLOAD_PERMISSIONS);
    }
}
