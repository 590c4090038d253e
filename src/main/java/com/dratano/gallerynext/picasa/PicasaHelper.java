/*
 * Connects the Picasa source to the provider interface. Sign-in and sign-out first update the
 * configured account names in PicasaConfiguration on the caller's thread, then do database,
 * service and drawer work on a new background thread. Sign-in adds account rows and starts the
 * sync service. Sign-out deletes each account's albums and account row, then notifies observers of
 * the provider URI. Authentication is read from PicasaConfiguration's in-memory account cache, so
 * it stays false until one of its load methods has filled that cache.
 */
package com.dratano.gallerynext.picasa;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.app.GalleryActivity;
import com.dratano.gallerynext.common.BaseLoader;
import com.dratano.gallerynext.common.ProviderInfo;
import com.dratano.gallerynext.data.DataSourceType;
import com.dratano.gallerynext.data.ProviderDatabase;
import com.dratano.gallerynext.data.ProviderWrapper;
import com.dratano.gallerynext.util.GalleryUtils;

import java.util.List;

/**
 * Picasa provider. Each configured Google account is one account row; signing in and out takes
 * the account names.
 */
public class PicasaHelper implements ProviderInfo {
    public static final String AUTHORITY = "com.dratano.gallerynext.picasa.contentprovider";

    @Override
    public String getAuthority() {
        return AUTHORITY;
    }

    @Override
    public String getDataSourceString(Context ctx) {
        return ctx.getString(R.string.data_source_picasa);
    }

    @Override
    public int getLogo() {
        return R.drawable.picasa_logo;
    }

    /**
     * True while at least one cached Google account is configured.
     */
    @Override
    public boolean isProviderAuthenticated(Context ctx) {
        // Only cached accounts are counted, so stored names alone give false while the cache is
        // still empty.
        return !PicasaConfiguration.getConfiguredAccounts(ctx).isEmpty();
    }

    /**
     * Adds each named Google account as a source and starts a sync. Without names nothing is
     * added; accounts are picked in PicasaConfiguration.PicasaAccountChooserFragment.
     */
    @Override
    public void signIntoProvider(final Context ctx, final String... accountNames) {
        if (accountNames == null || accountNames.length == 0) {
            return;
        }
        for (String accountName : accountNames) {
            // The preferences are written synchronously here, so the names are configured before
            // this method returns, even though the rows come later.
            PicasaConfiguration.setAccountConfigured(ctx, accountName, true);
        }
        Thread thread = new Thread() {
            @Override
            public void run() {
                // The account rows exist before the sync starts, which would add them otherwise.
                for (String accountName : accountNames) {
                    GalleryUtils.addAccount(ctx, getAuthority(), accountName);
                }
                // getSyncServiceClass gives PicasaSyncService, so the sync is started with all new
                // account rows already present.
                ctx.startService(new Intent(ctx, getSyncServiceClass()));
                updateDrawer(ctx);
            }
        };
        thread.start();
    }

    /**
     * Removes each named account, or every configured one when no name is given, with its
     * albums and images.
     */
    @Override
    public void signOutFromProvider(final Context ctx, String... accountNames) {
        final String[] names;
        if (accountNames == null || accountNames.length == 0) {
            // These names come from the cached accounts only, so a configured name that is not in
            // the cache is neither unmarked nor deleted here.
            names = getConfiguredAccountNames(ctx);
        } else {
            names = accountNames;
        }
        for (String accountName : names) {
            PicasaConfiguration.setAccountConfigured(ctx, accountName, false);
        }
        Thread thread = new Thread() {
            @Override
            public void run() {
                SQLiteDatabase db = ProviderDatabase.getInstance(ctx).getWritableDatabase();
                for (String accountName : names) {
                    // -1 means no account row exists for this name, so there is nothing to delete
                    // and the loop moves on.
                    int accountId = ProviderWrapper.getAccountId(ctx, getAuthority(), accountName);
                    if (accountId == -1) {
                        continue;
                    }
                    // The foreign keys remove the account's settings and images as well.
                    db.delete(DataSourceType.TYPE_PICASA.getAlbumTableName(), "account_id=?",
                            new String[]{String.valueOf(accountId)});
                    db.delete("accounts", "account_id=?",
                            new String[]{String.valueOf(accountId)});
                }
                // Sent once after all deletions, so observers reload a single time for several
                // accounts.
                ctx.getContentResolver().notifyChange(
                        ProviderWrapper.PROVIDER_NOTIFICATION_URI, null);
                updateDrawer(ctx);
            }
        };
        thread.start();
    }

    /**
     * Keeps the order of the cached account list; with nothing configured or an empty cache, the
     * array has length zero and sign-out does nothing.
     */
    private static String[] getConfiguredAccountNames(Context ctx) {
        List<Account> accounts = PicasaConfiguration.getConfiguredAccounts(ctx);
        String[] names = new String[accounts.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = accounts.get(i).name;
        }
        return names;
    }

    private static void updateDrawer(Context ctx) {
        // Other contexts, such as a service, get no drawer refresh. runOnUiThread is needed
        // because callers reach this from the worker threads above.
        if (ctx instanceof GalleryActivity) {
            final GalleryActivity galleryActivity = (GalleryActivity) ctx;
            galleryActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    galleryActivity.updateDrawerForProviders();
                }
            });
        }
    }

    @Override
    public boolean supportsDelete() {
        // Together with deleteRemoteMedia returning false without touching db, remote Picasa media
        // are never deleted.
        return false;
    }

    @Override
    public boolean deleteRemoteMedia(Context ctx, SQLiteDatabase db, String id) {
        return false;
    }

    @Override
    public BaseLoader getLoader(Context ctx) {
        return new PicasaLoader(ctx);
    }

    @Override
    public boolean isDataSourceRemote() {
        return true;
    }

    @Override
    public Class getSyncServiceClass() {
        return PicasaSyncService.class;
    }
}
