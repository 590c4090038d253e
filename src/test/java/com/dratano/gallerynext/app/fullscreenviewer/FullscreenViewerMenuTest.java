/*
 * Checks the fullscreen viewer's details panel, tap toggling, menu actions and delete. The viewer
 * is opened on synced device photos through a bare launcher activity with loader 1. The details
 * must match the page's content values, and a separate ImageDetailsTask must resolve a media store
 * URI. Share, edit and wallpaper must pass on the same media store URI. Delete must drop the page
 * and hide its row until undo restores both, and a delete left alone must remove the row and the
 * file. Row counts are polled because deletes change the database off the main thread.
 */
package com.dratano.gallerynext.app.fullscreenviewer;

import static com.dratano.gallerynext.app.fullscreenviewer.Viewer.currentPage;
import static com.dratano.gallerynext.app.fullscreenviewer.Viewer.data;
import static com.dratano.gallerynext.app.fullscreenviewer.Viewer.idleUntil;
import static com.dratano.gallerynext.app.fullscreenviewer.Viewer.open;
import static com.dratano.gallerynext.app.fullscreenviewer.Viewer.pager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.common.DownloadHelper;
import com.dratano.gallerynext.common.ImageDetailsTask;
import com.dratano.gallerynext.common.ViewHolder;
import com.dratano.gallerynext.data.DataSourceType;
import com.dratano.gallerynext.data.ProviderDatabase;
import com.dratano.gallerynext.mediastore.MediaStoreSync;
import com.dratano.gallerynext.util.GalleryUtils;
import com.dratano.gallerynext.views.GalleryViewPager;
import com.dratano.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FullscreenViewerMenuTest {

    /** Syncs the device's photos and opens the viewer on the grid's items, as a grid tap does. */
    static FullscreenViewer openOnDevicePhotos() throws Exception {
        Application app = Device.app();
        app.startService(new Intent(app, MediaStoreSync.class));
        Device.settle();
        Activity grid = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle extras = new Bundle();
        extras.putInt("loader-id", 1);
        GalleryUtils.startFullScreenActivity(grid, null, "ion://any/0", extras, null);
        return open(shadowOf(grid).getNextStartedActivity());
    }

    /**
     * A null where clause counts every row in images.
     */
    static long imageRows(String where) {
        return DatabaseUtils.queryNumEntries(ProviderDatabase.getInstance(Device.app())
                .getReadableDatabase(), "images", where);
    }

    /** Waits for the app's delete thread to leave that many rows. */
    static void awaitRows(String where, long rows) throws InterruptedException {
        for (int i = 0; i < 200 && imageRows(where) != rows; i++) {
            Thread.sleep(10);
        }
        assertEquals(rows, imageRows(where));
    }

    @Test
    public void menuTapAndDetailsActOnTheCurrentItem() throws Exception {
        Device.install(Device.SAMPLE_PHOTOS);
        FullscreenViewer viewer = openOnDevicePhotos();
        GalleryViewPager pager = pager(viewer);
        View page = currentPage(pager);
        // The page's ViewHolder carries the content values that the panel and the file check are
        // compared with.
        ContentValues values = ((ViewHolder) page.getTag()).getContentValues();

        // The details panel shows the item's title, album, date and source.
        final View details = viewer.findViewById(R.id.image_details);
        final TextView title = (TextView) details.findViewById(R.id.photo_title);
        // The details fill in asynchronously, so the test idles until the title is non-empty.
        idleUntil(() -> title.getText().length() > 0);
        assertEquals(values.getAsString("title"), title.getText().toString());
        assertEquals(values.getAsString("bucket_display_name"),
                ((TextView) details.findViewById(R.id.photo_album)).getText().toString());
        assertEquals(DataSourceType.TYPE_LOCAL.getDataSourceString(viewer),
                ((TextView) details.findViewById(R.id.photo_source)).getText().toString());
        // The date must be real, not the info_not_available placeholder.
        assertNotEquals(viewer.getString(R.string.info_not_available),
                ((TextView) details.findViewById(R.id.photo_date)).getText().toString());
        // Details for a media store uri are that item's.
        Cursor last = viewer.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"_id", "title"},
                null, null, "_id DESC");
        last.moveToFirst();
        // A fresh panel keeps this check apart from the viewer's own details view.
        View panel = viewer.getLayoutInflater().inflate(R.layout.photo_details, null);
        new ImageDetailsTask(panel).execute(ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, last.getLong(0)).toString());
        final TextView other = (TextView) panel.findViewById(R.id.photo_title);
        idleUntil(() -> other.getText().length() > 0);
        assertEquals(last.getString(1), other.getText().toString());
        last.close();

        // A tap on the photo hides the action bar and the details; another brings them back.
        View photo = page.findViewById(R.id.full_image);
        // The first pass expects both hidden after a tap, and the second expects both shown again.
        for (boolean shown : new boolean[] {false, true}) {
            long t = SystemClock.uptimeMillis();
            // Down and up at the same point, 50 ms apart, make a tap; the looper then gets 1 s so
            // any tap delay passes.
            photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
            photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(shown, viewer.getActionBar().isShowing());
            assertEquals(shown, details.getVisibility() == View.VISIBLE);
        }

        // Share, edit and wallpaper hand the item's media store uri on.
        Uri item = null;
        // Share runs first so that item is set before edit and wallpaper compare against it.
        for (int id : new int[] {R.id.action_share, R.id.action_edit, R.id.action_wallpaper}) {
            shadowOf(viewer).clickMenuItem(id);
            shadowOf(Looper.getMainLooper()).idle();
            IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
            Intent intent = started.intent;
            if (id == R.id.action_share) {
                // Share starts for a result, with the SHARE enum ordinal as its request code.
                assertEquals(DownloadHelper.RequestType.SHARE.ordinal(), started.requestCode);
                intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(Intent.ACTION_SEND, intent.getAction());
                item = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                assertTrue(item.toString().startsWith(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
            } else if (id == R.id.action_edit) {
                assertEquals(Intent.ACTION_EDIT, intent.getAction());
                assertEquals(item, intent.getData());
            } else {
                // Wallpaper goes through a chooser that wraps an ATTACH_DATA intent for the same
                // URI.
                assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
                intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(Intent.ACTION_ATTACH_DATA, intent.getAction());
                assertEquals(item, intent.getData());
            }
        }

        // Delete takes the page out and hides the row at once; undo puts both back.
        String deleted = data(page);
        int count = pager.getAdapter().getCount();
        shadowOf(viewer).clickMenuItem(R.id.action_delete);
        shadowOf(Looper.getMainLooper()).idle();
        // The page goes at once, without waiting for the database.
        assertEquals(count - 1, pager.getAdapter().getCount());
        // One row is marked hidden by the app's delete thread, so the count is polled.
        awaitRows("hidden=1", 1);
        viewer.findViewById(R.id.undo_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, pager.getAdapter().getCount());
        assertEquals(deleted, data(currentPage(pager)));
        // After undo no row may stay hidden; count equals both the page count and the row count.
        awaitRows("hidden=0", count);

        // Without undo DeleteService removes the row and its file.
        shadowOf(viewer).clickMenuItem(R.id.action_delete);
        // Five seconds of looper time pass with no undo tapped before settling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Device.settle();
        assertEquals(count - 1, pager.getAdapter().getCount());
        assertEquals(count - 1, imageRows(null));
        // The file path is taken from the item's content_url, parsed as a URI.
        assertFalse(new File(Uri.parse(values.getAsString("content_url")).getPath()).exists());
    }
}
