package com.dratano.gallerynext.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts when a provider changes state.  Used for updating the drawer
 * when a provider's progress changes.
 */
public class ProviderStateChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Without a "provider" extra, null is passed on as the type. A missing "state" extra
        // counts as not running.
        DataSourceType type = (DataSourceType) intent.getSerializableExtra("provider");
        boolean running = intent.getBooleanExtra("state", false);
        ProviderHelper.notifyProvider(type, running);
    }
}
