package com.dratano.gallerynext.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission helpers. Before Android 6.0 permissions are granted at install time.
 */
public class PermissionUtils {
    /**
     * Reading the media needs READ; deleting local items through the media store needs WRITE.
     */
    private static final String[] APP_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private PermissionUtils() {
    }

    /**
     * True when the app may read the media on external storage.
     */
    public static boolean hasStoragePermissions(Context context) {
        return isGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Asks for the app permissions not granted yet. The answer arrives in the activity's
     * onRequestPermissionsResult with requestCode. Does nothing when all are granted.
     */
    public static void requestAppPermissions(Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : APP_PERMISSIONS) {
            if (!isGranted(activity, permission)) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            activity.requestPermissions(missing.toArray(new String[missing.size()]), requestCode);
        }
    }

    private static boolean isGranted(Context context, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
