package com.zenralia.ambient.common.api.internal;

import com.zenralia.ambient.common.api.AmbientApiClient;
import com.zenralia.ambient.common.api.Api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs service calls on one background thread. A call for an Api whose service is not connected
 * yet waits here while its client is connecting or connected, and runs when the service connects
 * or when the client learns that the service is unavailable.
 */
public enum ApiExecutor {
    INSTANCE;

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "AmbientApiExecutor");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Set<Api<?>> mConnected = new HashSet<Api<?>>();
    private final Map<Api<?>, List<BaseServiceCall<?, ?>>> mPending =
            new HashMap<Api<?>, List<BaseServiceCall<?, ?>>>();

    /**
     * The service of the Api has connected: its waiting calls run now.
     */
    synchronized void connected(ServiceApi<?, ?> api) {
        mConnected.add(api);
        List<BaseServiceCall<?, ?>> calls = mPending.remove(api);
        if (calls != null) {
            for (BaseServiceCall<?, ?> call : calls) {
                submit(call);
            }
        }
    }

    /**
     * The service of the Api has gone: new calls wait for it to come back.
     */
    synchronized void disconnected(ServiceApi<?, ?> api) {
        mConnected.remove(api);
    }

    /**
     * The client could not reach the service of the Api: its waiting calls run now, without a
     * service, and report the failure.
     */
    synchronized void unavailable(Api<?> api, AmbientApiClient client) {
        List<BaseServiceCall<?, ?>> calls = mPending.get(api);
        if (calls == null) {
            return;
        }
        for (Iterator<BaseServiceCall<?, ?>> it = calls.iterator(); it.hasNext(); ) {
            BaseServiceCall<?, ?> call = it.next();
            if (call.getClient() == client) {
                it.remove();
                submit(call);
            }
        }
        if (calls.isEmpty()) {
            mPending.remove(api);
        }
    }

    /**
     * Runs the call now if its service is connected or its client is not waiting for one, and
     * otherwise keeps it until the service connects.
     */
    synchronized void execute(BaseServiceCall<?, ?> call) {
        Api<?> api = call.getApi();
        AmbientApiClient client = call.getClient();
        boolean waiting = client != null && (client.isConnected() || client.isConnecting());
        if (mConnected.contains(api) || !waiting) {
            submit(call);
            return;
        }
        List<BaseServiceCall<?, ?>> calls = mPending.get(api);
        if (calls == null) {
            calls = new ArrayList<BaseServiceCall<?, ?>>();
            mPending.put(api, calls);
        }
        calls.add(call);
    }

    private void submit(final BaseServiceCall<?, ?> call) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                call.run();
            }
        });
    }
}
