/*
 * Checks that a repeat Dropbox sync applies only the changes since its stored cursor, and that a
 * cursor the server does not know makes the folder be fetched again in full. The test changes the
 * local folder the account was built from, edits rows directly with exec, reruns the sync service
 * and compares the sorted titles of the original items. exec and originals are the helpers, and
 * the Flickr sync test reuses exec.
 */
package com.dratano.gallerynext.dropbox;

import static com.dratano.gallerynext.dropbox.DropboxConfigurationTest.query;
import static org.junit.Assert.assertEquals;

import com.dratano.gallerynext.app.GalleryActivity;
import com.dratano.gallerynext.data.ProviderDatabase;
import com.dratano.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DropboxSyncServiceTest {

    @Test
    public void laterSyncsApplyTheChangesSinceTheCursor() throws Exception {
        File folder = DropboxConfigurationTest.dropboxFolder();
        GalleryActivity gallery = DropboxConfigurationTest.addDropbox(folder);
        assertEquals("IMG_20250714_120000.jpg, IMG_20261103_183000.jpg, IMG_20261210_101500.jpg,"
                + " clip.mp4", originals());

        // A row the server is not asked about again keeps what it holds.
        exec("UPDATE images SET title='kept' WHERE title='IMG_20250714_120000.jpg'");
        // One file is deleted and beach.jpg is added. The next sync should drop the deleted file
        // and gain beach.jpg, while the row renamed "kept" stays as it was.
        new File(folder, "Photos/IMG_20261103_183000.jpg").delete();
        Files.copy(new File(folder, "Holidays/beach.jpg").toPath(),
                new File(folder, "Photos/beach.jpg").toPath());
        DropboxConfiguration.startSyncService(gallery);
        Device.settle();
        assertEquals("IMG_20261210_101500.jpg, beach.jpg, clip.mp4, kept", originals());

        // A cursor the server no longer knows resets the folder, which is then fetched anew.
        exec("UPDATE settings SET value='gone' WHERE key='dropbox_sync_Photos'");
        // After the reset, "kept" is gone and the row's real title is back, because every row of
        // the folder was fetched again.
        DropboxConfiguration.startSyncService(gallery);
        Device.settle();
        assertEquals("IMG_20250714_120000.jpg, IMG_20261210_101500.jpg, beach.jpg, clip.mp4",
                originals());
        // This counts every row under the Dropbox authority, not only the is_original=1 rows, so
        // rows left behind by the reset would change the total.
        assertEquals("24", query("SELECT count(*) FROM images WHERE authority=?",
                DropboxHelper.AUTHORITY));
    }

    /**
     * Title order comes from the inner ORDER BY, so the expected strings are alphabetical; only
     * rows with is_original=1 are listed.
     */
    private static String originals() {
        return query("SELECT group_concat(title, ', ') FROM (SELECT title FROM images"
                + " WHERE authority=? AND is_original=1 ORDER BY title)", DropboxHelper.AUTHORITY);
    }

    /**
     * Runs raw SQL on the app's writable ProviderDatabase, so rows change without the sync code
     * being involved.
     */
    public static void exec(String sql) {
        ProviderDatabase.getInstance(Device.app()).getWritableDatabase().execSQL(sql);
    }
}
