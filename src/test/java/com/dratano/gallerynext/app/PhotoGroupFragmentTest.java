package com.dratano.gallerynext.app;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.data.AlbumGroupStrategy;
import com.dratano.gallerynext.data.DataSourceType;
import com.dratano.gallerynext.data.Group;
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

        HeaderGridView grid = Screen.grid(activity.getFragmentManager()
                .findFragmentByTag(AlbumGroupStrategy.TAG));
        ListAdapter groups = ((WrapperListAdapter) grid.getAdapter()).getWrappedAdapter();
        Map<String, Integer> shown = new TreeMap<>();
        for (int i = 0; i < groups.getCount(); i++) {
            TextView title = (TextView) groups.getView(i, null, grid)
                    .findViewById(android.R.id.title);
            shown.put(title.getText().toString(), ((Group) groups.getItem(i)).getGroupCount());
        }
        Map<String, Integer> expected = new TreeMap<>();
        expected.put(activity.getString(R.string.camera), 3);
        expected.put("Holidays", 2);
        expected.put("Screenshots", 1);
        assertEquals(expected, shown);

        // A source change empties the groups until the reload, and the grid is told at once.
        ((PhotoGroupFragment) activity.getFragmentManager().findFragmentByTag(AlbumGroupStrategy.TAG))
                .onDataSourceChanged(DataSourceType.TYPE_ALL);
        assertEquals(0, groups.getCount());
        assertEquals(grid.getHeaderViewCount() * grid.getNumColumns(), grid.getCount());
    }
}
