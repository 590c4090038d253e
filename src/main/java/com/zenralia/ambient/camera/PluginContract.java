package com.zenralia.ambient.camera;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines connections to the Ambient Plugin provider.
 * <p>
 * This is used internally to grab information within Ambient itself.
 */
@Deprecated
public interface PluginContract {

    /**
     * The entity (PluginProvider) URI to use to obtain references to the Plugin contract.
     */
    public static final Uri CONTENT_URI =
            Uri.parse("content://com.zenralia.ambient.core.camera.plugin");

    /**
     * The constants and utilities used for effect data associated with an execution of the effects
     * plugin in Ambient.
     */
    public static class Effects implements BaseColumns {

        /**
         * The URI from which effect data can be fetched.
         */
        public static final Uri CONTENT_URI =
                Uri.withAppendedPath(PluginContract.CONTENT_URI, "effects");

        /**
         * The default columns of an effect row.
         */
        public static final String[] PROJECTION_DEFAULT = {
            "_id", "unique_id", "plugin_id",
            "name", "icon", "sharetext",
            "buttons", "flow",
            "package", "version",
            "applytext"
        };

        /**
         * Holds only constants, so it is never instantiated. Effect rows are read from CONTENT_URI
         * with "effects" appended, and PROJECTION_DEFAULT gives their column order; "_id" is the
         * BaseColumns id column.
         */
        private Effects() {}
    }
}
