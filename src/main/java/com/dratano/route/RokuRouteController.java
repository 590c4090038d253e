/*
 * Controls playback on a UPnP device by turning media-router control intents into HTTP POSTs, sent
 * with Ion, against the device's descriptor URL. The constructor maps each MediaControlIntent
 * action to one of the ActionHandler fields below, which RouteControllerBase.onControlRequest
 * looks up and runs. Each handler answers its ControlRequestCallback once, either from the Ion
 * completion or synchronously. The constructor also registers routes on the inherited httpServer
 * for song-finished, play and pause events. These routes write playbackState, which the status
 * handler reads back.
 */
package com.dratano.route;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaItemStatus;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.util.Log;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.koushikdutta.ion.Ion;

import java.net.URI;

import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.meta.Service;

public class RokuRouteController extends ProxyingRouteControllerBase {
    /**
     * The UPnP service whose device's descriptor URL is the base of every request; each handler
     * reads it again at call time.
     */
    Service service;

    /**
     * Last playback state reported through the /event and /state-change routes. It starts as
     * PLAYING and is read only by the status handler.
     */
    int playbackState = MediaItemStatus.PLAYBACK_STATE_PLAYING;
    public RokuRouteController(Context context, Service service) {
        super(context);
        this.service = service;

        // Keys are intent action strings; any action without an entry falls through to the default
        // handling in RouteControllerBase.onControlRequest. RESUME and PAUSE share one handler,
        // and SEEK is served by rewind, which never reads a seek position from the intent.
        handlers.put(MediaControlIntent.ACTION_PLAY, play);
        handlers.put(MediaControlIntent.ACTION_GET_STATUS, status);
        handlers.put(MediaControlIntent.ACTION_RESUME, togglePlayback);
        handlers.put(MediaControlIntent.ACTION_PAUSE, togglePlayback);
        handlers.put(MediaControlIntent.ACTION_SEEK, rewind);
        handlers.put(MediaControlIntent.ACTION_STOP, stop);

        // Answers 200 with an empty body and then marks the item finished, so the next GET_STATUS
        // reports FINISHED.
        httpServer.get("/event/song/finished", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                response.code(200);
                response.send("");
                playbackState = MediaItemStatus.PLAYBACK_STATE_FINISHED;
            }
        });

        // The middle part of the path is matched but never read; only the trailing play or pause
        // decides which state is stored.
        httpServer.get("/state-change/(.*?)/play", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                playbackState = MediaItemStatus.PLAYBACK_STATE_PLAYING;
                response.send("");
            }
        });
        httpServer.get("/state-change/(.*?)/pause", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                playbackState = MediaItemStatus.PLAYBACK_STATE_PAUSED;
                response.send("");
            }
        });
    }

    /**
     * Posts to the same /input/15985 endpoint that play uses, with t=v and a=sto. On success the
     * callback gets an empty bundle with no item status; any Ion failure becomes onError.
     */
    ActionHandler stop = new ActionHandler() {
        @Override
        public void handle(Intent intent, final MediaRouter.ControlRequestCallback callback) {
            final RemoteDeviceIdentity rdi = (RemoteDeviceIdentity)service.getDevice().getIdentity();
            String apiURL = rdi.getDescriptorURL().toString();
            Ion.with(context)
                .load("POST", apiURL + "/input/15985")
                .addQuery("t", "v")
                .addQuery("a", "sto")
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (e != null) {
                            callback.onError("fail", new Bundle());
                            return;
                        }
                        callback.onResult(new Bundle());
                    }
                });
        }
    };

    /**
     * RESUME and PAUSE both send the single Play keypress, so the request alone does not say
     * whether the device ends up playing or paused. The resulting state arrives later through the
     * /state-change routes.
     */
    ActionHandler togglePlayback = new ActionHandler() {
        @Override
        public void handle(Intent intent, final MediaRouter.ControlRequestCallback callback) {
            final RemoteDeviceIdentity rdi = (RemoteDeviceIdentity)service.getDevice().getIdentity();
            String apiURL = rdi.getDescriptorURL().toString();
            Ion.with(context)
                .load("POST", apiURL + "/keypress/Play")
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (e != null) {
                            callback.onError("fail", new Bundle());
                            return;
                        }
                        callback.onResult(new Bundle());
                    }
                });
        }
    };

    /**
     * Answers synchronously with no network call. The builder starts at PLAYING, but
     * setPlaybackState replaces that with playbackState, and duration 1 with position 0 are fixed.
     * For example, after /event/song/finished the bundle carries FINISHED at position 0 of 1.
     */
    ActionHandler status = new ActionHandler() {
        @Override
        public void handle(Intent intent, final MediaRouter.ControlRequestCallback callback) {
            Bundle ret = new Bundle();
            ret.putBundle(MediaControlIntent.EXTRA_ITEM_STATUS,
                    new MediaItemStatus.Builder(MediaItemStatus.PLAYBACK_STATE_PLAYING)
                            .setContentDuration(1)
                            .setContentPosition(0)
                            .setPlaybackState(playbackState)
                            .build().asBundle());
            callback.onResult(ret);
        }
    };

    /**
     * Sends one Rev keypress per seek request and reports PLAYING on success, whatever position
     * the intent asked for.
     */
    ActionHandler rewind = new ActionHandler() {
        @Override
        public void handle(Intent intent, final MediaRouter.ControlRequestCallback callback) {
            final RemoteDeviceIdentity rdi = (RemoteDeviceIdentity)service.getDevice().getIdentity();
            String apiURL = rdi.getDescriptorURL().toString();
            Ion.with(context)
                    .load("POST", apiURL + "/keypress/Rev")
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            if (e != null) {
                                callback.onError("fail", new Bundle());
                                return;
                            }
                            Bundle ret = new Bundle();
                            ret.putBundle(MediaControlIntent.EXTRA_ITEM_STATUS,
                                    new MediaItemStatus.Builder(MediaItemStatus.PLAYBACK_STATE_PLAYING)
                                            .build()
                                            .asBundle());
                            callback.onResult(ret);
                        }
                    });
        }
    };

    /**
     * Item URL of the most recent play request, taken after maybeProxy and, for images, after
     * fitImage.
     */
    String itemId;
    ActionHandler play = new ActionHandler() {
        @Override
        public void handle(Intent intent, final MediaRouter.ControlRequestCallback callback) {
            // The result callback reports a copy as EXTRA_ITEM_ID, since a later play overwrites it.
            itemId = maybeProxy(intent.getData());

            // Parsed before any image fitting, so the audio check and the video thumbnail's host
            // and port both come from the URL maybeProxy returned. A malformed string throws here,
            // which onControlRequest turns into a handler error.
            URI parsed = URI.create(itemId);
            String title;
            String artist;
            final RemoteDeviceIdentity rdi = (RemoteDeviceIdentity)service.getDevice().getIdentity();
            String apiURL = rdi.getDescriptorURL().toString();

            Multimap query = new Multimap();
            // Throwing inside the try sends both a missing metadata bundle and a missing title to
            // the same URL-based fallback. A missing artist alone does not, and is handled after
            // the block.
            try {
                Bundle extras = intent.getBundleExtra(MediaControlIntent.EXTRA_ITEM_METADATA);
                if (extras == null)
                    throw new Exception();
                title = extras.getString(MediaMetadata.METADATA_KEY_TITLE);
                if (title == null)
                    throw new Exception();
                artist = extras.getString(MediaMetadata.METADATA_KEY_ARTIST);
            }
            catch (Exception e) {
                Uri uri = Uri.parse(itemId);
                title = uri.getLastPathSegment();
                if (TextUtils.isEmpty(title))
                    title = "Unknown";
                artist = "Unknown";
            }
            if (TextUtils.isEmpty(artist))
                artist = "Unknown";

            // The type is chosen in the order image, audio, video, with t set to p, a or v. Images
            // are tested on the whole itemId and audio on the URI path, and anything else is sent
            // as an mp4 video at 1080 and 30 frames per second.
            if (LocalMediaServer.isImage(itemId)) {
                // itemId becomes the URL fitImage returns for a 1920 by 1080 JPEG target, so both
                // the u parameter and the reported item id use that URL.
                itemId = fitImage(itemId, LocalMediaServer.JPEG,
                        1920, 1080);

                query.add("t", "p");
                query.add("tr", "crossfade");
            }
            else if (LocalMediaServer.isAudio(parsed.getPath())) {
                query.add("t", "a");
                query.add("songFormat", "mp3");
                query.add("songname", title);
                query.add("artistname", artist);
            }
            else {
                query.add("t", "v");
                query.add("videoformat", "mp4");
                query.add("videoname", title);
                query.add("videoresolution", "1080");
                query.add("framerate", "30");
                query.add("k", "http://" + parsed.getHost() + ":" + parsed.getPort() + "/static/image.png");
            }

            query.add("a", "sta");
            // h gives the device this controller's local IP and the port httpServer listens on;
            // that server holds the /event and /state-change routes.
            query.add("h", LocalMediaServer.getIPAddress(context) + ":" + localPort);

            query.add("u", itemId);
            final String playedItemId = itemId;

            // All parameters travel as URL queries on a POST with no body, with Connection: close
            // set and verbose logging under the RokuCastService tag.
            Ion.with(context)
                .load("POST", apiURL + "/input/15985")
                .setHeader("Connection", "close")
                .addQueries(query)
                .setLogging("RokuCastService", Log.VERBOSE)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (e != null) {
                            callback.onError("play error", new Bundle());
                            return;
                        }
                        Bundle ret = new Bundle();
                        // The session id is the constant "0", and the status says PLAYING as soon
                        // as the POST succeeds, without waiting for any state-change event.
                        ret.putString(MediaControlIntent.EXTRA_SESSION_ID, "0");
                        ret.putString(MediaControlIntent.EXTRA_ITEM_ID, playedItemId);
                        ret.putBundle(MediaControlIntent.EXTRA_ITEM_STATUS,
                                new MediaItemStatus.Builder(MediaItemStatus.PLAYBACK_STATE_PLAYING)
                                    .build()
                                    .asBundle());
                        callback.onResult(ret);
                    }
                });
        }
    };
}
