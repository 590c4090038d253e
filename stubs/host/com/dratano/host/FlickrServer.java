// Stands in for Flickr's API host (api.flickr.com) on 127.0.0.1: the OAuth 1.0a steps (request
// token, the authorisation page, access token) and the REST methods the app calls, with every
// signature checked (HMAC-SHA1), serving a local folder: each subfolder is a photoset, files at the
// top are photos in no set. Point the app at it with
// System.setProperty("gallerynext.flickr.url", server.getUrl()).
package com.dratano.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Answers each HTTP request in handle, which is synchronized so the token and id maps need no
 * further locking, and which rescans the folder first so ids handed out earlier still resolve. The
 * OAuth steps must come in order: a signed request_token call stores a token with its callback,
 * the authorize page (driven by approve) adds a verifier, and access_token trades a matching
 * verifier for the access token that every signed REST call must carry. Ids come from counters the
 * first time a relative path is seen and stay fixed while the server runs. mFiles maps them back
 * to folders and files for both REST lookups and the /photos/ image URLs.
 */
public class FlickrServer implements Closeable {
    /** The key pair the app is built with (FlickrHelper). */
    public static final String API_KEY = "YOUR_FLICKR_API_KEY";
    public static final String API_SECRET = "YOUR_FLICKR_API_SECRET";
    public static final String USER_ID = "10000001@N00";
    public static final String USERNAME = "tester";

    private final File mRoot;
    private final HttpServer mServer;
    private final SecureRandom mRandom = new SecureRandom();
    /** request token -> secret, callback and (once approved) verifier */
    private final Map<String, String[]> mRequestTokens = new HashMap<>();
    private final Map<String, String> mAccessTokens = new HashMap<>();
    /** Stable ids: folder or relative file path -> id, and back. */
    private final Map<String, String> mIds = new HashMap<>();
    private final Map<String, File> mFiles = new HashMap<>();
    private long mNextSetId = 72157600000000001L;
    private long mNextPhotoId = 50000000001L;
    private volatile String mFailing;

