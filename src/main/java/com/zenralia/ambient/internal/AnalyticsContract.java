package com.zenralia.ambient.internal;

import android.net.Uri;

/**
 * URIs and columns of the analytics provider that each app bundles
 * ({@link com.zenralia.ambient.analytics.provider.AnalyticsProvider}). The authority is derived from
 * the app's package name, so it is the package name followed by {@link #AUTHORITY_SUFFIX}; the
 * manifest must declare the provider with that authority.
 */
public final class AnalyticsContract {

    public static final String AUTHORITY_SUFFIX = ".ambient.analytics";

    private AnalyticsContract() {
    }

    private static Uri uri(String packageName, String path) {
        return new Uri.Builder()
                .scheme("content")
                .authority(packageName + AUTHORITY_SUFFIX)
                .appendPath(path)
                .build();
    }

    /**
     * One row per event.
     */
    public static final class AnalyticsEventContract {
        public static final String CATEGORY = "event_category";
        public static final String ACTION = "event_action";
        public static final String TIME = "event_time";

        private AnalyticsEventContract() {
        }

        public static Uri eventsUri(String packageName) {
            return uri(packageName, "events");
        }
    }

    /**
     * The client ids of the app.
     */
    public static final class AnalyticsIdContract {
        public static final String CLIENT_ID = "client_id";

        private AnalyticsIdContract() {
        }

        public static Uri idUri(String packageName) {
            return uri(packageName, "ids");
        }
    }

    /**
     * One row per custom field of an event. A field holds either a text or a numeric value.
     */
    public static final class AnalyticsCustomFieldContract {
        /** The _id of the event the field belongs to. */
        public static final String EVENT_ID = "event_identifier";
        public static final String LABEL = "event_label";
        public static final String VALUE_TEXT = "event_value_text";
        public static final String VALUE_FLOAT = "event_value_float";

        private AnalyticsCustomFieldContract() {
        }

        public static Uri customFieldsUri(String packageName) {
            return uri(packageName, "custom_fields");
        }
    }
}
