/*
 * Walks the storage permission flow. With both storage permissions denied at launch, the activity
 * asks for read and write and imports no photos. After a denial that still allows a rationale, the
 * snackbar's OK asks again for read only, and granting it fills the images table with 6 rows. When
 * read is denied again with no rationale left, a new activity's snackbar opens this app's details
 * settings and finishes. Buttons are found by text through a depth-first search of the content
 * view.
 */
package com.dratano.gallerynext.app;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.data.ProviderDatabase;
import com.dratano.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StoragePermissionTest {
    /**
     * DENIED is a short name for the platform constant, used in the result arrays.
     */
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    @Test
    public void photosShowOnceStorageIsGranted() throws Exception {
        Device.install(Device.SAMPLE_PHOTOS);
        // Both permissions are denied before launch, so the activity asks for them as it starts.
        shadowOf(Device.app()).denyPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        GalleryActivity activity = Device.launch(GalleryActivity.class,
                new Intent(Intent.ACTION_MAIN));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE},
                asked.requestedPermissions);

        // While storage is denied, no rows reach the images table.
        assertEquals(0, photos(activity));
        // Denied once: the snackbar asks again.
        shadowOf(activity.getPackageManager())
                .setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true);
        // The result is fed in by hand with the request code and names the activity asked with, as
        // the system would deliver it.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {DENIED, DENIED});
        button(activity, R.string.ok).performClick();
        asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {READ_EXTERNAL_STORAGE}, asked.requestedPermissions);

        // The shadow grant comes before the result, so the permission is already held when the
        // activity reacts.
        shadowOf(Device.app()).grantPermissions(READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Device.settle();
        assertEquals(6, photos(activity));

        // Revoked later and denied for good: the snackbar leads to the app's settings.
        shadowOf(Device.app()).denyPermissions(READ_EXTERNAL_STORAGE);
        // A fresh activity is launched with read revoked; the earlier request's code and names are
        // reused for its result.
        activity = Device.launch(GalleryActivity.class, new Intent(Intent.ACTION_MAIN));
        shadowOf(activity.getPackageManager())
                .setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, false);
        // With the rationale turned off, a second denial counts as final, so the snackbar offers
        // settings instead of asking again.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {DENIED});
        button(activity, R.string.permission_settings).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent targets this app through a package: URI.
        assertEquals("package:com.dratano.gallerynext", settings.getDataString());
        assertTrue(activity.isFinishing());
    }

    /**
     * Counts rows in the images table; queryNumEntries with no where clause counts them all.
     */
    private static long photos(Activity activity) {
        return DatabaseUtils.queryNumEntries(ProviderDatabase.getInstance(activity)
                .getReadableDatabase(), "images");
    }

    /**
     * Searches from the activity's content view for a Button whose text equals the given string
     * resource.
     */
    private static Button button(Activity activity, int text) {
        return find(activity.findViewById(android.R.id.content), activity.getString(text));
    }

    /**
     * Depth-first search in child order: a matching Button is returned at once, and otherwise each
     * child of a ViewGroup is searched. The first match wins, and null comes back when nothing
     * matches.
     */
    private static Button find(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        // The instanceof check in the loop condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button b = find(((ViewGroup) view).getChildAt(i), text);
            if (b != null) {
                return b;
            }
        }
        return null;
    }
}
