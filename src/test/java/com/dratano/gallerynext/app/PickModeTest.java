package com.dratano.gallerynext.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.data.DataSourceType;
import com.dratano.gallerynext.data.GalleryLoader;
import com.dratano.gallerynext.data.ProviderWrapper;
import com.dratano.gallerynext.views.HeaderGridView;
import com.dratano.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PickModeTest {

    @Test
    public void pickingAnImageShowsImagesOnlyAndReturnsTheTappedOne() throws Exception {
        Screen.installWithVideo();
        GalleryActivity activity = Screen.launch(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));

        // Only rows whose type is 1 are collected; other drawer rows take no part in the check.
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        List<String> views = new ArrayList<>();
        for (int i = 0; i < drawer.getCount(); i++) {
            DrawerItem item = (DrawerItem) drawer.getItemAtPosition(i);
            if (item.getType() == 1) {
                views.add(item.getLabel());
            }
        }
        // A singleton list means exactly one such row, and it must carry the Media label.
        assertEquals(java.util.Collections.singletonList(activity.getString(R.string.media)),
                views);
        HeaderGridView grid = Screen.grid(activity.getFragmentManager()
                .findFragmentByTag(PhotoGridFragment.TAG));
        // The grid's adapter wraps the data adapter, so the count is read from the wrapped one,
        // which holds no header cells.
        assertEquals(6, ((WrapperListAdapter) grid.getAdapter()).getWrappedAdapter().getCount());
        // A loader of images and videos made elsewhere, as the viewer makes, leaves the pick
        // grid's reload showing images only.
        new GalleryLoader(activity, DataSourceType.TYPE_ALL,
                GalleryLoader.MediaType.IMAGES_AND_VIDEOS, "viewer");
        // A change on the provider's notification URI makes the grid reload; the count after
        // settling must still be 6.
        activity.getContentResolver().notifyChange(ProviderWrapper.PROVIDER_NOTIFICATION_URI, null);
        Device.settle();
        assertEquals(6, ((WrapperListAdapter) grid.getAdapter()).getWrappedAdapter().getCount());

        // Item 0 is turned into a grid position past the header rows by Screen.position before the
        // cell is clicked.
        Screen.tap(grid, 0);
        Device.settle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNotNull(shadowOf(activity).getResultIntent().getData());
    }
}
