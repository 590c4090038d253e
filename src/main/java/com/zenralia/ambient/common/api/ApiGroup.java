/*
 * Bundles several APIs under one Api so the client builder can expand it into its children; the
 * group itself cannot be connected, and its descriptor is the union of its children's descriptors.
 */
package com.zenralia.ambient.common.api;

import java.util.HashSet;
import java.util.Set;

/**
 * An Api made up of a group of Cyanogen Ambient APIs.
 *
 */
public class ApiGroup extends Api<Api.ApiOptions.NoOptions> {

    private Set<AmbientApiClient.ApiWithOptions<ApiOptions.NoOptions>> mChildren =
            new HashSet<AmbientApiClient.ApiWithOptions<ApiOptions.NoOptions>>();

    /**
     * Returns the set itself, so callers adding to it change the group's membership.
     */
    public Set<AmbientApiClient.ApiWithOptions<ApiOptions.NoOptions>> getChildren() {
        return mChildren;
    }

    @Override
    public final void connect(AmbientApiClient apiClient, ApiOptions.NoOptions options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<String> getDescriptor() {
        HashSet<String> types = new HashSet<String>();
        for (AmbientApiClient.ApiWithOptions awo : mChildren) {
            types.addAll(awo.getApi().getDescriptor());
        }
        return types;
    }
}
