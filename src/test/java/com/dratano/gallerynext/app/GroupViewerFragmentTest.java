package com.dratano.gallerynext.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CursorAdapter;
import android.widget.WrapperListAdapter;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.data.AlbumGroupStrategy;
import com.dratano.gallerynext.views.HeaderGridView;
import com.dratano.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupViewerFragmentTest {

    @Test
    public void groupViewerShowsTheGroupOpensItemsAndGoesBack() throws Exception {
        Device.install(Device.SAMPLE_PHOTOS);
        GalleryActivity activity = Screen.launch();
        Screen.pick(activity, activity.getString(R.string.albums));
        HeaderGridView groups = Screen.grid(activity.getFragmentManager()
                .findFragmentByTag(AlbumGroupStrategy.TAG));
        Screen.tapGroup(groups, "Holidays");

        Fragment viewer = activity.getFragmentManager().findFragmentByTag("GroupViewerFragment");
        HeaderGridView grid = Screen.grid(viewer);
        assertEquals(2, ((WrapperListAdapter) grid.getAdapter()).getWrappedAdapter().getCount());
        Screen.tap(grid, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(2, started.getIntExtra("loader-id", -1));
        assertEquals(1, started.getIntExtra("start-position", -1));
        assertEquals(AlbumGroupStrategy.TAG, started.getStringExtra("group-tag"));

        // Up in the action bar returns to the groups, and the group's cursor is closed.
        Cursor cursor = ((CursorAdapter) ((WrapperListAdapter) grid.getAdapter())
                .getWrappedAdapter()).getCursor();
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        Device.settle();
        assertNull(activity.getFragmentManager().findFragmentByTag("GroupViewerFragment"));
        assertTrue(cursor.isClosed());
    }
}
