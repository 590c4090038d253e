/*
 * Opens the Holidays album in the group viewer. It checks the two items shown and the extras of
 * the intent started by tapping one. It then starts a delete while the delete executor's worker is
 * held busy, and goes up through the action bar. The viewer must be gone and its cursor closed.
 * Once the worker is released and has finished, no uncaught exception may have been recorded.
 */
package com.dratano.gallerynext.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.view.ActionMode;
import android.widget.CursorAdapter;
import android.widget.WrapperListAdapter;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.data.AlbumGroupStrategy;
import com.dratano.gallerynext.util.GalleryUtils;
import com.dratano.gallerynext.views.HeaderGridView;
import com.dratano.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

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
        // The wrapped adapter holds only the album's items, so its count of 2 excludes anything
        // the header grid adds around them.
        assertEquals(2, ((WrapperListAdapter) grid.getAdapter()).getWrappedAdapter().getCount());
        Screen.tap(grid, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The started intent names the loader holding the rows (2), the tapped item's position (1)
        // and the group strategy's tag.
        assertEquals(2, started.getIntExtra("loader-id", -1));
        assertEquals(1, started.getIntExtra("start-position", -1));
        assertEquals(AlbumGroupStrategy.TAG, started.getStringExtra("group-tag"));

        // A delete still hiding its item when the user goes up: nothing fails on the way.
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // This handler records an uncaught exception from any thread, so a failure on a delete
        // worker shows up in the final assertNull.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> failure.set(e));
        // The static executor is read by reflection. Its first task blocks on the latch and stores
        // the thread running it, so the worker stays busy until countDown runs after the viewer is
        // gone.
        ExecutorService deletes = ReflectionHelpers.getStaticField(GalleryUtils.class, "sDeleteExecutor");
        CountDownLatch slow = new CountDownLatch(1);
        Thread[] worker = new Thread[1];
        deletes.execute(() -> {
            worker[0] = Thread.currentThread();
            try {
                slow.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        grid.setItemChecked(Screen.position(grid, 0), true);
        // The grid's action mode is read from its private field so the fragment's action callback
        // can be called directly with the delete item.
        ActionMode mode = ReflectionHelpers.getField(grid, "mChoiceActionMode");
        ((GroupViewerFragment) viewer).onActionItemClicked(mode, mode.getMenu().findItem(R.id.action_delete));
        // The cursor shown now is kept so the check after going up can confirm it was closed.
        Cursor shown = ((CursorAdapter) ((WrapperListAdapter) grid.getAdapter()).getWrappedAdapter()).getCursor();

        // Up in the action bar returns to the groups, and the viewer's loaded rows are closed.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        Device.settle();
        assertNull(activity.getFragmentManager().findFragmentByTag("GroupViewerFragment"));
        assertTrue(shown.isClosed());
        slow.countDown();
        // A worker that failed is replaced, and has reported its failure once it has ended.
        if (deletes.submit(Thread::currentThread).get() != worker[0]) {
            worker[0].join();
        }
        assertNull(failure.get());
    }
}
