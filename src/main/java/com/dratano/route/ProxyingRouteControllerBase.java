/*
 * Adds routes to the route controller's HTTP server so a receiver can fetch remote media and
 * scaled images through this device. maybeProxy and fitImage store a source URI under a random id
 * in proxyMap and return a local URL that carries the id. The /proxy GET handler streams the
 * upstream body, the /proxy HEAD handler returns only the length and format headers, and the /fit
 * GET handler downloads the image with Ion, scales it and re-encodes it in memory. httpServer,
 * asyncServer, localPort and context come from RouteControllerBase, and all routes are registered
 * in the constructor.
 */
package com.dratano.route;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.callback.HttpConnectCallback;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.koushikdutta.ion.Ion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.UUID;

public class ProxyingRouteControllerBase extends RouteControllerBase {
    /**
     * Built on the inherited asyncServer, so upstream requests run on the same event loop as the
     * server.
     */
    AsyncHttpClient proxyClient;
    /**
     * Maps ids to upstream URIs; maybeProxy and fitImage fill it and every handler here reads it.
     */
    Hashtable<String, String> proxyMap;

    final String LOGTAG = getClass().getSimpleName();

    /**
     * Answers HEAD for a proxied URL by sending a GET upstream, copying only Content-Length,
     * writing headers without a body and then dropping the upstream stream.
     */
    class FileHeader implements HttpServerRequestCallback {
        LocalMediaServer.FileType fileType;
        public FileHeader(LocalMediaServer.FileType fileType) {
            this.fileType = fileType;
        }

        @Override
        public void onRequest(AsyncHttpServerRequest request, final AsyncHttpServerResponse serverResponse) {
            String id = request.getMatcher().group(1);
            final String finalUri = proxyMap.get(id);
            // An unknown id gets 500 here, while the /fit GET route answers 404.
            if (finalUri == null) {
                serverResponse.code(500);
                serverResponse.end();
                return;
            }
            AsyncHttpGet get = new AsyncHttpGet(finalUri);

            get.setHeader("Connection", "close");
            proxyClient.execute(get, new HttpConnectCallback() {
                @Override
                public void onConnectCompleted(Exception ex, final AsyncHttpResponse response) {
                    if (ex != null) {
                        serverResponse.code(500);
                        serverResponse.end();
                        return;
                    }
                    // Once the connection succeeds, the status is always 200, whatever upstream
                    // returned.
                    serverResponse.code(200);

                    serverResponse.getHeaders().set("Content-Length", response.headers().get("Content-Length"));
                    fileType.setHeaders(serverResponse);
                    Log.i(LOGTAG, serverResponse.getHeaders().toString());

                    serverResponse.writeHead();
                    serverResponse.end();
                    // The null data callback discards any body bytes that arrive, so the unread
                    // upstream data is not kept.
                    response.setDataCallback(new DataCallback.NullDataCallback());
                    response.close();
                }
            });
        }
    }
    class FileGetter implements HttpServerRequestCallback {
        LocalMediaServer.FileType fileType;
        public FileGetter(LocalMediaServer.FileType fileType) {
            this.fileType = fileType;
        }

        @Override
        public void onRequest(AsyncHttpServerRequest request, final AsyncHttpServerResponse serverResponse) {
            String id = request.getMatcher().group(1);
            final String finalUri = proxyMap.get(id);
            if (finalUri == null) {
                serverResponse.code(500);
                serverResponse.end();
                return;
            }

            // A Range from the receiver is passed upstream unchanged; without one, the whole body
            // is requested.
            String range = request.getHeaders().get("Range");
            AsyncHttpGet get = new AsyncHttpGet(finalUri);
            get.setHeader("Connection", "close");
            if (range != null)
                get.getHeaders().set("Range", range);
            proxyClient.execute(get, new HttpConnectCallback() {
                @Override
                public void onConnectCompleted(Exception ex, final AsyncHttpResponse response) {
                    if (ex != null) {
                        serverResponse.code(500);
                        serverResponse.end();
                        return;
                    }
                    // Upstream status and headers go in first so that setHeaders() can then override
                    // Content-Type and the DLNA headers with this route's values; a 206 for a
                    // forwarded Range stays a 206.
                    serverResponse.code(response.code());
                    serverResponse.getHeaders().addAll(response.headers());
                    fileType.setHeaders(serverResponse);
                    Log.i(LOGTAG, serverResponse.getHeaders().toString());

                    // The callback runs on success and on failure alike, and either way it ends
                    // the response and closes the upstream.
                    Util.pump(response, serverResponse, new CompletedCallback() {
                        @Override
                        public void onCompleted(Exception ex) {
                            Log.i(LOGTAG, "Done proxying");
                            if (ex != null)
                                Log.e(LOGTAG, "proxy error", ex);
                            serverResponse.end();
                            response.setDataCallback(new DataCallback.NullDataCallback());
                            response.close();
                        }
                    });
                }
            });
        }
    }

