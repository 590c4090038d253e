/*
 * Drives a DLNA media renderer for a media route: each MediaControlIntent action maps to an
 * ActionHandler, and each handler turns the request into one or more AVTransport SOAP calls
 * through soap(). Responses come back asynchronously, are searched for the action's response
 * element, and are turned into result bundles or "fail"/"play error" answers on the route's
 * callback. Play first serves the item (file: items through a LocalMediaServer created lazily in
 * serve), sends its URI with DIDL-Lite metadata, and only then issues Play. Status chains
 * GetTransportInfo and GetPositionInfo. Each play overwrites the shared itemId field.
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
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.io.File;
import java.net.URI;

import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.meta.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Route controller for DLNA renderers offering the AVTransport service. Every command is a SOAP
 * POST to the service's control URL. Local files are served by this controller's own server.
 */
public class ClingRouteController extends ProxyingRouteControllerBase {
    /**
     * soap() casts this to RemoteService, so only a service from a remote device can be used; any
     * other kind throws ClassCastException on the first command.
     */
    Service service;

    public ClingRouteController(Context context, Service service) {
        super(context);
        this.service = service;

        // The handler fields are instance initializers, which run after super() and before this
        // body, so none of them is still null when put into the map.
        handlers.put(MediaControlIntent.ACTION_PLAY, play);
        handlers.put(MediaControlIntent.ACTION_GET_STATUS, status);
        handlers.put(MediaControlIntent.ACTION_PAUSE, pause);
        handlers.put(MediaControlIntent.ACTION_RESUME, resume);
        handlers.put(MediaControlIntent.ACTION_SEEK, seek);
        handlers.put(MediaControlIntent.ACTION_STOP, stop);
    }

    /**
     * Invoked once per soap() call, from Ion's completion callback.
     */
    interface SoapCallback {
        /** response is the action's response element, or null when e is set. */
        void onCompleted(Exception e, Node response);
    }

    /**
     * Invokes an AVTransport action on instance 0. args are name/value pairs, sent in order after
     * InstanceID; values are XML-escaped here. A non-200 answer (a SOAP fault) is an error.
     */
    void soap(final String action, String[] args, final SoapCallback callback) {
        RemoteService remoteService = (RemoteService) service;
        // Resolves the service's control URI against its device, so a relative path in the device
        // description becomes a full URL to post to.
        String controlURL = remoteService.getDevice().normalizeURI(remoteService.getControlURI()).toString();
        // Used both as the u: namespace of the action element and, joined with the action name by
        // '#', in the SOAPACTION header.
        String serviceType = service.getServiceType().toString();

        StringBuilder body = new StringBuilder();
        body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
            .append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">")
            .append("<s:Body><u:").append(action).append(" xmlns:u=\"").append(serviceType).append("\">")
            .append("<InstanceID>0</InstanceID>");
        // Pairs are read two at a time; an odd trailing name has no value and is dropped. For
        // {"Speed", "1"} this appends <Speed>1</Speed>. Only values are escaped, so names must
        // already be valid element names.
        for (int i = 0; i + 1 < args.length; i += 2) {
            body.append('<').append(args[i]).append('>')
                .append(TextUtils.htmlEncode(args[i + 1]))
                .append("</").append(args[i]).append('>');
        }
        body.append("</u:").append(action).append("></s:Body></s:Envelope>");

