/*
 * Requests the app's permissions as soon as the activity is created and passes the result for
 * external-storage read access to two hooks. Subclasses supply the root view that snackbars attach
 * to, and they may override the granted hook. The default denied hook shows a snackbar that stays
 * until acted on. Its action either asks for the permission again or opens this app's system
 * settings page and closes the activity.
 */
package com.dratano.gallerynext.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.util.PermissionUtils;
import com.dratano.uicommon.view.Snackbar;

public abstract class PermissionCheckActivity extends Activity {
    /**
     * The same request code is used by the first request in onCreate and by the repeat request
     * from the snackbar, so both results reach onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PermissionUtils.requestAppPermissions(this, REQUEST_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Results for any other request code are ignored. Within a matching result, permissions
        // and grantResults are read at the same index, and only the storage entry is passed on.
        if (requestCode == REQUEST_PERMISSION) {
            int grantedResult;
            int numPermissions = permissions.length;

            for (int i = 0; i < numPermissions; i++) {
                String perm = permissions[i];
                grantedResult = grantResults[i];

                if (perm.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    if (grantedResult == PackageManager.PERMISSION_GRANTED) {
                        onPermissionGranted(perm);
                    } else {
                        onPermissionDenied(perm);
                    }
                }

            }
        }
    }

    /**
     * Get the root view for this activity so that we can attach a SnackBar
     * @return the root view for this activity
     */
    protected abstract View getRootView();

    /**
     * Empty by default. Subclasses override it to start work that needs storage access.
     */
    protected void onPermissionGranted(String perm) {
    }

    protected void onPermissionDenied(String perm) {

        if (perm.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            int duration;

            // True means the user can still be asked, so the action repeats the request. False
            // leaves the settings page as the only way, so the message below adds a call to
            // action.
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                duration = Snackbar.LENGTH_INDEFINITE;
                Snackbar.make(getRootView(), R.string.permission_storage, duration,
                        10)
                        .setAction(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                requestPermissions(
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                        REQUEST_PERMISSION);
                            }
                        })
                        .show();
            } else {
                duration = Snackbar.LENGTH_INDEFINITE;
                StringBuilder sb = new StringBuilder(getString(R.string.permission_storage));
                sb.append("\n\n").append(getString(R.string.permission_call_to_action));

                Snackbar.make(getRootView(), sb.toString(), duration, 20)
                        .setAction(R.string.permission_settings, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                goToSettings();
                                // The activity is closed once settings is launched, so it does not
                                // stay behind the settings screen.
                                finish();
                            }
                        })
                        .show();
            }
        }

    }

    private void goToSettings() {
        // Opens the details page for this package through a "package:" URI. NEW_TASK, NO_HISTORY
        // and EXCLUDE_FROM_RECENTS keep that screen off this app's back stack and out of the
        // recents list.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }
}
