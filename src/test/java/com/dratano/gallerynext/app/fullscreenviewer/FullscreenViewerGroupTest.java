/*
 * Checks the viewer opened from a group's grid. A Camera album of three photos is shown, and its
 * first item cell is tapped. The viewer then pages over those three items from the tapped one, and
 * page 1 matches the next cell. The group's slideshow opens a viewer at position 1 that moves on
 * by itself once 11 s of looper time pass.
 */
package com.dratano.gallerynext.app.fullscreenviewer;

import static com.dratano.gallerynext.app.fullscreenviewer.Viewer.currentPage;
import static com.dratano.gallerynext.app.fullscreenviewer.Viewer.data;
import static com.dratano.gallerynext.app.fullscreenviewer.Viewer.open;
import static com.dratano.gallerynext.app.fullscreenviewer.Viewer.pager;
import static com.dratano.gallerynext.app.fullscreenviewer.Viewer.viewerIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.dratano.gallerynext.app.GalleryActivity;
import com.dratano.gallerynext.app.GroupViewerFragment;
import com.dratano.gallerynext.common.ViewHolder;
import com.dratano.gallerynext.data.AlbumGroupStrategy;
import com.dratano.gallerynext.views.GalleryViewPager;
import com.dratano.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FullscreenViewerGroupTest {

    @Test
    public void groupTapPagesTheGroupAndItsSlideshowPagesByItself() throws Exception {
        Device.install(Device.SAMPLE_PHOTOS);
        GalleryActivity gallery = Device.launch(GalleryActivity.class,
                new Intent(Intent.ACTION_MAIN));
        // The Camera album holds three of the sample photos.
        GroupViewerFragment.createAndShow(gallery, "Camera", "Camera", AlbumGroupStrategy.TAG, 3);
        Device.settle();
        GroupViewerFragment fragment = (GroupViewerFragment) gallery.getFragmentManager()
                .findFragmentByTag(GroupViewerFragment.class.getSimpleName());
        GridView grid = (GridView) fragment.getView().findViewById(android.R.id.list);
        // Children without a ViewHolder tag, such as header cells, are skipped, so the first item
        // cell is found.
        int child = 0;
        while (!(grid.getChildAt(child).getTag() instanceof ViewHolder)) {
            child++;
        }
        View first = grid.getChildAt(child);
        // The adapter position is the first visible position plus the child index, and
        // performItemClick needs that position.
        int position = grid.getFirstVisiblePosition() + child;
        grid.performItemClick(first, position, grid.getItemIdAtPosition(position));

        // The viewer pages over the group's items (loader 2), from the tapped one.
        FullscreenViewer viewer = open(viewerIntent(gallery));
        GalleryViewPager pager = pager(viewer);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(data(first), data(currentPage(pager)));
        // Passing false turns off the smooth scroll, so one idle of the looper settles the page.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The next grid cell after the tapped one must show the same data as page 1.
        assertEquals(data(grid.getChildAt(child + 1)), data(currentPage(pager)));
        viewer.finish();

        // The slideshow starts from the first item and moves on by itself.
        fragment.onSlideShowClick();
        viewer = open(viewerIntent(gallery));
        pager = pager(viewer);
        assertEquals(1, pager.getCurrentItem());
        // Advancing looper time by 11 s must move the slideshow off position 1 with no input.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNotEquals(1, pager.getCurrentItem());
    }
}
