// Stand-in for com.googlecode.flickrjandroid.oauth.OAuthInterface of flickrj-android: the three
// OAuth 1.0a steps against the host of the transport.
package com.googlecode.flickrjandroid.oauth;

import android.net.Uri;

import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.REST;
import com.googlecode.flickrjandroid.auth.Permission;
import com.googlecode.flickrjandroid.people.User;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Request token, authorisation page URL and access token.
 */
public class OAuthInterface {
    private static final String PATH_REQUEST_TOKEN = "/services/oauth/request_token";
    private static final String PATH_AUTHORIZE = "/services/oauth/authorize";
    private static final String PATH_ACCESS_TOKEN = "/services/oauth/access_token";

    private final String mApiKey;
    private final String mSharedSecret;
    private final REST mTransport;

    public OAuthInterface(String apiKey, String sharedSecret, REST transport) {
        mApiKey = apiKey;
        mSharedSecret = sharedSecret;
        mTransport = transport;
    }

    /**
     * Gets a request token; after approval, Flickr sends the browser to callbackUrl with
     * oauth_token and oauth_verifier.
     */
    public OAuthToken getRequestToken(String callbackUrl) throws IOException, FlickrException {
        Map<String, String> params = new HashMap<>();
        params.put("oauth_callback", callbackUrl);
        Uri reply = send(params, PATH_REQUEST_TOKEN, null);
        return new OAuthToken(reply.getQueryParameter("oauth_token"),
                reply.getQueryParameter("oauth_token_secret"));
    }

    /**
     * The page where the user approves the request token.
     */
    public URL buildAuthenticationUrl(Permission permission, OAuthToken oauthToken)
            throws MalformedURLException {
        return new URL(mTransport.getBaseUrl() + PATH_AUTHORIZE + "?oauth_token="
                + REST.encode(oauthToken.getOauthToken()) + "&perms=" + permission);
    }

    /**
     * Trades an approved request token and its verifier for an access token and the user.
     */
    public OAuth getAccessToken(String token, String tokenSecret, String oauthVerifier)
            throws IOException, FlickrException {
        Map<String, String> params = new HashMap<>();
        params.put("oauth_verifier", oauthVerifier);
        Uri reply = send(params, PATH_ACCESS_TOKEN, new OAuthToken(token, tokenSecret));

        User user = new User();
        user.setId(reply.getQueryParameter("user_nsid"));
        user.setUsername(reply.getQueryParameter("username"));
        OAuth oAuth = new OAuth();
        oAuth.setToken(new OAuthToken(reply.getQueryParameter("oauth_token"),
                reply.getQueryParameter("oauth_token_secret")));
        oAuth.setUser(user);
        return oAuth;
    }

    /**
     * Sends a signed GET and reads the "k=v&..." reply; one without oauth_token is an error.
     */
    private Uri send(Map<String, String> params, String path, OAuthToken token)
            throws IOException, FlickrException {
        String body = mTransport.sendSigned("GET", mTransport.getBaseUrl() + path, params,
                mApiKey, mSharedSecret, token);
        Uri reply = Uri.parse("?" + body);
        if (reply.getQueryParameter("oauth_token") == null) {
            throw new FlickrException("oauth", body);
        }
        return reply;
    }
}