    public FlickrServer(File root) throws IOException {
        mRoot = root;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** Base URL, e.g. "http://127.0.0.1:40123". */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** Answers calls of this REST method (null: none) with Flickr's "Service currently unavailable". */
    public void fail(String method) {
        mFailing = method;
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    /**
     * Plays the browser and the user's consent: opens the authorisation URL the app started and
     * returns where Flickr sends the browser next, i.e. the app's callback URL with oauth_token and
     * oauth_verifier.
     */
    public static String approve(String authorizationUrl) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(authorizationUrl).openConnection();
        conn.setInstanceFollowRedirects(false);
        int status = conn.getResponseCode();
        String location = conn.getHeaderField("Location");
        conn.disconnect();
        if (status != 302 || location == null) {
            throw new IOException("Authorisation refused: HTTP " + status);
        }
        return location;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = DropboxServer.readParams(ex);
            scan();
            if (path.equals("/services/oauth/request_token")) {
                if (!verify(ex, params, "") || params.get("oauth_callback") == null) {
                    sendText(ex, 401, "oauth_problem=signature_invalid");
                    return;
                }
                String token = newSecret();
                String secret = newSecret();
                mRequestTokens.put(token, new String[] { secret, params.get("oauth_callback"), null });
                sendText(ex, 200, "oauth_callback_confirmed=true&oauth_token=" + token
                        + "&oauth_token_secret=" + secret);
            } else if (path.equals("/services/oauth/authorize")) {
                String[] request = mRequestTokens.get(params.get("oauth_token"));
                if (request == null) {
                    sendText(ex, 404, "Unknown request token");
                    return;
                }
                // Issues the verifier and redirects at once, without the sign-in and consent page
                // Flickr shows before it sends the browser back.
                request[2] = newSecret();
                String callback = request[1] + (request[1].contains("?") ? "&" : "?")
                        + "oauth_token=" + params.get("oauth_token") + "&oauth_verifier=" + request[2];
                ex.getResponseHeaders().set("Location", callback);
                ex.sendResponseHeaders(302, -1);
            } else if (path.equals("/services/oauth/access_token")) {
                String token = params.get("oauth_token");
                String[] request = token == null ? null : mRequestTokens.get(token);
                if (request == null || request[2] == null || !request[2].equals(params.get("oauth_verifier"))
                        || !verify(ex, params, request[0])) {
                    sendText(ex, 401, "oauth_problem=token_rejected");
                    return;
                }
                mRequestTokens.remove(token);
                String access = newSecret();
                String secret = newSecret();
                mAccessTokens.put(access, secret);
                sendText(ex, 200, "fullname=Test%20User&oauth_token=" + access + "&oauth_token_secret="
                        + secret + "&user_nsid=" + encode(USER_ID) + "&username=" + USERNAME);
            } else if (path.equals("/services/rest/")) {
                String token = params.get("oauth_token");
                if (token == null || !mAccessTokens.containsKey(token)) {
                    sendJson(ex, fail(98, "Invalid auth token"));
                } else if (!verify(ex, params, mAccessTokens.get(token))) {
                    sendJson(ex, fail(96, "Invalid signature"));
                } else if (params.get("method").equals(mFailing)) {
                    sendJson(ex, fail(105, "Service currently unavailable"));
                } else {
                    sendJson(ex, callMethod(ex, params));
                }
            } else if (path.startsWith("/photos/")) {
                File file = mFiles.get(path.substring("/photos/".length()));
                if (file == null || !file.isFile()) {
                    sendText(ex, 404, "Not found");
                    return;
                }
                // Images are served by this same server under /photos/, not from Flickr's separate
                // static image hosts. Only the sq and m sizes are re-encoded; any other request
                // gets the file's own bytes.
                byte[] body = "sq".equals(params.get("size")) || "m".equals(params.get("size"))
                        ? scaled(file, "sq".equals(params.get("size")) ? 75 : 500) : null;
                send(ex, 200, body != null ? "image/jpeg" : mimeType(file),
                        body != null ? body : Files.readAllBytes(file.toPath()));
            } else {
                sendText(ex, 404, "Not found");
            }
        } catch (JSONException | RuntimeException e) {
            sendText(ex, 500, e.toString());
        } finally {
            ex.close();
        }
    }

