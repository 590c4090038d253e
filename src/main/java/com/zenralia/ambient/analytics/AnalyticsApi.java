package com.zenralia.ambient.analytics;

import com.zenralia.ambient.common.api.AmbientApiClient;
import com.zenralia.ambient.common.api.CommonStatusCodes;
import com.zenralia.ambient.common.api.PendingResult;
import com.zenralia.ambient.common.api.Result;

/**
 * AnalyticsApi is a wrapper class for all analytics API calls.
 */
public interface AnalyticsApi {

    /**
     * Options to be passed to the client when creating it.
     */
    public static class Options implements HasOptions {

        /**
         * Constructs a new object used to create an instance of AnalyticsApi.Options.
         *
         * @param packageName - The name of the package that the events are coming from.
         */
        public Options(String packageName) {
            // The package name is stored as given; nothing here checks it for null or empty.
            pkg = packageName;
        }

        public final String pkg;
    }

    /**
     * Sends an event to the analytics pipeline.
     *
     * @param apiClient - ApiClient built from the Services.
     * @param event - The event to be delivered to the analytics servers.
     * @return A {@link com.zenralia.ambient.common.api.PendingResult} of type {@link com.zenralia.ambient.common.api.Result}.
     */
    PendingResult<Result> sendEvent(AmbientApiClient apiClient, Event event);

    /**
     * Class of status codes specific to AnalyticsApi results.
     */
    public static final class StatusCodes extends CommonStatusCodes {

        /**
         * Private so the class is never instantiated; it only holds the static lookup below.
         */
        private StatusCodes() {
        }

        /**
         * Converts a status code into a meaningful string name for debugging.
         * @param statusCode is the status code to find a string name for.
         * @return the name of the status code.
         */
        public static String getStatusCodeString(int statusCode) {
            // Only codes 10000 to 10005 are specific to analytics. Every other code falls through
            // to the common table, so a new analytics code needs its own case here.
            switch (statusCode) {
                case 10000:
                    return "Analytics collection disabled by system settings.";
                case 10001:
                    return "API token specified in manifest invalid or missing.";
                case 10002:
                    return "Quota for stored analytics exceeded.";
                case 10003:
                    return "Calling parameters are invalid. Make sure they are not null.";
                case 10004:
                    return "Event category or action is malformed.";
                case 10005:
                    return "Event priority is invalid, or application has no permission for it.";
                default:
                    return CommonStatusCodes.getStatusCodeString(statusCode);
            }
        }
    }
}
