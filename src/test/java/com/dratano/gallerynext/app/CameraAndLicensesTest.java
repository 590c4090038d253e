/*
 * Checks the empty gallery's camera shortcuts and the licence screen. The photo folder is empty
 * and one activity is registered for the still-image camera action. The visible "take photo" view
 * and the camera menu item must each start that camera intent. The licences menu item must start
 * an activity whose text names two libraries, each followed by its licence. text flattens the
 * licence screen's view tree into one string for the substring checks.
 */
package com.dratano.gallerynext.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.common.LicenseActivity;
import com.dratano.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CameraAndLicensesTest {

    @Test
    public void takePhotoOpensTheCameraAndLicencesNameTheLibraries() throws Exception {
        // An empty temporary directory as the photo source puts the activity in its empty state.
        Device.install(Files.createTempDirectory("no-photos").toFile());
        // Registering this resolve info with the shadow package manager lets the still-image
        // camera intent resolve to an activity.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Camera";
        shadowOf(Device.app().getPackageManager()).addResolveInfoForIntent(
                new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA), camera);
        GalleryActivity activity = Device.launch(GalleryActivity.class,
                new Intent(Intent.ACTION_MAIN));

        // No photos yet: the empty state offers to take one.
        View takePhoto = activity.findViewById(R.id.take_photo);
        assertTrue(takePhoto.isShown());
        takePhoto.performClick();
        // getNextStartedActivity takes the recorded intent off the queue, so the check after the
        // menu click sees only the intent from the menu item.
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA,
                shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity).clickMenuItem(R.id.menu_camera);
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA,
                shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(activity).clickMenuItem(R.id.menu_licenses);
        // The intent that the licences item started is used to build the licence activity and run
        // it through setup (create, start and resume).
        LicenseActivity licenses = Robolectric.buildActivity(LicenseActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        String text = text(licenses.getWindow().getDecorView());
        // text ends each TextView with a newline, so this match needs the library name and its
        // licence line to sit in adjacent TextViews, in that order.
        assertTrue(text.contains("PhotoView\nLicensed under the Apache License, Version 2.0"));
        assertTrue(text.contains("Cling\nLicensed under the Common Development and Distribution"));
    }

    /**
     * Collects the text of a view tree depth first. Each TextView adds its text plus a newline,
     * each group joins its children's text in child order, and any other view adds nothing.
     */
    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder text = new StringBuilder();
        // The instanceof test sits in the loop condition, so a view that is not a group ends the
        // loop before any cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }
}
