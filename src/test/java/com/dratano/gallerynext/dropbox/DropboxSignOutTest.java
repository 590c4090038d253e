/*
 * Checks that removing the Dropbox source from the gallery's context menu deletes its account
 * rows, image rows and preferences, takes it out of the drawer and sends the content pane back to
 * the device's photos. The test adds a synced account through DropboxConfigurationTest.addDropbox
 * and moves through the views with DropboxLoaderTest.select. The removal is triggered with a
 * Robolectric menu item whose id is the data source type's ordinal. sources turns the drawer's
 * source entries into one comma-separated string, and the Flickr tests reuse it.
 */
package com.dratano.gallerynext.dropbox;

import static com.dratano.gallerynext.dropbox.DropboxConfigurationTest.query;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.app.DrawerItem;
import com.dratano.gallerynext.app.GalleryActivity;
import com.dratano.gallerynext.app.GalleryFragment;
import com.dratano.gallerynext.data.DataSourceType;
import com.dratano.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DropboxSignOutTest {

    @Test
    public void removeFromTheDrawerDropsTheAccountAndItsPhotos() throws Exception {
        GalleryActivity gallery = DropboxConfigurationTest.addDropbox(
                DropboxConfigurationTest.dropboxFolder());
        assertEquals("All, This device, Dropbox", sources(gallery));
        // Dropbox and then its Media view are opened first, so the removal happens while Dropbox
        // content is on screen and the fall-back to All can be seen afterwards.
        DropboxLoaderTest.select(gallery, "Dropbox");
        DropboxLoaderTest.select(gallery, "Media");

        // onContextItemSelected gets the menu item id TYPE_DROPBOX.ordinal(), which picks the
        // source to remove.
        gallery.onContextItemSelected(new RoboMenuItem(DataSourceType.TYPE_DROPBOX.ordinal()));
        Device.settle();

        assertEquals("All, This device", sources(gallery));
        assertEquals("0", query("SELECT count(*) FROM accounts WHERE authority=?",
                DropboxHelper.AUTHORITY));
        assertEquals("0", query("SELECT count(*) FROM images WHERE authority=?",
                DropboxHelper.AUTHORITY));
        assertEquals(0, DropboxHelper.getPreferences(gallery).getAll().size());
        // The screen goes back to All and shows the six photos of the device.
        GalleryFragment media = (GalleryFragment) gallery.getFragmentManager()
                .findFragmentById(R.id.content);
        // Items are counted by stepping forward until getItemUri returns null, so the count is the
        // first empty index: 6 means indices 0 to 5 hold items.
        int shown = 0;
        while (media.getItemUri(shown) != null) {
            shown++;
        }
        assertEquals(6, shown);
    }

    /** The data sources the drawer lists. */
    public static String sources(GalleryActivity gallery) {
        ListView drawer = (ListView) gallery.findViewById(R.id.left_drawer);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < drawer.getCount(); i++) {
            DrawerItem item = (DrawerItem) drawer.getItemAtPosition(i);
            // Only drawer items whose getType() is 2 are joined into the string; every other entry
            // is skipped.
            if (item.getType() == 2) {
                // The separator is added only once sb holds text, so there is no leading comma; a
                // drawer with no matching items gives "".
                sb.append(sb.length() > 0 ? ", " : "").append(item.getLabel());
            }
        }
        return sb.toString();
    }
}
