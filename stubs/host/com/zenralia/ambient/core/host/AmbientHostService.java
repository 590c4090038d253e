// Stand-in for the client service of the Ambient host (com.zenralia.ambient.core), bound by the
// SDK's ServiceApi (AnalyticsApiImpl) and spoken to through IAmbientClientService.
package com.zenralia.ambient.core.host;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.zenralia.ambient.IAmbientClientService;

import java.util.HashMap;
import java.util.Map;

/**
 * Issues client tokens: each createToken call returns a fresh Binder, remembered with the
 * package that asked for it until destroyToken names both again.
 */
public class AmbientHostService extends Service {

    private static final String TAG = "AmbientHostService";

    private final Map<IBinder, String> mTokens = new HashMap<>();

    private final IAmbientClientService.Stub mBinder = new IAmbientClientService.Stub() {
        @Override
        public IBinder createToken(int clientVersion, String packageName, String[] whitelist,
                IBinder premade) {
            IBinder token = new Binder();
            synchronized (mTokens) {
                mTokens.put(token, packageName);
            }
            Log.i(TAG, "Token for " + packageName + " (client version " + clientVersion + ")");
            return token;
        }

        @Override
        public void destroyToken(String packageName, IBinder token) {
            synchronized (mTokens) {
                if (packageName != null && packageName.equals(mTokens.get(token))) {
                    mTokens.remove(token);
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * True if the token was issued to the package and not destroyed since.
     */
    public boolean isTokenValid(String packageName, IBinder token) {
        synchronized (mTokens) {
            return packageName != null && packageName.equals(mTokens.get(token));
        }
    }

    /**
     * Number of live tokens issued to the package.
     */
    public int getTokenCount(String packageName) {
        int count = 0;
        synchronized (mTokens) {
            for (String owner : mTokens.values()) {
                if (owner.equals(packageName)) {
                    count++;
                }
            }
        }
        return count;
    }
}
