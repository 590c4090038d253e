package com.zenralia.ambient.analytics;

import com.zenralia.ambient.common.api.Api;

/**
 * Options that an analytics client may pass when connecting.
 */
public interface HasOptions extends Api.ApiOptions {
}
