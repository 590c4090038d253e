package com.zenralia.ambient.common.api.internal;

import com.zenralia.ambient.common.api.Api;
import com.zenralia.ambient.common.api.PendingResult;

/**
 * An Api whose calls run in the background. Each call is handed to {@link ApiExecutor}, which runs
 * it once the Api is connected, and the caller gets the call back as its pending result.
 *
 * @param <O> The options type of the Api
 */
public abstract class AbstractAsynchronousApi<O extends Api.ApiOptions> extends Api<O> {

    /**
     * Runs or queues the call.
     *
     * @return the call itself, which completes when the call has run
     */
    protected final <R extends BaseResult> PendingResult<R> enqueue(BaseServiceCall<?, R> call) {
        ApiExecutor.INSTANCE.execute(call);
        return call;
    }
}
