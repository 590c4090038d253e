package com.dratano.gallerynext.util;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.zenralia.ambient.analytics.AnalyticsServices;
import com.zenralia.ambient.analytics.Event;
import com.zenralia.ambient.camera.Effect;
import com.zenralia.ambient.common.ConnectionResult;
import com.zenralia.ambient.common.api.AmbientApiClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the app's analytics events and sends them through the Ambient analytics API.
 * GalleryApp calls {@link #init(Context)} once at start-up; events sent before that are dropped.
 */
public class MetricsHelper {
    private static final String TAG = MetricsHelper.class.getSimpleName();

    private static final String CATEGORY_SHARE = "share";
    private static final String ACTION_VIDEO = "video";
    private static final String FIELD_TITLE = "title";
    private static final String FIELD_EFFECT = "effect";
    private static final String FIELD_EFFECT_ID = "effect_id";

    private static Context sAppContext;
    private static AmbientApiClient sClient;
    /** Events waiting for the client to connect. */
    private static final List<Event> sPending = new ArrayList<>();

    private MetricsHelper() {
    }

    /**
     * Keeps the application context used to connect to the analytics service. Called from
     * GalleryApp.onCreate.
     */
    public static synchronized void init(Context context) {
        sAppContext = context.getApplicationContext();
    }

    /**
     * An event for one shared video, with the video title and, when the video was made with an
     * effect, the effect's name resource and id.
     */
    public static Event buildVideoShareEvent(String title, Effect effect) {
        Event.Builder builder = new Event.Builder(CATEGORY_SHARE, ACTION_VIDEO)
                .addField(FIELD_TITLE, title);
        if (effect != null) {
            builder.addField(FIELD_EFFECT, effect.getNameResourceString())
                    .addField(FIELD_EFFECT_ID, effect.getUniqueId());
        }
        return builder.build();
    }

    /**
     * Sends the events, connecting to the analytics service first if needed. Failures are logged.
     */
    public static synchronized void sendEvents(List<Event> events) {
        if (events == null || events.isEmpty()) {
            return;
        }
        if (sAppContext == null) {
            Log.w(TAG, "Not initialized, dropping " + events.size() + " events");
            return;
        }
        sPending.addAll(events);
        try {
            if (sClient == null) {
                sClient = new AmbientApiClient.Builder(sAppContext, sCallbacks, sFailedListener)
                        .addApi(AnalyticsServices.API)
                        .build();
            }
            if (sClient.isConnected()) {
                flush();
            } else if (!sClient.isConnecting()) {
                sClient.connect();
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not send analytics events", e);
            sPending.clear();
            sClient = null;
        }
    }

    /**
     * Sends the pending events over the connected client.
     */
    private static void flush() {
        for (Event event : sPending) {
            try {
                AnalyticsServices.AnalyticsApi.sendEvent(sClient, event);
            } catch (RuntimeException e) {
                Log.w(TAG, "Could not send " + event, e);
            }
        }
        sPending.clear();
    }

    private static final AmbientApiClient.ConnectionCallbacks sCallbacks =
            new AmbientApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle connectionHint) {
                    synchronized (MetricsHelper.class) {
                        if (sClient != null) {
                            flush();
                        }
                    }
                }

                @Override
                public void onConnectionSuspended(int cause) {
                    Log.i(TAG, "Analytics connection suspended: " + cause);
                }
            };

    private static final AmbientApiClient.OnConnectionFailedListener sFailedListener =
            new AmbientApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult result) {
                    synchronized (MetricsHelper.class) {
                        Log.w(TAG, "Analytics unavailable, dropping " + sPending.size()
                                + " events: " + result);
                        sPending.clear();
                        // A new client is built on the next send.
                        sClient = null;
                    }
                }
            };
}
