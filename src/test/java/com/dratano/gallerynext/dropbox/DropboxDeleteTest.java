/*
 * Adds Dropbox over a temporary folder and deletes one synced photo by its ion URI, then runs the
 * delete service. It checks that the file is gone from the server's folder and that its row is
 * gone from the images table.
 */
package com.dratano.gallerynext.dropbox;

import static com.dratano.gallerynext.dropbox.DropboxConfigurationTest.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dratano.gallerynext.app.GalleryActivity;
import com.dratano.gallerynext.util.GalleryUtils;
import com.dratano.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DropboxDeleteTest {

    @Test
    public void aDeletedPhotoGoesFromTheServer() throws Exception {
        File folder = DropboxConfigurationTest.dropboxFolder();
        GalleryActivity gallery = DropboxConfigurationTest.addDropbox(folder);
        String id = query("SELECT _id FROM images WHERE title='IMG_20261103_183000.jpg'");

        // The item is named by a URI built from the Dropbox authority and the row's _id; the
        // deletion itself runs once startDeleteService is called.
        GalleryUtils.deleteMediaItem(null, false, gallery, null, null,
                "ion://" + DropboxHelper.AUTHORITY + "/" + id);
        GalleryUtils.startDeleteService(gallery);
        Device.settle();

        assertFalse(new File(folder, "Photos/IMG_20261103_183000.jpg").exists());
        assertEquals("0", query("SELECT count(*) FROM images WHERE _id=?", id));
    }
}
