/*
 * Runs one media source's sync in a background service and writes its albums, images and settings
 * into a shared SQLite database. On creation it starts a low-priority thread that broadcasts that
 * syncing has started, runs the subclass's sync(), commits whatever transaction is still open,
 * broadcasts that syncing has ended and stops the service. Subclasses feed rows through the add,
 * insert, update and delete helpers. Writes collect in an open non-exclusive transaction that is
 * committed after about a thousand operations or buffered rows. Commit notifications to observers
 * are debounced, and a process-wide flag makes writers commit and wait while a local sync runs.
 */
package com.dratano.gallerynext.data;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.app.GalleryApp;
import com.dratano.gallerynext.util.DateUtils;
import com.dratano.gallerynext.util.GalleryUtils;
import com.koushikdutta.ion.loader.MediaFile;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * Subclasses supply only getProvider() and sync(); the service lifecycle methods are final.
 */
public abstract class ProviderWrapper extends Service {
    private static final String TAG = ProviderWrapper.class.getSimpleName();
    /**
     * Observers of this URI are told after each committed batch, either through the throttled
     * runnable or directly at the end of a sync.
     */
    public static final Uri PROVIDER_NOTIFICATION_URI = Uri.parse("content://com.dratano.gallerynext.providers");
    public static final Uri IMMEDIATE_PROVIDER_NOTIFICATION_URI = Uri.parse("content://com.dratano.gallerynext.mediastore/immediate");

    /**
     * Time of the last throttled notification request; it is static, so all providers in the
     * process share one debounce window.
     */
    private static long sLastNotifyTime = 0;
    /**
     * Volatile because it is written by one thread and polled by writers on other sync threads in
     * waitForLocalSync.
     */
    private static volatile boolean sIsLocalSyncing = false;
    /**
     * Created without a looper argument, so it binds to the looper of the thread that first
     * initializes this class.
     */
    private static final Handler sHandler = new Handler();

    private ProviderDatabase mProviderDatabase;
    /**
     * Writes counted since the last commit; both commit methods reset it to zero.
     */
    private int mOperationCount;
    /**
     * Posted through the handler, so notifyChange runs on the handler's thread rather than on the
     * sync thread.
     */
    private Runnable mNotifyObserversRunnable = new Runnable() {
        @Override
        public void run() {
            getContentResolver().notifyChange(PROVIDER_NOTIFICATION_URI, null);
        }
    };

    public abstract DataSourceType getProvider();
    /**
     * Called on the background thread from onCreate and may block; everything it writes is
     * committed when it returns.
     */
    public abstract void sync();

    /**
     * Sends an explicit broadcast to ProviderStateChangeReceiver carrying this provider and the
     * flag; it is sent true before sync() and false after it.
     */
    private void broadcastSyncingState(boolean syncing) {
        Intent i = new Intent("com.dratano.gallerynext.provider_changed");
        i.putExtra("provider", getProvider());
        i.putExtra("state", syncing);
        i.setClass(this, ProviderStateChangeReceiver.class);
        sendBroadcast(i);
    }

    /**
     * Reads the MD5 digest as a signed number and prints its absolute value in base 16, so leading
     * zeros are dropped and the id can be shorter than 32 characters. getBytes uses the platform
     * default charset. MD5 is a required algorithm on the Java platform, so the catch is not
     * expected to run.
     */
    protected static String makeContentId(String normalizedId) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return new BigInteger(digest.digest(normalizedId.getBytes())).abs().toString(16);
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    // Service stuff

