/*
 * Checks that a "show_all_media" extra on a new intent moves a running gallery to the photo grid
 * and the all-media source. Saved drawer preferences make the activity start on a stored view with
 * the local source. The new intent must then put PhotoGridFragment in the content frame and set
 * the source type to TYPE_ALL.
 */
package com.dratano.gallerynext.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.data.DataSourceType;
import com.dratano.gallerynext.data.DataSourceTypeManager;
import com.dratano.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShowMediaIntentTest {

    @Test
    public void showAllMediaShowsAllMediaInTheGrid() throws Exception {
        Device.install(Device.SAMPLE_PHOTOS);
        // Left on Events with the local source last time.
        ActivityController<GalleryActivity> c = launch(DataSourceType.TYPE_LOCAL);
        // The extra comes through newIntent on the running activity, not through a fresh launch.
        c.newIntent(new Intent().putExtra("show_all_media", true));
        Device.settle();
        assertTrue(c.get().getFragmentManager().findFragmentById(R.id.content)
                instanceof PhotoGridFragment);
        assertEquals(DataSourceType.TYPE_ALL, DataSourceTypeManager.getDataSourceType(c.get()));
    }

    /**
     * The drawer preferences are written before the activity is built, so that setup reads them on
     * its first start. Stored here are last view 2 and the given source's enum name. commit writes
     * them synchronously, so the values are in place before setup runs.
     */
    private static ActivityController<GalleryActivity> launch(DataSourceType source) {
        Device.app().getSharedPreferences("drawer_first_run_prefs_name", Context.MODE_PRIVATE)
                .edit().putInt("drawer_last_view_pref", 2)
                .putString("drawer_last_source_pref", source.name()).commit();
        ActivityController<GalleryActivity> c = Robolectric.buildActivity(GalleryActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        Device.settle();
        return c;
    }
}
