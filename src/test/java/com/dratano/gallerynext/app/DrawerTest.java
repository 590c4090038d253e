/*
 * Drives the navigation drawer from start to end. It checks the drawer's labels, picks Albums and
 * This device, and relaunches to confirm that both picks are restored. It then signs into Facebook
 * while its sync service is reported as running: the row must show a sync indicator and refuse
 * removal, then accept removal once settled. Last, it checks the providers that the floating
 * button's chooser offers. remove long-presses a visible row and clicks the only menu entry.
 * labels turns any list adapter into strings, using DrawerItem labels where an item is a
 * DrawerItem.
 */
package com.dratano.gallerynext.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.data.AlbumGroupStrategy;
import com.dratano.gallerynext.data.DataSourceType;
import com.dratano.gallerynext.facebook.FacebookSyncService;
import com.dratano.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Test
    public void drawerPicksAndKeepsViewAndSourceAndManagesProviders() throws Exception {
        Device.install(Device.SAMPLE_PHOTOS);
        GalleryActivity activity = Screen.launch();
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // The expected list holds the view choices followed by the source choices, in the
        // adapter's order.
        assertEquals(Arrays.asList("Events", "Albums", "Media", "Sources", "All", "This device"),
                labels(drawer.getAdapter()));
        Screen.pick(activity, "Albums");
        Screen.pick(activity, "This device");

        // The choice is kept across restarts.
        activity = Screen.launch();
        // After the relaunch, the albums fragment must be present and the application's source
        // field must be local, so both picks came back from the previous run.
        assertNotNull(activity.getFragmentManager().findFragmentByTag(AlbumGroupStrategy.TAG));
        assertEquals(DataSourceType.TYPE_LOCAL,
                ((GalleryApp) activity.getApplication()).mDataSourceType);

        // Signed into Facebook while it syncs: a spinner, and no removal.
        activity.getSharedPreferences("facebook_service_pref", Context.MODE_PRIVATE).edit()
                .putString("facebook_access_token", "token").commit();
        activity.updateDrawerForProviders();
        // The shadow activity manager now lists the sync service as running. The row's indicator
        // and the refused removal are both checked against this state.
        ActivityManager.RunningServiceInfo sync = new ActivityManager.RunningServiceInfo();
        sync.service = new ComponentName(activity, FacebookSyncService.class);
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(sync));
        // The drawer is looked up again after the refresh. Opening it without animation and idling
        // the looper lays out its rows, so getChildAt in remove finds the row.
        drawer = (ListView) activity.findViewById(R.id.left_drawer);
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout))
                .openDrawer(activity.findViewById(R.id.drawer_root), false);
        shadowOf(Looper.getMainLooper()).idle();
        int facebook = labels(drawer.getAdapter()).indexOf("Facebook");
        // A new row view built by the adapter for the Facebook position must show its sync
        // indicator.
        View row = drawer.getAdapter().getView(facebook, null, drawer);
        assertEquals(View.VISIBLE, row.findViewById(R.id.sync).getVisibility());
        // While the sync is listed as running, the removal must end in the wait toast rather than
        // a removal.
        remove(drawer, facebook);
        assertEquals(activity.getString(R.string.wait_sync_complete),
                ShadowToast.getTextOfLatestToast());

        Device.settle();
        // The same removal, done after settling, must take effect: the Facebook label is gone from
        // the adapter.
        remove(drawer, facebook);
        Device.settle();
        assertFalse(labels(drawer.getAdapter()).contains("Facebook"));

        // The floating button offers the providers not yet added.
        activity.findViewById(R.id.floating_action_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog chooser = (AlertDialog) ((DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("ProviderChooserFragment")).getDialog();
        // The chooser must list exactly these three providers in this order, with Facebook offered
        // again after its removal.
        assertEquals(Arrays.asList("Flickr", "Facebook", "Dropbox"),
                labels(chooser.getListView().getAdapter()));
    }

    /** Long-presses a drawer row and picks Remove in its menu. */
    private static void remove(ListView drawer, int position) {
        // getChildAt indexes only the rows that are laid out, so the adapter position is shifted
        // by the first visible position. A row outside the visible range gives null here.
        drawer.getChildAt(position - drawer.getFirstVisiblePosition()).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The long-press menu must have exactly this one entry. It is then clicked at position 0
        // with no view.
        assertEquals(Collections.singletonList("Remove source"),
                labels(menu.getListView().getAdapter()));
        menu.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> labels(ListAdapter adapter) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Items that are not DrawerItems, such as the chooser's entries, go through
            // String.valueOf, which gives "null" for a null item.
            labels.add(item instanceof DrawerItem ? ((DrawerItem) item).getLabel()
                    : String.valueOf(item));
        }
        return labels;
    }
}
