/*
 * Stand-in for Facebook's Graph API v2.0 (https://graph.facebook.com/v2.0/), for the hosts serving
 * the photos and videos it links to, and for the token that Facebook's login dialog hands out
 * (see FacebookLogin). It runs on 127.0.0.1 and serves one user's folder:
 *   albums/<album>/  the user's albums, each JPEG a photo
 *   tagged/          the photos (JPEG) and videos (MP4) the user is tagged in
 *   videos/          the videos the user uploaded
 * A video <name>.mp4 takes its picture and size from the poster frame <name>.jpg beside it. An
 * item's time is its file's modification time. Every Graph request needs a token this server gave
 * out. The app reaches it through the system property "gallerynext.facebook.graph.url" =
 * getGraphUrl().
 */
package com.dratano.host;

import android.media.ExifInterface;
import android.net.Uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

public final class GraphServer {
    private static final String GRAPH_PATH = "/v2.0/";
    private static final String MEDIA_PATH = "/media/";
    private static final int[] PICTURE_SIDES = {720, 480, 320, 130};

    private final File mRoot;
    private final String mAppId;
    /** The tokens given out. */
    private final Set<String> mTokens = ConcurrentHashMap.newKeySet();
    private final List<String> mRequests = new CopyOnWriteArrayList<>();
    /** Places the user tagged by hand, by file name. */
    private final Map<String, JsonObject> mPlaces = new ConcurrentHashMap<>();
    private volatile String mFailing;
    private HttpServer mServer;

