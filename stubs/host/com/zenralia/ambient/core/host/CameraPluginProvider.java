// Stand-in for the camera plugin provider of the Ambient host (com.zenralia.ambient.core),
// authority com.zenralia.ambient.core.camera.plugin, read by the SDK's CameraPluginManager.
package com.zenralia.ambient.core.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Serves the effect rows of {@link HostData} at content://com.zenralia.ambient.core.camera.plugin/effects,
 * one row per effect with its plugin's package and version joined in. The rows are read-only.
 */
public class CameraPluginProvider extends ContentProvider {

    public static final String AUTHORITY = "com.zenralia.ambient.core.camera.plugin";

    /** All columns of an effect row, in the order of PluginContract.Effects.PROJECTION_DEFAULT. */
    static final String[] EFFECT_COLUMNS = {
        "_id", "unique_id", "plugin_id",
        "name", "icon", "sharetext",
        "buttons", "flow",
        "package", "version",
        "applytext"
    };

    private static final int EFFECTS = 1;
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "effects", EFFECTS);
    }

    private HostData mData;

    @Override
    public boolean onCreate() {
        mData = HostData.load();
        return true;
    }

    /**
     * Selection and sort order are not supported: every effect is returned, in file order.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (URI_MATCHER.match(uri) != EFFECTS) {
            return null;
        }
        String[] columns = projection != null ? projection : EFFECT_COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns, mData.effects.size());
        for (HostData.EffectData effect : mData.effects) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : columns) {
                row.add(value(effect, column));
            }
        }
        return cursor;
    }

    private static Object value(HostData.EffectData effect, String column) {
        switch (column) {
            case "_id": return effect.id;
            case "unique_id": return effect.uniqueId;
            case "plugin_id": return effect.plugin.id;
            case "name": return effect.name;
            case "icon": return effect.icon;
            case "sharetext": return effect.shareText;
            case "buttons": return effect.buttons;
            case "flow": return effect.flow;
            case "package": return effect.plugin.packageName;
            case "version": return effect.plugin.version;
            case "applytext": return effect.applyText;
            default: throw new IllegalArgumentException("Unknown column " + column);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only: " + uri);
    }
}
