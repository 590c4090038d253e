package com.zenralia.ambient.analytics;

import com.zenralia.ambient.analytics.internal.AnalyticsApiImpl;
import com.zenralia.ambient.common.api.Api;

/**
 * This class is used to retrieve an instance of the root class for all Analytics API calls.
 * <p>
 * The AnalyticsApi object is the main entry point for sending events to the analytics pipeline.
 * Events are created with {@link com.zenralia.ambient.analytics.Event.Builder} and sent with
 * {@link com.zenralia.ambient.analytics.AnalyticsApi#sendEvent(AmbientApiClient, Event)}.
 */
public final class AnalyticsServices {

    /**
     * A single instance backs both public fields, so AnalyticsApi and API always refer to the same
     * object.
     */
    private static final AnalyticsApiImpl impl = new AnalyticsApiImpl();
    public static final AnalyticsApi AnalyticsApi = impl;
    public static final Api<AnalyticsApi.Options> API = impl;

    private AnalyticsServices() {
    }
}
