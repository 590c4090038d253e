/*
 * Checks that removing Facebook through the drawer's context menu clears all its state. That means
 * the account and image rows, the albums table, the stored token and the SDK session, including
 * the cached token a new Session would load. The test signs in through FacebookLogin.accept and
 * launches the gallery. It counts Facebook drawer entries with facebookItems before and after the
 * removal, which is triggered by a Robolectric menu item with TYPE_FACEBOOK's ordinal as id.
 */
package com.dratano.gallerynext.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.app.DrawerDataSourceTypeItem;
import com.dratano.gallerynext.app.GalleryActivity;
import com.dratano.gallerynext.data.DataSourceType;
import com.dratano.gallerynext.data.ProviderDatabase;
import com.dratano.host.Device;
import com.dratano.host.FacebookLogin;
import com.dratano.host.GraphServer;
import com.facebook.Session;
import com.facebook.SessionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class RemoveFacebookTest {

    @Test
    public void removingFacebookDropsItsAccountMediaTokenAndSession() throws Exception {
        GraphServer graph = FacebookUser.serve();
        FacebookLogin.accept(Device.launch(FacebookConfigurationActivity.class, new Intent()),
                graph);
        GalleryActivity activity = Device.launch(GalleryActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Exactly one Facebook entry must exist before the removal, so the 0 at the end shows it
        // was removed rather than never added.
        assertEquals(1, facebookItems(activity));

        activity.onContextItemSelected(new RoboMenuItem(DataSourceType.TYPE_FACEBOOK.ordinal()));
        Device.settle();

        SQLiteDatabase db = ProviderDatabase.getInstance(activity).getReadableDatabase();
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "accounts",
                "authority='com.dratano.gallerynext.facebook.contentprovider'"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "images",
                "authority='com.dratano.gallerynext.facebook.contentprovider'"));
        // No authority filter is used here: the whole type_facebook_albums table must be empty.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "type_facebook_albums"));
        assertNull(activity.getSharedPreferences("facebook_service_pref", Context.MODE_PRIVATE)
                .getString("facebook_access_token", null));
        // The active session must be closed, not just set aside.
        assertTrue(Session.getActiveSession().isClosed());
        // No token is left in the SDK's cache for a new session to load.
        assertEquals(SessionState.CREATED, new Session(activity).getState());
        assertEquals(0, facebookItems(activity));
    }

    /**
     * Counts DrawerDataSourceTypeItem entries whose type is TYPE_FACEBOOK; instanceof skips any
     * other kind of drawer item before the cast.
     */
    private static int facebookItems(GalleryActivity activity) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        int n = 0;
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i);
            if (item instanceof DrawerDataSourceTypeItem && ((DrawerDataSourceTypeItem) item)
                    .getDataSourceType() == DataSourceType.TYPE_FACEBOOK) {
                n++;
            }
        }
        return n;
    }
}
