package com.zenralia.ambient.common.api;

/**
 * Status codes shared by all Ambient APIs. APIs with their own codes extend this class and use
 * codes from 10000 up.
 */
public class CommonStatusCodes {

    /** The operation was successful. */
    public static final int SUCCESS = 0;
    /**
     * The Ambient service is missing or could not be reached. Same value as the "missing" result
     * of {@link com.zenralia.ambient.common.CyanogenAmbientUtil#isCyanogenAmbientAvailable}.
     */
    public static final int SERVICE_MISSING = 1;
    /** The operation failed inside the SDK. */
    public static final int INTERNAL_ERROR = 8;

    protected CommonStatusCodes() {
    }

    /**
     * Converts a status code into a meaningful string name for debugging.
     * @param statusCode is the status code to find a string name for.
     * @return the name of the status code.
     */
    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case SUCCESS:
                return "Success.";
            case SERVICE_MISSING:
                return "Cyanogen Ambient service is missing or unreachable.";
            case INTERNAL_ERROR:
                return "Internal error.";
            default:
                return "Unknown status code: " + statusCode;
        }
    }
}
