package com.dratano.gallerynext.flickr;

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
public class FlickrDeleteTest {

    @Test
    public void aDeletedPhotoGoesFromTheServer() throws Exception {
        File folder = FlickrConfigurationActivityTest.flickrFolder();
        GalleryActivity gallery = FlickrConfigurationActivityTest.addFlickr(folder);
        // No authority filter is needed: beach.jpg is the only item with that title in this
        // library.
        String id = query("SELECT _id FROM images WHERE title='beach.jpg'");

        GalleryUtils.deleteMediaItem(null, false, gallery, null, null,
                "ion://" + FlickrHelper.getInstance().getAuthority() + "/" + id);
        GalleryUtils.startDeleteService(gallery);
        Device.settle();

        assertFalse(new File(folder, "Holidays/beach.jpg").exists());
        // Counting by _id covers every row of the item, not only the original.
        assertEquals("0", query("SELECT count(*) FROM images WHERE _id=?", id));
    }
}
