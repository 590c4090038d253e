/*
 * Checks that a DLNA cast follows the viewer's paging and obeys media controls until the viewer
 * closes. The test moves to the next page while the first cast is still starting, then waits until
 * the renderer is playing the second photo and has fetched its bytes. Pause, seek, resume and stop
 * go through the selected route, and each waits for a new renderer action and transport state.
 * Destroying the viewer must release the wake lock and shut the URL the renderer fetched from.
 */
package com.dratano.gallerynext.app.fullscreenviewer;

import static com.dratano.gallerynext.app.fullscreenviewer.CastHelper.await;
import static com.dratano.gallerynext.app.fullscreenviewer.CastHelper.dlna;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouter;

import com.dratano.gallerynext.R;
import com.dratano.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CastPagingTest {

    @Test
    public void castFollowsTheViewerUntilItCloses() throws Exception {
        ActivityController<FullscreenViewer> controller = CastHelper.launchViewer(Device.SAMPLE_PHOTOS);
        FullscreenViewer viewer = controller.get();
        // Two routes must show before Bedroom TV is clicked.
        CastHelper.pick(CastHelper.openCast(viewer, 2), "Bedroom TV");
        // The next page comes while the cast starts: the renderer has the first photo's URI, and
        // its answer waits on the main looper.
        long end = System.currentTimeMillis() + 20000;
        // The main looper is not idled while waiting, so only the renderer side moves; the wait is
        // bounded at 20 s of real time.
        while (dlna.getCurrentUri().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        File first = CastHelper.renderedFile(Device.SAMPLE_PHOTOS);
        ((ViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(1);
        await(() -> !CastHelper.renderedFile(Device.SAMPLE_PHOTOS).equals(first)
                && dlna.getTransportState().equals("PLAYING"));
        // The second file's bytes are compared with the renderer's latest fetch, so the renderer
        // must have received that photo and not just its title.
        byte[] second = Files.readAllBytes(CastHelper.renderedFile(Device.SAMPLE_PHOTOS).toPath());
        await(() -> !dlna.getFetches().isEmpty()
                && Arrays.equals(second, dlna.getFetches().get(dlna.getFetches().size() - 1).body));

        // Control requests go to whichever route MediaRouter reports as selected, which is Bedroom
        // TV after the pick.
        MediaRouter.RouteInfo route = MediaRouter.getInstance(viewer).getSelectedRoute();
        control(route, new Intent(MediaControlIntent.ACTION_PAUSE), "PAUSED_PLAYBACK");
        control(route, new Intent(MediaControlIntent.ACTION_SEEK)
                .putExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, 65000L), "PAUSED_PLAYBACK");
        // 65000 ms is 65 s, which is 1 min 5 s, so the seek's Target must be written as 0:01:05.
        assertEquals("0:01:05", dlna.getActions().get(dlna.getActions().size() - 1).args.get("Target"));
        control(route, new Intent(MediaControlIntent.ACTION_RESUME), "PLAYING");
        control(route, new Intent(MediaControlIntent.ACTION_STOP), "STOPPED");

        // Leaving the viewer stops the server the renderer fetched from and frees the wake lock.
        String served = dlna.getCurrentUri();
        // The viewer is taken through pause, stop and destroy in lifecycle order before the
        // checks.
        controller.pause().stop().destroy();
        Device.settle();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Opening the served URL must fail with an IOException once the viewer is gone.
        assertThrows(IOException.class, () -> new URL(served).openStream());
    }

    /**
     * The action count is taken before sending so that only a new renderer action counts. The
     * empty callback ignores replies, and the wait is for one more action together with the
     * expected transport state.
     */
    private static void control(MediaRouter.RouteInfo route, Intent intent, String state) throws Exception {
        int actions = dlna.getActions().size();
        route.sendControlRequest(intent, new MediaRouter.ControlRequestCallback() {
        });
        await(() -> dlna.getActions().size() > actions && dlna.getTransportState().equals(state));
    }
}
