/*
 * Describes the combined "all" data source, which merges the other providers' items. It has no
 * account of its own, so the sign-in, sign-out, authentication, sync service and remote delete
 * operations throw AssertionError. Its items resolve through DedupeLoader, and it reports itself
 * as local and as supporting delete.
 */
package com.dratano.gallerynext.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dratano.gallerynext.R;

public class AllHelper implements ProviderInfo {
    @Override
    public String getAuthority() {
        return "com.dratano.gallerynext.all";
    }

    @Override
    public String getDataSourceString(Context context) {
        return context.getString(R.string.data_source_all);
    }

    @Override
    public void signIntoProvider(Context context, String... account) {
        // Callers must check the provider type first, because reaching this path is a programming
        // error.
        throw new AssertionError("invalid operation on ALL provider");
    }

    @Override
    public boolean isProviderAuthenticated(Context context) {
        throw new AssertionError("invalid operation on ALL provider");
    }

    @Override
    public void signOutFromProvider(Context context, String... account) {
        throw new AssertionError("invalid operation on ALL provider");
    }

    @Override
    public Class getSyncServiceClass() {
        throw new AssertionError("invalid operation on ALL provider");
    }

    @Override
    public int getLogo() {
        // Zero means there is no logo resource for this source.
        return 0;
    }

    @Override
    public BaseLoader getLoader(Context context) {
        // Each call builds a new loader bound to the given context.
        return new DedupeLoader(context);
    }

    @Override
    public boolean isDataSourceRemote() {
        return false;
    }

    @Override
    public boolean deleteRemoteMedia(Context context, SQLiteDatabase database, String id) {
        throw new AssertionError("invalid operation on ALL provider");
    }

    @Override
    public boolean supportsDelete() {
        return true;
    }
}
