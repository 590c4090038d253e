/*
 * Checks multi-select in the photo grid, where checking cells starts an action mode whose title
 * counts the selection. Share is invoked on two items and must start a chooser around a
 * SEND_MULTIPLE with two streams. Delete is then invoked on one item and runs off the main thread,
 * so the test polls until the grid shrinks. A selection made after that must survive a
 * provider-driven reload. The file must be gone afterwards and five rows must remain in the images
 * table.
 */
package com.dratano.gallerynext.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.data.FullPhotoItem;
import com.dratano.gallerynext.data.ProviderDatabase;
import com.dratano.gallerynext.data.ProviderWrapper;
import com.dratano.gallerynext.views.HeaderGridView;
import com.dratano.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SelectionTest {

    @Test
    public void selectedItemsAreSharedAndDeleted() throws Exception {
        // The storage root is kept so that the deleted file can be looked up at the end.
        File storage = Device.install(Device.SAMPLE_PHOTOS);
        GalleryActivity activity = Screen.launch();
        // Picking Media in the drawer puts PhotoGridFragment on screen under its tag.
        Screen.pick(activity, activity.getString(R.string.media));
        PhotoGridFragment fragment = (PhotoGridFragment) activity.getFragmentManager()
                .findFragmentByTag(PhotoGridFragment.TAG);
        HeaderGridView grid = Screen.grid(fragment);

        // Newest first: 0 is IMG_20261210_101500, 1 is screen_1.
        ActionMode mode = select(grid, 0, 1);
        // The title must be the plural string chosen for 2, formatted with 2.
        assertEquals(activity.getResources().getQuantityString(
                R.plurals.number_of_items_selected, 2, 2), mode.getTitle());
        // The fragment's handler is called directly with the mode's own menu item, so no menu has
        // to be drawn.
        fragment.onActionItemClicked(mode, mode.getMenu().findItem(R.id.action_share));
        Device.settle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // select returns the current action mode again, so the delete goes through the mode that
        // now holds item 1.
        mode = select(grid, 1);
        fragment.onActionItemClicked(mode, mode.getMenu().findItem(R.id.action_delete));
        // beach (item 3) is selected once screen_1 has left the grid, and stays selected when
        // the grid reloads, as it does when a sync has changed rows.
        ListAdapter items = ((WrapperListAdapter) grid.getAdapter()).getWrappedAdapter();
        // Delete finishes off the main thread, so the main looper is idled and the thread sleeps
        // 10 ms per round until the count leaves 6.
        while (items.getCount() == 6) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Once screen_1 at item 1 has gone, beach moves from item 3 to item 2.
        select(grid, 2);
        Device.settle();
        activity.getContentResolver().notifyChange(ProviderWrapper.PROVIDER_NOTIFICATION_URI, null);
        Device.settle();
        // The checked positions are keyed by position; indexOfValue(true) finds the one checked
        // entry and keyAt gives its key, which then picks the row.
        SparseBooleanArray checked = grid.getCheckedItemPositions();
        assertEquals(1, grid.getCheckedItemCount());
        assertEquals("beach", new FullPhotoItem((Cursor) items.getItem(
                checked.keyAt(checked.indexOfValue(true)))).getTitle());
        assertFalse(new File(storage, "Screenshots/screen_1.jpg").exists());
        // Six rows were installed and one was deleted, so 5 must remain.
        Cursor c = ProviderDatabase.getInstance(activity).getReadableDatabase()
                .rawQuery("SELECT title FROM images", null);
        assertEquals(5, c.getCount());
        c.close();
    }

    /**
     * Each item is moved past the header rows by Screen.position and checked. The grid keeps the
     * action mode that checking starts in a private field, so it is read by reflection. With no
     * items given, the helper only returns whatever mode is current.
     */
    private static ActionMode select(HeaderGridView grid, int... items) {
        for (int item : items) {
            grid.setItemChecked(Screen.position(grid, item), true);
        }
        return ReflectionHelpers.getField(grid, "mChoiceActionMode");
    }
}
