package com.zenralia.ambient.common.api;

import java.util.Set;

/**
 * Base type for all Cyanogen Ambient APIs.
 *
 */
public abstract class Api<O extends Api.ApiOptions> {

    /**
     * Marker type for per-Api connect options. NoOptions is used by APIs that take none.
     */
    public static interface ApiOptions {

        public final class NoOptions implements ApiOptions {
        }
    }

    /**
     * Connects the given client to this Api.
     *
     * @param apiClient the client to connect
     * @param options the options for this Api
     */
    public abstract void connect(AmbientApiClient apiClient, O options);

    /**
     * Descriptor strings for this Api. ApiGroup returns the union of its children's descriptors.
     */
    public abstract Set<String> getDescriptor();
}
