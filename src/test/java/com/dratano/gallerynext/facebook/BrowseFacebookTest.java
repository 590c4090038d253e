/*
 * Checks browsing a synced Facebook source and playing a video. The test saves a token issued by
 * the graph server, runs the sync directly and sets the drawer's last source to TYPE_FACEBOOK, so
 * the launched gallery opens on Facebook. It then adds up the group counts in the grid. Last, it
 * builds the video's item uri, loads it through Ion and expects the bytes served from
 * FacebookUser's folder.
 */
package com.dratano.gallerynext.facebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.dratano.gallerynext.app.GalleryActivity;
import com.dratano.gallerynext.data.Group;
import com.dratano.gallerynext.data.ProviderDatabase;
import com.dratano.gallerynext.util.GalleryUtils;
import com.dratano.host.Device;
import com.dratano.host.GraphServer;
import com.koushikdutta.ion.Ion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BrowseFacebookTest {

    @Test
    public void theFacebookSourceShowsItsItemsAndPlaysAVideoFromTheGraph() throws Exception {
        GraphServer graph = FacebookUser.serve();
        Context app = Device.app();
        // The token goes straight into preferences with no login flow, and the sync service
        // started next uses it.
        app.getSharedPreferences("facebook_service_pref", Context.MODE_PRIVATE).edit()
                .putString("facebook_access_token", graph.issueToken()).commit();
        FacebookConfigurationActivity.startSyncService(app);
        Device.settle();
        // The value is the enum name TYPE_FACEBOOK, so the gallery launched next starts on that
        // source.
        app.getSharedPreferences("drawer_first_run_prefs_name", Context.MODE_PRIVATE).edit()
                .putString("drawer_last_source_pref", "TYPE_FACEBOOK").commit();
        GalleryActivity activity = Device.launch(GalleryActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));

        int shown = 0;
        ListAdapter groups = ((GridView) activity.findViewById(android.R.id.list)).getAdapter();
        // Only Group items count, and each adds its getGroupCount(), so 9 is the sum over groups,
        // not the number of adapter rows.
        for (int i = 0; i < groups.getCount(); i++) {
            if (groups.getItem(i) instanceof Group) {
                shown += ((Group) groups.getItem(i)).getGroupCount();
            }
        }
        assertEquals(9, shown);
        // Playing a video loads the source that the Graph gives for the video's id.
        Cursor c = ProviderDatabase.getInstance(app).getReadableDatabase().rawQuery(
                "SELECT _id FROM images WHERE title='clip.mp4'", null);
        // moveToFirst is not checked: if no row has the title clip.mp4, getString throws and the
        // test fails with an error rather than an assertion.
        c.moveToFirst();
        String id = c.getString(0);
        c.close();
        String uri = GalleryUtils.getItemUri("ion://com.dratano.gallerynext.facebook.contentprovider/"
                + id, false, true, 0, 0);
        // get() blocks until Ion has finished loading, so the requests checked next already
        // include the lookup.
        byte[] played = Ion.with(activity).load(uri).asByteArray().get();
        // A request for the video's id carrying access_token must have reached the graph server,
        // which shows the bytes came from a Graph lookup.
        assertTrue(graph.requests().stream().anyMatch(r -> r.startsWith(id + "?access_token=")));
        assertArrayEquals(Files.readAllBytes(new File(FacebookUser.sFolder, "videos/clip.mp4")
                .toPath()), played);
    }
}
