package com.zenralia.ambient.internal;

/**
 * Argument checks shared by the SDK classes.
 */
public final class Checks {

    private Checks() {
    }

    /**
     * Returns the reference unchanged, or throws NullPointerException when it is null.
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
