/*
 * Checks the Albums screen. Each folder must get one group, with its title and photo count.
 * Stopping and starting loader 1 twice must not add observers on the grouping URI. A data-source
 * change must empty the groups at once, and the grid's count must fall to its headers alone.
 */
package com.dratano.gallerynext.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Loader;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.data.AlbumGroupStrategy;
import com.dratano.gallerynext.data.DataSourceType;
import com.dratano.gallerynext.data.Group;
import com.dratano.gallerynext.data.MomentGroupStrategy;
import com.dratano.gallerynext.views.HeaderGridView;
import com.dratano.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class PhotoGroupFragmentTest {

    @Test
    public void albumsShowOneGroupPerFolder() throws Exception {
        Device.install(Device.SAMPLE_PHOTOS);
        GalleryActivity activity = Screen.launch();
        Screen.pick(activity, activity.getString(R.string.albums));

        Fragment albums = activity.getFragmentManager().findFragmentByTag(AlbumGroupStrategy.TAG);
        HeaderGridView grid = Screen.grid(albums);
        ListAdapter groups = ((WrapperListAdapter) grid.getAdapter()).getWrappedAdapter();
        // TreeMaps print in key order, so a failure message lists both maps the same way. Two
        // groups with the same title would overwrite each other and cancel out a doubled folder.
        Map<String, Integer> shown = new TreeMap<>();
        for (int i = 0; i < groups.getCount(); i++) {
            TextView title = (TextView) groups.getView(i, null, grid)
                    .findViewById(android.R.id.title);
            shown.put(title.getText().toString(), ((Group) groups.getItem(i)).getGroupCount());
        }
        Map<String, Integer> expected = new TreeMap<>();
        // The camera folder's name comes from a string resource, so it matches in any locale. The
        // counts 3 + 2 + 1 add up to the six sample images.
        expected.put(activity.getString(R.string.camera), 3);
        expected.put("Holidays", 2);
        expected.put("Screenshots", 1);
        assertEquals(expected, shown);

        // Leaving the screen and coming back, twice, keeps one registration of the loader.
        int observers = shadowOf(activity.getContentResolver())
                .getContentObservers(MomentGroupStrategy.GROUPING_NOTIFICATION_URI).size();
        Loader<?> loader = albums.getLoaderManager().getLoader(1);
        // Each round stops and then starts the loader. A start that registered again without the
        // stop unregistering would raise the count by one per round.
        for (int i = 0; i < 2; i++) {
            loader.stopLoading();
            loader.startLoading();
        }
        assertEquals(observers, shadowOf(activity.getContentResolver())
                .getContentObservers(MomentGroupStrategy.GROUPING_NOTIFICATION_URI).size());

        // A source change empties the groups until the reload, and the grid is told at once.
        ((PhotoGroupFragment) activity.getFragmentManager().findFragmentByTag(AlbumGroupStrategy.TAG))
                .onDataSourceChanged(DataSourceType.TYPE_ALL);
        // The wrapped adapter must be empty right after the call, before any reload.
        assertEquals(0, groups.getCount());
        // With no items, the header grid's count is only its header rows, each spanning every
        // column. For example, one header in 3 columns gives a count of 3.
        assertEquals(grid.getHeaderViewCount() * grid.getNumColumns(), grid.getCount());
    }
}
