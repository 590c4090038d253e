package com.zenralia.ambient.common.api;

/**
 * A type of {@link com.zenralia.ambient.common.api.Result} which represents the generic status
 * of a request. Typically this is used when there is no need for additional data to be returned
 * from the callback.
 */
public abstract class Status implements Result {
}
