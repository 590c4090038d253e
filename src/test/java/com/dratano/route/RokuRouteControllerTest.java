/*
 * Exercises the remote-playback route against a device object served on loopback. The first test
 * discovers and selects the route, then checks that the controller's HTTP server answers a failed
 * photo fetch, proxied range requests and state reports, and that the status after a reported
 * pause says paused. The second test checks that a route found by an active scan can still be
 * selected after the scan callback is removed. The get helper reads a whole response under a read
 * timeout, and await polls a condition while advancing the main looper.
 */
package com.dratano.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaItemStatus;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.dratano.host.CastHost;
import com.dratano.host.Device;
import com.dratano.host.RokuDevice;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.server.AsyncHttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RokuRouteControllerTest {

    @Test
    public void controllerServerAnswersEveryRequest() throws Exception {
        // Done before the provider is bound, so the route's controller starts with the loopback
        // Wi-Fi address.
        CastHost.setWifiAddressToLoopback();
        RokuDevice roku = new RokuDevice("Living room Roku");
        // The device's description URL is published in this property before the provider is bound.
        System.setProperty("gallerynext.cast.devices", roku.getDescriptionUrl());
        CastHost.bindRouteProvider();
        final MediaRouter router = MediaRouter.getInstance(Device.app());
        // The active-scan flag makes the router ask providers to discover routes; the callback
        // itself has no overrides.
        router.addCallback(new MediaRouteSelector.Builder().addControlCategory(
                MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build(), new MediaRouter.Callback() {
        }, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        // Exactly one route is expected, the one device.
        await(() -> router.getRoutes().size() == 1);
        MediaRouter.RouteInfo route = router.getRoutes().get(0);
        route.select();

        // A remote photo whose host is down: the Roku's fetch of the fitted photo ends with 500.
        route.sendControlRequest(new Intent(MediaControlIntent.ACTION_PLAY)
                .setData(Uri.parse("http://127.0.0.1:1/photo.jpg")), new MediaRouter.ControlRequestCallback() {
        });
        await(() -> roku.getFetches().size() == 1);
        assertEquals(500, roku.getFetches().get(0).code);
        String h = URLDecoder.decode(roku.getLog().get(1).replaceAll(".*[?&]h=([^&]*).*", "$1"), "UTF-8");
        // An unknown proxy id still gets a complete 500 response; a response that never ended
        // would fail get's 5 s read timeout.
        assertEquals(500, get("http://" + h + "/proxy/unknown/airplay.jpg"));
        HttpURLConnection head = (HttpURLConnection) new URL("http://" + h + "/proxy/unknown/airplay.jpg").openConnection();
        head.setRequestMethod("HEAD");
        head.setReadTimeout(5000);
        // A HEAD request to the same path gets the same 500.
        assertEquals(500, head.getResponseCode());

        // A remote video: a seek through the proxy gets the source's partial answer as a 206.
        File clip = File.createTempFile("clip", ".mp4");
        Files.write(clip.toPath(), "0123456789".getBytes("UTF-8"));
        AsyncHttpServer source = new AsyncHttpServer();
        source.get("/clip.mp4", (request, response) -> response.sendFile(clip));
        // Port 0 lets the system pick a free port, which is read back to build the clip URL.
        int port = source.listen(new AsyncServer(), 0).getLocalPort();
        route.sendControlRequest(new Intent(MediaControlIntent.ACTION_PLAY)
                .setData(Uri.parse("http://127.0.0.1:" + port + "/clip.mp4")), new MediaRouter.ControlRequestCallback() {
        });
        await(() -> roku.getFetches().size() == 2);
        // The device's second fetch URL is the proxied address of the clip.
        HttpURLConnection seek = (HttpURLConnection) new URL(roku.getFetches().get(1).url).openConnection();
        seek.setRequestProperty("Range", "bytes=2-4");
        seek.setReadTimeout(5000);
        assertEquals(206, seek.getResponseCode());
        // A byte range is inclusive, so bytes 2 to 4 of "0123456789" are "234".
        assertEquals("234", new String(seek.getInputStream().readAllBytes(), "UTF-8"));

        // The device reports a pause; the next status says paused.
        assertEquals(200, get("http://" + h + "/state-change/0/pause"));
        // A one-element array lets the anonymous callback hand its result back to the test thread.
        final Bundle[] status = new Bundle[1];
        route.sendControlRequest(new Intent(MediaControlIntent.ACTION_GET_STATUS),
                new MediaRouter.ControlRequestCallback() {
                    @Override
                    public void onResult(Bundle data) {
                        status[0] = data.getBundle(MediaControlIntent.EXTRA_ITEM_STATUS);
                    }
                });
        await(() -> status[0] != null);
        assertEquals(MediaItemStatus.PLAYBACK_STATE_PAUSED,
                MediaItemStatus.fromBundle(status[0]).getPlaybackState());
    }

    @Test
    public void publishedRouteCanBePickedAfterTheScanStops() throws Exception {
        RokuDevice roku = new RokuDevice("Living room Roku");
        System.setProperty("gallerynext.cast.devices", roku.getDescriptionUrl());
        CastHost.bindRouteProvider();
        MediaRouter router = MediaRouter.getInstance(Device.app());
        MediaRouter.Callback scan = new MediaRouter.Callback() {
        };
        router.addCallback(new MediaRouteSelector.Builder().addControlCategory(
                MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build(), scan, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        await(() -> router.getRoutes().size() == 1);
        router.removeCallback(scan);
        // Idling the main looper runs the work queued by the removal before the route is picked.
        shadowOf(Looper.getMainLooper()).idle();

        MediaRouter.RouteInfo route = router.getRoutes().get(0);
        route.select();
        assertEquals(route, router.getSelectedRoute());
    }

    /** The status of a GET, whose response must end within 5 s. */
    private static int get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setReadTimeout(5000);
        int code = c.getResponseCode();
        // For status 400 and above the body comes from getErrorStream, because getInputStream
        // throws for those codes; getErrorStream can return null, hence the null check.
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            // The body is read to its end, so the server must finish the response within the read
            // timeout.
            while (in != null && in.read() >= 0) {
            }
        }
        return code;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is 20 s; the condition is checked first, so a condition that is already
        // true returns at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each turn advances the main looper by 50 ms so posted callbacks run, then sleeps 20
            // ms of real time so work on other threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
