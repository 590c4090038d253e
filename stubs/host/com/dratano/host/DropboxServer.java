// Stands in for Dropbox's API v1 servers (api, api-content and www.dropbox.com) on 127.0.0.1:
// OAuth 1.0 PLAINTEXT token steps, metadata, delta, fileops/delete, files and thumbnails, all
// served from a local folder whose subfolders are the Dropbox folders. Point the app at it with
// System.setProperty("gallerynext.dropbox.url", server.getUrl()).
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
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class DropboxServer implements Closeable {
    /** The key pair the app is built with (DropboxHelper). */
    public static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    public static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

    private static final String[][] THUMB_SIZES = { { "xs", "32", "32" }, { "s", "64", "64" },
            { "m", "128", "128" }, { "l", "640", "480" }, { "xl", "1024", "768" } };

    private final File mRoot;
    private final HttpServer mServer;
    private final SecureRandom mRandom = new SecureRandom();
    /** token -> secret */
    private final Map<String, String> mRequestTokens = new HashMap<>();
    private final Set<String> mApproved = new HashSet<>();
    private final Map<String, String> mAccessTokens = new HashMap<>();
    /** cursor -> (lowercased path -> file signature) the client has seen, and its path prefix */
    private final Map<String, Map<String, String>> mCursors = new HashMap<>();
    private final Map<String, String> mCursorPrefixes = new HashMap<>();
    private int mCursorCount;
    private int mDeltaPageSize = 100;

    public DropboxServer(File root) throws IOException {
        mRoot = root;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** Base URL, e.g. "http://127.0.0.1:40123". */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** Most entries one delta page carries; more set has_more. */
    public void setDeltaPageSize(int size) {
        mDeltaPageSize = size;
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = readParams(ex);
            Map<String, String> auth = parseAuthorization(ex.getRequestHeaders().getFirst("Authorization"));

            if (path.equals("/1/oauth/request_token")) {
                if (!signedBy(auth, null, "")) {
                    sendError(ex, 401, "Bad consumer signature");
                    return;
                }
                String token = newSecret();
                String secret = newSecret();
                mRequestTokens.put(token, secret);
                send(ex, 200, "text/plain", ("oauth_token_secret=" + secret + "&oauth_token=" + token).getBytes("UTF-8"));
            } else if (path.equals("/1/oauth/authorize")) {
                // The user's approval: the sign-in stand-in opens this as the browser would.
                String token = params.get("oauth_token");
                if (token == null || !mRequestTokens.containsKey(token)) {
                    sendError(ex, 404, "Unknown request token");
                    return;
                }
                // Approval happens on a plain request with no sign-in or consent page, unlike
                // Dropbox, whose authorize step is a web page where the user logs in and allows
                // the app.
                mApproved.add(token);
                send(ex, 200, "text/plain", "approved".getBytes("UTF-8"));
            } else if (path.equals("/1/oauth/access_token")) {
                String token = auth.get("oauth_token");
                if (token == null || !mApproved.contains(token) || !signedBy(auth, token, mRequestTokens.get(token))) {
                    sendError(ex, 401, "Request token not approved");
                    return;
                }
                mRequestTokens.remove(token);
                mApproved.remove(token);
                String access = newSecret();
                String secret = newSecret();
                mAccessTokens.put(access, secret);
                // The uid is always 1 here.
                send(ex, 200, "text/plain", ("oauth_token_secret=" + secret + "&oauth_token=" + access + "&uid=1").getBytes("UTF-8"));
            } else {
                String token = auth.get("oauth_token");
                if (token == null || !signedBy(auth, token, mAccessTokens.get(token))) {
                    sendError(ex, 401, "Bad or expired token");
                    return;
                }
                handleApi(ex, path, params);
            }
        } catch (JSONException e) {
            sendError(ex, 500, e.toString());
        } finally {
            ex.close();
        }
    }

    private void handleApi(HttpExchange ex, String path, Map<String, String> params) throws IOException, JSONException {
        if (path.startsWith("/1/metadata/dropbox")) {
            File file = resolve(path.substring("/1/metadata/dropbox".length()));
            if (file == null) {
                sendError(ex, 404, "Path not found");
                return;
            }
            JSONObject md = metadata(file);
            if (file.isDirectory() && "true".equals(params.get("list"))) {
                // Children beyond file_limit are dropped silently here, where Dropbox v1 answered
                // such a listing with an error. The hash parameter is ignored, so no 304 is ever
                // sent.
                int limit = params.containsKey("file_limit") ? Integer.parseInt(params.get("file_limit")) : 10000;
                JSONArray contents = new JSONArray();
                for (File child : children(file)) {
                    if (contents.length() < limit) {
                        contents.put(metadata(child));
                    }
                }
                md.put("contents", contents);
            }
            sendJson(ex, md);
        } else if (path.equals("/1/delta")) {
            sendJson(ex, delta(params.get("cursor"), params.get("path_prefix")));
        } else if (path.equals("/1/fileops/delete")) {
            File file = resolve(params.get("path"));
            // File.delete removes only files and empty folders, so deleting a folder with contents
            // answers 404 here, whereas Dropbox deletes the folder with everything in it.
            if (file == null || !file.delete()) {
                sendError(ex, 404, "Path not found");
                return;
            }
            JSONObject md = new JSONObject();
            md.put("path", displayPath(file));
            md.put("is_deleted", true);
            sendJson(ex, md);
        } else if (path.startsWith("/1/files/dropbox/")) {
            File file = resolve(path.substring("/1/files/dropbox".length()));
            if (file == null || !file.isFile()) {
                sendError(ex, 404, "File not found");
                return;
            }
            send(ex, 200, mimeType(file), Files.readAllBytes(file.toPath()));
        } else if (path.startsWith("/1/thumbnails/dropbox/")) {
            File file = resolve(path.substring("/1/thumbnails/dropbox".length()));
            byte[] thumbnail = file == null ? null : thumbnail(file, params.get("size"));
            if (thumbnail == null) {
                sendError(ex, 404, "No thumbnail");
                return;
            }
            send(ex, 200, "image/jpeg", thumbnail);
        } else {
            sendError(ex, 404, "Unknown call " + path);
        }
    }

    /**
     * Changes under the prefix since the cursor's snapshot. A null or unknown cursor resets.
     */
    private JSONObject delta(String cursor, String prefix) throws JSONException {
        String lcPrefix = prefix == null ? "" : prefix.toLowerCase(Locale.US);
        Map<String, String> seen = cursor == null ? null : mCursors.get(cursor);
        boolean reset = seen == null || !lcPrefix.equals(mCursorPrefixes.get(cursor));
        seen = reset ? new HashMap<String, String>() : new HashMap<>(seen);

        Map<String, File> current = new TreeMap<>();
        File top = resolve(prefix == null ? "/" : prefix);
        if (top != null) {
            collectFiles(top, current);
        }
        TreeMap<String, File> changes = new TreeMap<>();
        for (Map.Entry<String, File> e : current.entrySet()) {
            if (!signature(e.getValue()).equals(seen.get(e.getKey()))) {
                changes.put(e.getKey(), e.getValue());
            }
        }
        for (String lcPath : seen.keySet()) {
            if (!current.containsKey(lcPath)) {
                changes.put(lcPath, null);
            }
        }

        JSONArray entries = new JSONArray();
        for (Map.Entry<String, File> e : changes.entrySet()) {
            if (entries.length() == mDeltaPageSize) {
                break;
            }
            JSONArray entry = new JSONArray().put(e.getKey());
            if (e.getValue() == null) {
                entry.put(JSONObject.NULL);
                seen.remove(e.getKey());
            } else {
                entry.put(metadata(e.getValue()));
                seen.put(e.getKey(), signature(e.getValue()));
            }
            entries.put(entry);
        }

        // Cursors are counters such as c1 and c2 kept in this instance's maps, unlike Dropbox's
        // opaque cursors.
        String next = "c" + (++mCursorCount);
        mCursors.put(next, seen);
        mCursorPrefixes.put(next, lcPrefix);
        return new JSONObject().put("entries", entries).put("reset", reset).put("cursor", next)
                .put("has_more", changes.size() > entries.length());
    }

    /**
     * Only files are collected, so delta never reports folder entries, which Dropbox's delta also
     * lists.
     */
    private void collectFiles(File dir, Map<String, File> out) {
        if (dir.isFile()) {
            out.put(displayPath(dir).toLowerCase(Locale.US), dir);
            return;
        }
        for (File child : children(dir)) {
            collectFiles(child, out);
        }
    }

    /**
     * There are no rev, size, icon or hash fields here, though Dropbox metadata carries them.
     */
    private JSONObject metadata(File file) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String modified = format.format(new Date(file.lastModified()));
        JSONObject md = new JSONObject();
        md.put("path", displayPath(file));
        md.put("is_dir", file.isDirectory());
        md.put("root", "dropbox");
        md.put("modified", modified);
        if (file.isFile()) {
            md.put("bytes", file.length());
            md.put("client_mtime", modified);
            md.put("mime_type", mimeType(file));
            md.put("thumb_exists", mimeType(file).startsWith("image/"));
        }
        return md;
    }

    /** Scaled to fit the size's box, as JPEG; null when the file is no readable image. */
    private static byte[] thumbnail(File file, String size) throws IOException {
        // The thumbnail is always JPEG, since the format parameter Dropbox accepts is ignored, and
        // an image smaller than the box is never enlarged.
        BufferedImage image = file.isFile() ? ImageIO.read(file) : null;
        if (image == null) {
            return null;
        }
        int boxW = 64;
        int boxH = 64;
        for (String[] s : THUMB_SIZES) {
            if (s[0].equals(size)) {
                boxW = Integer.parseInt(s[1]);
                boxH = Integer.parseInt(s[2]);
            }
        }
        double scale = Math.min(1.0, Math.min((double) boxW / image.getWidth(), (double) boxH / image.getHeight()));
        int w = Math.max(1, (int) (image.getWidth() * scale));
        int h = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", bytes);
        return bytes.toByteArray();
    }

    /** Finds a Dropbox path under the root, ignoring case as Dropbox does. */
    private File resolve(String path) {
        File file = mRoot;
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            File match = null;
            for (File child : children(file)) {
                if (child.getName().equalsIgnoreCase(segment)) {
                    match = child;
                }
            }
            if (match == null) {
                return null;
            }
            file = match;
        }
        return file;
    }

    private static List<File> children(File dir) {
        List<File> result = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (!f.isHidden()) {
                    result.add(f);
                }
            }
        }
        return result;
    }

    private String displayPath(File file) {
        String path = mRoot.toURI().relativize(file.toURI()).getPath();
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return "/" + path;
    }

    private static String signature(File file) {
        return file.lastModified() + ":" + file.length();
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

    /**
     * True when the PLAINTEXT signature is the app secret and the token's secret, and the token is
     * the expected one (null: no token).
     */
    private static boolean signedBy(Map<String, String> auth, String token, String tokenSecret) {
        return tokenSecret != null && APP_KEY.equals(auth.get("oauth_consumer_key"))
                && (token == null ? !auth.containsKey("oauth_token") : token.equals(auth.get("oauth_token")))
                && (APP_SECRET + "&" + tokenSecret).equals(auth.get("oauth_signature"));
    }

    /** Reads `OAuth k="v", k2="v2"` into decoded pairs. */
    private static Map<String, String> parseAuthorization(String header) throws IOException {
        Map<String, String> result = new HashMap<>();
        if (header == null || !header.startsWith("OAuth ")) {
            return result;
        }
        for (String part : header.substring(6).split(",")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2) {
                result.put(kv[0], URLDecoder.decode(kv[1].replace("\"", ""), "UTF-8"));
            }
        }
        return result;
    }

    private String newSecret() {
        return Long.toHexString(mRandom.nextLong() & Long.MAX_VALUE);
    }

    /** Query parameters, plus the form body of a POST. */
    static Map<String, String> readParams(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), params);
        if ("POST".equals(ex.getRequestMethod())) {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            parseForm(body.toString("UTF-8"), params);
        }
        return params;
    }

    private static void parseForm(String form, Map<String, String> out) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            out.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length == 2 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
    }

    private static void sendJson(HttpExchange ex, JSONObject json) throws IOException {
        send(ex, 200, "application/json", json.toString().getBytes("UTF-8"));
    }

    private static void sendError(HttpExchange ex, int status, String message) throws IOException {
        send(ex, status, "application/json", ("{\"error\": " + JSONObject.quote(message) + "}").getBytes("UTF-8"));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