    private JSONObject callMethod(HttpExchange ex, Map<String, String> params) throws IOException, JSONException {
        String method = params.get("method");
        int perPage = params.containsKey("per_page") ? Integer.parseInt(params.get("per_page")) : 100;
        int page = params.containsKey("page") ? Integer.parseInt(params.get("page")) : 1;

        if ("flickr.photosets.getList".equals(method)) {
            if (!USER_ID.equals(params.get("user_id"))) {
                return fail(1, "User not found");
            }
            List<File> sets = new ArrayList<>();
            for (File f : sorted(mRoot)) {
                if (f.isDirectory()) {
                    sets.add(f);
                }
            }
            JSONArray items = new JSONArray();
            for (File set : page(sets, perPage, page)) {
                long updated = set.lastModified();
                for (File f : media(set)) {
                    updated = Math.max(updated, f.lastModified());
                }
                items.put(new JSONObject().put("id", id(set)).put("photos", media(set).size())
                        .put("title", new JSONObject().put("_content", set.getName()))
                        .put("description", new JSONObject().put("_content", ""))
                        .put("date_create", set.lastModified() / 1000)
                        .put("date_update", updated / 1000));
            }
            return ok("photosets", paged(sets.size(), perPage, page).put("photoset", items));
        } else if ("flickr.photosets.getPhotos".equals(method)) {
            File set = mFiles.get(params.get("photoset_id"));
            if (set == null || !set.isDirectory()) {
                return fail(1, "Photoset not found");
            }
            List<File> photos = media(set);
            JSONArray items = photoList(ex, page(photos, perPage, page));
            return ok("photoset", paged(photos.size(), perPage, page)
                    .put("id", params.get("photoset_id")).put("title", set.getName())
                    .put("owner", USER_ID).put("photo", items));
        } else if ("flickr.photos.getNotInSet".equals(method)) {
            long minUpload = params.containsKey("min_upload_date")
                    ? Long.parseLong(params.get("min_upload_date")) : 0;
            List<File> photos = new ArrayList<>();
            for (File f : media(mRoot)) {
                if (f.lastModified() / 1000 >= minUpload) {
                    photos.add(f);
                }
            }
            JSONArray items = photoList(ex, page(photos, perPage, page));
            return ok("photos", paged(photos.size(), perPage, page).put("photo", items));
        } else if ("flickr.photos.getSizes".equals(method)) {
            File file = mFiles.get(params.get("photo_id"));
            if (file == null || !file.isFile()) {
                return fail(1, "Photo not found");
            }
            String url = baseUrl(ex) + "/photos/" + params.get("photo_id");
            JSONArray sizes = new JSONArray();
            if (isVideo(file)) {
                for (String label : Arrays.asList("Site MP4", "Mobile MP4", "Video Original")) {
                    sizes.put(new JSONObject().put("label", label).put("width", 0).put("height", 0)
                            .put("source", url).put("media", "video"));
                }
            } else {
                int[] dims = dimensions(file);
                // Only three sizes are listed, where Flickr also lists others such as Thumbnail,
                // Small and Large. Square is reported as 75 by 75, but scaled keeps the aspect
                // ratio inside a 75-pixel box rather than cropping to a square as Flickr does.
                sizes.put(size("Square", 75, 75, url + "?size=sq"));
                sizes.put(size("Medium", fit(dims[0], dims, 500), fit(dims[1], dims, 500), url + "?size=m"));
                sizes.put(size("Original", dims[0], dims[1], url));
            }
            return ok("sizes", new JSONObject().put("size", sizes));
        } else if ("flickr.photos.delete".equals(method)) {
            File file = mFiles.get(params.get("photo_id"));
            if (!"POST".equals(ex.getRequestMethod())) {
                return fail(1, "Method requires POST");
            }
            if (file == null || !file.isFile() || !file.delete()) {
                return fail(1, "Photo not found");
            }
            return new JSONObject().put("stat", "ok");
        }
        return fail(112, "Method \"" + method + "\" not found");
    }

    private JSONArray photoList(HttpExchange ex, List<File> files) throws IOException, JSONException {
        SimpleDateFormat taken = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        JSONArray items = new JSONArray();
        for (File f : files) {
            String id = id(f);
            String url = baseUrl(ex) + "/photos/" + id;
            JSONObject photo = new JSONObject().put("id", id).put("title", f.getName())
                    .put("media", isVideo(f) ? "video" : "photo")
                    .put("datetaken", taken.format(f.lastModified()))
                    .put("dateupload", String.valueOf(f.lastModified() / 1000))
                    .put("lastupdate", String.valueOf(f.lastModified() / 1000))
                    .put("latitude", 0).put("longitude", 0);
            if (!isVideo(f)) {
                int[] dims = dimensions(f);
                // width_sq and height_sq are fixed at 75 even when the thumbnail served for a
                // non-square image is narrower on one side.
                photo.put("url_sq", url + "?size=sq").put("width_sq", 75).put("height_sq", 75);
                photo.put("url_m", url + "?size=m").put("width_m", fit(dims[0], dims, 500))
                        .put("height_m", fit(dims[1], dims, 500));
                photo.put("url_o", url).put("width_o", dims[0]).put("height_o", dims[1]);
            }
            items.put(photo);
        }
        return items;
    }

