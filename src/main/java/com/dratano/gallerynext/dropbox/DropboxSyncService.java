/*
 * Copies media from the chosen Dropbox folders into the provider database through
 * ProviderWrapper's image and settings helpers. sync builds a client from the stored tokens and
 * does nothing unless it is linked. syncPhotoList then pages through each folder's Dropbox delta
 * feed, starting from a cursor saved per folder and account. It deletes removed items and adds
 * each image or video as one original row plus one row per thumbnail size. After each page the
 * cursor is saved and the transaction committed, so an interrupted run resumes from the last
 * finished page.
 */
package com.dratano.gallerynext.dropbox;

import android.content.ContentValues;
import android.graphics.Point;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;

import com.dratano.gallerynext.data.DataSourceType;
import com.dratano.gallerynext.data.ProviderWrapper;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DropboxSyncService extends ProviderWrapper {
    private static final String TAG = DropboxSyncService.class.getSimpleName();

    private DropboxAPI<AndroidAuthSession> mDBApi;
    /**
     * Parses the dates in Dropbox metadata, e.g. "Sat, 21 Aug 2010 22:31:20 +0000"; the English
     * locale keeps day and month names parseable whatever the device language.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZZZ", Locale.ENGLISH);

    /**
     * Pairs each size code, sent as the thumbnail URL's size parameter, with the width and height
     * recorded for that thumbnail row.
     */
    static final ArrayList<Pair<String, Point>> thumbnailSizes = new ArrayList<>();

    static {
        thumbnailSizes.add(new Pair<>("xs", new Point(32, 32)));
        thumbnailSizes.add(new Pair<>("s", new Point(64, 64)));
        thumbnailSizes.add(new Pair<>("m", new Point(128, 128)));
        thumbnailSizes.add(new Pair<>("l", new Point(640, 480)));
        thumbnailSizes.add(new Pair<>("xl", new Point(1024, 768)));
    }

    @Override
    public void sync() {
        mDBApi = DropboxHelper.getApi(this);

        if (mDBApi.getSession().isLinked()) {
            // run the sync
            syncPhotoList();
        }
    }

    @Override
    public DataSourceType getProvider() {
        return DataSourceType.TYPE_DROPBOX;
    }

    /**
     * The id and url use the lower-cased path, e.g. "/Photos/A.jpg" gives url
     * "/files/%s/photos/a.jpg", so ids match the lcPath used for deletions; a date that fails to
     * parse is only logged and left null.
     */
    private Photo getPhotoFromDropboxFile(DropboxAPI.Entry item) {
        if (item == null) {
            return null;
        }

        Photo p = new Photo();

        try {
            Date modifiedDate = DATE_FORMAT.parse(item.modified);
            Date dateTaken = DATE_FORMAT.parse(item.clientMtime);
            p.lastUpdate = modifiedDate;
            p.dateTaken = dateTaken;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        p.id = makeContentId(item.path.toLowerCase());
        p.title = item.fileName();
        p.url = "/files/%s" + item.path.toLowerCase();
        p.mime = item.mimeType;
        return p;
    }

    /**
     * Maps each folder name to its saved delta cursor for the account, or null if none; the
     * defaults apply only when no set was ever saved, so a saved empty set syncs nothing.
     */
    Map<String, String> getSyncFolders(int account) {
        Set<String> folders = DropboxHelper.getPreferences(this)
                .getStringSet("dropbox_sync_folders", null);

        if (folders == null) {
            folders = new HashSet<>();
            folders.addAll(DropboxHelper.sDefaultFolders);
        }

        Map<String, String> result = new HashMap<>();

        for (String folderName : folders) {
            String folderCursor = getSettingsValue("dropbox_sync_" + folderName, account);
            result.put(folderName, folderCursor);
        }

        return result;
    }

    private void syncPhotoList() {
        // -1 means no account could be had, so nothing is synced.
        int accountId = ensureAccount(getAccountId(getProvider().getAuthority()));
        if (accountId == -1) {
            return;
        }

        Map<String, String> syncFolders = getSyncFolders(accountId);
        Set<String> folders = syncFolders.keySet();

        for (String folderName : folders) {
            String cursor = syncFolders.get(folderName);
            boolean hasMore = true;

            DropboxAPI.DeltaPage<DropboxAPI.Entry> deltaEntries = null;

            try {
                while (hasMore) {
                    // A null cursor asks for the whole folder from the beginning; the path limits
                    // the entries to that folder.
                    deltaEntries = mDBApi.delta(cursor, "/" + folderName);

                    // A reset with an existing cursor drops this provider's rows whose content_url
                    // contains the folder name, compared case-insensitively, and starts over
                    // without a cursor.
                    if (deltaEntries.reset && !(TextUtils.isEmpty(cursor))) {
                        String selectionAuthority = "authority=?";
                        String filePath = "LOWER(content_url) LIKE LOWER(?)";
                        getWriteableDatabase().delete("images",
                                selectionAuthority + " AND " + filePath,
                                new String[] { getProvider().getAuthority(), "%" + folderName + "%" });
                        cursor = null;
                        continue;
                    }

                    // An empty page ends paging for this folder without saving a cursor; rows
                    // already buffered are still flushed after the loop.
                    if (deltaEntries.entries.isEmpty()) {
                        break;
                    }

                    // The cursor and hasMore come from this page before its entries are processed,
                    // so the cursor saved below covers exactly this page.
                    cursor = deltaEntries.cursor;
                    hasMore = deltaEntries.hasMore;

                    for (DropboxAPI.DeltaEntry<DropboxAPI.Entry> entry : deltaEntries.entries) {
                        if (entry == null) {
                            continue;
                        }
                        // Null metadata marks a removed path; its lcPath gives the same id that an
                        // added item's lower-cased path produced.
                        if (entry.metadata == null) {
                            // delete it
                            deleteMediaItem(makeContentId(entry.lcPath));
                        } else {
                            // isDir is tested first; the mime type is matched by substring, so
                            // "image/jpeg" and "video/mp4" both pass.
                            String mimeType = entry.metadata.mimeType;
                            // skip directories and other non-photo/video types
                            if (entry.metadata.isDir ||
                                    !(mimeType.contains("image") || mimeType.contains("video"))) {
                                continue;
                            }

                            Photo p = getPhotoFromDropboxFile(entry.metadata);
                            ContentValues values = getValuesForPhoto(p);
                            values.put("account_id", accountId);
                            addImageItem(values);

                            ContentValues copyValues = new ContentValues();
                            copyValues.putAll(values);

                            // Videos get thumbnail rows even when thumbExists is false; each size
                            // adds a copy of the original row, e.g. "m" gives width 128, height
                            // 128 and content_url "/thumbnails/%s/Photos/A.jpg?size=m", keeping
                            // the path's original case.
                            if (entry.metadata.thumbExists || p.mime.contains("video")) {
                                for (Pair<String, Point> size : thumbnailSizes) {
                                    ContentValues thumbnailValues = new ContentValues();
                                    thumbnailValues.putAll(copyValues);
                                    thumbnailValues.put("is_original", 0);
                                    thumbnailValues.put("width", size.second.x);
                                    thumbnailValues.put("height", size.second.y);
                                    String url = "/thumbnails/%s" + entry.metadata.path
                                                 + "?size=" + size.first;
                                    thumbnailValues.put("content_url", url);
                                    thumbnailValues.put("account_id", accountId);
                                    addImageItem(thumbnailValues);
                                }
                            }
                        }
                    }

                    // update the cursor
                    insertSettingsItem("dropbox_sync_" + folderName, cursor, accountId);
                    // make sure our data is saved
                    commitTransaction();
                }
                // Runs once per folder, after its paging loop ends.
                flushImageItems();
            } catch (DropboxException e) {
                // A Dropbox error stops the whole sync, not just this folder; cursors from
                // finished pages stay saved.
                e.printStackTrace();
                break;
            }
        }
    }

    private ContentValues getValuesForPhoto(Photo photo) {
        ContentValues values = new ContentValues();
        values.put("_id", photo.id);
        // date_modified is stored in seconds, datetaken in milliseconds.
        values.put("date_modified", photo.lastUpdate.getTime() / 1000);
        values.put("datetaken", photo.dateTaken.getTime());
        values.put("content_url", photo.url);
        values.put("mime_type", photo.mime);
        values.put("title", photo.title);
        values.put("is_original", 1);
        values.put("media_type", photo.mime.contains("video")
                ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        values.put("width", 0);
        values.put("height", 0);
        // The bucket is the url's parent folder, e.g. "/files/%s/photos/a.jpg" gives "photos";
        // "Dropbox" is used when there is no named parent.
        File parent = new File(photo.url).getParentFile();
        String bucketName = "Dropbox";
        if (parent != null && !TextUtils.isEmpty(parent.getName())) {
            bucketName = parent.getName();
        }

        values.put("bucket_display_name", bucketName);

        return values;
    }

    /**
     * Holds one entry's fields between getPhotoFromDropboxFile and getValuesForPhoto.
     */
    private static class Photo {
        Date dateTaken;
        String id;
        Date lastUpdate;
        String mime;
        String title;
        String url;
    }
}