    protected String fitImage(String uri, LocalMediaServer.FileType fileType, int w, int h) {
        String id = Uri.encode(UUID.randomUUID().toString());
        proxyMap.put(id, uri);
        String ip = LocalMediaServer.getIPAddress(context);
        return String.format("http://%s:%s/fit/%s/%sx%s/airplay.%s", ip, localPort, id, w, h, fileType.extension);
    }

    /**
     * A non-null getServeUrl result is returned as is. Otherwise a path whose extension has no
     * FileType, such as .webm or uppercase .MP4, is returned unproxied, and a known one yields
     * /proxy/<id>/airplay.<ext>.
     */
    protected String maybeProxy(Uri uri) {
        String qualified = getServeUrl(uri);
        if (qualified != null)
            return qualified;

        String ip = LocalMediaServer.getIPAddress(context);

        LocalMediaServer.FileType fileType = LocalMediaServer.getFileTypeFromExtension(uri.getPath());
        if (fileType == null)
            return uri.toString();

        String id = Uri.encode(UUID.randomUUID().toString());
        proxyMap.put(id, uri.toString());
        return String.format("http://%s:%s/proxy/%s/airplay." + fileType.extension, ip, localPort, id);
    }

    public ProxyingRouteControllerBase(final Context context) {
        super(context);
        proxyClient = new AsyncHttpClient(asyncServer);
        proxyMap = new Hashtable<String, String>();

        // Each format gets a proxy GET route and a HEAD route, and only image formats also get a
        // /fit HEAD route.
        for (LocalMediaServer.FileType fileType: LocalMediaServer.FILE_TYPES) {
            FileGetter getter = new FileGetter(fileType);
            FileHeader fileHeader = new FileHeader(fileType);
            httpServer.get("/proxy/(.*?)/airplay." + fileType.extension, getter);
            httpServer.addAction("HEAD", "/proxy/(.*?)/airplay." + fileType.extension, fileHeader);

            if (fileType.isImage()) {
                httpServer.addAction("HEAD", "/fit/(.*?)/(.*?)x(.*?)/airplay." + fileType.extension, new FileHeader(fileType));
                httpServer.addAction("HEAD", "/fit/(.*?)/(.*?)x(.*?)/airplay." + fileType.extension, new FileHeader(fileType));
            }
        }
        // Serves the proxied image scaled to fit within the requested width and height
        httpServer.addAction("GET", "/fit/(.*?)/(.*?)x(.*?)/airplay.(.*?)", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {
                String id = request.getMatcher().group(1);
                final int width;
                final int height;
                // Integer.valueOf throws for non-numeric or out-of-range text such as "abc" or
                // "99999999999"; such sizes, and zero or negative ones, get 400 before proxyMap is
                // read.
                try {
                    width = Integer.valueOf(request.getMatcher().group(2));
                    height = Integer.valueOf(request.getMatcher().group(3));
                }
                catch (NumberFormatException e) {
                    response.code(400);
                    response.end();
                    return;
                }
                if (width <= 0 || height <= 0) {
                    response.code(400);
                    response.end();
                    return;
                }

                String uri = proxyMap.get(id);
                if (uri == null) {
                    response.code(404);
                    response.end();
                    return;
                }
                // Group 4 is the requested extension; png in any case selects PNG output, and
                // anything else is encoded as JPEG.
                final String extension = request.getMatcher().group(4);
                // centerInside scales the image to fit inside width by height and keeps its aspect
                // ratio, so a 4000x3000 image asked for at 1920x1080 comes out 1440x1080.
                Ion.with(context).load(uri).withBitmap().resize(width, height).centerInside().asBitmap().setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception e, Bitmap result) {
                        if (e != null) {
                            response.code(500);
                            response.end();
                            return;
                        }

                        // The whole encoded image is held in memory so Content-Length can be set
                        // exactly before it is streamed.
                        ByteArrayOutputStream bout = new ByteArrayOutputStream();
                        if ("png".equalsIgnoreCase(extension)) {
                            // PNG is lossless, so the quality value of 100 matters only in the
                            // JPEG branch.
                            result.compress(Bitmap.CompressFormat.PNG, 100, bout);
                            LocalMediaServer.PNG.setHeaders(response);
                        }
                        else {
                            result.compress(Bitmap.CompressFormat.JPEG, 100, bout);
                            LocalMediaServer.JPEG.setHeaders(response);
                        }

                        final ByteArrayInputStream bin = new ByteArrayInputStream(bout.toByteArray());

                        response.getHeaders().set("Content-Length", String.valueOf(bout.size()));
                        response.code(200);
                        Log.i(LOGTAG, "Fitting image");
                        Log.i(LOGTAG, response.getHeaders().toString());

                        // The response is ended once pumping completes, whether or not pump
                        // reported an error.
                        Util.pump(bin, response, new CompletedCallback() {
                            @Override
                            public void onCompleted(Exception ex) {
                                response.end();
                            }
                        });
                    }
                });
            }
        });
    }
}
