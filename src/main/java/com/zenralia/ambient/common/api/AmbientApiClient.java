package com.zenralia.ambient.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;

import com.zenralia.ambient.common.ConnectionResult;
import com.zenralia.ambient.common.api.internal.AmbientApiClientImpl;

import java.util.HashSet;
import java.util.Set;

/**
 * The main entry point for Cyanogen Ambient APIs. Use the {@link Builder} to define the API client
 * and it's settings. You should call {@link #connect()} as soon as possible.
 *
 * If it possible that the connection to an API can't be successfully established. Make sure you
 * register a connection failed listener to handle such scenarios.
 *
 * Convenience methods are available if you want to listen for only your required APIs. See the
 * {@link Builder#Builder(android.content.Context, ConnectionCallbacks, OnConnectionFailedListener)}
 * constructor.
 */
public abstract class AmbientApiClient {

    /**
     * Protected, so instances come only from Builder or from subclasses.
     */
    protected AmbientApiClient() {}

    /**
     * Starts an asynchronous process to connect to the Ambient APIs you have registered for. The caller should
     * implement the {@link com.zenralia.ambient.common.api.AmbientApiClient.ConnectionCallbacks} and
     * {@link com.zenralia.ambient.common.api.AmbientApiClient.OnConnectionFailedListener} interfaces in order
     * to be notified about the connection.
     *
     * {@link com.zenralia.ambient.common.CyanogenAmbientUtil#isCyanogenAmbientAvailable(android.content.Context)}
     * can be used to check for a valid installation of the Cyanogen Ambient Framework on the users device.
     */
    public abstract void connect();

    public abstract boolean isConnected();

    public abstract boolean isConnecting();

    public abstract Context getAppContext();

    public abstract IBinder getToken();

    public abstract void unregisterDisconnectionListener(OnDisconnectionListener listener);

    public abstract void registerDisconnectionListener(OnDisconnectionListener listener);

    /**
     * Each Api calls this once its connect attempt ends, reporting either connected or
     * unavailable.
     */
    public abstract void onApiConnectedOrUnavailable(Api<? extends Api.ApiOptions> api, ApiConnectionStatus status);

    public abstract void onApiDisconnected(Api<? extends Api.ApiOptions> api);

    public interface ConnectionCallbacks {

        /**
         * Called when an Ambient API has successfully been connected to the client. The
         * caller can call Ambient API method once this method has been received.
         *
         * @param connectionHint - done for forward compatibility
         */
        void onConnected(Bundle connectionHint);

        /**
         *
         * @param cause Specifies why the connection was lost.
         */
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        /**
         * Called when an Ambient API has failed, or the attempt to connect to it has failed.
         *
         * @param connectionResult contains the reason for the failure as well as any resolutions, if available
         */
        void onConnectionFailed(ConnectionResult connectionResult);
    }

    public interface OnDisconnectionListener {
    }

    /**
     * A builder class for creating a client instance which connects with the Ambient APIs upon connection.
     */
    public static final class Builder {
        private final Context mContext;
        /**
         * Because ApiWithOptions equality uses only the Api, adding the same Api twice keeps the
         * first entry and its options.
         */
        private final Set<ApiWithOptions> mApis;
        private final Set<ConnectionCallbacks> mConnectionCallbacks;
        private final Set<OnConnectionFailedListener> mConnectionFailedListeners;

        public Builder(Context context) {
            this(context, null, null);
        }

        public Builder(Context context, ConnectionCallbacks connectionCallbacks,
                       OnConnectionFailedListener onConnectionFailedListener) {
            mContext = context;
            mApis = new HashSet<ApiWithOptions>();
            mConnectionCallbacks = new HashSet<ConnectionCallbacks>();
            mConnectionFailedListeners = new HashSet<OnConnectionFailedListener>();

            // Null arguments are skipped, so the one-argument constructor starts with empty
            // listener sets.
            if (connectionCallbacks != null)
                mConnectionCallbacks.add(connectionCallbacks);

            if (onConnectionFailedListener != null)
                mConnectionFailedListeners.add(onConnectionFailedListener);
        }

        /**
         * Add a new API which the client should attempt to connect to. Typically
         * each API provides a way to populate the parameter.
         *
         * @param api Valid Ambient API instance that you want to connect with
         */
        public <O extends Api.ApiOptions> Builder addApi(Api<O> api) {
            // A group is flattened into its children, since ApiGroup.connect always throws. A
            // plain Api is stored with null options.
            if (!(api instanceof ApiGroup))
                mApis.add(new ApiWithOptions(api, null));
            else
                mApis.addAll(((ApiGroup)api).getChildren());
            return this;
        }

        /**
         * Build the AmbientApiClient and return it to the caller. The APIs are not connected
         * until you call connect().
         */
        public AmbientApiClient build() {
            return new AmbientApiClientImpl(mContext, mApis, mConnectionCallbacks, mConnectionFailedListeners);
        }
    }

    /**
     * Pairs an Api with the options given to its connect call. Identity depends on the Api alone.
     */
    public static final class ApiWithOptions<O extends Api.ApiOptions> {

        private final Api<O> mApi;
        private final O mOptions;

        public ApiWithOptions(Api<O> api, O options) {
            if (api == null)
                throw new IllegalArgumentException("api cannot be null");
            mApi = api;
            mOptions = options;
        }

        /**
         * Options may be null, which addApi passes for every non-group Api.
         */
        public void connect(AmbientApiClient client) {
            mApi.connect(client, mOptions);
        }

        public Api<? extends Api.ApiOptions> getApi() {
            return mApi;
        }
        
        /**
         * Options take no part in equality, which keeps this consistent with hashCode.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            ApiWithOptions that = (ApiWithOptions) o;

            if (!mApi.equals(that.mApi))
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            return mApi.hashCode();
        }
    }

    /**
     * Outcome passed to onApiConnectedOrUnavailable.
     */
    public enum ApiConnectionStatus {
        API_CONNECTED, API_UNAVAILABLE
    }
}
