// Stand-in for com.dropbox.client2.RESTUtility of the Dropbox Android SDK (API v1).
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.Session;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Builds Dropbox URLs and sends signed requests.
 */
public class RESTUtility {

    /**
     * E.g. ("https://api.dropbox.com", 1, "/metadata/dropbox/Camera Uploads", ["list", "true"])
     * gives "https://api.dropbox.com/1/metadata/dropbox/Camera%20Uploads?list=true". The host is a
     * base URL (scheme, host and port), as the session's server getters return it.
     */
    public static String buildURL(String host, int apiVersion, String target, String[] params) {
        if (!target.startsWith("/")) {
            target = "/" + target;
        }
        String url = host + encode("/" + apiVersion + target).replace("%2F", "/");
        String query = urlencode(params);
        if (query.length() > 0) {
            url += "?" + query;
        }
        return url;
    }

    /**
     * Sends a GET (params in the query) or a POST (params as a form body), signed by the session
     * when one is given, and returns the body of a 200 reply.
     */
    public static String execute(String method, String host, String path, int apiVersion,
            String[] params, Session session) throws DropboxException {
        boolean post = "POST".equals(method);
        String url = buildURL(host, apiVersion, path, post ? null : params);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            if (session != null) {
                HttpGet get = new HttpGet(url);
                session.sign(get);
                for (Header header : get.getHeaders("Authorization")) {
                    conn.setRequestProperty(header.getName(), header.getValue());
                }
            }
            if (post) {
                byte[] body = urlencode(params).getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            String reply = in == null ? "" : readAll(in);
            conn.disconnect();
            if (status != HttpURLConnection.HTTP_OK) {
                // Every status other than 200 gives a plain DropboxException carrying the reply
                // text, where the SDK throws its subclass DropboxServerException.
                throw new DropboxException("HTTP " + status + " for " + path + ": " + reply);
            }
            return reply;
        } catch (IOException e) {
            // Network failures also surface as a plain DropboxException here, not as the SDK's
            // DropboxIOException.
            throw new DropboxException("Request failed: " + path, e);
        }
    }

    private static String urlencode(String[] params) {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i + 1] == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(encode(params[i])).append('=').append(encode(params[i + 1]));
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A")
                    .replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
