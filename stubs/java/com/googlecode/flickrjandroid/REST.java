// Stand-in for com.googlecode.flickrjandroid.REST of flickrj-android. The host is the system
// property "gallerynext.flickr.url" (a base URL, default "https://api.flickr.com"); it serves both
// the REST methods and the OAuth endpoints.
package com.googlecode.flickrjandroid;

import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

/**
 * Sends requests signed with OAuth 1.0a (HMAC-SHA1) and reads the replies.
 */
public class REST {
    public static final String PATH = "/services/rest/";

    private static final SecureRandom sRandom = new SecureRandom();

    private final String mBaseUrl;

    public REST() {
        mBaseUrl = System.getProperty("gallerynext.flickr.url", "https://api.flickr.com");
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    /**
     * Calls a REST method with the token of this thread's {@link RequestContext} and returns the
     * JSON reply.
     *
     * @throws FlickrException when the reply's "stat" is not "ok"
     */
    public JSONObject callMethod(String method, Map<String, String> params, boolean post,
            String apiKey, String sharedSecret) throws IOException, FlickrException, JSONException {
        Map<String, String> all = new TreeMap<>(params);
        all.put("method", method);
        all.put("format", "json");
        all.put("nojsoncallback", "1");
        OAuth oAuth = RequestContext.getRequestContext().getOAuth();
        String reply = sendSigned(post ? "POST" : "GET", mBaseUrl + PATH, all, apiKey,
                sharedSecret, oAuth == null ? null : oAuth.getToken());
        JSONObject json = new JSONObject(reply);
        if (!"ok".equals(json.optString("stat"))) {
            throw new FlickrException(json.optString("code"), json.optString("message"));
        }
        return json;
    }

    /**
     * Adds the oauth_* parameters and the signature, sends them in the query (GET) or as a form
     * body (POST), and returns the body of a 200 reply.
     */
    public String sendSigned(String httpMethod, String url, Map<String, String> params,
            String consumerKey, String consumerSecret, OAuthToken token) throws IOException {
        Map<String, String> all = new TreeMap<>(params);
        all.put("oauth_consumer_key", consumerKey);
        all.put("oauth_nonce", Long.toHexString(sRandom.nextLong()));
        all.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        all.put("oauth_signature_method", "HMAC-SHA1");
        all.put("oauth_version", "1.0");
        if (token != null) {
            all.put("oauth_token", token.getOauthToken());
        }
        String query = formEncode(all);
        String baseString = httpMethod + "&" + encode(url) + "&" + encode(query);
        String signingKey = encode(consumerSecret) + "&"
                + encode(token == null ? "" : token.getOauthTokenSecret());
        query += "&oauth_signature=" + encode(hmacSha1(signingKey, baseString));

        boolean post = "POST".equals(httpMethod);
        HttpURLConnection conn = (HttpURLConnection) new URL(post ? url : url + "?" + query)
                .openConnection();
        try {
            conn.setRequestMethod(httpMethod);
            if (post) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(query.getBytes("UTF-8"));
                out.close();
            }
            int status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            String reply = in == null ? "" : readAll(in);
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " from " + url + ": " + reply);
            }
            return reply;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Percent-encoding as OAuth wants it (RFC 3986 unreserved characters stay as they are).
     */
    public static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A")
                    .replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * "k=v&k2=v2" of sorted, encoded parameters.
     */
    private static String formEncode(Map<String, String> sorted) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        return sb.toString();
    }

    private static String hmacSha1(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            return Base64.encodeToString(mac.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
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
