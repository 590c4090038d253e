/*
 * Checks the Flickr sync service. Sets become albums, each photo is stored as three rows and the
 * video as two, each item with one original. Later syncs fetch only changed sets and new uploads.
 * The second test checks that a full last page of photos outside sets is kept, and that sets whose
 * photo listing failed are fetched on the next run. photos sums up each item as album/title, row
 * count and originals, and changes are made in the server's folder and with exec on the database.
 */
package com.dratano.gallerynext.flickr;

import static com.dratano.gallerynext.dropbox.DropboxConfigurationTest.query;
import static com.dratano.gallerynext.dropbox.DropboxSyncServiceTest.exec;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.dratano.gallerynext.app.GalleryActivity;
import com.dratano.gallerynext.data.DataSourceType;
import com.dratano.gallerynext.dropbox.DropboxConfigurationTest;
import com.dratano.host.FlickrServer;
import com.dratano.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FlickrSyncServiceTest {

    @Test
    public void setsBecomeAlbumsWithEverySizeAndLaterSyncsFetchOnlyChanges() throws Exception {
        File folder = FlickrConfigurationActivityTest.flickrFolder();
        GalleryActivity gallery = FlickrConfigurationActivityTest.addFlickr(folder);
        // Only the subfolders become sets; the Camera files in the root are not in one.
        assertEquals("Holidays, Screenshots", query("SELECT group_concat(title, ', ') FROM"
                + " (SELECT title FROM type_flickr_albums ORDER BY title)"));
        // Photos: square, medium and original; the video: its two MP4 sizes, the mobile one marked.
        assertEquals("Holidays/beach.jpg 3 1, Holidays/clip.mp4 2 1, Holidays/skyline.jpg 3 1,"
                + " Screenshots/screen_1.jpg 3 1, Uncategorized/IMG_20250714_120000.jpg 3 1,"
                + " Uncategorized/IMG_20261103_183000.jpg 3 1,"
                + " Uncategorized/IMG_20261210_101500.jpg 3 1", photos());
        // The original row of the video has width and height 0 and mime type video/mp4.
        assertEquals("0 0 video/mp4", query("SELECT width || ' ' || height || ' ' || mime_type"
                + " FROM images WHERE title='clip.mp4' AND is_original=1"));

        // Rows of an unchanged set and of earlier uploads are not fetched again.
        exec("UPDATE images SET title='kept' WHERE title IN ('screen_1.jpg',"
                + " 'IMG_20250714_120000.jpg')");
        // skyline.jpg leaves Holidays and copy.jpg joins it, so Holidays changes; new.jpg in the
        // root is a new upload. The unchanged Screenshots and the earlier upload keep their "kept"
        // titles in the list below.
        new File(folder, "Holidays/skyline.jpg").delete();
        Files.copy(new File(folder, "IMG_20261210_101500.jpg").toPath(),
                new File(folder, "Holidays/copy.jpg").toPath());
        Files.copy(new File(folder, "IMG_20261210_101500.jpg").toPath(),
                new File(folder, "new.jpg").toPath());
        // The sync service is started directly with an intent this time, not through the sign-in
        // flow.
        gallery.startService(new Intent(gallery, FlickrSyncService.class));
        Device.settle();
        assertEquals("Holidays/beach.jpg 3 1, Holidays/clip.mp4 2 1, Holidays/copy.jpg 3 1,"
                + " Screenshots/kept 3 1, Uncategorized/IMG_20261103_183000.jpg 3 1,"
                + " Uncategorized/IMG_20261210_101500.jpg 3 1, Uncategorized/kept 3 1,"
                + " Uncategorized/new.jpg 3 1", photos());
    }

    @Test
    public void aFullLastPageOfUploadsIsKeptAndFailedSetsAreFetchedAgain() throws Exception {
        File folder = FlickrConfigurationActivityTest.flickrFolder();
        // 500 photos in no set: one full page, then an empty one.
        for (int i = 3; i < 500; i++) {
            Files.copy(new File(folder, "IMG_20261210_101500.jpg").toPath(),
                    new File(folder, "copy" + i + ".jpg").toPath());
        }
        GalleryActivity gallery = DropboxConfigurationTest.launchGallery();
        DataSourceType.TYPE_FLICKR.signIntoProvider(gallery);
        FlickrServer server = FlickrConfigurationActivityTest.signIn(
                DropboxConfigurationTest.nextStarted(gallery), folder);
        // bucket_id='' picks the items in no set; all 500 must be stored, none lost at the page
        // boundary.
        assertEquals("500", query("SELECT count(*) FROM images WHERE bucket_id='' AND is_original=1"));

        // A new set and a changed one cannot list their photos once.
        DropboxConfigurationTest.copy(new File(folder, "Screenshots"), new File(folder, "Trip"));
        Files.copy(new File(folder, "Holidays/beach.jpg").toPath(),
                new File(folder, "Holidays/more.jpg").toPath());
        new File(folder, "Holidays/more.jpg").setLastModified(System.currentTimeMillis() + 60000);
        // The first run fails every flickr.photosets.getPhotos call. The second, after fail(null),
        // must store both new items with 3 rows and 1 original each.
        server.fail("flickr.photosets.getPhotos");
        gallery.startService(new Intent(gallery, FlickrSyncService.class));
        Device.settle();
        server.fail(null);
        gallery.startService(new Intent(gallery, FlickrSyncService.class));
        Device.settle();
        assertEquals("Holidays/more.jpg 3 1, Trip/screen_1.jpg 3 1", query("SELECT group_concat(n,"
                + " ', ') FROM (SELECT bucket_display_name || '/' || title || ' ' || count(*) || ' '"
                + " || sum(is_original) n FROM images WHERE bucket_display_name IN ('Trip')"
                + " OR title='more.jpg' GROUP BY _id ORDER BY n)"));
    }

    /** "album/title rows originals" of each Flickr item. */
    private static String photos() {
        // Grouping by _id makes count(*) the number of rows per item and sum(is_original) its
        // number of originals; ordering by the built string keeps the result stable.
        return query("SELECT group_concat(n, ', ') FROM (SELECT bucket_display_name || '/' || title"
                + " || ' ' || count(*) || ' ' || sum(is_original) n FROM images WHERE authority=?"
                + " GROUP BY _id ORDER BY n)", FlickrHelper.getInstance().getAuthority());
    }
}
