/*
 * Drives the add-source flow from the launcher: with two accounts on the device, it opens the
 * provider dialog, picks the Picasa entry, and chooses the first account in the account chooser.
 * It then checks that only that account's albums and items were stored, that the other account is
 * still offered as unconfigured, and that the drawer's last entry is the new source. The labels
 * helper turns any dialog's list into strings, so dialogs can be searched and compared by text.
 */
package com.dratano.gallerynext.picasa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.app.DrawerItem;
import com.dratano.gallerynext.app.GalleryActivity;
import com.dratano.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PicasaAddAccountTest {

    @Test
    public void addingAnAccountSyncsItsAlbums() throws Exception {
        PicasaHost.start("alice@gmail.com", "bob@example.com");
        GalleryActivity activity = Device.launch(GalleryActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));

        activity.addSource(null);
        Device.settle();
        AlertDialog providers = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The provider is found by its label rather than a fixed position, so a change in the
        // dialog's order does not change which entry is clicked.
        int picasa = labels(providers).indexOf("Picasa");
        shadowOf(providers).clickOnItem(picasa);
        Device.settle();
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Both device accounts are offered in this order, so index 0 below picks the first one.
        assertEquals(Arrays.asList("alice@gmail.com", "bob@example.com"), labels(chooser));
        shadowOf(chooser).clickOnItem(0);
        Device.settle();

        // Three albums: six photos, and a video in Holidays.
        assertEquals(3, PicasaHost.count("SELECT count(*) FROM type_picasa_albums"));
        // Only originals are counted, so 6 photos + 1 video = 7; the account that was not chosen
        // stays at 0.
        assertEquals(7, PicasaHost.items("alice@gmail.com"));
        assertEquals(0, PicasaHost.items("bob@example.com"));
        assertEquals(Arrays.asList(PicasaHost.account("bob@example.com")),
                PicasaConfiguration.getUnConfiguredAccounts(activity));
        ListAdapter drawer = ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter();
        // The new source's drawer entry is expected at the last position of the adapter.
        assertEquals("Picasa", ((DrawerItem) drawer.getItem(drawer.getCount() - 1)).getLabel());
    }

    private static List<String> labels(AlertDialog dialog) {
        ListAdapter adapter = dialog.getListView().getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // String.valueOf gives each item's text, and turns a null item into "null" instead of
            // throwing.
            labels.add(String.valueOf(adapter.getItem(i)));
        }
        return labels;
    }
}
