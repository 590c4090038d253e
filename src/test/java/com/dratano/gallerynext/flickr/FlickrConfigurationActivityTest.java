/*
 * Drives the Flickr OAuth sign-in against a FlickrServer serving a temporary folder, then checks
 * the account, token, synced images and drawer entry. signIn is the core helper. It points the app
 * at the server through a system property and runs the configuration activity from the intent the
 * gallery started. Then the server approves the started authorization url, and the callback goes
 * back as an ACTION_VIEW intent to a second activity instance. flickrFolder builds the sample
 * library and addFlickr joins the drawer's sign-in to signIn; the other Flickr tests reuse all
 * three.
 */
package com.dratano.gallerynext.flickr;

import static com.dratano.gallerynext.dropbox.DropboxConfigurationTest.clickItem;
import static com.dratano.gallerynext.dropbox.DropboxConfigurationTest.nextStarted;
import static com.dratano.gallerynext.dropbox.DropboxConfigurationTest.query;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.dratano.gallerynext.app.GalleryActivity;
import com.dratano.gallerynext.data.DataSourceType;
import com.dratano.gallerynext.dropbox.DropboxConfigurationTest;
import com.dratano.gallerynext.dropbox.DropboxSignOutTest;
import com.dratano.host.Device;
import com.dratano.host.FlickrServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FlickrConfigurationActivityTest {

    @Test
    public void addFromTheProviderChooserLinksTheAccountAndSyncs() throws Exception {
        GalleryActivity gallery = DropboxConfigurationTest.launchGallery();
        // addSource(null) leads to the dialog fetched next, where clickItem picks the "Flickr"
        // entry.
        gallery.addSource(null);
        Device.settle();
        clickItem((AlertDialog) ShadowDialog.getLatestDialog(), "Flickr");
        signIn(nextStarted(gallery), flickrFolder());

        assertEquals(FlickrServer.USER_ID,
                FlickrConfigurationActivity.getOAuthToken(gallery).getUser().getId());
        assertEquals("1", query("SELECT count(*) FROM accounts WHERE authority=?",
                FlickrHelper.getInstance().getAuthority()));
        // DISTINCT _id is needed because an item has several rows. The 7 is 3 photos outside sets,
        // plus 3 items in Holidays and 1 in Screenshots.
        assertEquals("7", query("SELECT count(DISTINCT _id) FROM images WHERE authority=?",
                FlickrHelper.getInstance().getAuthority()));
        assertEquals("All, This device, Flickr", DropboxSignOutTest.sources(gallery));
    }

    /** A Flickr of two sets (Holidays with a video, Screenshots) and the Camera photos in none. */
    static File flickrFolder() throws Exception {
        // The Camera files go into the root itself, so they belong to no set; Holidays and
        // Screenshots become subfolders, which the other tests show as sets.
        File root = Files.createTempDirectory("flickr").toFile();
        DropboxConfigurationTest.copy(new File(Device.SAMPLE_PHOTOS, "Camera"), root);
        DropboxConfigurationTest.copy(new File(Device.SAMPLE_PHOTOS, "Holidays"),
                new File(root, "Holidays"));
        DropboxConfigurationTest.copy(new File(Device.SAMPLE_PHOTOS, "Screenshots"),
                new File(root, "Screenshots"));
        // clip.mp4 goes into Holidays, which makes it the set that holds a video.
        Files.write(new File(root, "Holidays/clip.mp4").toPath(), new byte[] { 0, 0, 0, 24 });
        return root;
    }

    /** Adds Flickr from the drawer and lets it sync. */
    static GalleryActivity addFlickr(File folder) throws Exception {
        GalleryActivity gallery = DropboxConfigurationTest.launchGallery();
        // signIntoProvider starts the configuration intent that nextStarted then takes from the
        // gallery.
        DataSourceType.TYPE_FLICKR.signIntoProvider(gallery);
        signIn(nextStarted(gallery), folder);
        return gallery;
    }

    /**
     * Runs FlickrConfigurationActivity from the intent the app started against a new server of
     * the folder; the server plays the browser and the user's consent.
     */
    static FlickrServer signIn(Intent configuration, File folder) throws Exception {
        FlickrServer server = new FlickrServer(folder);
        // The url is set before either activity is built, so any reading of the property during
        // setup gets this server.
        System.setProperty("gallerynext.flickr.url", server.getUrl());
        FlickrConfigurationActivity first = Robolectric.buildActivity(
                FlickrConfigurationActivity.class, configuration).setup().get();
        Device.settle();
        // The data string of the intent the first activity started is passed to approve, and its
        // result is used as the callback uri below.
        String callback = FlickrServer.approve(nextStarted(first).getDataString());
        // A new activity instance receives the callback, the way a browser would send the user
        // back to the app.
        Robolectric.buildActivity(FlickrConfigurationActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(callback))).setup();
        Device.settle();
        return server;
    }
}
