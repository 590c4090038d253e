package com.zenralia.ambient.common.api.internal;

import android.content.Context;
import android.content.res.Resources;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.zenralia.ambient.IAmbientClientService;
import com.zenralia.ambient.R;
import com.zenralia.ambient.common.ConnectionResult;
import com.zenralia.ambient.common.api.AmbientApiClient;
import com.zenralia.ambient.common.api.Api;
import com.zenralia.ambient.common.api.CommonStatusCodes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The client built by {@link AmbientApiClient.Builder}. It connects each of its Apis and reports
 * the outcome to its listeners: {@link ConnectionCallbacks#onConnected} once every Api is
 * connected, {@link OnConnectionFailedListener#onConnectionFailed} for each Api that is
 * unavailable, and {@link ConnectionCallbacks#onConnectionSuspended} when a connected Api loses its
 * service.
 */
public class AmbientApiClientImpl extends AmbientApiClient {

    private static final String TAG = "SDK.AmbientApiClient";

    /**
     * Cause passed to onConnectionSuspended when the service process went away.
     */
    private static final int CAUSE_SERVICE_DISCONNECTED = 1;

    private final Context mContext;
    private final Set<ApiWithOptions> mApis;
    private final Set<ConnectionCallbacks> mConnectionCallbacks;
    private final Set<OnConnectionFailedListener> mConnectionFailedListeners;
    private final Set<OnDisconnectionListener> mDisconnectionListeners =
            new HashSet<OnDisconnectionListener>();

    /**
     * Apis reported connected, unavailable, or connected and then disconnected. An Api is in at
     * most one of these sets.
     */
    private final Set<Api<?>> mConnectedApis = new HashSet<Api<?>>();
    private final Set<Api<?>> mUnavailableApis = new HashSet<Api<?>>();
    private final Set<Api<?>> mSuspendedApis = new HashSet<Api<?>>();
    private boolean mConnecting;

    /**
     * Issued by the host on the first call that reaches it, and dropped when its service
     * disconnects.
     */
    private IBinder mToken;

    public AmbientApiClientImpl(Context context, Set<ApiWithOptions> apis,
                                Set<ConnectionCallbacks> connectionCallbacks,
                                Set<OnConnectionFailedListener> connectionFailedListeners) {
        Context appContext = context.getApplicationContext();
        mContext = appContext != null ? appContext : context;
        mApis = new HashSet<ApiWithOptions>(apis);
        mConnectionCallbacks = new HashSet<ConnectionCallbacks>(connectionCallbacks);
        mConnectionFailedListeners =
                new HashSet<OnConnectionFailedListener>(connectionFailedListeners);
    }

    @Override
    public void connect() {
        synchronized (this) {
            if (mConnecting || isConnected() || mApis.isEmpty()) {
                return;
            }
            mConnecting = true;
            mUnavailableApis.clear();
        }
        // An Api may report back from inside its connect call.
        for (ApiWithOptions api : new ArrayList<ApiWithOptions>(mApis)) {
            api.connect(this);
        }
    }

    @Override
    public synchronized boolean isConnected() {
        return !mApis.isEmpty() && mConnectedApis.size() == mApis.size();
    }

    /**
     * True while connect() waits for an Api to report, and while a disconnected Api waits for its
     * service to come back.
     */
    @Override
    public synchronized boolean isConnecting() {
        return mConnecting || !mSuspendedApis.isEmpty();
    }

    @Override
    public Context getAppContext() {
        return mContext;
    }

    /**
     * @return the token the host issued to this client, or null before a call has reached the host
     */
    @Override
    public synchronized IBinder getToken() {
        return mToken;
    }

    /**
     * Asks the host for this client's token unless the client already holds one.
     */
    synchronized IBinder obtainToken(IAmbientClientService service) throws RemoteException {
        if (mToken == null) {
            mToken = service.createToken(getClientVersion(), mContext.getPackageName(), null, null);
        }
        return mToken;
    }

    /**
     * The SDK version sent with the token request, or 0 if the resource is not packaged.
     */
    private int getClientVersion() {
        try {
            return mContext.getResources().getInteger(R.integer.ambientsdk_version);
        } catch (Resources.NotFoundException e) {
            Log.w(TAG, "SDK version resource not found");
            return 0;
        }
    }

    @Override
    public synchronized void registerDisconnectionListener(OnDisconnectionListener listener) {
        mDisconnectionListeners.add(listener);
    }

    @Override
    public synchronized void unregisterDisconnectionListener(OnDisconnectionListener listener) {
        mDisconnectionListeners.remove(listener);
    }

    /**
     * A ServiceApi reports API_CONNECTED both when its bind is accepted and when the service
     * connects, so repeated reports are ignored.
     */
    @Override
    public void onApiConnectedOrUnavailable(Api<? extends Api.ApiOptions> api,
                                            ApiConnectionStatus status) {
        boolean nowConnected = false;
        boolean failed = false;
        synchronized (this) {
            if (!hasApi(api)) {
                return;
            }
            if (status == ApiConnectionStatus.API_CONNECTED) {
                mUnavailableApis.remove(api);
                mSuspendedApis.remove(api);
                if (mConnectedApis.add(api)) {
                    nowConnected = isConnected();
                }
            } else {
                mConnectedApis.remove(api);
                mSuspendedApis.remove(api);
                failed = mUnavailableApis.add(api);
            }
            if (mConnectedApis.size() + mUnavailableApis.size() == mApis.size()) {
                mConnecting = false;
            }
        }

        if (nowConnected) {
            for (ConnectionCallbacks callbacks : copyOf(mConnectionCallbacks)) {
                callbacks.onConnected(null);
            }
        }
        if (failed) {
            Log.w(TAG, "Api unavailable: " + api.getDescriptor());
            // Calls that were waiting for this Api run now and report the failure.
            ApiExecutor.INSTANCE.unavailable(api, this);
            ConnectionResult result = new ConnectionResult(CommonStatusCodes.SERVICE_MISSING, null);
            for (OnConnectionFailedListener listener : copyOf(mConnectionFailedListeners)) {
                listener.onConnectionFailed(result);
            }
        }
    }

    @Override
    public void onApiDisconnected(Api<? extends Api.ApiOptions> api) {
        synchronized (this) {
            if (!mConnectedApis.remove(api)) {
                return;
            }
            mSuspendedApis.add(api);
            // The token belonged to the service process that went away.
            mToken = null;
        }
        for (ConnectionCallbacks callbacks : copyOf(mConnectionCallbacks)) {
            callbacks.onConnectionSuspended(CAUSE_SERVICE_DISCONNECTED);
        }
    }

    private boolean hasApi(Api<?> api) {
        for (ApiWithOptions apiWithOptions : mApis) {
            if (apiWithOptions.getApi().equals(api)) {
                return true;
            }
        }
        return false;
    }

    private synchronized <T> List<T> copyOf(Set<T> set) {
        return new ArrayList<T>(set);
    }
}