        Ion.with(context)
            .load("POST", controlURL)
            .setHeader("Content-Type", "text/xml; charset=\"utf-8\"")
            .setHeader("SOAPACTION", "\"" + serviceType + "#" + action + "\"")
            .setHeader("Connection", "close")
            .setStringBody(body.toString())
            .asDocument()
            .withResponse()
            .setCallback(new FutureCallback<Response<Document>>() {
                @Override
                public void onCompleted(Exception e, Response<Document> result) {
                    // Ion can report a failure either as e or inside the response, so both are
                    // merged into e and handled on one path.
                    if (e == null && result.getException() != null)
                        e = result.getException();
                    if (e != null) {
                        Log.e(LOGTAG, action + " failed", e);
                        callback.onCompleted(e, null);
                        return;
                    }
                    // A reply counts as success only with HTTP 200 and an element named action +
                    // "Response", such as "PlayResponse"; a 200 without that element is still an
                    // error.
                    Document doc = result.getResult();
                    Node response = doc != null ? findElement(doc, action + "Response") : null;
                    if (result.getHeaders().code() != 200 || response == null) {
                        // UPnP errors carry an errorDescription element in the fault detail; when
                        // present its text is added to the logged and returned message.
                        Node fault = doc != null ? findElement(doc, "errorDescription") : null;
                        String message = action + " failed: HTTP " + result.getHeaders().code()
                                + (fault != null ? " " + fault.getTextContent() : "");
                        Log.e(LOGTAG, message);
                        callback.onCompleted(new Exception(message), null);
                        return;
                    }
                    callback.onCompleted(null, response);
                }
            });
    }

    /** Finds the first element with this local name, with or without a namespace prefix. */
    static Node findElement(Node node, String localName) {
        // Depth-first, pre-order search, so the first match in document order wins. The suffix
        // check lets "u:PlayResponse" match "PlayResponse".
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE)
                continue;
            String name = n.getNodeName();
            if (name.equals(localName) || name.endsWith(":" + localName))
                return n;
            Node found = findElement(n, localName);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Trimmed text of the first matching element below response, or null when there is none.
     */
    static String childText(Node response, String name) {
        Node n = findElement(response, name);
        return n != null ? n.getTextContent().trim() : null;
    }

    /** "H:MM:SS" or "H:MM:SS.fff" to milliseconds; -1 if not a time (e.g. "NOT_IMPLEMENTED"). */
    static long parseTime(String time) {
        if (time == null)
            return -1;
        // Example: "0:01:30.5" splits into three parts and gives (0·3600 + 1·60)·1000 +
        // round(30.5·1000) = 90500. "NOT_IMPLEMENTED" gives one part and so -1.
        String[] parts = time.split(":");
        if (parts.length != 3)
            return -1;
        try {
            return (Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60) * 1000
                    + Math.round(Double.parseDouble(parts[2]) * 1000);
        }
        catch (NumberFormatException e) {
            return -1;
        }
    }

    static String formatTime(long millis) {
        // Negative input is clamped to 0 and milliseconds are truncated. Example: 3725999 becomes
        // 3725 s and "1:02:05". Hours are not wrapped, so long durations give more than two hour
        // digits.
        long seconds = Math.max(0, millis) / 1000;
        return String.format("%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /**
     * A null or unknown state falls through to FINISHED.
     */
    static int playbackState(String transportState) {
        if ("PLAYING".equals(transportState))
            return MediaItemStatus.PLAYBACK_STATE_PLAYING;
        if ("PAUSED_PLAYBACK".equals(transportState))
            return MediaItemStatus.PLAYBACK_STATE_PAUSED;
        if ("TRANSITIONING".equals(transportState))
            return MediaItemStatus.PLAYBACK_STATE_BUFFERING;
        // STOPPED or NO_MEDIA_PRESENT
        return MediaItemStatus.PLAYBACK_STATE_FINISHED;
    }

    /**
     * DIDL-Lite for one item. The UPnP class and DLNA protocol info come from the file type;
     * without one the item is a plain "object.item" of the given mime type.
     */
    static String didl(String url, String title, LocalMediaServer.FileType fileType, String mimeType) {
        String upnpClass = fileType != null ? fileType.didlClass.getValue() : "object.item";
        String protocolInfo = fileType != null
                ? "http-get:*:" + fileType.contentType + ":" + fileType.dlnaContentFeatures
                : "http-get:*:" + (mimeType != null ? mimeType : "*") + ":*";
        // Title and URL are escaped here; soap() escapes the whole DIDL string again as an
        // argument value, so the renderer gets this text back once it decodes the envelope.
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"0\" parentID=\"-1\" restricted=\"1\">"
                + "<dc:title>" + TextUtils.htmlEncode(title) + "</dc:title>"
                + "<upnp:class>" + upnpClass + "</upnp:class>"
                + "<res protocolInfo=\"" + TextUtils.htmlEncode(protocolInfo) + "\">" + TextUtils.htmlEncode(url) + "</res>"
                + "</item></DIDL-Lite>";
    }

    /**
     * Like maybeProxy, but a file: item with a known mime type is served on that type's route,
     * so files without a listed extension (such as cache files) get the right headers.
     */
    String serve(Uri data, String mimeType) {
        // Only a file: item whose mime type maps to a known FileType takes the typed route;
        // anything else goes through maybeProxy.
        LocalMediaServer.FileType typed = LocalMediaServer.getFileTypeFromType(mimeType);
        if (typed == null || !"file".equals(data.getScheme()))
            return maybeProxy(data);
        // The server is created on first use, and onCreatedLocalMediaServer runs each time a new
        // one is made.
        if (localMediaServer == null) {
            localMediaServer = new LocalMediaServer(context);
            onCreatedLocalMediaServer(localMediaServer);
        }
        // URI.create keeps the file: URI's encoding, so File gets the decoded local path; map's
        // result becomes the item URL sent to the renderer.
        return localMediaServer.map(new File(URI.create(data.toString())), typed.contentType);
    }

    /** Answers with an empty result, or "fail", once the action completes. */
    ActionHandler simpleAction(final String action, final String... args) {
        // The action's response element is ignored; only success or failure reaches the callback.
        return new ActionHandler() {
            @Override
            public void handle(Intent intent, final MediaRouter.ControlRequestCallback callback) {
                soap(action, args, new SoapCallback() {
                    @Override
                    public void onCompleted(Exception e, Node response) {
                        if (e != null) {
                            callback.onError("fail", new Bundle());
                            return;
                        }
                        callback.onResult(new Bundle());
                    }
                });
            }
        };
    }

    ActionHandler pause = simpleAction("Pause");
    /**
     * A paused renderer resumes with AVTransport Play at normal speed.
     */
    ActionHandler resume = simpleAction("Play", "Speed", "1");
    ActionHandler stop = simpleAction("Stop");

    ActionHandler seek = new ActionHandler() {
        @Override
        public void handle(Intent intent, final MediaRouter.ControlRequestCallback callback) {
            // A missing position extra seeks to 0; formatTime drops any sub-second part from the
            // target.
            final long position = intent.getLongExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, 0);
            soap("Seek", new String[] { "Unit", "REL_TIME", "Target", formatTime(position) }, new SoapCallback() {
                @Override
                public void onCompleted(Exception e, Node response) {
                    if (e != null) {
                        callback.onError("fail", new Bundle());
                        return;
                    }
                    // The status returned is built from the request, not queried from the
                    // renderer: it reports PLAYING at the requested position.
                    Bundle ret = new Bundle();
                    ret.putBundle(MediaControlIntent.EXTRA_ITEM_STATUS,
                            new MediaItemStatus.Builder(MediaItemStatus.PLAYBACK_STATE_PLAYING)
                                    .setContentPosition(position)
                                    .build()
                                    .asBundle());
                    callback.onResult(ret);
                }
            });
        }
    };

    ActionHandler status = new ActionHandler() {
        @Override
        public void handle(Intent intent, final MediaRouter.ControlRequestCallback callback) {
            // The two queries run one after the other; the state from the first is kept final so
            // the second callback can build the status from it.
            soap("GetTransportInfo", new String[0], new SoapCallback() {
                @Override
                public void onCompleted(Exception e, Node transportInfo) {
                    if (e != null) {
                        callback.onError("fail", new Bundle());
                        return;
                    }
                    final int state = playbackState(childText(transportInfo, "CurrentTransportState"));
                    soap("GetPositionInfo", new String[0], new SoapCallback() {
                        @Override
                        public void onCompleted(Exception e, Node positionInfo) {
                            if (e != null) {
                                callback.onError("fail", new Bundle());
                                return;
                            }
                            MediaItemStatus.Builder builder = new MediaItemStatus.Builder(state);
                            long duration = parseTime(childText(positionInfo, "TrackDuration"));
                            long position = parseTime(childText(positionInfo, "RelTime"));
                            // parseTime returns -1 for missing or unparsable times, and then the
                            // field is left out of the status instead of being reported as
                            // negative.
                            if (duration >= 0)
                                builder.setContentDuration(duration);
                            if (position >= 0)
                                builder.setContentPosition(position);
                            Bundle ret = new Bundle();
                            ret.putBundle(MediaControlIntent.EXTRA_ITEM_STATUS, builder.build().asBundle());
                            callback.onResult(ret);
                        }
                    });
                }
            });
        }
    };

    /**
     * Set by each play to the URL handed to the renderer; a later play overwrites it.
     */
    String itemId;
    ActionHandler play = new ActionHandler() {
        @Override
        public void handle(Intent intent, final MediaRouter.ControlRequestCallback callback) {
            Uri data = intent.getData();
            // The result callback reports a copy as EXTRA_ITEM_ID, since a later play overwrites it.
            itemId = serve(data, intent.getType());

            // The file type is taken from the extension of the served URL path first, and from the
            // intent's mime type only when the extension is not known.
            LocalMediaServer.FileType fileType = LocalMediaServer.getFileTypeFromExtension(Uri.parse(itemId).getPath());
            if (fileType == null)
                fileType = LocalMediaServer.getFileTypeFromType(intent.getType());

            String title = null;
            Bundle extras = intent.getBundleExtra(MediaControlIntent.EXTRA_ITEM_METADATA);
            if (extras != null)
                title = extras.getString(MediaMetadata.METADATA_KEY_TITLE);
            // Title falls back from the metadata title, to the last path segment of the original
            // URI, to "Unknown", so the DIDL always has a non-empty title.
            if (TextUtils.isEmpty(title))
                title = data.getLastPathSegment();
            if (TextUtils.isEmpty(title))
                title = "Unknown";

            // Captured so the result reports the item this request played, even if itemId has
            // changed by the time Play completes.
            final String playedItemId = itemId;
            // The renderer gets the URI with its metadata first, then is told to play it.
            soap("SetAVTransportURI", new String[] {
                    "CurrentURI", itemId,
                    "CurrentURIMetaData", didl(itemId, title, fileType, intent.getType()) }, new SoapCallback() {
                @Override
                public void onCompleted(Exception e, Node response) {
                    if (e != null) {
                        callback.onError("play error", new Bundle());
                        return;
                    }
                    // Play is only sent after SetAVTransportURI succeeds, so the renderer already
                    // holds the new URI when told to start.
                    soap("Play", new String[] { "Speed", "1" }, new SoapCallback() {
                        @Override
                        public void onCompleted(Exception e, Node response) {
                            if (e != null) {
                                callback.onError("play error", new Bundle());
                                return;
                            }
                            Bundle ret = new Bundle();
                            // The session id is the constant "0", as for Roku.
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
            });
        }
    };
}
