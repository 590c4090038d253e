package com.dratano.gallerynext.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.Application;
import android.os.AsyncTask;

import com.dratano.gallerynext.common.BaseLoader;
import com.dratano.gallerynext.data.CameraPluginEffectsManager;
import com.dratano.gallerynext.data.DataSourceType;
import com.dratano.gallerynext.data.GroupManager;
import com.dratano.gallerynext.picasa.PicasaConfiguration;
import com.dratano.gallerynext.util.MetricsHelper;
import com.koushikdutta.ion.Ion;

import java.util.EnumMap;

/**
 * Application object. It holds the data source currently shown and registers one Ion loader per
 * data source, so ion:// item URIs resolve through the matching provider.
 */
public class GalleryApp extends Application {
    public static final String TAG = "GalleryApp";

    /**
     * The data source currently shown. Loaders and services read it, possibly before the
     * activity restores the stored choice, so it starts as the combined source.
     */
    public DataSourceType mDataSourceType = DataSourceType.TYPE_ALL;

    private final EnumMap<DataSourceType, BaseLoader> mLoaders =
            new EnumMap<DataSourceType, BaseLoader>(DataSourceType.class);

    private OnAccountsUpdateListener mAccountsUpdateListener;
    private int mAccountListenerUsers;

    @Override
    public void onCreate() {
        super.onCreate();

        // The grouping strategies create Handlers, so they must be built here on the main thread
        // before any worker thread opens the database.
        GroupManager.getInstance(this).loadCaches(this);

        // The thumbnail instance and the full image instance both resolve ion:// URIs.
        Ion thumbnails = Ion.getDefault(this);
        Ion fullImages = Ion.getInstance(this, "fullimage_cache");
        for (DataSourceType type : DataSourceType.values()) {
            BaseLoader loader = type.getLoader(this);
            mLoaders.put(type, loader);
            thumbnails.configure().insertLoader(loader);
            fullImages.configure().insertLoader(loader);
        }

        CameraPluginEffectsManager.getInstance(this).loadEffects(false);
        MetricsHelper.init(this);
    }

    /**
     * @return the loader registered for the type, or null for null
     */
    public BaseLoader getLoaderForType(DataSourceType type) {
        return type == null ? null : mLoaders.get(type);
    }

    /**
     * Starts reloading the cached Google accounts whenever the device accounts change. Calls are
     * counted, so each one needs a matching {@link #cleanup()}.
     */
    public void initAccountListener() {
        if (mAccountListenerUsers++ > 0) {
            return;
        }
        mAccountsUpdateListener = new OnAccountsUpdateListener() {
            @Override
            public void onAccountsUpdated(Account[] accounts) {
                // The reload blocks on the AccountManager, so it runs off the main thread.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        PicasaConfiguration.blockingLoadPicasaAccounts(GalleryApp.this);
                    }
                });
            }
        };
        AccountManager.get(this).addOnAccountsUpdatedListener(mAccountsUpdateListener, null,
                false);
    }

    /**
     * Undoes one {@link #initAccountListener()}; the listener goes when the last user leaves.
     */
    public void cleanup() {
        if (mAccountListenerUsers == 0 || --mAccountListenerUsers > 0) {
            return;
        }
        AccountManager.get(this).removeOnAccountsUpdatedListener(mAccountsUpdateListener);
        mAccountsUpdateListener = null;
    }
}
