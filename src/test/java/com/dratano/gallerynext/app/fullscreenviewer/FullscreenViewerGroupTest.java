package com.dratano.gallerynext.app.fullscreenviewer;

import static com.dratano.gallerynext.app.fullscreenviewer.Viewer.currentPage;
import static com.dratano.gallerynext.app.fullscreenviewer.Viewer.data;
import static com.dratano.gallerynext.app.fullscreenviewer.Viewer.open;
import static com.dratano.gallerynext.app.fullscreenviewer.Viewer.pager;
import static com.dratano.gallerynext.app.fullscreenviewer.Viewer.viewerIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.dratano.gallerynext.app.GalleryActivity;
import com.dratano.gallerynext.app.GroupViewerFragment;
import com.dratano.gallerynext.common.ViewHolder;
import com.dratano.gallerynext.data.Group;
import com.dratano.gallerynext.data.MomentGroupStrategy;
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
        // The first start shows the events; open the largest one.
        ListAdapter groups = ((GridView) gallery.findViewById(android.R.id.list)).getAdapter();
        Group group = null;
        for (int i = 0; i < groups.getCount(); i++) {
            Object g = groups.getItem(i);
            if (g instanceof Group && (group == null
                    || ((Group) g).getGroupCount() > group.getGroupCount())) {
                group = (Group) g;
            }
        }
        assertTrue(group.getGroupCount() > 1);
        GroupViewerFragment.createAndShow(gallery, group.getBucket(), group.getName(),
                MomentGroupStrategy.TAG, group.getGroupCount());
        Device.settle();
        GroupViewerFragment fragment = (GroupViewerFragment) gallery.getFragmentManager()
                .findFragmentByTag(GroupViewerFragment.class.getSimpleName());
        GridView grid = (GridView) fragment.getView().findViewById(android.R.id.list);
        int child = 0;
        while (!(grid.getChildAt(child).getTag() instanceof ViewHolder)) {
            child++;
        }
        View first = grid.getChildAt(child);
        int position = grid.getFirstVisiblePosition() + child;
        grid.performItemClick(first, position, grid.getItemIdAtPosition(position));

        // The viewer pages over the group's items (loader 2), from the tapped one.
        FullscreenViewer viewer = open(viewerIntent(gallery));
        GalleryViewPager pager = pager(viewer);
        assertEquals(group.getGroupCount(), pager.getAdapter().getCount());
        assertEquals(data(first), data(currentPage(pager)));
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(data(grid.getChildAt(child + 1)), data(currentPage(pager)));
        viewer.finish();

        // The slideshow starts from the first item and moves on by itself, zooming the next
        // page in while the current one fades.
        fragment.onSlideShowClick();
        viewer = open(viewerIntent(gallery));
        pager = pager(viewer);
        assertEquals(1, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNotEquals(1, pager.getCurrentItem());
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth() * 0.3f);
        boolean zoomed = false;
        for (int i = 0; i < pager.getChildCount(); i++) {
            zoomed |= pager.getChildAt(i).getScaleX() > 1;
        }
        assertTrue(zoomed);
    }
}
