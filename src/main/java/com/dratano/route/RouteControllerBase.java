/*
 * Base for route controllers that answer media-router control requests through a table of
 * ActionHandlers and run an embedded HTTP server the remote device can call. The constructor
 * registers two bundled JPEG asset routes, then starts httpServer on a system-chosen port and
 * records it in localPort for subclasses to hand out. onControlRequest dispatches by intent action
 * into handlers, which subclasses fill in. getServeUrl creates a LocalMediaServer on demand for
 * file URIs. onRelease stops both servers, quits any handler thread and drops the media server.
 */
package com.dratano.route;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.HandlerThread;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.util.Pair;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncServerSocket;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.koushikdutta.async.util.StreamUtility;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.Hashtable;

public abstract class RouteControllerBase extends MediaRouteProvider.RouteController {
    final Context context;

    final String LOGTAG = getClass().getSimpleName();
    /**
     * Logs each request's headers, then defers to the normal route matching, so routes added with
     * get or addAction still apply.
     */
    AsyncHttpServer httpServer = new AsyncHttpServer() {
        @Override
        protected boolean onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
            Log.i(LOGTAG, "Incoming request");
            Log.i(LOGTAG, request.getHeaders().toString());
            return super.onRequest(request, response);
        }
    };
    /**
     * A dedicated AsyncServer for this controller, which onRelease stops alongside httpServer.
     */
    AsyncServer asyncServer = new AsyncServer();

    int localPort;

    public RouteControllerBase(Context context) {
        this.context = context;

        jpegAsset(context, "/allcast.jpg", "static/allcast.jpg");
        jpegAsset(context, "/complete.jpg", "static/complete.jpg");

        // Port 0 lets the system pick a free port, which is read back into localPort.
        AsyncServerSocket socket = httpServer.listen(asyncServer, 0);
        localPort = socket.getLocalPort();


    }

    /**
     * Created on the first file URI in getServeUrl and reused by later ones until
     * destroyMediaServer clears it.
     */
    LocalMediaServer localMediaServer;
    void destroyMediaServer() {
        if (localMediaServer == null)
            return;
        localMediaServer.destroy();
        localMediaServer = null;
    }

    /**
     * Registers GET and HEAD routes for regex that serve an app asset under the resource path. The
     * matched part of the request path is removed and any remainder is appended to resource. So an
     * exact request for /allcast.jpg leaves rel empty and loads static/allcast.jpg. A missing
     * asset gives 404 with no body.
     */
    public void jpegAsset(final Context context, String regex, final String resource) {
        final Context ac = context.getApplicationContext();
        httpServer.get(regex, new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {
                String rel = request.getMatcher().replaceAll("");
                Pair<Integer, InputStream> pair = AsyncHttpServer.getAssetStream(ac, resource + rel);
                if (pair == null || pair.second == null) {
                    response.code(404);
                    response.end();
                    return;
                }
                InputStream is = pair.second;
                // pair.first is the asset length and becomes Content-Length before any bytes are
                // sent.
                response.getHeaders().set("Content-Length", String.valueOf(pair.first));
                response.code(200);
                response.getHeaders().add("Content-Type", AsyncHttpServer.getContentType(resource + rel));

                LocalMediaServer.JPEG.setHeaders(response);

                // The response is ended once pumping completes, whether the copy succeeded or
                // failed.
                Util.pump(is, response, new CompletedCallback() {
                    @Override
                    public void onCompleted(Exception ex) {
                        response.end();
                    }
                });
            }
        });
        httpServer.addAction("HEAD", regex, new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {
                String rel = request.getMatcher().replaceAll("");
                Pair<Integer, InputStream> pair = AsyncHttpServer.getAssetStream(ac, resource + rel);
                if (pair == null || pair.second == null) {
                    response.code(404);
                    response.end();
                    return;
                }
                InputStream is = pair.second;
                response.getHeaders().set("Content-Length", String.valueOf(pair.first));
                response.code(200);
                response.getHeaders().add("Content-Type", AsyncHttpServer.getContentType(resource + rel));

                LocalMediaServer.JPEG.setHeaders(response);
                // HEAD sends only the status and headers; the opened stream is closed unread.
                response.writeHead();
                response.end();
                StreamUtility.closeQuietly(is);
            }
        });
    }

    @Override
    public void onRelease() {
        super.onRelease();
        Log.i(LOGTAG, "Route Controller Released.");
        httpServer.stop();
        asyncServer.stop();
        cleanupHandler();
        destroyMediaServer();
    }

    private HandlerThread handlerThread;
    void cleanupHandler() {
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
    }

    /**
     * Hook called right after getServeUrl creates a LocalMediaServer, once for each instance
     * created; empty here.
     */
    protected void onCreatedLocalMediaServer(LocalMediaServer localMediaServer) {

    }

    /**
     * Returns null for any non-file scheme, which maybeServe turns into passing the URI through.
     * For a file URI it converts to java.net.URI so File can take it, then returns what
     * localMediaServer.map gives for that file.
     */
    protected String getServeUrl(Uri itemId) {
        if (!itemId.getScheme().startsWith("file"))
            return null;

        if (localMediaServer == null) {
            localMediaServer = new LocalMediaServer(context);
            onCreatedLocalMediaServer(localMediaServer);
        }

        File data = new File(URI.create(itemId.toString()));
        return localMediaServer.map(data);
    }

    // file URIs are served through the local media server; other URIs pass through unchanged
    protected String maybeServe(Uri itemId) {
        String serve = getServeUrl(itemId);
        if (serve != null)
            return serve;
        return itemId.toString();
    }

    /**
     * Maps each action string to its handler; a subclass fills it in its own constructor, after
     * this constructor has run.
     */
    Hashtable<String, ActionHandler> handlers = new Hashtable<String, ActionHandler>();
    @Override
    public boolean onControlRequest(final Intent intent, final MediaRouter.ControlRequestCallback callback) {
        ActionHandler handler = handlers.get(intent.getAction());
        if (handler == null) {
            Log.i(getClass().getSimpleName(), "Unhandled: " + intent.getAction());
            return super.onControlRequest(intent, callback);
        }
        try {
            handler.handle(intent, callback);
        }
        catch (Exception e) {
            callback.onError("handler error", new Bundle());
        }
        return true;
    }
}
