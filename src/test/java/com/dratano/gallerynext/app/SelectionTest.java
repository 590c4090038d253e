package com.dratano.gallerynext.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.ActionMode;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.data.ProviderDatabase;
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
        File storage = Device.install(Device.SAMPLE_PHOTOS);
        GalleryActivity activity = Screen.launch();
        Screen.pick(activity, activity.getString(R.string.media));
        PhotoGridFragment fragment = (PhotoGridFragment) activity.getFragmentManager()
                .findFragmentByTag(PhotoGridFragment.TAG);
        HeaderGridView grid = Screen.grid(fragment);

        // Newest first: 0 is IMG_20261210_101500, 1 is screen_1.
        ActionMode mode = select(grid, 0, 1);
        assertEquals(activity.getResources().getQuantityString(
                R.plurals.number_of_items_selected, 2, 2), mode.getTitle());
        fragment.onActionItemClicked(mode, mode.getMenu().findItem(R.id.action_share));
        Device.settle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        mode = select(grid, 1);
        fragment.onActionItemClicked(mode, mode.getMenu().findItem(R.id.action_delete));
        Device.settle();
        assertFalse(new File(storage, "Screenshots/screen_1.jpg").exists());
        Cursor c = ProviderDatabase.getInstance(activity).getReadableDatabase()
                .rawQuery("SELECT title FROM images", null);
        assertEquals(5, c.getCount());
        c.close();
    }

    private static ActionMode select(HeaderGridView grid, int... items) {
        for (int item : items) {
            grid.setItemChecked(Screen.position(grid, item), true);
        }
        return ReflectionHelpers.getField(grid, "mChoiceActionMode");
    }
}
