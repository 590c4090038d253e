/*
 * Checks the Flickr source in the gallery. The albums view lists the sets with their item counts,
 * plus Uncategorized for photos in no set. The media view lists seven items, all under the Flickr
 * authority. An image's full uri loads the exact file bytes, and its thumbnail uri is loaded too.
 * Moving between views and loading reuse the DropboxLoaderTest helpers.
 */
package com.dratano.gallerynext.flickr;

import static com.dratano.gallerynext.dropbox.DropboxConfigurationTest.query;
import static com.dratano.gallerynext.dropbox.DropboxLoaderTest.load;
import static com.dratano.gallerynext.dropbox.DropboxLoaderTest.select;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.app.GalleryActivity;
import com.dratano.gallerynext.app.GalleryFragment;
import com.dratano.gallerynext.dropbox.DropboxLoaderTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FlickrLoaderTest {

    @Test
    public void theSourceShowsItsAlbumsAndItsImagesLoadFromTheServer() throws Exception {
        File folder = FlickrConfigurationActivityTest.flickrFolder();
        GalleryActivity gallery = FlickrConfigurationActivityTest.addFlickr(folder);
        select(gallery, "Flickr");
        select(gallery, "Albums");
        String[] albums = DropboxLoaderTest.groups(gallery).split(", ");
        // The albums are sorted before comparing, so the order the view shows them in does not
        // matter.
        Arrays.sort(albums);
        assertEquals("[Holidays 3, Screenshots 1, Uncategorized 3]", Arrays.toString(albums));
        select(gallery, "Media");
        GalleryFragment media = (GalleryFragment) gallery.getFragmentManager()
                .findFragmentById(R.id.content);
        String uri = null;
        int i = 0;
        // The loop ends at the first null uri, so i ends as the item count. uri keeps the last
        // item whose uri contains type=image.
        for (; media.getItemUri(i) != null; i++) {
            assertEquals(FlickrHelper.getInstance().getAuthority(),
                    Uri.parse(media.getItemUri(i)).getAuthority());
            if (media.getItemUri(i).contains("type=image")) {
                uri = media.getItemUri(i);
            }
        }
        assertEquals(7, i);

        // Maps the item back to its file: an empty bucket_id means the file sits in the root, so
        // the path is just the title; otherwise it is the set name plus title, for example
        // Holidays/beach.jpg.
        File file = new File(folder, query("SELECT CASE bucket_id WHEN '' THEN ''"
                + " ELSE bucket_display_name || '/' END || title FROM images WHERE _id=?",
                Uri.parse(uri).getLastPathSegment()));
        // Swapping thumbnail=1 for thumbnail=0 asks for the full item, which must match the file
        // byte for byte.
        assertArrayEquals(Files.readAllBytes(file.toPath()),
                load(gallery, uri.replace("thumbnail=1", "thumbnail=0")));
        assertEquals((byte) 0xFF, load(gallery, uri)[0]);
    }
}
