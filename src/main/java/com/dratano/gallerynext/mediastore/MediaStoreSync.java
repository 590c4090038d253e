/*
 * Mirrors the device MediaStore's images and videos into the images table for the local account.
 * After checking storage permission and making sure the account exists, sync() registers an
 * observer on the image and video URIs and runs passes. Each pass loads the stored ids with their
 * date_modified and walks the MediaStore files. It inserts new ids, updates ids whose
 * date_modified changed, and deletes stored ids it did not see. The observer sets mNeedsResync, so
 * a change during a pass causes another pass. Afterwards it commits, notifies the provider URIs if
 * anything changed, clears the sync state and unregisters the observer.
 */
package com.dratano.gallerynext.mediastore;

import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.text.TextUtils;

import com.dratano.gallerynext.data.DataSourceType;
import com.dratano.gallerynext.data.ProviderWrapper;
import com.dratano.gallerynext.util.GalleryUtils;
import com.dratano.gallerynext.util.PermissionUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class MediaStoreSync extends ProviderWrapper {
    /**
     * Columns copied into each row; _data is read for the file path and then replaced by
     * content_url.
     */
    private static final String[] projection = new String[] { "_id",
        "title", "mime_type",
        "latitude", "longitude",
        "datetaken", "date_added",
        "date_modified", "orientation",
        "bucket_id", "bucket_display_name",
        "_size",
        "width", "height",
        "media_type", "_data" };

    /**
     * Shared between the observer callback and the pass loop: it is cleared at the start of each
     * pass and checked at its end.
     */
    private AtomicBoolean mNeedsResync = new AtomicBoolean(false);
    private final ContentObserver mContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            mNeedsResync.set(true);
        }
    };

    @Override
    public DataSourceType getProvider() {
        return DataSourceType.TYPE_LOCAL;
    }

    @Override
    public void sync() {
        if (!PermissionUtils.hasStoragePermissions(getApplicationContext())) {
            // we don't have permissions to read from disk
            return;
        }

        // The permission check returns before this, so the sync state is set only on runs that
        // reach the account lookup, and each later exit clears it.
        setLocalSyncState(true);

        int accountId = getAccountId(getProvider().getAuthority());
        if (accountId == -1) {
            // The local account is created on demand and looked up again; if it is still missing,
            // the state is cleared and sync stops before any observer is registered.
            GalleryUtils.addAccount(this, "com.dratano.gallerynext.mediastore");
            accountId = getAccountId(getProvider().getAuthority());
            if (accountId == -1) {
                setLocalSyncState(false);
                return;
            }
        }

        // Counts inserts, updates and deletes over all passes; any non-zero total triggers the
        // change notifications.
        int changed = 0;
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false,
                mContentObserver);
        getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false,
                mContentObserver);

        // Restricts the query to images and videos that have a file path.
        String mediaOnly = FileColumns.MEDIA_TYPE + " in ("
                + FileColumns.MEDIA_TYPE_IMAGE + "," + FileColumns.MEDIA_TYPE_VIDEO + ")"
                + " AND " + MediaStore.Files.FileColumns.DATA + " IS NOT NULL";
        do {
            mNeedsResync.set(false);
            HashMap<String, String> existingLocalFiles = new HashMap<>();
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = db.query("images",
                    new String[] {
                        MediaStore.Files.FileColumns._ID,
                        MediaStore.Files.FileColumns.DATE_MODIFIED },
                    "authority=?",
                    new String[] { DataSourceType.TYPE_LOCAL.getAuthority() }
                    , null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    // Maps each stored id to its date_modified as a string, to be compared as text
                    // with the MediaStore value.
                    existingLocalFiles.put(c.getString(0), c.getString(1));
                }
                c.close();
            }

            c = getContentResolver().query(MediaStore.Files.getContentUri("external"),
                    projection,mediaOnly, null, null);
            if (c == null) {
                break;
            }

            int idIndex = c.getColumnIndex(MediaStore.Files.FileColumns._ID);
            int dateModifiedIndex = c.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED);
            int dataIndex = c.getColumnIndex(FileColumns.DATA);
            ContentValues cValues;
            while (c.moveToNext()) {
                String filePath = c.getString(dataIndex);
                File file = new File(filePath);
                // A row whose file is gone is skipped before its id leaves the map, so an already
                // stored copy is deleted at the end of the pass.
                if (!file.exists()) {
                    continue;
                }

                String contentUrl = file.toURI().toString();
                String id = c.getString(idIndex);
                String dateModified = c.getString(dateModifiedIndex);

                boolean update = false;
                if (existingLocalFiles.containsKey(id)) {
                    String existing = existingLocalFiles.get(id);
                    // Removing matched ids leaves only the stored ids that MediaStore no longer
                    // lists.
                    existingLocalFiles.remove(id);
                    // Equal text such as "1500" against "1500" means the file is unchanged and
                    // needs no write.
                    if (TextUtils.equals(dateModified, existing)) {
                        continue;
                    } else {
                        update = true;
                    }
                }

                cValues = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, cValues);
                cValues.remove(FileColumns.DATA);
                cValues.put("content_url", contentUrl);
                cValues.put("is_original", 1);

                String width = cValues.getAsString(FileColumns.WIDTH);
                String height = cValues.getAsString(FileColumns.HEIGHT);
                // If either dimension is missing, both are stored as 0.
                if (TextUtils.isEmpty(width) || TextUtils.isEmpty(height)) {
                    cValues.put(FileColumns.WIDTH, 0);
                    cValues.put(FileColumns.HEIGHT, 0);
                }

                cValues.put("local", 1);
                cValues.put("account_id", accountId);

                if (update) {
                    updateMediaItem(cValues);
                } else {
                    insertMediaItem(cValues);
                }

                changed++;
            }

            c.close();

            // Whatever is still in the map vanished from MediaStore or from disk, and each such id
            // is deleted and counted.
            if (!existingLocalFiles.isEmpty()) {
                Set<String> ids = existingLocalFiles.keySet();
                for (String deletedId : ids) {
                    deleteMediaItem(deletedId);
                    changed++;
                }
            }

        } while (mNeedsResync.get());

        // Commits once after all passes, including after a null MediaStore cursor ends the loop
        // early.
        commitTransaction();

        if (changed > 0) {
            // Both notification URIs are signalled only when at least one row changed.
            getContentResolver().notifyChange(ProviderWrapper.PROVIDER_NOTIFICATION_URI, null);
            getContentResolver().notifyChange(
                    ProviderWrapper.IMMEDIATE_PROVIDER_NOTIFICATION_URI, null);
        }

        setLocalSyncState(false);

        // The observer stays registered through every pass, so changes are caught until the loop
        // has finished.
        getContentResolver().unregisterContentObserver(mContentObserver);
    }
}
