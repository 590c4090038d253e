/*
 * Serves local files over HTTP on the device's Wi-Fi address so a media receiver can fetch them by
 * URL. A map call stores the file under a random id and returns a URL ending in
 * /<id>/airplay.<ext>. setupServer registers a GET and a HEAD handler for each supported
 * extension, and each one looks the id up and sends the file with that extension's FileType
 * headers. The static tables also classify paths and MIME types for callers. The constructor
 * starts listening on a port the system picks and holds a wake lock until destroy.
 */
package com.dratano.route;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncServerSocket;
import com.koushikdutta.async.http.HttpDate;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.UUID;

import org.fourthline.cling.support.model.DIDLObject;

public class LocalMediaServer {
    /**
     * Describes one servable media format: the URL extension, the MIME type, the DLNA header
     * values sent with it, and the DIDL class given to receivers.
     */
    public static class FileType {
        public FileType(String extension, String contentType, String dlnaContentFeatures, String dlnaTransferMode, String didlClass) {
            this.extension = extension;
            this.contentType = contentType;
            this.dlnaContentFeatures = dlnaContentFeatures;
            this.dlnaTransferMode = dlnaTransferMode;
            this.didlClass = new DIDLObject.Class(didlClass);
        }

        final public String extension;
        final public String contentType;
        final public String dlnaContentFeatures;
        final public String dlnaTransferMode;
        final public DIDLObject.Class didlClass;
        /**
         * Returns true only in the JPEG and PNG instances below, which override it.
         */
        public boolean isImage() {
            return false;
        }

        /**
         * Uses set rather than add, so any headers already on the response with these names are
         * replaced; Date is stamped with the current time on each call.
         */
        public void setHeaders(AsyncHttpServerResponse response) {
            response.getHeaders().set("contentFeatures.dlna.org", dlnaContentFeatures);
            response.getHeaders().set("TransferMode.DLNA.ORG", dlnaTransferMode);
            response.getHeaders().set("DAAP-Server", "iTunes/11.0.5 (OS X)");
            response.getHeaders().set("Date", HttpDate.format(new Date()));
            response.getHeaders().set("Last-Modified", "2013-08-18T20:16:55Z");
            response.getHeaders().set("Content-Type", contentType);
        }
    }

    public static FileType MP3 = new FileType("mp3", "audio/mpeg", "DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000", "Streaming", "object.item.audioItem");
    public static FileType MP4 = new FileType("mp4", "video/mp4", "DLNA.ORG_PN=AVC_MP4_BL_L3L_SD_AAC;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000", "Streaming", "object.item.videoItem");
    public static FileType JPEG = new FileType("jpg", "image/jpeg", "DLNA.ORG_PN=JPEG_MED;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00d00000000000000000000000000000", "Interactive", "object.item.imageItem") {
        @Override
        public boolean isImage() {
            return true;
        }
    };
    public static FileType PNG = new FileType("png", "image/png", "DLNA.ORG_PN=PNG_LRG;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00d00000000000000000000000000000", "Interactive", "object.item.imageItem") {
        @Override
        public boolean isImage() {
            return true;
        }
    };

    /**
     * Both tables are filled once in the static block below, and lookups in them are
     * case-sensitive.
     */
    static Hashtable<String, FileType> extensions = new Hashtable<String, FileType>();
    static Hashtable<String, FileType> contentTypes = new Hashtable<String, FileType>();
    /**
     * Declared before the static block because static initializers run in textual order, so the
     * array exists when the block loops over it.
     */
    public static final FileType[] FILE_TYPES = new FileType[] { MP3, MP4, JPEG, PNG };
    static {
        for (FileType type : FILE_TYPES) {
            extensions.put(type.extension, type);
            contentTypes.put(type.contentType, type);
        }

        // These aliases make the .jpeg spelling and the image/jpg type both resolve to JPEG.
        extensions.put("jpeg", JPEG);
        contentTypes.put("image/jpg", JPEG);
    }

    /**
     * Looks up the text after the last dot: "a/song.mp3" gives MP3 and "photo.jpeg" gives JPEG,
     * while "SONG.MP3", "file", null and "dir.v2/file" (key "v2/file") all give null.
     */
    public static FileType getFileTypeFromExtension(String path) {
        if (path == null)
            return null;
        int index = path.lastIndexOf('.');
        if (index < 0)
            return null;
        String extension = path.substring(index + 1);
        return extensions.get(extension);
    }

