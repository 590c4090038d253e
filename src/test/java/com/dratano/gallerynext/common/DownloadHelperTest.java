/*
 * Runs DownloadHelper in callback mode over a mixed list and checks the MD5 checksum that each
 * returned item carries. A temporary folder holding a copied sample JPEG and a one-byte clip is
 * installed and synced into the provider database. Its rows become download entries, along with
 * one entry that has no matching row and one remote entry. The test then pumps the main looper
 * until the callback delivers its results.
 */
package com.dratano.gallerynext.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.dratano.gallerynext.data.ProviderDatabase;
import com.dratano.gallerynext.mediastore.MediaStoreSync;
import com.dratano.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadHelperTest {

    @Test
    public void eachItemGetsItsOwnChecksumAndItemsWithoutRowAreSkipped() throws Exception {
        File photos = Files.createTempDirectory("photos").toFile();
        Files.copy(new File(Device.SAMPLE_PHOTOS, "Holidays/beach.jpg").toPath(),
                new File(photos, "beach.jpg").toPath());
        Files.write(new File(photos, "clip.mp4").toPath(), new byte[] {0});
        Device.install(photos);
        Device.app().startService(new Intent(Device.app(), MediaStoreSync.class));
        Device.settle();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The image, then the video, then an item with no local row, then the image again as a
        // remote item, which takes the download thread.
        DownloadHelper.DownloadInfoList infos = new DownloadHelper.DownloadInfoList();
        String image = null;
        Cursor c = ProviderDatabase.getInstance(activity).getReadableDatabase().rawQuery(
                "SELECT normalized_id, mime_type, content_url FROM images ORDER BY mime_type", null);
        while (c.moveToNext()) {
            infos.add(new DownloadHelper.DownloadInfo(0, "t", c.getString(2), "jpg", true,
                    c.getString(0), c.getString(1)));
            image = image == null ? c.getString(2) : image;
        }
        c.close();
        infos.add(new DownloadHelper.DownloadInfo(0, "t", image, "jpg", true, "none", "image/jpeg"));
        infos.add(new DownloadHelper.DownloadInfo(0, "t", image, "jpg", false, "x", "image/jpeg"));
        final List<DownloadHelper.ContentInfo> result = new ArrayList<>();
        new DownloadHelper(activity).startDownload(DownloadHelper.RequestType.CALLBACK, infos,
                result::addAll);
        // Results arrive only once the main looper runs, so each round idles it and sleeps 10 ms,
        // for at most 500 rounds, about five seconds.
        for (int i = 0; i < 500 && result.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        String md5 = DownloadHelper.getChecksum(new File(Uri.parse(image).getPath()));
        assertEquals(32, md5.length());
        // Four entries go in and three come back. The entry whose id has no local row is dropped,
        // which leaves the image, the video with an empty checksum, and the remote copy of the
        // image.
        assertEquals(3, result.size());
        assertEquals(md5, result.get(0).md5);
        assertEquals("", result.get(1).md5);
        assertEquals(md5, result.get(2).md5);
    }
}
