/*
 * Drives the Dropbox setup as a user would, against a local DropboxServer that serves a temporary
 * folder built from the sample photos. One test adds Dropbox from the add-source chooser, picks a
 * second folder, and checks the saved folder set and the synced rows per album. The other test
 * closes the server after sign-in and checks that the configuration finishes without saving a
 * choice. The static helpers are shared with the other Dropbox tests. signIn points the app at a
 * new server through a system property, runs the configuration and the auth activity, then resumes
 * the configuration so that it lists the folders.
 */
package com.dratano.gallerynext.dropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import com.dratano.gallerynext.app.GalleryActivity;
import com.dratano.gallerynext.data.DataSourceType;
import com.dratano.gallerynext.data.ProviderDatabase;
import com.dropbox.client2.android.AuthActivity;
import com.dratano.host.Device;
import com.dratano.host.DropboxServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class DropboxConfigurationTest {

    @Test
    public void addFromTheProviderChooserSyncsTheChosenFolders() throws Exception {
        GalleryActivity gallery = launchGallery();
        gallery.addSource(null);
        Device.settle();
        // addSource shows a dialog of providers, and the Dropbox row is tapped by its label.
        clickItem((AlertDialog) ShadowDialog.getLatestDialog(), "Dropbox");

        // Photos starts checked; the user adds Holidays.
        AlertDialog folders = signIn(nextStarted(gallery), dropboxFolder());
        clickItem(folders, "Holidays");
        folders.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();

        assertEquals(new HashSet<>(Arrays.asList("Photos", "Holidays")),
                DropboxHelper.getPreferences(gallery).getStringSet("dropbox_sync_folders", null));
        // Each photo and the video: the original and five thumbnails, in its folder's album.
        assertEquals("holidays 12, photos 24", query(
                "SELECT group_concat(n, ', ') FROM (SELECT bucket_display_name || ' ' || count(*)"
                + " n FROM images WHERE authority=? GROUP BY bucket_display_name ORDER BY 1)",
                DropboxHelper.AUTHORITY));
    }

    @Test
    public void aFailedFolderListingSavesNoChoice() throws Exception {
        GalleryActivity gallery = launchGallery();
        DataSourceType.TYPE_DROPBOX.signIntoProvider(gallery);
        DropboxServer server = new DropboxServer(dropboxFolder());
        // The property is set before the configuration activity is built, so that activity talks
        // to this server.
        System.setProperty("gallerynext.dropbox.url", server.getUrl());
        ActivityController<DropboxConfiguration> ctl = Robolectric.buildActivity(
                DropboxConfiguration.class, nextStarted(gallery)).setup();
        // The configuration's first started intent is used to build and run the auth activity,
        // which completes sign-in.
        Robolectric.buildActivity(AuthActivity.class, nextStarted(ctl.get())).setup();
        Device.settle();
        // Signed in, the server goes away before the folders are listed.
        server.close();
        // Pausing and resuming makes the configuration go on after sign-in, now against a server
        // that no longer answers.
        ctl.pause().resume();
        Device.settle();

        // The listing failed, so the configuration finishes and the folder set stays unsaved,
        // reading back as null.
        assertTrue(ctl.get().isFinishing());
        assertNull(DropboxHelper.getPreferences(gallery).getStringSet("dropbox_sync_folders", null));
    }

    public static GalleryActivity launchGallery() throws Exception {
        Device.install(Device.SAMPLE_PHOTOS);
        return Device.launch(GalleryActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** A Dropbox of two folders from the samples; Photos also holds a video. */
    static File dropboxFolder() throws Exception {
        File root = Files.createTempDirectory("dropbox").toFile();
        copy(new File(Device.SAMPLE_PHOTOS, "Camera"), new File(root, "Photos"));
        copy(new File(Device.SAMPLE_PHOTOS, "Holidays"), new File(root, "Holidays"));
        // These bytes give Photos a video file beside the copied camera photos.
        Files.write(new File(root, "Photos/clip.mp4").toPath(), new byte[] { 0, 0, 0, 24 });
        return root;
    }

    public static void copy(File from, File to) throws Exception {
        to.mkdirs();
        // Copies only the entries directly inside the folder; a subfolder would be copied as an
        // empty directory.
        for (File f : from.listFiles()) {
            Files.copy(f.toPath(), new File(to, f.getName()).toPath());
        }
    }

    /** Adds Dropbox from the drawer with the folders checked at first, and lets it sync. */
    static GalleryActivity addDropbox(File folder) throws Exception {
        GalleryActivity gallery = launchGallery();
        DataSourceType.TYPE_DROPBOX.signIntoProvider(gallery);
        // Confirming the folder dialog without tapping any row keeps the folders that start
        // checked.
        signIn(nextStarted(gallery), folder).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        Device.settle();
        return gallery;
    }

    /**
     * Runs DropboxConfiguration from the intent the app started, with Dropbox's sign-in, against
     * a new server of the folder, and returns the folder dialog it then shows.
     */
    static AlertDialog signIn(Intent configuration, File folder) throws Exception {
        DropboxServer server = new DropboxServer(folder);
        System.setProperty("gallerynext.dropbox.url", server.getUrl());
        ActivityController<DropboxConfiguration> ctl =
                Robolectric.buildActivity(DropboxConfiguration.class, configuration).setup();
        Robolectric.buildActivity(AuthActivity.class, nextStarted(ctl.get())).setup();
        Device.settle();
        // Resuming after the auth activity has run lets the configuration list the server's
        // folders, which it shows as the latest dialog.
        ctl.pause().resume();
        Device.settle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    public static void clickItem(AlertDialog dialog, String label) {
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched on their toString text, and only the first match is clicked.
            if (label.equals(list.getItemAtPosition(i).toString())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError(label + " not offered");
    }

    public static String query(String sql, String... args) {
        Cursor c = ProviderDatabase.getInstance(Device.app()).getReadableDatabase()
                .rawQuery(sql, args);
        try {
            // Only the first column of the first row is read, which suits queries that return a
            // single count or joined string.
            c.moveToFirst();
            return c.getString(0);
        } finally {
            c.close();
        }
    }
}
