/*
 * Keeps one process-wide holder that fetches the list of camera plugin effects off the main thread
 * and caches it for lookup by file title. loadEffects starts an AsyncTask, and the task's result
 * is stored in mEffects on the main thread. Until that first task finishes, getEffects and
 * getEffectByTitle see null. A registered plugin observer calls back into loadEffects with a
 * forced reload, so the cached list is refreshed whenever the plugin manager reports a change.
 */
package com.dratano.gallerynext.data;

import android.content.Context;
import android.os.AsyncTask;

import com.zenralia.ambient.camera.Effect;
import com.zenralia.ambient.camera.ICameraPluginManager;

import java.util.List;

/**
 * Singleton to load Cyanogen Camera Effects in the background
 */
public class CameraPluginEffectsManager {

    private LoadEffectsTask mLoadEffectTask;
    private Context mContext;
    private ICameraPluginManager mMgr;
    private List<Effect> mEffects;
    private ICameraPluginManager.Observer mObserver;

    private static CameraPluginEffectsManager sInstance;

    /**
     * The context from the first call is kept for the life of the singleton; contexts passed on
     * later calls are ignored.
     */
    public static CameraPluginEffectsManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CameraPluginEffectsManager();
            sInstance.mContext = context;
        }

        return sInstance;
    }

    private CameraPluginEffectsManager() {

    }

    public void loadEffects(boolean forceReload) {
        if (mEffects == null || forceReload) {
            mMgr = ICameraPluginManager.PluginManagerHolder.getInstance(mContext);
            // The observer is created and registered once, before the first load, so a change
            // while it runs is not missed. Every change notification forces a reload.
            if (mObserver == null) {
                mObserver = new ICameraPluginManager.Observer() {
                    @Override
                    public void onChanged() {
                        onContentChanged();
                    }
                };
                mMgr.registerEffectsObserver(mObserver);
            }
            // Cancel current task if any
            if (mLoadEffectTask != null) {
                // A task cancelled before it completes gets onCancelled instead of onPostExecute,
                // so only the newest task writes mEffects.
                mLoadEffectTask.cancel(true);
            }
            mLoadEffectTask = new LoadEffectsTask();
            mLoadEffectTask.execute();
        }
    }

    public List<Effect> getEffects() {
        return mEffects;
    }

    private void onContentChanged() {
        loadEffects(true);
    }

    private class LoadEffectsTask extends AsyncTask<Void, Void, List<Effect>> {

        @Override
        protected List<Effect> doInBackground(Void... params) {
            return mMgr.getEffects();
        }

        @Override
        protected void onPostExecute(List<Effect> effects) {
            super.onPostExecute(effects);
            // Runs on the main thread and replaces the whole cached list in one assignment.
            mEffects = effects;
        }
    };

    public Effect getEffectByTitle(String title) {
        List<Effect> effects = getEffects();
        // effects are not loaded yet
        if (effects == null) {
            return null;
        }
        for (Effect effect: effects) {
            // Returns the first effect that claims the title, so list order decides between
            // effects that would both match; no match gives null.
            if (effect.isUniqueFileName(mContext, title)) {
                return effect;
            }
        }
        return null;
    }

}
