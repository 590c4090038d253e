package com.zenralia.ambient.common;

/**
 * Settings shared by the SDK classes.
 */
public final class Util {

    /**
     * Enables the SDK's debug logging.
     */
    public static final boolean DEBUGLOG = false;

    private Util() {
    }
}
