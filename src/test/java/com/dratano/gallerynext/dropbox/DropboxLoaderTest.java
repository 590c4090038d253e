/*
 * Adds Dropbox and checks that its items appear in the albums, events and media views, and that
 * image loads through Ion reach the local server. Every item URI in the media view must carry the
 * Dropbox authority. The last image URI found is loaded twice: once as a thumbnail, and once with
 * the thumbnail parameter set to 0 as the original, whose bytes must match the file on disk.
 * Helpers select drawer items by label, read group names and counts off the grid, and sum those
 * counts.
 */
package com.dratano.gallerynext.dropbox;

import static com.dratano.gallerynext.dropbox.DropboxConfigurationTest.query;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.app.DrawerItem;
import com.dratano.gallerynext.app.GalleryActivity;
import com.dratano.gallerynext.app.GalleryFragment;
import com.dratano.gallerynext.data.Group;
import com.dratano.host.Device;
import com.koushikdutta.ion.Ion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DropboxLoaderTest {

    @Test
    public void theSourceShowsInEveryViewAndItsImagesLoadSigned() throws Exception {
        File folder = DropboxConfigurationTest.dropboxFolder();
        GalleryActivity gallery = DropboxConfigurationTest.addDropbox(folder);
        select(gallery, "Dropbox");
        select(gallery, "Albums");
        assertEquals("photos 4", groups(gallery));
        select(gallery, "Events");
        // Events may split the four items over several groups, so the per-group counts are summed
        // instead of compared as text.
        assertEquals(4, count(groups(gallery)));
        select(gallery, "Media");
        GalleryFragment media = (GalleryFragment) gallery.getFragmentManager()
                .findFragmentById(R.id.content);
        String thumbnail = null;
        int i = 0;
        // The loop ends at the first index where getItemUri gives null, leaving i equal to the
        // number of items.
        for (; media.getItemUri(i) != null; i++) {
            Uri uri = Uri.parse(media.getItemUri(i));
            assertEquals(DropboxHelper.AUTHORITY, uri.getAuthority());
            if ("image".equals(uri.getQueryParameter("type"))) {
                thumbnail = uri.toString();
            }
        }
        assertEquals(4, i);

        // The server answers only requests signed with the account's token.
        byte[] original = Files.readAllBytes(new File(folder, "Photos/" + query(
                "SELECT title FROM images WHERE _id=?", Uri.parse(thumbnail).getLastPathSegment())
                ).toPath());
        assertArrayEquals(original, load(gallery, thumbnail.replace("thumbnail=1", "thumbnail=0")));
        byte[] small = load(gallery, thumbnail);
        // A first byte of 0xFF is how a JPEG begins, and bytes that differ from the original show
        // that a separate thumbnail was served.
        assertEquals((byte) 0xFF, small[0]);
        assertFalse(Arrays.equals(original, small));
    }

    /**
     * Picks a drawer item as the user would: open the drawer, tap, and let it close (without the
     * slide, which runs only while the window draws).
     */
    public static void select(GalleryActivity gallery, String label) {
        DrawerLayout layout = (DrawerLayout) gallery.findViewById(R.id.drawer_layout);
        layout.openDrawer(gallery.findViewById(R.id.drawer_root), false);
        Device.settle();
        ListView drawer = (ListView) gallery.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            // Each drawer entry is cast to DrawerItem and compared by label; the first match is
            // tapped.
            if (((DrawerItem) drawer.getItemAtPosition(i)).getLabel().equals(label)) {
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
                layout.closeDrawer(gallery.findViewById(R.id.drawer_root), false);
                Device.settle();
                return;
            }
        }
        throw new AssertionError(label + " not in the drawer");
    }

    /** The groups on screen, e.g. "photos 4". */
    public static String groups(GalleryActivity gallery) {
        ListAdapter adapter = ((GridView) gallery.findViewById(android.R.id.list)).getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Group) {
                Group group = (Group) adapter.getItem(i);
                // Each Group on the grid adds "name count", with groups joined by ", "; adapter
                // items that are not Groups are skipped.
                sb.append(sb.length() > 0 ? ", " : "").append(group.getName()).append(' ')
                        .append(group.getGroupCount());
            }
        }
        return sb.toString();
    }

    static int count(String groups) {
        int n = 0;
        // Sums the number after each group's last space, so "photos 4, holidays 2" gives 6; an
        // empty string throws NumberFormatException.
        for (String group : groups.split(", ")) {
            n += Integer.parseInt(group.substring(group.lastIndexOf(' ') + 1));
        }
        return n;
    }

    public static byte[] load(GalleryActivity gallery, String uri) throws Exception {
        // Blocks until Ion has loaded the whole response as bytes.
        return Ion.with(gallery).load(uri).asByteArray().get();
    }
}
