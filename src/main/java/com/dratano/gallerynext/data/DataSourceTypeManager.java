package com.dratano.gallerynext.data;

import android.app.Activity;
import android.content.Context;

import com.dratano.gallerynext.app.GalleryApp;

import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * Manages the current data source type set for this instance of the app
 */
public class DataSourceTypeManager {
    /**
     * Keyed by authority in declaration order, so getProviders returns sources in enum order,
     * TYPE_ALL included. If two constants share an authority, the later one replaces the earlier
     * value but keeps its position.
     */
    private static LinkedHashMap<String, DataSourceType> sProviderUris =
            new LinkedHashMap<String, DataSourceType>();

    static {
        for (DataSourceType source : DataSourceType.values()) {
            sProviderUris.put(source.getAuthority(), source);
        }
    }

    /**
     * Retrieves all known data sources, keyed by their authority
     *
     * @return the collection of datasources
     */
    public static Collection<DataSourceType> getProviders() {
        return sProviderUris.values();
    }

    /**
     * Returns null for an authority that no constant is registered under.
     */
    public static DataSourceType getProviderForAuthority(String authority) {
        return sProviderUris.get(authority);
    }

    /**
     * Retrieves the DataSource for this instance of the app
     *
     * @param context A {@link Context} reference.
     * @return The DataSource for this instance
     */
    public static DataSourceType getDataSourceType(Context context) {
        // The application context must be a GalleryApp; anything else throws ClassCastException.
        return getDataSourceType((GalleryApp) context.getApplicationContext());
    }

    /**
     * Retrieves the DataSource for this instance of the app
     *
     * @param activity A {@link Activity} reference.
     * @return The DataSource for this instance
     */
    public static DataSourceType getDataSourceType(Activity activity) {
        return getDataSourceType((GalleryApp) activity.getApplication());
    }

    /**
     * Retrieves the DataSource for this instance of the app
     *
     * @param app The {@link GalleryApp} reference.
     * @return The DataSource for this instance
     */
    public static DataSourceType getDataSourceType(GalleryApp app) {
        // The current selection lives on the application object, so all callers share one value.
        return app.mDataSourceType;
    }
}
