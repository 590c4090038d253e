package com.zenralia.ambient.common.api.internal;

import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

import com.zenralia.ambient.IAmbientClientService;
import com.zenralia.ambient.common.api.AmbientApiClient;
import com.zenralia.ambient.common.api.PendingResult;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One call of a client against a service backed Api. {@link ApiExecutor} runs it on its own
 * thread, after the service has connected or once it is known to be unavailable.
 *
 * @param <I> The interface type of the service
 * @param <R> The result type filled in by the call
 */
public abstract class BaseServiceCall<I extends IInterface, R extends BaseResult>
        implements PendingResult<R> {

    private static final String TAG = "SDK.BaseServiceCall";

    private final ServiceApi<I, ?> mApi;
    private final AmbientApiClient mClient;
    private final R mResult;
    private final CountDownLatch mDone = new CountDownLatch(1);
    private volatile boolean mCanceled;

    protected BaseServiceCall(ServiceApi<I, ?> api, AmbientApiClient client, R result) {
        mApi = api;
        mClient = client;
        mResult = result;
    }

    /**
     * The connected service, or null while it is not bound.
     */
    protected abstract I getInterface();

    /**
     * Does the work of the call and records its outcome in the result.
     *
     * @param remote the connected service, or null when it is not available
     * @param result the result handed back to the caller
     */
    protected abstract void execute(I remote, R result);

    ServiceApi<I, ?> getApi() {
        return mApi;
    }

    AmbientApiClient getClient() {
        return mClient;
    }

    /**
     * Called by ApiExecutor. Makes sure the client holds a token from the host before the call
     * runs; a host that fails to issue one counts as unavailable.
     */
    final void run() {
        try {
            if (mCanceled) {
                return;
            }
            I remote = getInterface();
            if (remote instanceof IAmbientClientService && mClient instanceof AmbientApiClientImpl) {
                try {
                    ((AmbientApiClientImpl) mClient).obtainToken((IAmbientClientService) remote);
                } catch (RemoteException e) {
                    Log.w(TAG, "Could not get a client token", e);
                    remote = null;
                }
            }
            execute(remote, mResult);
        } catch (RuntimeException e) {
            Log.e(TAG, "Service call failed", e);
        } finally {
            mDone.countDown();
        }
    }

    /**
     * Stops the call from running if it has not started yet.
     */
    public void cancel() {
        mCanceled = true;
    }

    @Override
    public boolean isCanceled() {
        return mCanceled;
    }

    /**
     * Waits for the call to finish.
     *
     * @return the result, or null if the call did not finish in time or was canceled
     */
    public R await(long timeout, TimeUnit unit) throws InterruptedException {
        if (!mDone.await(timeout, unit) || mCanceled) {
            return null;
        }
        return mResult;
    }
}
