package com.zenralia.ambient.camera;

import android.content.Context;

import java.util.List;

/**
 * Interface for all Camera effect access to plugin data.  Loaded effects are accessible through the
 * accessors within this interface only.
 * <p>
 * A shared instance is accessible through {@link PluginManagerHolder}.
 *
 * @see com.zenralia.ambient.camera.CameraPluginManager
 */
@Deprecated
public interface ICameraPluginManager {


    /**
     * A singleton class used to obtain a shared reference to the ICameraPluginManager for an
     * application.  This object can be shared between different objects.
     */
    class PluginManagerHolder {
        //the instance per application, setup with lazy initialization
        private static CameraPluginManager INSTANCE = null;

        /**
         * Private, so the holder is only used through its static getInstance.
         */
        private PluginManagerHolder() {
            /** Suppress default constructor for noninstantiability. */
        }

        /**
         * Requests access to the CameraPluginManager instance.
         *
         * @param context   The context associated with the caller.
         *
         * @return The reference to the effects plugin manager implementation.
         */
        public synchronized static ICameraPluginManager getInstance(Context context) {
            //create a new instance if one has not been setup
            //yet
            if (null == INSTANCE) {
                // Created only on the first call, using that call's context; contexts passed on
                // later calls are ignored. The method is synchronized so two concurrent first
                // callers cannot each create an instance.
                INSTANCE = new CameraPluginManager(context);
            }
            return INSTANCE;
        }
    }

    /**
     * Retrieves the most up to date information on all registered effects.
     *
     * @return A list of the effects registered in the system.
     */
    List<Effect> getEffects();

    /**
     * An interface used to allow objects to respond to changes in
     * the ICameraPluginManager object.
     */
    public interface Observer {
        /**
         * Called when the ICameraPluginManager object changes contents.
         * Clients should call {@link ICameraPluginManager#getEffects} to refresh
         * content.
         */
        void onChanged();
    }

    /**
     * Registers a new observer that can be triggered when a change occurs in the plugin data on the
     * system.
     *
     * @param observer   An object that can register an observer with the manager.
     */
    void registerEffectsObserver(Observer observer);
}
