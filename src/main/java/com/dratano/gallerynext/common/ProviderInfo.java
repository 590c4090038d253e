package com.dratano.gallerynext.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * One source of media data. It covers how the source is identified and shown (authority, display
 * string, logo), how the user signs in and out, whether and how items are deleted remotely, and
 * which loader and sync service serve it.
 */
public interface ProviderInfo {
    /**
     * gets the Authority of the source of data
     */
    public String getAuthority();

    /**
     * gets the string identifying the source of data
     */
    public String getDataSourceString(Context context);

    /**
     * gets the logo to display for the associated provider
     */
    public int getLogo();

    /**
     * @return whether we are currently authenticated for this data source
     */
    public boolean isProviderAuthenticated(Context context);

    /**
     * Given the application context, will signIntoProvider for this source of data
     */
    public void signIntoProvider(Context context, String... args);

    /**
     * Given the application context, will sign out of this source of data
     */
    public void signOutFromProvider(Context context, String... args);

    /**
     * Whether or not this ProviderInfo supports delete operations
     * @return true if can be deleted else false
     */
    public boolean supportsDelete();

    /**
     * Delete the media item id using the Context and SQLiteDatabase
     * @return true if deleted, false if not
     */
    public boolean deleteRemoteMedia(Context context, SQLiteDatabase db, String id);

    /**
     * Returns a BaseLoader implementation for the supplied Context
     * @return BaseLoader
     */
    public BaseLoader getLoader(Context context);

    /**
     * Returns whether or not this data source is remote
     */
    public boolean isDataSourceRemote();

    /**
     * Provides the class type that can be used for intents
     * for a background service that can sync the data source
     */
    public Class getSyncServiceClass();
}
