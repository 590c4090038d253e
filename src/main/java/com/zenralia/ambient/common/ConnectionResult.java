/*
 * Pairs a connection status code with a resolution PendingIntent, both fixed at construction;
 * toString renders the code as text through CommonStatusCodes.getStatusCodeString.
 */
package com.zenralia.ambient.common;

import android.app.PendingIntent;

import com.zenralia.ambient.common.api.CommonStatusCodes;

/**
 * Represents the result of connecting to an Ambient service
 *
 */
public class ConnectionResult {
    private final int mStatusCode;
    private final PendingIntent mResolution;

    public ConnectionResult(int statusCode, PendingIntent resolution) {
        mStatusCode = statusCode;
        mResolution = resolution;
    }

    @Override
    public String toString() {
        return CommonStatusCodes.getStatusCodeString(mStatusCode);
    }
}