    @Override
    public final void onCreate() {
        super.onCreate();
        mProviderDatabase = ProviderDatabase.getInstance(this);

        // onCreate runs on the main thread, so the whole sync and its database writes are moved to
        // this thread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                broadcastSyncingState(true);
                Log.d(TAG, getProvider().getDataSourceString(getBaseContext()) + " sync started");
                long startSync = System.currentTimeMillis();
                sync();
                // Closes any transaction sync() left open and notifies observers at once instead
                // of through the throttle.
                commitTransactionImmediate();

                Log.d(TAG, String.format("%s sync ended in %s ms",
                        getProvider().getDataSourceString(getBaseContext()), System.currentTimeMillis() - startSync));
                broadcastSyncingState(false);
                // The service ends after one pass. Because onStartCommand returns START_STICKY, a
                // restart by the system runs onCreate again and so starts another sync.
                stopSelf();
            }
        });
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    // Internal implementation

    private static void addNormalizedId(ContentValues values) {
        // Builds a key from the title and the minute the item was taken, so items whose cleaned
        // title and minute match get the same normalized_id. The title must be present, or
        // toLowerCase throws.
        String title = values.getAsString("title");
        Long date = values.getAsLong("datetaken");

        // datetaken is in milliseconds, while date_modified and date_added are in seconds and are
        // scaled by 1000. If all three are missing, the current time is used.
        if (date == null) {
            date = values.getAsLong("date_modified");
            if (date == null) {
                date = values.getAsLong("date_added");
                if (date == null) {
                    date = System.currentTimeMillis();
                } else {
                    date = date * 1000;
                }
            } else {
                date = date * 1000;
            }
        }
        // Rounds down to the whole minute: 1,500,123,456,789 ms becomes 1,500,123,420,000.
        date = (long) (Math.floor( date.longValue() / 60000.0) * 60000.0);

        title = title.toLowerCase();
        // Removes one leading "img", so "IMG_1234.JPG" becomes "_1234.jpg" and, after the steps
        // below, "1234".
        if (title.startsWith("img")) {
            title = title.replaceFirst("img", "");
        }
        // Arabic titles keep their extension and punctuation, because keeping only ASCII letters
        // and digits would erase them.
        if (!isProbablyArabic(title)) {
            int index = title.lastIndexOf(".");
            if (index != -1) {
                title = title.substring(0, index);
            }
            title = title.replaceAll("[^A-Za-z0-9]", "");
        }
        // For example, "1234" and 1,500,123,420,000 hash the string "12341500123420000".
        String id = makeContentId(title + date);
        values.put("normalized_id", id);
    }

    private static boolean isProbablyArabic(String s) {
        // Steps by code point and returns true at the first character in U+0600 to U+06FF or
        // U+FE70 to U+FEFF. An empty string returns false.
        for (int i = 0; i < s.length();) {
            int c = s.codePointAt(i);
            if (c >= 0x0600 && c <= 0x06FF)
                return true;
            if (c >= 0xFE70 && c <= 0xFEFF)
                return true;
            i += Character.charCount(c);
        }
        return false;
    }

    public int getAccountId(String authority) {
        return getAccountId(authority, null);
    }

    public int getAccountId(String authority, String accountName) {
        return getAccountId(getApplicationContext(), authority, accountName);
    }

    /**
     * Returns the account_id of the first matching row, or -1. With a null accountName, any
     * account of the authority matches. A non-empty cursor whose moveToFirst fails also falls
     * through to -1.
     */
    public static int getAccountId(Context ctx, String authority, String accountName) {
        SQLiteDatabase db = ProviderDatabase.getInstance(ctx).getReadableDatabase();
        assert(db!=null);
        Cursor c;
        if (accountName != null) {
          c = db.query("accounts",
                  new String[] { "account_id" },
                  "authority=? AND name=?",
                  new String[] { authority, accountName},
                  null, null, null);
        } else {
            c = db.query("accounts",
                    new String[] { "account_id" },
                    "authority=?",
                    new String[] { authority },
                    null, null, null);
        }
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    if (c.moveToFirst()) {
                        return c.getInt(0);
                    }
                } else {
                    return -1;
                }
            } finally {
                c.close();
            }
        }
        return -1;
    }

    public int ensureAccount(int accountId) {
        return ensureAccount(accountId, null);
    }

    public int ensureAccount(int accountId, String accountName) {
        // -1 is getAccountId's not-found value. The account is added and then looked up again,
        // which can still return -1 if that lookup finds nothing.
        if (accountId == -1) {
            GalleryUtils.addAccount(getApplicationContext(), getProvider().getAuthority(), accountName);
            return getAccountId(getProvider().getAuthority(), accountName);
        }

        return accountId;
    }

    /**
     * Album rows wait here until there are more than 1000 or flushAlbumItems is called. The
     * end-of-sync commit does not flush this buffer, so sync() must flush it itself.
     */
    private ArrayList<ContentValues> mAlbumContentValues = new ArrayList<ContentValues>();
    protected final void addAlbumItem(ContentValues values, int accountId) {
        values.put("account_id", accountId);
        mAlbumContentValues.add(values);

        if (mAlbumContentValues.size() > 1000) {
            flushAlbumItems();
        }
    }

    protected final void flushAlbumItems() {
        if(mAlbumContentValues.size() > 0) {
            // Blocks while a local sync runs. The rows then join any transaction already opened by
            // counted writes, or start a new one.
            waitForLocalSync();
            if(!getWriteableDatabase().inTransaction()) {
                getWriteableDatabase().beginTransactionNonExclusive();
            }
            for(ContentValues values : mAlbumContentValues) {
                // replace inserts the row or overwrites the row whose key conflicts with it.
                getWriteableDatabase().replace(getProvider().getAlbumTableName(), null, values);
            }
            // Commits everything in the open transaction, including earlier counted writes, and
            // resets the operation count.
            commitTransaction();
        }

        mAlbumContentValues.clear();
    }

    protected final void deleteAlbums(int accountId, Set<Long> albums) {
        waitForLocalSync();
        SQLiteDatabase db = getWriteableDatabase();
        // Images are removed by bucket_id alone, whatever their account or authority. Only the
        // album row is limited to this account.
        for (Long albumId : albums) {
            db.delete("images", "bucket_id=?", new String[] {String.valueOf(albumId)});
            db.delete(getProvider().getAlbumTableName(), "_id=? and account_id=?", new String[] {String.valueOf(albumId), String.valueOf(accountId)});
        }
    }

    /**
     * These deletes are not counted by checkAndIncrementTransactionOps. They join any open
     * transaction or otherwise commit one by one.
     */
    protected final void deleteMedia(Set<String> media) {
        waitForLocalSync();
        for (String photoId : media) {
            getWriteableDatabase().delete("images", "_id=?", new String[] {photoId});
        }
    }

    protected final void deleteMedia(Set<Long> media, String bucketDisplayName) {
        waitForLocalSync();
        for (Long id : media) {
            getWriteableDatabase().delete("images",
                    "_id=? AND bucket_display_name=?",
                    new String[]{String.valueOf(id), bucketDisplayName });
        }
    }

    /**
     * Counted write; the row with a conflicting key is replaced, so one value is kept for each key
     * and account.
     */
    public final void insertSettingsItem(String key, String value, int accountId) {
        ContentValues values  = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        values.put("account_id", accountId);
        checkAndIncrementTransactionOps();
        getWriteableDatabase().replace("settings", null, values);
    }

    /**
     * Returns the value from the first matching row, or null when there is none.
     */
    public final String getSettingsValue(String key, int accountId) {
        Cursor c = getReadableDatabase().query("settings",
                null,
                "key=? AND account_id=?",
                new String[] {key, String.valueOf(accountId) },
                null, null, null);

        String result = null;
        if (c != null) {
            if (c.moveToNext()) {
                result = c.getString(c.getColumnIndex("value"));
            }
            c.close();
        }
        return result;
    }

    /**
     * Image rows buffered the same way as album rows, more than 1000 at a time or on
     * flushImageItems.
     */
    private ArrayList<ContentValues> mImageContentValues = new ArrayList<ContentValues>();


    protected final void addImageItem(ContentValues values) {
        if(!values.containsKey("mime_type") || !values.containsKey("media_type")) {
            throw new IllegalArgumentException("Must specify mimetype/mediatype");
        }

        String mimeType = values.getAsString("mime_type");
        int fileType = MediaFile.getFileTypeForMimeType(mimeType);
        // Unknown or non-image, non-video types are only logged and dropped. The flush check below
        // still runs.
        if (fileType == 0 || !(MediaFile.isImageFileType(fileType) || MediaFile.isVideoFileType(fileType))) {
            Log.w(GalleryApp.TAG, "Rejecting mime type = " + mimeType + " from " + getProvider().getAuthority());
        } else {
            addNormalizedId(values);
            if (!values.containsKey("local")) {
                values.put("local", 0);
            }

            values.put("authority", getProvider().getAuthority());
            // width and height must both be present. A missing one unboxes null and throws, and
            // the product is computed in int.
            values.put("total_pixels",
                    values.getAsInteger("width")
                            * values.getAsInteger("height"));

            // Runs before the today check, so an item with no datetaken gets the current time and
            // is always labelled as today.
            fixNullDates(values);
            if(values.getAsLong("datetaken") != null) {
                final long dateTaken = values.getAsLong("datetaken");
                if(DateUtils.getMinimumTodayTime() <= dateTaken && DateUtils.getMaximumTodayTime() >= dateTaken) {
                    values.put("moment_name", getApplicationContext().getString(R.string.today));
                }
            }

            mImageContentValues.add(values);
        }

        // Flushes when the buffer passes 1000 rows, so batches hold 1001 rows.
        if(mImageContentValues.size() > 1000) {
            flushImageItems();
        }
    }

    protected final void flushImageItems() {
        if (mImageContentValues.size() > 0) {
            waitForLocalSync();
            if(!getWriteableDatabase().inTransaction()) {
                getWriteableDatabase().beginTransactionNonExclusive();
            }
            for(ContentValues values : mImageContentValues) {
                getWriteableDatabase().replace("images", null, values);
            }
            commitTransaction();
        }

        mImageContentValues.clear();
    }

    /**
     * Inserts a media item into the local database
     * @param localProviderValues The content values to insert, MIME TYPE and MEDIA TYPE MUST BE SPECIFIED
     */
    public final void insertMediaItem(ContentValues localProviderValues) {
        // Prepares the row exactly as addImageItem does, but writes it at once inside the counted
        // transaction instead of buffering it.
        if(!localProviderValues.containsKey("mime_type") || !localProviderValues.containsKey("media_type")) {
            throw new IllegalArgumentException("Must specify mimetype/mediatype");
        }

        String mimeType = localProviderValues.getAsString("mime_type");
        int fileType = MediaFile.getFileTypeForMimeType(mimeType);
        if (fileType == 0 || !(MediaFile.isImageFileType(fileType) || MediaFile.isVideoFileType(fileType))) {
            Log.w(GalleryApp.TAG, "Rejecting mime type = " + mimeType + " from " + getProvider().getAuthority());
        } else {
            addNormalizedId(localProviderValues);
            if (!localProviderValues.containsKey("local")) {
                localProviderValues.put("local", 0);
            }
            localProviderValues.put("authority", getProvider().getAuthority());
            localProviderValues.put("total_pixels", localProviderValues.getAsInteger("width") * localProviderValues.getAsInteger("height"));
            fixNullDates(localProviderValues);
            if(localProviderValues.getAsLong("datetaken") != null) {
                final long dateTaken = localProviderValues.getAsLong("datetaken");
                if(DateUtils.getMinimumTodayTime() <= dateTaken && DateUtils.getMaximumTodayTime() >= dateTaken) {
                    localProviderValues.put("moment_name", getApplicationContext().getString(R.string.today));
                }
            }

            checkAndIncrementTransactionOps();
            getWriteableDatabase().replace("images", null, localProviderValues);
        }
    }

    /**
     * Updates a media item into the local database
     * @param localProviderValues The content values to update, MIME TYPE and MEDIA TYPE MUST BE SPECIFIED.
     *                            Results for keys that don't exist in the table is undefined.
     */
    public final void updateMediaItem(ContentValues localProviderValues) {
        if(!localProviderValues.containsKey("mime_type") || !localProviderValues.containsKey("media_type")) {
            throw new IllegalArgumentException("Must specify mimetype/mediatype");
        }

        String mimeType = localProviderValues.getAsString("mime_type");
        int fileType = MediaFile.getFileTypeForMimeType(mimeType);
        if (fileType == 0 || !(MediaFile.isImageFileType(fileType) || MediaFile.isVideoFileType(fileType))) {
            Log.w(GalleryApp.TAG, "Rejecting mime type = " + mimeType + " from " + getProvider().getAuthority());
        } else {

            // Unlike insert, this step adds no normalized_id, authority or local flag. _id must be
            // in the values, because it selects the row and is also written back.
            localProviderValues.put("total_pixels", localProviderValues.getAsInteger("width") * localProviderValues.getAsInteger("height"));

            // datetaken/dateadded/datemodified can't be null, fix that
            // if it is
            fixNullDates(localProviderValues);

            checkAndIncrementTransactionOps();
            getWriteableDatabase().update("images",
                    localProviderValues,
                    "_id=?",
                    new String[] {localProviderValues.getAsString("_id")});
        }
    }

    /**
     * date_added and date_modified are filled in seconds and datetaken in milliseconds. Filled
     * values are stored as strings, and TextUtils.isEmpty treats null and "" alike.
     */
    private void fixNullDates(ContentValues localProviderValues) {
        final String dateAdded = localProviderValues.getAsString("date_added");
        final String dateModified = localProviderValues.getAsString("date_modified");
        final String dateTaken = localProviderValues.getAsString("datetaken");

        final long now = System.currentTimeMillis();
        if(TextUtils.isEmpty(dateAdded)) {
            localProviderValues.put("date_added", String.valueOf(now / 1000));
        }

        if(TextUtils.isEmpty(dateModified)) {
            localProviderValues.put("date_modified", String.valueOf(now / 1000));
        }

        if(TextUtils.isEmpty(dateTaken)) {
            localProviderValues.put("datetaken", String.valueOf(now));
        }
    }

    private void checkAndIncrementTransactionOps() {
        // The count reaches 1001 after 1001 writes, so the 1002nd call commits first. Each
        // transaction therefore holds up to 1001 counted writes plus any flushed rows.
        if (mOperationCount > 1000) {
            commitTransaction();
        }

        if(!getWriteableDatabase().inTransaction()) {
            getWriteableDatabase().beginTransactionNonExclusive();
        }
        ++mOperationCount;
    }

    /**
     * Limited to this provider's authority, so an id of another source's row deletes nothing.
     */
    public final void deleteMediaItem(String id) {
        checkAndIncrementTransactionOps();
        getWriteableDatabase().delete("images",
                "_id=? AND authority=?",
                new String[] {id, getProvider().getAuthority()});
    }

    /**
     * Both accessors go through the ProviderDatabase instance obtained in onCreate, so they are
     * only usable after onCreate.
     */
    public final SQLiteDatabase getReadableDatabase() {
        return mProviderDatabase.getReadableDatabase();
    }

    public final SQLiteDatabase getWriteableDatabase() {
        return mProviderDatabase.getWritableDatabase();
    }


    /**
     * Used only at the end of the sync thread; it notifies directly so observers see the final
     * state without the 30-second delay.
     */
    private void commitTransactionImmediate() {
        if(getWriteableDatabase().inTransaction()) {
            getWriteableDatabase().setTransactionSuccessful();
            getWriteableDatabase().endTransaction();
            getContentResolver().notifyChange(PROVIDER_NOTIFICATION_URI, null);
        }

        mOperationCount = 0;
    }

    /**
     * Public, so callers outside the helpers can close the current batch. It does nothing except
     * reset the count when no transaction is open.
     */
    public void commitTransaction() {
        if(getWriteableDatabase().inTransaction()) {
            getWriteableDatabase().setTransactionSuccessful();
            getWriteableDatabase().endTransaction();
            notifyObserversThrottled(sHandler, mNotifyObserversRunnable);
        }

        mOperationCount = 0;
    }

    public static void notifyObserversThrottled(Handler handler, Runnable notifyObserversRunnable) {
        // If the last request was over 30 s ago, the notification is posted now. Otherwise it is
        // moved to 30 s from now, so commits less than 30 s apart keep pushing it back.
        if (System.currentTimeMillis() - sLastNotifyTime > 30000) {
            handler.removeCallbacks(notifyObserversRunnable);
            handler.post(notifyObserversRunnable);
        } else {
            handler.removeCallbacks(notifyObserversRunnable);
            handler.postDelayed(notifyObserversRunnable, 30000);
        }
        // Updated on every call, not when the runnable actually runs.
        sLastNotifyTime = System.currentTimeMillis();
    }


    protected String getImageNameFromContentUrl(String contentUrl) {
        // Returns the text after the last slash: "" when the URL ends in a slash, and null when it
        // has none.
        int index = contentUrl.lastIndexOf("/");
        String fileName = null;
        if (index != -1) {
            try {
                fileName =  contentUrl.substring(index + 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return fileName;
    }

    protected void setLocalSyncState(boolean isSyncing) {
        // Sets the process-wide flag that every instance's waitForLocalSync polls.
        sIsLocalSyncing = isSyncing;
    }

    private void waitForLocalSync(){
        // Commits this instance's open transaction before waiting, so its pending writes are
        // released while it sleeps.
        if(sIsLocalSyncing) {
            commitTransaction();
            while (sIsLocalSyncing) {
                try {
                    // Polls every 100 ms. An interrupt clears the flag for every instance and
                    // returns without waiting further.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    sIsLocalSyncing = false;
                    return;
                }
            }
        }
    }
}
