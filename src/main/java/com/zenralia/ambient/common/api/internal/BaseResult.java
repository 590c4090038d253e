package com.zenralia.ambient.common.api.internal;

import com.zenralia.ambient.common.api.Result;

/**
 * Base class of the results that service calls deliver.
 */
public class BaseResult implements Result {

    public BaseResult() {
    }
}
