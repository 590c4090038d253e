/*
 * Checks the Media screen after a video is added to the samples. Items must appear newest first
 * with the video first. Only the video cell may show the overlay. Tapping an item must start the
 * full-screen viewer with that item's URI, position and loader id. The grid must refill after the
 * fragment is detached and reattached, and the cursor must close when its loader is destroyed.
 */
package com.dratano.gallerynext.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.WrapperListAdapter;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.app.fullscreenviewer.FullscreenViewer;
import com.dratano.gallerynext.data.FullPhotoItem;
import com.dratano.gallerynext.views.HeaderGridView;
import com.dratano.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoGridFragmentTest {

    @Test
    public void mediaShowsNewestFirstAndOpensTheTappedItem() throws Exception {
        Screen.installWithVideo();
        GalleryActivity activity = Screen.launch();
        Screen.pick(activity, activity.getString(R.string.media));

        PhotoGridFragment fragment = (PhotoGridFragment) activity.getFragmentManager()
                .findFragmentByTag(PhotoGridFragment.TAG);
        HeaderGridView grid = Screen.grid(fragment);
        WrapperListAdapter adapter = (WrapperListAdapter) grid.getAdapter();
        List<String> titles = new ArrayList<>();
        // Each title comes from a FullPhotoItem built on the cursor row that the wrapped adapter
        // returns for that index.
        for (int i = 0; i < adapter.getWrappedAdapter().getCount(); i++) {
            titles.add(new FullPhotoItem((Cursor) adapter.getWrappedAdapter().getItem(i))
                    .getTitle());
        }
        // The order must be exactly this: seven items, with the clip first.
        assertEquals(Arrays.asList("clip", "IMG_20261210_101500", "screen_1",
                "IMG_20261103_183000", "beach", "IMG_20250714_120000", "skyline"), titles);
        // Item 0 is the clip and item 1 a photo, so only the first cell may show the video
        // overlay.
        View videoCell = adapter.getView(Screen.position(grid, 0), null, grid);
        View photoCell = adapter.getView(Screen.position(grid, 1), null, grid);
        assertEquals(View.VISIBLE, videoCell.findViewById(R.id.video_overlay).getVisibility());
        assertEquals(View.GONE, photoCell.findViewById(R.id.video_overlay).getVisibility());

        Screen.tap(grid, 2);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullscreenViewer.class.getName(), viewer.getComponent().getClassName());
        // The viewer receives the fragment's URI for item 2 under ".uri", start position 2 and
        // loader id 1.
        assertEquals(fragment.getItemUri(2), viewer.getStringExtra(".uri"));
        assertEquals(2, viewer.getIntExtra("start-position", -1));
        assertEquals(1, viewer.getIntExtra("loader-id", -1));

        // The fragment's view made again shows the grid again.
        activity.getFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getFragmentManager().beginTransaction().attach(fragment).commitNow();
        Device.settle();
        assertEquals(7, ((WrapperListAdapter) Screen.grid(fragment).getAdapter())
                .getWrappedAdapter().getCount());

        // A reset loader, as when its screen is destroyed, closes its cursor.
        Cursor cursor = ((CursorAdapter) adapter.getWrappedAdapter()).getCursor();
        fragment.getLoaderManager().destroyLoader(1);
        assertTrue(cursor.isClosed());
    }
}
