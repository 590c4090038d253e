/*
 * Stand-in for Facebook's login dialog (https://m.facebook.com/dialog/oauth), the page that the
 * SDK's LoginActivity shows in a web view when no Facebook app is installed. It runs the
 * LoginActivity that the app started, reads the dialog address the SDK loaded into the web view,
 * lets the Graph stand-in answer it as the page does once the user accepts (a redirect carrying a
 * token), and hands the LoginActivity's result back to the activity that asked for it.
 */
package com.dratano.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

public final class FacebookLogin {
    private FacebookLogin() {
    }

    /** The user logs in on the dialog that caller's login request opened. */
    public static void accept(Activity caller, GraphServer graph) {
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        ActivityController<LoginActivity> login =
                Robolectric.buildActivity(LoginActivity.class, request.intent);
        shadowOf(login.get()).setCallingPackage(caller.getPackageName());
        login.setup();
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        ShadowWebView shadow = shadowOf(page);
        shadow.getWebViewClient().shouldOverrideUrlLoading(page,
                graph.login(shadow.getLastLoadedUrl()));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity result = shadowOf(login.get());
        shadowOf(caller).receiveResult(request.intent, result.getResultCode(),
                result.getResultIntent());
    }

    private static WebView findWebView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
