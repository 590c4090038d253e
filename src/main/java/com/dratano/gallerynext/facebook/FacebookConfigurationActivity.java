/*
 * Runs the Facebook login flow and, once a session opens, saves its access token, registers a sync
 * account and starts FacebookSyncService. onCreate picks or builds the active Session and opens it
 * for read with photo and video permissions. The SDK reports back through onActivityResult and
 * then through SessionStatusCallback. The token lives under facebook_access_token in the
 * facebook_service_pref preferences; startSyncService reads it as its sign-in test, and clearPrefs
 * wipes it.
 */
package com.dratano.gallerynext.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.dratano.gallerynext.util.GalleryUtils;
import com.facebook.Session;
import com.facebook.Session.OpenRequest;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;

import java.util.Arrays;

public class FacebookConfigurationActivity extends Activity {

    private static final String TAG = FacebookConfigurationActivity.class.getSimpleName();

    /**
     * One callback instance is shared by the session restore and by every open request, so all
     * login outcomes arrive in SessionStatusCallback.
     */
    private StatusCallback statusCallback = new SessionStatusCallback();

    /**
     * Starts the sync service only when a token is stored, so calling this before any login does
     * nothing.
     */
    public static void startSyncService(Context context) {
        SharedPreferences sp = context.getSharedPreferences(
                "facebook_service_pref", Activity.MODE_PRIVATE);
        String token = sp.getString("facebook_access_token", null);
        if (token != null) {
            Intent facebookIntent = new Intent(context, FacebookSyncService.class);
            context.startService(facebookIntent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session session = Session.getActiveSession();
        // With no active session, one is restored from the saved instance state if there is one,
        // and otherwise created fresh. A session with a cached token (CREATED_TOKEN_LOADED) is
        // opened straight away.
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(this, null,
                        statusCallback, savedInstanceState);
            }

            if (session == null) {
                session = new Session(this);
            }
            Session.setActiveSession(session);
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                OpenRequest openRequest = new OpenRequest(this);
                openRequest.setPermissions(Arrays.asList("user_photos", "user_videos"));
                session.openForRead(openRequest.setCallback(statusCallback));
            }
        }
        // A session whose login failed is replaced with a new one before the checks below.
        if(session.getState().equals(SessionState.CLOSED_LOGIN_FAILED)) {
            session = new Session(this);
            Session.setActiveSession(session);
        }
        // There are three outcomes. A session that is neither opened nor closed is opened for
        // read. A closed one is replaced and then opened. An already open session needs no login,
        // so the activity finishes.
        if (!session.isOpened() && !session.isClosed()) {
            OpenRequest openRequest = new OpenRequest(this);
            openRequest.setPermissions(Arrays.asList("user_photos", "user_videos"));
            session.openForRead(openRequest.setCallback(statusCallback));
        } else if(session.isClosed()) {
            session = new Session(this);
            Session.setActiveSession(session);
            OpenRequest openRequest = new OpenRequest(this);
            openRequest.setPermissions(Arrays.asList("user_photos", "user_videos"));
            session.openForRead(openRequest.setCallback(statusCallback));
        } else {
            finish();
        }
    }

    /**
     * Hands the login result back to the active session so it can finish opening and fire the
     * status callback. The activity then closes, whatever the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        finish();
    }

    /**
     * Acts only when the session is open: it stores the token, registers an account for the
     * Facebook content provider authority and starts the sync service. Other state changes are
     * ignored.
     */
    private class SessionStatusCallback implements StatusCallback {
        @Override
        public void call(Session session, SessionState sessionState, Exception e) {
            if(session.isOpened()){
                SharedPreferences sp = getSharedPreferences("facebook_service_pref", Activity.MODE_MULTI_PROCESS);
                sp.edit().putString("facebook_access_token", session.getAccessToken()).commit();
                GalleryUtils.addAccount(FacebookConfigurationActivity.this, "com.dratano.gallerynext.facebook.contentprovider");
                Intent facebookServiceIntent = new Intent(getBaseContext(), FacebookSyncService.class);
                startService(facebookServiceIntent);
            }
        }
    }

    /**
     * Clears the stored Facebook preferences and closes the active session,
     * clearing its token information.
     */
    public static void clearPrefs(Context context) {
        SharedPreferences sp = context.getSharedPreferences(
                "facebook_service_pref",
                Activity.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.apply();

        Session currentSession = Session.getActiveSession();
        if (currentSession != null) {
            currentSession.closeAndClearTokenInformation();
            currentSession.close();
        }
    }
}
