/*
 * Exposes only whether a pending result of type R was canceled.
 */
package com.zenralia.ambient.common.api;

public interface PendingResult<R extends Result> {

    boolean isCanceled();
}
