/*
 * Lists camera effects that plugins publish through a content provider, and notifies registered
 * observers when that data changes. getEffects queries the effects URI off the main thread and
 * turns each cursor row into an Effect holding a Plugin built from the same row. Construction and
 * observer registration must happen on the main thread. Each observer set is backed by one
 * ForwardingObserver whose main-looper Handler also delivers callbacks there, so the sets are only
 * touched from the main thread.
 */
package com.zenralia.ambient.camera;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class allows you to access the metadata of Camera Plugins.
 *
 * @deprecated WARNING: This is NOT a public API, it is subject to change.
 */
@Deprecated
class CameraPluginManager implements ICameraPluginManager {

    private static final String TAG = "SDK.CameraPluginManager";

    private static final Object LOCK = new Object();
    private final Context mContext;
    private final PackageManager mPm;
    private final ContentResolver mResolver;
    /**
     * Each set is forwarded to by one ContentObserver, which is registered with the resolver on
     * the first addition.
     */
    private final Set<Observer> mEffectObservers;
    private final Set<Observer> mPluginObservers;
    private final ContentObserver mEffectObserver;
    private final ContentObserver mPluginObserver;

    CameraPluginManager(Context context) {
        throwIfNotMainThread();
        mContext = context.getApplicationContext();

        mPm = mContext.getPackageManager();
        mResolver = mContext.getContentResolver();
        mPluginObservers = new HashSet<>();
        mEffectObservers = new HashSet<>();

        // Bound to the main looper, so onChange runs on the same thread that changes the observer
        // sets.
        final Handler handler = new Handler(Looper.getMainLooper());
        mPluginObserver = new ForwardingObserver(handler, mPluginObservers);
        mEffectObserver = new ForwardingObserver(handler, mEffectObservers);
    }

    /**
     * Checks if the current thread is the main thread.
     *
     * @return true if it is the main thread, false otherwise
     */
    private boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    private void throwIfMainThread() {
        if (isMainThread()) {
            throw new IllegalThreadStateException("Must not be executed on the main thread");
        }
    }

    private void throwIfNotMainThread() {
        if (!isMainThread()) {
            throw new IllegalThreadStateException("Must be executed on the main thread");
        }
    }

    /**
     * Get the list of all installed effects from all plugins
     */
    @Override
    public List<Effect> getEffects() {
        // Throws IllegalThreadStateException on the main thread, so callers must run this provider
        // query on a worker thread.
        throwIfMainThread();

        // try-with-resources closes the cursor on every path, and a null cursor falls through to
        // an empty list.
        try (Cursor cursor = mResolver.query(PluginContract.Effects.CONTENT_URI,
                PluginContract.Effects.PROJECTION_DEFAULT, null, null, null)) {
            if (cursor != null) {
                return effectsFromCursor(cursor);
            }
        }
        return Collections.emptyList();
    }

    private void registerObserver(Uri uri, Set<Observer> observers,
            ContentObserver contentObserver, Observer observer) {
        throwIfNotMainThread();
        // Checked before adding, so the ContentObserver is registered only when the set goes from
        // empty to non-empty. Re-adding an observer that is already present changes nothing, and
        // descendant URIs also notify.
        boolean first = observers.isEmpty();
        observers.add(observer);
        if (first) {
            mResolver.registerContentObserver(uri, true, contentObserver);
        }
    }

    @Override
    public void registerEffectsObserver(Observer observer) {
        registerObserver(PluginContract.Effects.CONTENT_URI, mEffectObservers, mEffectObserver,
                observer);
    }

    /**
     * Converts a Cursor to a list of effects
     *
     * @return a list of effects
     */
    private List<Effect> effectsFromCursor(Cursor cursor) {
        if (cursor != null) {
            // The list is sized to the row count. Rows whose Effect fails to build are dropped, so
            // three rows with one failure give two effects.
            List<Effect> effects = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                Effect effect = effectFromCursor(cursor);
                if (effect != null) {
                    effects.add(effect);
                }
            }
            return effects;
        }
        return Collections.emptyList();
    }

    /**
     * Converts a Cursor to an Effect object
     *
     * @return the effect, or null if it could not be built
     */
    private Effect effectFromCursor(Cursor cursor) {
        // Indices are positions in the projection passed to the query; columns 2, 8 and 9 give the
        // plugin's id, package name and version.
        long pluginId = cursor.getLong(2);
        String pluginPackageName = cursor.getString(8);
        int pluginVersion = cursor.getInt(9);

        Plugin plugin = new Plugin.Builder(mContext)
                .setId(pluginId)
                .setPackageName(pluginPackageName)
                .setPackageVersion(pluginVersion)
                .build();

        try {
            long effectId = cursor.getLong(0);
            long uniqueId = cursor.getLong(1);
            String nameRes = cursor.getString(3);
            String iconRes = cursor.getString(4);
            String shareTextRes = cursor.getString(5);
            String applyTextRes = cursor.getString(10);
            // Flow flags come from column 7 and button flags from column 6.
            int flowFlags = cursor.getInt(7);
            int buttonFlags = cursor.getInt(6);

            return new Effect.Builder(mContext)
                    .setId(effectId)
                    .setUniqueId(uniqueId)
                    .setNameRes(nameRes)
                    .setIconRes(iconRes)
                    .setShareTextRes(shareTextRes)
                    .setApplyTextRes(applyTextRes)
                    .setFlowFlags(flowFlags)
                    .setButtonFlags(buttonFlags)
                    .setPlugin(plugin)
                    .build();
        } catch (Effect.Builder.BuildException e) {
            // The failing row is logged and yields null, so one bad row does not fail the whole
            // list.
            Log.e(TAG, "Error while building an effect for cursor");
        }
        return null;
    }

    private static class ForwardingObserver extends ContentObserver {

        private Set<Observer> mObservers;

        private ForwardingObserver(Handler handler, Set<Observer> observers) {
            super(handler);
            mObservers = observers;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Called on the main thread; it forwards to every registered observer and ignores
            // selfChange.
            for (Observer o : mObservers) {
                o.onChanged();
            }
        }
    }
}
