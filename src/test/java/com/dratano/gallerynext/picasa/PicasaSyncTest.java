/*
 * Follows one account through several syncs: a first full sync, one after the server changes its
 * accepted token, and two after album folders change on disk. Before a sync the log size is noted,
 * so requests counts only that sync's lines.
 */
package com.dratano.gallerynext.picasa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;

import com.dratano.gallerynext.data.DataSourceType;
import com.dratano.host.Device;
import com.dratano.host.PicasaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PicasaSyncTest {
    private static final String ALICE = "alice@gmail.com";

    @Test
    public void laterSyncsFetchChangedAlbumsAndOutliveAStaleToken() throws Exception {
        PicasaServer server = PicasaHost.start(ALICE);
        Application app = Device.app();
        DataSourceType.TYPE_PICASA.signIntoProvider(app, ALICE);
        Device.settle();
        assertEquals(7, PicasaHost.items(ALICE));
        // media_type 3 with the mp4 type is the one video that PicasaHost writes into Holidays.
        assertEquals(1, PicasaHost.count("SELECT count(*) FROM images WHERE is_original=1"
                + " AND media_type=3 AND mime_type='video/mpeg4'"));
        // Every photo but the screenshot has a place, and each has thumbnails.
        assertEquals(5, PicasaHost.count("SELECT count(*) FROM images WHERE is_original=1"
                + " AND media_type=1 AND latitude IS NOT NULL AND content_url LIKE 'http%'"));
        // Six distinct non-original rows with an ?s= parameter in their URL, one for each photo.
        assertEquals(6, PicasaHost.count("SELECT count(DISTINCT _id) FROM images"
                + " WHERE is_original=0 AND content_url LIKE '%?s=%'"));

        // Holidays loses a photo, Screenshots goes, and Google now accepts only a new token.
        File account = new File(PicasaHost.sRoot, ALICE);
        new File(account, "Holidays/beach.jpg").delete();
        // Moving the folder's time a minute ahead makes Holidays look changed to the next sync.
        new File(account, "Holidays").setLastModified(System.currentTimeMillis() + 60000);
        new File(account, "Screenshots/screen_1.jpg").delete();
        // File.delete removes a directory only when it is empty, so this relies on screen_1.jpg
        // being the folder's only file.
        new File(account, "Screenshots").delete();
        // The account manager still holds the token set by PicasaHost, and the server now accepts
        // only token-2, so the next feed request gets a 401.
        server.setToken(ALICE, "token-2");
        // Log lines before this mark belong to the first sync and are left out of the count.
        int mark = server.getLog().size();
        app.startService(new Intent(app, PicasaSyncService.class));
        Device.settle();
        // The stale token is dropped once, and the failed feed keeps every album.
        assertEquals(1, requests(server.getLog(), mark, "401 "));
        // The rejected token has been cleared from the account manager.
        assertNull(AccountManager.get(app).peekAuthToken(PicasaHost.account(ALICE), "lh2"));
        assertEquals(7, PicasaHost.items(ALICE));

        PicasaHost.signIn(server, ALICE, "token-2");
        mark = server.getLog().size();
        app.startService(new Intent(app, PicasaSyncService.class));
        Device.settle();
        // Exactly one album feed request is made in this sync.
        assertEquals(1, requests(server.getLog(), mark, "/albumid/"));
        assertEquals(2, PicasaHost.count("SELECT count(*) FROM type_picasa_albums"));
        // 7 minus beach.jpg and the screenshot leaves 5, and the album rows drop from 3 to 2 once
        // Screenshots is gone.
        assertEquals(5, PicasaHost.items(ALICE));

        // Camera loses all its photos but stays: they go here too.
        for (File f : new File(account, "Camera").listFiles()) {
            f.delete();
        }
        // The time is moved ahead so Camera looks changed even though the folder still exists.
        new File(account, "Camera").setLastModified(System.currentTimeMillis() + 120000);
        app.startService(new Intent(app, PicasaSyncService.class));
        Device.settle();
        // 5 minus Camera's three originals leaves 2.
        assertEquals(2, PicasaHost.items(ALICE));
    }

    private static int requests(List<String> log, int from, String part) {
        int n = 0;
        for (String line : log.subList(from, log.size())) {
            // The match is by substring, so a part such as "401 " counts wherever it appears in a
            // line.
            n += line.contains(part) ? 1 : 0;
        }
        return n;
    }
}