    public static FileType getFileTypeFromType(String type) {
        if (type == null)
            return null;

        return contentTypes.get(type);
    }

    public static boolean isImage(String path) {
        FileType ft = getFileTypeFromExtension(path);
        return ft != null ? ft.isImage() : false;
    }

    public static boolean isAudio(String path) {
        FileType ft = getFileTypeFromExtension(path);
        // Compares by identity, so only the MP3 instance counts as audio.
        return ft == MP3;
    }

    AsyncHttpServer httpServer;
    AsyncServer asyncServer;
    int localPort;
    Context context;
    WakeLock wakeLock = new WakeLock();
    public String map(File file, String contentType) {
        String id = Uri.encode(UUID.randomUUID().toString());
        fileMappings.put(id, file);
        FileType fileType = getFileTypeFromType(contentType);
        if (fileType == null) {
            fileType = JPEG;
        }
        return String.format("http://%s:%s/%s/airplay.%s", getIPAddress(context), localPort, id, fileType.extension);
    }
    /**
     * Chooses the extension from the path suffix, ignoring case; .jpeg becomes jpg, and any suffix
     * other than jpg, jpeg, png or mp3 is served as mp4.
     */
    public String map(File file) {
        String id = Uri.encode(UUID.randomUUID().toString());
        fileMappings.put(id, file);
        String extension;
        if (file.getAbsolutePath().toLowerCase().endsWith(".jpg") || file.getAbsolutePath().toLowerCase().endsWith(".jpeg")) {
            extension = "jpg";
        }
        else if (file.getAbsolutePath().toLowerCase().endsWith(".png")) {
            extension = "png";
        }
        else if (file.getAbsolutePath().toLowerCase().endsWith(".mp3")) {
            extension = "mp3";
        }
        else {
            extension = "mp4";
        }
        return String.format("http://%s:%s/%s/airplay.%s", getIPAddress(context), localPort, id, extension);
    }
    /**
     * Maps each random id to its file and is read by every FileGetter; Hashtable's methods are
     * synchronized.
     */
    Hashtable<String, File> fileMappings = new Hashtable<String, File>();
    static public String getIPAddress(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int ipAddress = wm.getConnectionInfo().getIpAddress();
        return String.format("%d.%d.%d.%d", (ipAddress & 0xff),(ipAddress >> 8 & 0xff),(ipAddress >> 16 & 0xff),(ipAddress >> 24 & 0xff));
    }

    public LocalMediaServer(Context context) {
        httpServer = new AsyncHttpServer();
        asyncServer = new AsyncServer();
        this.context = context;
        // Must run before any map call, since the URLs that map builds read localPort.
        setupServer();
        wakeLock.acquire(context);
    }

    public void destroy() {
        httpServer.stop();
        asyncServer.stop();
        wakeLock.release();
    }

    class FileGetter implements HttpServerRequestCallback {
        FileType fileType;
        public FileGetter(FileType fileType) {
            this.fileType = fileType;
        }

        @Override
        public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
            // Group 1 is the path segment before /airplay.; an id that was never mapped gets a
            // 404.
            String id = request.getMatcher().group(1);
            File file = fileMappings.get(id);
            if (file == null) {
                response.code(404);
                response.end();
                return;
            }
            fileType.setHeaders(response);

            response.sendFile(file);
        }
    }

    public static String GALLERY_ROUTE = "com.dratano.gallerynext.REMOTE_PLAYBACK";
    private void setupServer() {
        for (FileType fileType: FILE_TYPES) {
            FileGetter getter = new FileGetter(fileType);
            // HEAD and GET share one getter, so both send the same headers; the extension in the
            // route decides which FileType's headers are used.
            httpServer.addAction("HEAD", "/(.*?)/airplay." + getter.fileType.extension, getter);
            httpServer.get("/(.*?)/airplay." + getter.fileType.extension, getter);
        }
        httpServer.directory(context, "/static/.*?", "static/");
        // Port 0 lets the system pick a free port, and the chosen port is read back into
        // localPort.
        AsyncServerSocket socket = httpServer.listen(asyncServer, 0);
        localPort = socket.getLocalPort();
    }
}
