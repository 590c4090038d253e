/*
 * Checks that launching the app registers a single account of the gallery's own type for automatic
 * daily syncs of the provider authority. A sync started through the sync adapter binder must then
 * start the media store sync, which removes a photo deleted from storage. The binder call runs
 * with the system's uid set.
 */
package com.dratano.gallerynext.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Process;

import com.dratano.gallerynext.app.GalleryActivity;
import com.dratano.gallerynext.data.ProviderDatabase;
import com.dratano.gallerynext.mediastore.MediaStoreSync;
import com.dratano.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DailySyncTest {
    private static final String AUTHORITY = "com.dratano.gallerynext.provider";

    @Test
    public void dailySyncRunsTheSourcesSyncs() throws Exception {
        File storage = Device.install(Device.SAMPLE_PHOTOS);
        GalleryActivity activity = Device.launch(GalleryActivity.class,
                new Intent(Intent.ACTION_MAIN));

        Account[] accounts = AccountManager.get(activity).getAccountsByType("dratano.gallery");
        assertEquals(1, accounts.length);
        assertEquals(1, ContentResolver.getIsSyncable(accounts[0], AUTHORITY));
        assertTrue(ContentResolver.getSyncAutomatically(accounts[0], AUTHORITY));
        // 24 × 60 × 60 = 86400 seconds, one day; only the first periodic sync is checked.
        assertEquals(24 * 60 * 60L, ContentResolver.getPeriodicSyncs(accounts[0], AUTHORITY)
                .get(0).period);

        // A photo deleted in another app is gone from the gallery after the daily sync.
        assertTrue(new File(storage, "Camera").listFiles()[0].delete());
        // The adapter is reached through the service's binder, the same way the system reaches it.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric
                .setupService(SyncService.class).onBind(new Intent()));
        // Only the system's sync manager may start a sync.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // A null sync context is passed.
        adapter.startSync(null, AUTHORITY, accounts[0], new Bundle());
        // The started service may appear only after a delay, so this polls up to 100 times with 20
        // ms sleeps, about 2 s, before asserting.
        for (int i = 0; i < 100 && shadowOf(activity.getApplication())
                .peekNextStartedService() == null; i++) {
            Thread.sleep(20);
        }
        assertEquals(MediaStoreSync.class.getName(), shadowOf(activity.getApplication())
                .peekNextStartedService().getComponent().getClassName());
        Device.settle();
        // The six sample photos minus the deleted one leave 5 rows under the media store
        // authority.
        assertEquals(5, DatabaseUtils.queryNumEntries(ProviderDatabase.getInstance(activity)
                .getReadableDatabase(), "images", "authority=?",
                new String[] {"com.dratano.gallerynext.mediastore"}));
    }
}
