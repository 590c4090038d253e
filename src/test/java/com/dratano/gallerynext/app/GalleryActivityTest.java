/*
 * Checks the first launcher start with the sample photos. The provider database must hold six
 * images under the media store authority, and the Group items in the events grid must together
 * count six photos. The sum skips any adapter item that is not a Group.
 */
package com.dratano.gallerynext.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.dratano.gallerynext.data.Group;
import com.dratano.gallerynext.data.ProviderDatabase;
import com.dratano.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    @Test
    public void startShowsTheDevicePhotos() throws Exception {
        Device.install(Device.SAMPLE_PHOTOS);
        GalleryActivity activity = Device.launch(GalleryActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));

        // The count comes straight from the provider's database, limited to rows with that
        // authority string.
        Cursor c = ProviderDatabase.getInstance(activity).getReadableDatabase().rawQuery(
                "SELECT count(*) FROM images WHERE authority=?",
                new String[] {"com.dratano.gallerynext.mediastore"});
        c.moveToFirst();
        assertEquals(6, c.getInt(0));
        c.close();
        // The first start shows the events: every photo is in one of the groups.
        ListAdapter groups = ((GridView) activity.findViewById(android.R.id.list)).getAdapter();
        // Adds getGroupCount over every Group item. The total must equal the six images in the
        // table, so the groups and the table agree on the number of photos.
        int shown = 0;
        for (int i = 0; i < groups.getCount(); i++) {
            if (groups.getItem(i) instanceof Group) {
                shown += ((Group) groups.getItem(i)).getGroupCount();
            }
        }
        assertEquals(6, shown);
    }
}
