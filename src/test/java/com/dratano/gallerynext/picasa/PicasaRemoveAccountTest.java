/*
 * With two accounts signed into the provider, opens the source's remove chooser through the
 * drawer's context menu and removes the second account. It checks that this account's items and
 * account row are gone, and that the first account's items and the three album rows remain. The
 * removed account must be offered again as unconfigured.
 */
package com.dratano.gallerynext.picasa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListAdapter;

import com.dratano.gallerynext.app.GalleryActivity;
import com.dratano.gallerynext.data.DataSourceType;
import com.dratano.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PicasaRemoveAccountTest {

    @Test
    public void removingAnAccountDropsOnlyItsAlbums() throws Exception {
        PicasaHost.start("alice@gmail.com", "bob@example.com");
        DataSourceType.TYPE_PICASA.signIntoProvider(Device.app(), "alice@gmail.com",
                "bob@example.com");
        Device.settle();
        // Baseline: the account to be removed starts with all seven originals, so the later 0
        // shows the effect of the removal.
        assertEquals(7, PicasaHost.items("bob@example.com"));
        GalleryActivity activity = Device.launch(GalleryActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));

        // Long-press on the drawer's Picasa item, then "Remove source".
        activity.onContextItemSelected(new RoboMenuItem(DataSourceType.TYPE_PICASA.ordinal()));
        Device.settle();
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListAdapter names = chooser.getListView().getAdapter();
        assertEquals(Arrays.asList("alice@gmail.com", "bob@example.com"),
                Arrays.asList(names.getItem(0), names.getItem(1)));
        // Checking the count too means the chooser lists exactly these two accounts and nothing
        // more.
        assertEquals(2, names.getCount());
        // Index 1 is the second account in the order asserted above.
        shadowOf(chooser).clickOnItem(1);
        Device.settle();

        assertEquals(0, PicasaHost.items("bob@example.com"));
        assertEquals(0, PicasaHost.count("SELECT count(*) FROM accounts WHERE name=?",
                "bob@example.com"));
        assertEquals(7, PicasaHost.items("alice@gmail.com"));
        // The album table still holds three rows after the second account is gone.
        assertEquals(3, PicasaHost.count("SELECT count(*) FROM type_picasa_albums"));
        assertEquals(Arrays.asList(PicasaHost.account("bob@example.com")),
                PicasaConfiguration.getUnConfiguredAccounts(activity));
    }
}
