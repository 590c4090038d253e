package com.zenralia.ambient.common.api.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;

import com.zenralia.ambient.common.Util;
import com.zenralia.ambient.common.api.AmbientApiClient;
import com.zenralia.ambient.common.api.Api;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implementations using a background service use this base class.
 *
 *
 * @param <I> The interface type returned when connecting to the service
 */
public abstract class ServiceApi<I extends IInterface, O extends Api.ApiOptions> extends AbstractAsynchronousApi<O> {

    private static final String TAG = "SDK.ServiceApi-Base";

    /**
     * Set when the service connects and cleared after disconnect. Null until the first connection.
     */
    private I mRemote;
    private final AtomicBoolean mServiceIsBound = new AtomicBoolean(false);

    /**
     * Every client that has called connect, less those whose bind failed. All of them receive
     * connect and disconnect notifications.
     */
    private final HashSet<AmbientApiClient> mClients = new HashSet<AmbientApiClient>();

    protected abstract I getInterface(IBinder binder);
    protected abstract Intent getServiceIntent();

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Assigned before ApiExecutor and clients are notified, so they already see the new
            // interface.
            mRemote = getInterface(service);

            // let the ApiExecutor know that this service is connected
            ApiExecutor.INSTANCE.connected(ServiceApi.this);

            for (AmbientApiClient client : mClients) {
                client.onApiConnectedOrUnavailable(ServiceApi.this, AmbientApiClient.ApiConnectionStatus.API_CONNECTED);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clients and ApiExecutor are told before mRemote is cleared.
            for (AmbientApiClient client : mClients) {
                client.onApiDisconnected(ServiceApi.this);
            }

            // let the ApiExecutor know that this service is disconnected
            ApiExecutor.INSTANCE.disconnected(ServiceApi.this);

            mRemote = null;
        }
    };

    @Override
    public void connect(AmbientApiClient apiClient, O options) {
        // A client binds unless an earlier bind succeeded. Later clients, including one connecting
        // a second time, are then reported connected without binding again.
        boolean firstBind = !mServiceIsBound.get();
        mClients.add(apiClient);

        // bind to the service
        Intent serviceIntent = getServiceIntent();
        if (!firstBind) {
            if (Util.DEBUGLOG)
                Log.d(TAG, "Already bound to service." + serviceIntent.toString());

            apiClient.onApiConnectedOrUnavailable(this, AmbientApiClient.ApiConnectionStatus.API_CONNECTED);
        }
        else {
            // must have BIND_AUTO_CREATE supplied
            mServiceIsBound.set(apiClient.getAppContext().bindService(serviceIntent, mServiceConnection,
                    Context.BIND_AUTO_CREATE));

            // At this point API_CONNECTED only means bindService accepted the request.
            // onServiceConnected runs later and reports API_CONNECTED again to every client in
            // mClients.
            if (mServiceIsBound.get()) {
                if (Util.DEBUGLOG)
                    Log.d(TAG, "Successfully bound to service: " + serviceIntent.toString());

                apiClient.onApiConnectedOrUnavailable(this, AmbientApiClient.ApiConnectionStatus.API_CONNECTED);
            }
            else {
                Log.w(TAG, "Failed to bind to service: " + serviceIntent.toString());
                mClients.remove(apiClient);
                apiClient.onApiConnectedOrUnavailable(this, AmbientApiClient.ApiConnectionStatus.API_UNAVAILABLE);
            }
        }
    }

    /**
     * getInterface returns mRemote, which is null before the first connection and after a
     * disconnect.
     */
    public abstract class ServiceCall<R extends BaseResult> extends BaseServiceCall<I, R> {

        protected ServiceCall(AmbientApiClient client, R result) {
            super(ServiceApi.this, client, result);
        }

        @Override
        protected I getInterface() { return mRemote; }
    }
}
