package com.zenralia.ambient.common.api;

import android.app.PendingIntent;

/**
 * An AmbientException subclass which can be manually resolved by the end-user.
 *
 */
public class UserRecoverableException extends AmbientException {

    private PendingIntent mRecoveryIntent;

    public PendingIntent getRecoveryIntent() {
        return mRecoveryIntent;
    }

    /**
     * Passes a null message and status code 0 to AmbientException.
     */
    protected UserRecoverableException() {
        super(null, 0);
    }
}