    /**
     * Checks the HMAC-SHA1 signature of a request against the consumer secret and the token
     * secret, over the URL the client used and all its parameters.
     */
    private boolean verify(HttpExchange ex, Map<String, String> params, String tokenSecret) throws IOException {
        if (!API_KEY.equals(params.get("oauth_consumer_key")) || params.get("oauth_signature") == null) {
            return false;
        }
        TreeMap<String, String> sorted = new TreeMap<>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (!e.getKey().equals("oauth_signature")) {
                sorted.put(encode(e.getKey()), encode(e.getValue()));
            }
        }
        StringBuilder normalized = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            normalized.append(normalized.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
        }
        String base = ex.getRequestMethod() + "&" + encode(baseUrl(ex) + ex.getRequestURI().getPath())
                + "&" + encode(normalized.toString());
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((encode(API_SECRET) + "&" + encode(tokenSecret)).getBytes("UTF-8"), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("UTF-8")));
            return expected.equals(params.get("oauth_signature"));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Gives every set and photo its id, so lookups by id find files not listed yet. */
    private void scan() {
        for (File f : sorted(mRoot)) {
            if (f.isDirectory()) {
                media(f);
            }
        }
    }

    /** A stable id for a set folder or a photo file. */
    private String id(File file) {
        String key = mRoot.toURI().relativize(file.toURI()).getPath();
        String id = mIds.get(key);
        if (id == null) {
            id = String.valueOf(file.isDirectory() ? mNextSetId++ : mNextPhotoId++);
            mIds.put(key, id);
            mFiles.put(id, file);
        }
        return id;
    }

    private List<File> media(File dir) {
        List<File> result = new ArrayList<>();
        for (File f : sorted(dir)) {
            if (f.isFile() && !mimeType(f).equals("application/octet-stream")) {
                id(f);
                result.add(f);
            }
        }
        return result;
    }

    private List<File> sorted(File dir) {
        File[] files = dir.listFiles();
        List<File> result = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                if (!f.isHidden()) {
                    id(f);
                    result.add(f);
                }
            }
        }
        return result;
    }

    private static <T> List<T> page(List<T> all, int perPage, int page) {
        int from = Math.min(all.size(), (page - 1) * perPage);
        return all.subList(from, Math.min(all.size(), from + perPage));
    }

    private static JSONObject paged(int total, int perPage, int page) throws JSONException {
        return new JSONObject().put("page", page).put("perpage", perPage).put("total", total)
                .put("pages", Math.max(1, (total + perPage - 1) / perPage));
    }

    private static JSONObject size(String label, int width, int height, String source) throws JSONException {
        return new JSONObject().put("label", label).put("width", width).put("height", height)
                .put("source", source).put("media", "photo");
    }

    /** One side of the dims scaled so the longer side is at most max. */
    private static int fit(int side, int[] dims, int max) {
        int longer = Math.max(dims[0], dims[1]);
        return longer <= max ? side : side * max / longer;
    }

    private static int[] dimensions(File file) throws IOException {
        BufferedImage image = ImageIO.read(file);
        return image == null ? new int[] { 0, 0 } : new int[] { image.getWidth(), image.getHeight() };
    }

    /** Scaled to fit a square box of the given side, as JPEG; null when it is no readable image. */
    private static byte[] scaled(File file, int box) throws IOException {
        BufferedImage image = ImageIO.read(file);
        if (image == null) {
            return null;
        }
        int[] dims = { image.getWidth(), image.getHeight() };
        int w = Math.max(1, fit(dims[0], dims, box));
        int h = Math.max(1, fit(dims[1], dims, box));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", bytes);
        return bytes.toByteArray();
    }

    private static boolean isVideo(File file) {
        return mimeType(file).startsWith("video/");
    }

    private static String mimeType(File file) {
        String name = file.getName().toLowerCase(Locale.US);
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".gif")) {
            return "image/gif";
        } else if (name.endsWith(".mp4")) {
            return "video/mp4";
        }
        return "application/octet-stream";
    }

    private static String baseUrl(HttpExchange ex) {
        return "http://" + ex.getRequestHeaders().getFirst("Host");
    }

    private static JSONObject ok(String key, JSONObject value) throws JSONException {
        return new JSONObject().put(key, value).put("stat", "ok");
    }

    private static JSONObject fail(int code, String message) throws JSONException {
        return new JSONObject().put("stat", "fail").put("code", code).put("message", message);
    }

    private String newSecret() {
        return Long.toHexString(mRandom.nextLong() & Long.MAX_VALUE);
    }

    private static String encode(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static void sendJson(HttpExchange ex, JSONObject json) throws IOException {
        send(ex, 200, "application/json", json.toString().getBytes("UTF-8"));
    }

    private static void sendText(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, "text/plain", text.getBytes("UTF-8"));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
