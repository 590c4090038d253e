/*
 * Shared setup for the cast tests. launchViewer installs photos, points Wi-Fi at loopback and
 * creates a Roku and a DLNA renderer. It lists their description URLs in a system property, binds
 * the route provider, and opens FullscreenViewer on the first image row the way a grid tap does.
 * openCast opens the cast chooser and waits for a route count, and pick clicks a route by name.
 * renderedFile maps the renderer's current title back to a file, and await drives the main looper
 * until a condition holds. The static device fields are overwritten on each launch and read by
 * tests through static imports.
 */
package com.dratano.gallerynext.app.fullscreenviewer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.media.MediaRouter;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.app.GalleryActivity;
import com.dratano.gallerynext.data.ProviderDatabase;
import com.dratano.gallerynext.util.GalleryUtils;
import com.dratano.host.CastHost;
import com.dratano.host.Device;
import com.dratano.host.DlnaRenderer;
import com.dratano.host.RokuDevice;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

/** Starts the viewer on the first photo, with a Roku and a DLNA renderer on the network. */
final class CastHelper {
    /**
     * Created again by each launchViewer; read by tests after a launch.
     */
    static RokuDevice roku;
    /**
     * Created again by each launchViewer; read by renderedFile, which needs a launch first.
     */
    static DlnaRenderer dlna;

    /**
     * The order matters here. Devices and the system property are set up before the route provider
     * is bound and the viewer starts. The gallery is launched so the images table is filled before
     * it is queried.
     */
    static ActivityController<FullscreenViewer> launchViewer(File photos) throws Exception {
        Device.install(photos);
        CastHost.setWifiAddressToLoopback();
        roku = new RokuDevice("Living room Roku");
        dlna = new DlnaRenderer("Bedroom TV");
        // Description URLs are joined with a comma, Roku first.
        System.setProperty("gallerynext.cast.devices",
                roku.getDescriptionUrl() + "," + dlna.getDescriptionUrl());
        CastHost.bindRouteProvider();
        GalleryActivity gallery = Device.launch(GalleryActivity.class, new Intent(Intent.ACTION_MAIN));
        // As a tap on the grid's first item does.
        Cursor c = ProviderDatabase.getInstance(gallery).getReadableDatabase()
                .rawQuery("SELECT authority, _id FROM images LIMIT 1", null);
        // LIMIT 1 gives at most one row; moveToFirst places the cursor on it before the columns
        // are read.
        c.moveToFirst();
        Bundle extra = new Bundle();
        extra.putInt("start-position", 0);
        extra.putInt("loader-id", 1);
        GalleryUtils.startFullScreenActivity(gallery, null,
                "ion://" + c.getString(0) + "/" + c.getString(1), extra, null);
        c.close();
        // The viewer is built from the intent the gallery just started, so it receives exactly
        // those extras.
        ActivityController<FullscreenViewer> viewer = Robolectric.buildActivity(
                FullscreenViewer.class, shadowOf(gallery).getNextStartedActivity()).setup();
        Device.settle();
        return viewer;
    }

    /** Picks Cast in the viewer's menu and returns the chooser's list once it shows count routes. */
    static ListView openCast(FullscreenViewer viewer, final int count) throws Exception {
        // The chooser's list is taken as the first child of the first child of the dialog's
        // content view.
        shadowOf(viewer).clickMenuItem(R.id.action_cast);
        Dialog dialog = ShadowDialog.getLatestDialog();
        final ListView list = (ListView) ((ViewGroup) ((ViewGroup) dialog.findViewById(
                android.R.id.content)).getChildAt(0)).getChildAt(0);
        await(() -> list.getAdapter().getCount() == count);
        return list;
    }

    /** The file on the device that the renderer was last told to play, by its title. */
    static File renderedFile(File photos) throws Exception {
        // The regex keeps only the text between dc:title tags in the current URI metadata. That
        // text is matched against file names under the photo root, and get() throws when no file
        // has that name.
        String title = dlna.getCurrentUriMetaData().replaceAll(".*<dc:title>(.*?)</dc:title>.*", "$1");
        try (Stream<Path> files = Files.walk(photos.toPath())) {
            return files.filter(f -> f.getFileName().toString().equals(title)).findFirst().get().toFile();
        }
    }

    /** Clicks the chooser's route with this name. */
    static void pick(ListView list, String name) {
        // Every row whose route name matches is clicked, since the loop does not stop at the
        // first; the main looper is idled afterwards so the selection is handled.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MediaRouter.RouteInfo) list.getAdapter().getItem(i)).getName().equals(name)) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is checked before each round, so a condition that never holds fails with
        // "timed out". Each round advances the looper clock 50 ms and sleeps 20 ms of real time so
        // that other threads can make progress.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
