package com.zenralia.ambient.common.api;

/**
 * Base exception type which represents all generated exceptions by Cyanogen Ambient APIs
 *
 */
public class AmbientException extends Exception {
    /**
     * Set once at construction. UserRecoverableException passes 0 here.
     */
    private final int mStatusCode;

    public AmbientException(String message, int statusCode) {
        super(message);
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