    /** @param appId the only app id that may log in */
    public GraphServer(File root, String appId) {
        mRoot = root;
        mAppId = appId;
    }

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext(GRAPH_PATH, exchange -> {
            try {
                handleGraph(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(
                        StandardCharsets.UTF_8));
            }
        });
        mServer.createContext(MEDIA_PATH, this::handleMedia);
        mServer.start();
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    /** The value for the system property "gallerynext.facebook.graph.url". */
    public String getGraphUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + GRAPH_PATH;
    }

    /** The Graph requests received so far, as path?query. */
    public List<String> requests() {
        return mRequests;
    }

    /**
     * Answers the login dialog's address (…/dialog/oauth?client_id=&redirect_uri=&scope=…) as the
     * page does once the user accepts: with the redirect address carrying a new token, or an error.
     */
    public String login(String dialogUrl) {
        Uri dialog = Uri.parse(dialogUrl);
        String redirect = dialog.getQueryParameter("redirect_uri");
        if (!mAppId.equals(dialog.getQueryParameter("client_id"))) {
            return redirect + "?error=invalid_client&error_code=101"
                    + "&error_description=Invalid+application+ID";
        }
        return redirect + "#access_token=" + issueToken() + "&expires_in=5183999";
    }

    /** Tags the photo of this file name with the place, as the user may on Facebook. */
    public void tagPlace(String fileName, JsonObject place) {
        mPlaces.put(fileName, place);
    }

    /** Answers Graph's "unexpected error" to requests whose path starts with this; null: none. */
    public void fail(String pathPrefix) {
        mFailing = pathPrefix;
    }

    /** Gives out a token that the Graph accepts. */
    public String issueToken() {
        String token = "EAA" + UUID.randomUUID().toString().replace("-", "");
        mTokens.add(token);
        return token;
    }

    // Graph

    private void handleGraph(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath().substring(GRAPH_PATH.length());
        String rawQuery = exchange.getRequestURI().getRawQuery();
        mRequests.add(path + "?" + rawQuery);
        Uri request = Uri.parse("x:/" + path + (rawQuery == null ? "" : "?" + rawQuery));
        Map<String, String> query = new TreeMap<>();
        for (String name : request.getQueryParameterNames()) {
            query.put(name, request.getQueryParameter(name));
        }
        if (!mTokens.contains(String.valueOf(query.get("access_token")))) {
            JsonObject error = new JsonObject();
            error.addProperty("message", "Invalid OAuth access token.");
            error.addProperty("type", "OAuthException");
            error.addProperty("code", 190);
            JsonObject body = new JsonObject();
            body.add("error", error);
            sendJson(exchange, 400, body);
            return;
        }
        if (mFailing != null && path.startsWith(mFailing)) {
            JsonObject error = new JsonObject();
            error.addProperty("message", "An unexpected error has occurred. Please retry your request later.");
            error.addProperty("code", 2);
            JsonObject body = new JsonObject();
            body.add("error", error);
            sendJson(exchange, 500, body);
            return;
        }
        boolean idsOnly = "id".equals(query.get("fields"));
        String[] parts = path.split("/");
        JsonObject body;
        if (path.equals("me/albums")) {
            List<File> albums = list(new File(mRoot, "albums"), null);
            body = cursorPage(albums, query, path, true, false);
        } else if (path.equals("me/photos")) {
            body = timePage(list(new File(mRoot, "tagged"), ".jpg"), query, path, idsOnly);
        } else if (path.equals("me/videos")) {
            String folder = "uploaded".equals(query.get("type")) ? "videos" : "tagged";
            body = timePage(list(new File(mRoot, folder), ".mp4"), query, path, idsOnly);
        } else if (parts.length == 2 && parts[1].equals("photos")
                && find(parts[0]) != null && find(parts[0]).isDirectory()) {
            body = cursorPage(list(find(parts[0]), ".jpg"), query, path, false, idsOnly);
        } else if (parts.length == 1 && find(parts[0]) != null && find(parts[0]).isFile()) {
            body = item(find(parts[0]), false);
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        sendJson(exchange, 200, body);
    }

    /** Newest first, then by name; a video's poster frame is no photo of its own. */
    private static List<File> list(File dir, String suffix) {
        List<File> files = new ArrayList<>();
        File[] all = dir.listFiles();
        for (File f : all == null ? new File[0] : all) {
            String name = f.getName().toLowerCase(Locale.US);
            boolean poster = name.endsWith(".jpg") && new File(dir,
                    f.getName().substring(0, name.length() - 4) + ".mp4").exists();
            if (!name.startsWith(".") && !poster
                    && (suffix == null ? f.isDirectory() : name.endsWith(suffix))) {
                files.add(f);
            }
        }
        Collections.sort(files, (a, b) -> a.lastModified() != b.lastModified()
                ? Long.compare(b.lastModified(), a.lastModified())
                : a.getName().compareTo(b.getName()));
        return files;
    }

    /** Cursor paging (before/after), as for albums and their photos. */
    private JsonObject cursorPage(List<File> all, Map<String, String> query, String path,
                                  boolean albums, boolean idsOnly) throws IOException {
        int limit = limit(query);
        int from = 0;
        int to = Math.min(all.size(), limit);
        if (query.containsKey("after")) {
            from = indexOf(all, query.get("after")) + 1;
            to = Math.min(all.size(), from + limit);
        } else if (query.containsKey("before")) {
            to = Math.max(0, indexOf(all, query.get("before")));
            from = Math.max(0, to - limit);
        }
        JsonArray data = new JsonArray();
        for (File f : all.subList(from, to)) {
            data.add(albums ? album(f) : item(f, idsOnly));
        }
        JsonObject body = new JsonObject();
        body.add("data", data);
        if (from < to) {
            JsonObject cursors = new JsonObject();
            cursors.addProperty("before", cursor(all.get(from)));
            cursors.addProperty("after", cursor(all.get(to - 1)));
            JsonObject paging = new JsonObject();
            paging.add("cursors", cursors);
            if (from > 0) {
                paging.addProperty("previous", link(path, query, "before", cursor(all.get(from))));
            }
            if (to < all.size()) {
                paging.addProperty("next", link(path, query, "after", cursor(all.get(to - 1))));
            }
            body.add("paging", paging);
        }
        return body;
    }

    /** Time paging (since/until, in seconds), as for the photos and videos of the user. */
    private JsonObject timePage(List<File> all, Map<String, String> query, String path,
                                boolean idsOnly) throws IOException {
        List<File> matching = new ArrayList<>();
        for (File f : all) {
            long time = f.lastModified() / 1000;
            if ((!query.containsKey("since") || time > Long.parseLong(query.get("since")))
                    && (!query.containsKey("until") || time < Long.parseLong(query.get("until")))) {
                matching.add(f);
            }
        }
        List<File> page = matching.subList(0, Math.min(matching.size(), limit(query)));
        JsonArray data = new JsonArray();
        for (File f : page) {
            data.add(item(f, idsOnly));
        }
        JsonObject body = new JsonObject();
        body.add("data", data);
        if (!page.isEmpty()) {
            JsonObject paging = new JsonObject();
            query.remove("until");
            paging.addProperty("previous", link(path, query, "since",
                    String.valueOf(page.get(0).lastModified() / 1000)));
            if (page.size() < matching.size()) {
                query.remove("since");
                paging.addProperty("next", link(path, query, "until",
                        String.valueOf(page.get(page.size() - 1).lastModified() / 1000)));
            }
            body.add("paging", paging);
        }
        return body;
    }

    private JsonObject album(File dir) {
        long updated = dir.lastModified();
        for (File f : list(dir, ".jpg")) {
            updated = Math.max(updated, f.lastModified());
        }
        JsonObject album = new JsonObject();
        album.addProperty("id", id(dir));
        album.addProperty("name", dir.getName());
        album.addProperty("updated_time", time(updated));
        return album;
    }

    /** A photo or a video, with its sizes, and the place for a photo whose EXIF has one. */
    private JsonObject item(File f, boolean idsOnly) throws IOException {
        JsonObject item = new JsonObject();
        item.addProperty("id", id(f));
        if (idsOnly) {
            return item;
        }
        boolean video = f.getName().toLowerCase(Locale.US).endsWith(".mp4");
        File picture = video ? new File(f.getParentFile(),
                f.getName().replaceAll("(?i)\\.mp4$", ".jpg")) : f;
        BufferedImage image = picture.isFile() ? ImageIO.read(picture) : null;
        int width = image == null ? 0 : image.getWidth();
        int height = image == null ? 0 : image.getHeight();
        item.addProperty("created_time", time(f.lastModified()));
        item.addProperty("updated_time", time(f.lastModified()));
        item.addProperty("source", url(f, 0));
        if (image != null) {
            item.addProperty("picture", url(picture, 130));
        }
        JsonArray sizes = new JsonArray();
        if (video) {
            JsonObject nativeSize = size(null, width, height);
            nativeSize.addProperty("filter", "native");
            sizes.add(nativeSize);
        } else {
            item.addProperty("width", width);
            item.addProperty("height", height);
            sizes.add(size(url(f, 0), width, height));
            float[] latLong = new float[2];
            if (new ExifInterface(f.getAbsolutePath()).getLatLong(latLong)) {
                JsonObject location = new JsonObject();
                location.addProperty("latitude", latLong[0]);
                location.addProperty("longitude", latLong[1]);
                JsonObject place = new JsonObject();
                place.add("location", location);
                item.add("place", place);
            }
            if (mPlaces.containsKey(f.getName())) {
                item.add("place", mPlaces.get(f.getName()));
            }
        }
        for (int side : image == null ? new int[0] : PICTURE_SIDES) {
            int[] scaled = scale(width, height, side);
            if (scaled[0] < width || scaled[1] < height) {
                JsonObject size = size(video ? null : url(picture, side), scaled[0], scaled[1]);
                if (video) {
                    size.addProperty("filter", scaled[0] + "x" + scaled[1]);
                    size.addProperty("picture", url(picture, side));
                }
                sizes.add(size);
            }
        }
        item.add(video ? "format" : "images", sizes);
        return item;
    }

    private static JsonObject size(String source, int width, int height) {
        JsonObject size = new JsonObject();
        if (source != null) {
            size.addProperty("source", source);
        }
        size.addProperty("width", width);
        size.addProperty("height", height);
        return size;
    }

    /** The album (folder) or the photo or video (file) with this id. */
    private File find(String id) {
        List<File> all = new ArrayList<>();
        for (String folder : Arrays.asList("tagged", "videos")) {
            all.addAll(list(new File(mRoot, folder), ".jpg"));
            all.addAll(list(new File(mRoot, folder), ".mp4"));
        }
        for (File album : list(new File(mRoot, "albums"), null)) {
            all.add(album);
            all.addAll(list(album, ".jpg"));
        }
        for (File f : all) {
            if (String.valueOf(id(f)).equals(id)) {
                return f;
            }
        }
        return null;
    }

    private String link(String path, Map<String, String> query, String name, String value) {
        StringBuilder link = new StringBuilder(getGraphUrl() + path + "?");
        Map<String, String> params = new TreeMap<>(query);
        params.keySet().removeAll(Arrays.asList("before", "after"));
        params.put(name, value);
        for (Map.Entry<String, String> e : params.entrySet()) {
            link.append(encode(e.getKey())).append('=').append(encode(e.getValue())).append('&');
        }
        return link.substring(0, link.length() - 1);
    }

    private static int limit(Map<String, String> query) {
        return query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 25;
    }

    private static int indexOf(List<File> files, String cursor) {
        for (int i = 0; i < files.size(); i++) {
            if (cursor(files.get(i)).equals(cursor)) {
                return i;
            }
        }
        return -1;
    }

    private static String cursor(File f) {
        return Base64.getEncoder().encodeToString(String.valueOf(id(f)).getBytes(
                StandardCharsets.UTF_8));
    }

    /** A stable numeric id from the path under the root. */
    private static long id(File f) {
        CRC32 crc = new CRC32();
        crc.update((f.getParentFile().getName() + "/" + f.getName()).getBytes(
                StandardCharsets.UTF_8));
        return crc.getValue() + 1;
    }

    private String url(File f, int side) {
        String relative = mRoot.toURI().relativize(f.toURI()).getRawPath();
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + MEDIA_PATH + relative
                + (side > 0 ? "?s=" + side : "");
    }

    private static String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** Scales so the longest side is at most maxSide, never enlarging. */
    private static int[] scale(int width, int height, int maxSide) {
        int longest = Math.max(width, height);
        if (longest <= maxSide) {
            return new int[]{width, height};
        }
        return new int[]{Math.max(1, Math.round(width * (float) maxSide / longest)),
                Math.max(1, Math.round(height * (float) maxSide / longest))};
    }

    // Media

    /** media/<path under the root>, with ?s=<longest side> for a smaller picture. */
    private void handleMedia(HttpExchange exchange) throws IOException {
        String relative = exchange.getRequestURI().getPath().substring(MEDIA_PATH.length());
        File file = new File(mRoot, relative);
        if (relative.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        boolean video = relative.toLowerCase(Locale.US).endsWith(".mp4");
        String s = Uri.parse("x:/?" + exchange.getRequestURI().getRawQuery())
                .getQueryParameter("s");
        if (s != null && !video) {
            BufferedImage image = ImageIO.read(file);
            int[] scaled = scale(image.getWidth(), image.getHeight(), Integer.parseInt(s));
            BufferedImage out = new BufferedImage(scaled[0], scaled[1], BufferedImage.TYPE_INT_RGB);
            Graphics2D g = out.createGraphics();
            g.drawImage(image, 0, 0, scaled[0], scaled[1], null);
            g.dispose();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(out, "jpg", bytes);
            send(exchange, 200, "image/jpeg", bytes.toByteArray());
            return;
        }
        send(exchange, 200, video ? "video/mp4" : "image/jpeg", Files.readAllBytes(file.toPath()));
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void sendJson(HttpExchange exchange, int code, JsonObject body)
            throws IOException {
        send(exchange, code, "application/json; charset=UTF-8",
                body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
