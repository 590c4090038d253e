/*
 * Serves one sync adapter shared by the whole process. onCreate builds it once under the class
 * lock and onBind returns its binder. Each sync only starts ProviderHelper's provider syncs,
 * whatever account, extras or authority it carries, and leaves syncResult untouched.
 */
package com.dratano.gallerynext.sync;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import com.dratano.gallerynext.data.ProviderHelper;

/**
 * The sync adapter of com.dratano.gallerynext.provider. The daily periodic sync that
 * GalleryActivity registers runs here and starts the sync services of the signed-in sources.
 */
public class SyncService extends Service {
    /**
     * Static so every instance of the service shares one adapter, guarded by the class lock in
     * onCreate.
     */
    private static SyncAdapter sSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (SyncService.class) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new SyncAdapter(getApplicationContext());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }

    private static class SyncAdapter extends AbstractThreadedSyncAdapter {
        SyncAdapter(Context context) {
            // true is the autoInitialize flag, letting the framework initialize the authority
            // without a separate sync request.
            super(context, true);
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority,
                ContentProviderClient provider, SyncResult syncResult) {
            ProviderHelper.startProviderSyncs(getContext());
        }
    }
}
