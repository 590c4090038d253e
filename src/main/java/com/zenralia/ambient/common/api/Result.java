package com.zenralia.ambient.common.api;

/**
 * A top level result type which is passed as a parameter to all Ambient callback apis.
 */
public interface Result {
}
