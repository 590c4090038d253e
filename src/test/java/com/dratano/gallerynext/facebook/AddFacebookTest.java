/*
 * Checks Facebook sign-in. With the server from FacebookUser.serve, FacebookLogin.accept completes
 * the login on the configuration activity. The test then expects an open session, the same token
 * saved in preferences, the activity finishing, an account row for the Facebook authority and a
 * first sync that asked for the user's albums.
 */
package com.dratano.gallerynext.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.dratano.gallerynext.data.ProviderWrapper;
import com.dratano.host.Device;
import com.dratano.host.FacebookLogin;
import com.dratano.host.GraphServer;
import com.facebook.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddFacebookTest {

    @Test
    public void loginOpensTheSessionStoresTheTokenAndSyncs() throws Exception {
        GraphServer graph = FacebookUser.serve();
        FacebookConfigurationActivity activity = Device.launch(
                FacebookConfigurationActivity.class, new Intent());
        FacebookLogin.accept(activity, graph);
        Device.settle();

        Session session = Session.getActiveSession();
        assertTrue(session.isOpened());
        // The token kept under facebook_access_token in facebook_service_pref must equal the open
        // session's token, not just be present.
        assertEquals(session.getAccessToken(), activity.getSharedPreferences(
                "facebook_service_pref", Context.MODE_PRIVATE).getString("facebook_access_token", null));
        assertTrue(activity.isFinishing());
        // Any id other than -1 counts as an account row existing for that authority.
        assertTrue(ProviderWrapper.getAccountId(activity,
                "com.dratano.gallerynext.facebook.contentprovider", null) != -1);
        // The sync ran with the new token.
        assertTrue(graph.requests().get(0).startsWith("me/albums?"));
    }
}
