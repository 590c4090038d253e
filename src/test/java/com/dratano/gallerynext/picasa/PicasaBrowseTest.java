/*
 * Signs one account into the provider before launch, selects the source from the drawer, and
 * checks what the grid shows and what the server served. The grid total is the sum of
 * getGroupCount over its Group rows. The server log shows whether any media file was answered with
 * 200.
 */
package com.dratano.gallerynext.picasa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.app.DrawerItem;
import com.dratano.gallerynext.app.GalleryActivity;
import com.dratano.gallerynext.data.DataSourceType;
import com.dratano.gallerynext.data.Group;
import com.dratano.host.Device;
import com.dratano.host.PicasaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PicasaBrowseTest {

    @Test
    public void picasaSourceShowsTheAccountsPhotos() throws Exception {
        PicasaServer server = PicasaHost.start("alice@gmail.com");
        // Signing in before the launch means the source exists when the activity starts, so the
        // test only has to select it.
        DataSourceType.TYPE_PICASA.signIntoProvider(Device.app(), "alice@gmail.com");
        Device.settle();
        GalleryActivity activity = Device.launch(GalleryActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));

        // The drawer is open on the first start; the user picks Picasa.
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // The loop does not stop at a match, so every item labelled Picasa is clicked.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if ("Picasa".equals(((DrawerItem) drawer.getAdapter().getItem(i)).getLabel())) {
                shadowOf(drawer).performItemClick(i);
            }
        }
        Device.settle();

        ListAdapter groups = ((GridView) activity.findViewById(android.R.id.list)).getAdapter();
        int shown = 0;
        // Rows that are not Group instances add nothing; the Group sizes must add up to 7, the six
        // photos plus the video.
        for (int i = 0; i < groups.getCount(); i++) {
            if (groups.getItem(i) instanceof Group) {
                shown += ((Group) groups.getItem(i)).getGroupCount();
            }
        }
        assertEquals(7, shown);
        boolean media = false;
        for (String line : server.getLog()) {
            // %40 is the URL-encoded at sign, so this matches a 200 answer for a media path under
            // the account's name; |= keeps the flag true once any line matches.
            media |= line.startsWith("200 /media/alice%40gmail.com/");
        }
        assertTrue(media);
    }
}
