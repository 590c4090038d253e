/*
 * Checks the Facebook sync service against the server that FacebookUser.serve sets up. A first
 * sync loads album photos, photos of the user and uploaded videos. A second sync after server-side
 * changes removes and adds rows and asks only for new pages. Failing requests leave stored rows
 * alone and are retried later. Each step edits FacebookUser.sFolder, reruns startSyncService and
 * Device.settle, and reads the shared ProviderDatabase through titles and row.
 */
package com.dratano.gallerynext.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dratano.gallerynext.data.ProviderDatabase;
import com.dratano.host.Device;
import com.dratano.host.GraphServer;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FacebookSyncTest {
    /**
     * Lists the titles of original Facebook rows in title order; titles wraps the result in
     * brackets for comparison.
     */
    private static final String ORIGINALS = "SELECT title FROM images WHERE is_original=1"
            + " AND authority='com.dratano.gallerynext.facebook.contentprovider' ORDER BY title";

    @Test
    public void syncLoadsAlbumsPhotosOfYouAndVideosThenOnlyTheChanges() throws Exception {
        GraphServer graph = FacebookUser.serve();
        // This user is tagged in no video.
        new File(FacebookUser.sFolder, "tagged/dance.mp4").delete();
        Context app = Device.app();
        app.getSharedPreferences("facebook_service_pref", Context.MODE_PRIVATE).edit()
                .putString("facebook_access_token", graph.issueToken()).commit();
        FacebookConfigurationActivity.startSyncService(app);
        Device.settle();

        SQLiteDatabase db = ProviderDatabase.getInstance(app).getReadableDatabase();
        // dance.mp4 was deleted above, so no tagged video shows up; the tagged screen_1.jpg and
        // party.jpg appear next to the Camera and Holidays photos.
        assertEquals("[IMG_20250714_120000.jpg, IMG_20261103_183000.jpg, IMG_20261210_101500.jpg,"
                + " beach.jpg, clip.mp4, party.jpg, screen_1.jpg, skyline.jpg]",
                titles(db, ORIGINALS));
        assertEquals("Holidays 320x240 38.698,-9.421 image/jpeg", row(db, "beach.jpg"));
        assertEquals("Uploaded Videos 320x240 null,null video/mpeg4", row(db, "clip.mp4"));
        // party.jpg is a copy of beach.jpg but is filed under Photos of You, so the album comes
        // from where the server lists the item, not from the file's content.
        assertEquals("Photos of You 320x240 38.698,-9.421 image/jpeg", row(db, "party.jpg"));
        assertEquals("[Camera, Holidays, Photos of You, Uploaded Videos]",
                titles(db, "SELECT title FROM type_facebook_albums ORDER BY title"));

        // The server gains a photo in Camera, loses the Holidays album and a photo of you.
        File added = new File(FacebookUser.sFolder, "albums/Camera/new.jpg");
        FacebookUser.copy("Screenshots/screen_1.jpg", "albums/Camera/new.jpg");
        // new.jpg's modification time is set one minute into the future, later than every other
        // file in Camera; the second sync is expected to fetch it through a before= page.
        added.setLastModified(System.currentTimeMillis() + 60000);
        // The files go first because File.delete fails on a directory that is not empty.
        for (File f : new File(FacebookUser.sFolder, "albums/Holidays").listFiles()) {
            f.delete();
        }
        new File(FacebookUser.sFolder, "albums/Holidays").delete();
        new File(FacebookUser.sFolder, "tagged/party.jpg").delete();
        // The request count is noted here, so second below holds only the requests made by the
        // second sync.
        int before = graph.requests().size();
        FacebookConfigurationActivity.startSyncService(app);
        Device.settle();

        // beach.jpg and skyline.jpg left with Holidays, party.jpg was untagged, and new.jpg was
        // added.
        assertEquals("[IMG_20250714_120000.jpg, IMG_20261103_183000.jpg, IMG_20261210_101500.jpg,"
                + " clip.mp4, new.jpg, screen_1.jpg]", titles(db, ORIGINALS));
        assertEquals("[Camera, Photos of You, Uploaded Videos]",
                titles(db, "SELECT title FROM type_facebook_albums ORDER BY title"));
        // Only the new part of Camera and of the photos of you is asked for.
        List<String> second = graph.requests().subList(before, graph.requests().size());
        // second.toString() is the failure message, so a failed check shows every request the
        // second sync made.
        assertTrue(second.toString(), second.stream().anyMatch(r -> r.contains("/photos?")
                && r.contains("before=")));
        // Photos of the user are asked for with since=, meaning only what is newer than the
        // previous sync.
        assertTrue(second.toString(), second.stream().anyMatch(r -> r.startsWith("me/photos?")
                && r.contains("since=")));
    }

    @Test
    public void failedRequestsDeleteNothingAndAreFetchedAgain() throws Exception {
        GraphServer graph = FacebookUser.serve();
        // The newest photo of you is tagged at a place given without coordinates.
        JsonObject place = new JsonObject();
        place.add("location", new JsonObject());
        // party.jpg gets a place whose location has no coordinates and becomes the newest photo of
        // the user; the sync is still expected to store screen_1.jpg.
        graph.tagPlace("party.jpg", place);
        new File(FacebookUser.sFolder, "tagged/party.jpg").setLastModified(
                System.currentTimeMillis() + 60000);
        Context app = Device.app();
        app.getSharedPreferences("facebook_service_pref", Context.MODE_PRIVATE).edit()
                .putString("facebook_access_token", graph.issueToken()).commit();
        FacebookConfigurationActivity.startSyncService(app);
        Device.settle();
        SQLiteDatabase db = ProviderDatabase.getInstance(app).getReadableDatabase();
        // Snapshots after the first sync; the failed run below must leave both lists exactly as
        // they are here.
        String albums = titles(db, "SELECT title FROM type_facebook_albums ORDER BY title");
        String synced = titles(db, ORIGINALS);
        assertTrue(synced, synced.contains("screen_1.jpg"));

        // Nothing of the user can be listed: nothing is deleted.
        graph.fail("me/");
        // After graph.fail("me/"), this rerun must not delete any album or original row.
        FacebookConfigurationActivity.startSyncService(app);
        Device.settle();
        assertEquals(synced, titles(db, ORIGINALS));
        assertEquals(albums, titles(db, "SELECT title FROM type_facebook_albums ORDER BY title"));

        // Camera gains a photo but its photos fail once: the next sync fetches it.
        FacebookUser.copy("Screenshots/screen_1.jpg", "albums/Camera/new.jpg");
        // Two minutes ahead is later than any timestamp set earlier in this test, so new.jpg is
        // Camera's newest photo.
        new File(FacebookUser.sFolder, "albums/Camera/new.jpg").setLastModified(
                System.currentTimeMillis() + 120000);
        // The Camera album's _id is read through titles and its brackets are stripped with the
        // regex, giving the path "<id>/photos" that is made to fail.
        graph.fail(titles(db, "SELECT _id FROM type_facebook_albums WHERE title='Camera'")
                .replaceAll("[\\[\\]]", "") + "/photos");
        FacebookConfigurationActivity.startSyncService(app);
        Device.settle();
        // With failures cleared by fail(null), the next sync must pick up new.jpg, which the
        // failed run missed.
        graph.fail(null);
        FacebookConfigurationActivity.startSyncService(app);
        Device.settle();
        assertTrue(titles(db, ORIGINALS).contains("new.jpg"));
    }

    /**
     * Joins the first column of every row with ", " and wraps the result in brackets; no rows
     * gives "[]".
     */
    private static String titles(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) {
            s.append(s.length() == 0 ? "" : ", ").append(c.getString(0));
        }
        c.close();
        return "[" + s + "]";
    }

    /**
     * Coordinates are rounded to three decimals and missing ones print as 'null'. If no original
     * row has the title, moveToFirst is false and getString throws.
     */
    private static String row(SQLiteDatabase db, String title) {
        Cursor c = db.rawQuery("SELECT bucket_display_name || ' ' || width || 'x' || height"
                + " || ' ' || ifnull(round(latitude, 3), 'null') || ','"
                + " || ifnull(round(longitude, 3), 'null') || ' ' || mime_type FROM images"
                + " WHERE is_original=1 AND title=?", new String[] {title});
        c.moveToFirst();
        String row = c.getString(0);
        c.close();
        return row;
    }
}
