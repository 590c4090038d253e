/*
 * Checks that removing Flickr through the drawer's context menu takes it out of the drawer. It
 * also checks that its account, image and album rows are emptied and its OAuth token cleared. The
 * removal uses a Robolectric menu item with TYPE_FLICKR's ordinal as id.
 */
package com.dratano.gallerynext.flickr;

import static com.dratano.gallerynext.dropbox.DropboxConfigurationTest.query;
import static com.dratano.gallerynext.dropbox.DropboxSignOutTest.sources;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dratano.gallerynext.app.GalleryActivity;
import com.dratano.gallerynext.data.DataSourceType;
import com.dratano.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class FlickrSignOutTest {

    @Test
    public void removeFromTheDrawerDropsTheAccountItsPhotosAndToken() throws Exception {
        GalleryActivity gallery = FlickrConfigurationActivityTest.addFlickr(
                FlickrConfigurationActivityTest.flickrFolder());

        gallery.onContextItemSelected(new RoboMenuItem(DataSourceType.TYPE_FLICKR.ordinal()));
        Device.settle();

        assertEquals("All, This device", sources(gallery));
        // The three counts are joined into one string for a single assert. ?1 is an SQLite
        // numbered parameter, so the one authority binding serves both subqueries.
        assertEquals("0 0 0", query("SELECT (SELECT count(*) FROM accounts WHERE authority=?1)"
                + " || ' ' || (SELECT count(*) FROM images WHERE authority=?1)"
                + " || ' ' || (SELECT count(*) FROM type_flickr_albums)",
                FlickrHelper.getInstance().getAuthority()));
        assertNull(FlickrConfigurationActivity.getOAuthToken(gallery));
    }
}
