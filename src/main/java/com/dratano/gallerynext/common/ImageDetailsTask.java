/*
 * Looks up display details for one media URI off the main thread and writes them into the detail
 * text views of a layout. doInBackground passes its first parameter to loadDetails. loadDetails
 * queries either the app's provider database, for URIs starting with "ion", or the platform
 * MediaStore, and fills a DetailCategories with title, album, date taken and source. onPostExecute
 * then calls fillIn on the root view if it still exists, and fillIn puts the not-available string
 * in place of empty fields.
 */
package com.dratano.gallerynext.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.data.DataSourceType;
import com.dratano.gallerynext.data.DataSourceTypeManager;
import com.dratano.gallerynext.data.ProviderDatabase;
import com.dratano.gallerynext.util.GalleryUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Asynchronous task that fills information about the image
 */
public class ImageDetailsTask extends AsyncTask<String, Void, ImageDetailsTask.DetailCategories> {
    private static final String TAG = ImageDetailsTask.class.getSimpleName();

    /**
     * Held weakly so the task does not keep a discarded layout alive; onPostExecute skips the
     * update once the view has been collected.
     */
    private WeakReference<View> mRootView;
    private Context mContext;
    /**
     * Formats the date taken as English month name, day and year, whatever the device locale.
     */
    private final SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("MMMM d, y", Locale.ENGLISH);
    private final String mNotAvailableString;

    /**
     *
     * @param view The root view for where this was placed
     */
    public ImageDetailsTask(View view) {
        mRootView = new WeakReference<>(view);
        mContext = view.getContext();
        mNotAvailableString = mContext.getString(R.string.info_not_available);
    }

    @Override
    protected DetailCategories doInBackground(String... params) {
        return loadDetails(params[0]);
    }

    @Override
    protected void onPostExecute(DetailCategories result) {
        View rootView = mRootView.get();
        if (rootView != null) {
            result.fillIn(rootView, mNotAvailableString);
        }
    }

    /**
     * The first four projection columns are read by position (title 0, album 1, date taken 3), so
     * their order must stay. The optional authority column is read by name.
     */
    private DetailCategories loadDetails(String uri) {
        final DetailCategories result = new DetailCategories();
        final Cursor cursor;
        final Uri parsedUri  = Uri.parse(uri);

        boolean isIon = uri.startsWith("ion");
        String source = null;

        final ArrayList<String> projectionSelection = new ArrayList<>();
        projectionSelection.add(MediaStore.Images.ImageColumns.TITLE);
        projectionSelection.add(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
        projectionSelection.add(MediaStore.Images.ImageColumns.MIME_TYPE);
        projectionSelection.add(MediaStore.Images.ImageColumns.DATE_TAKEN);
        // For provider URIs, the last path segment is the row key, and only rows with
        // is_original=1 qualify. Under TYPE_ALL the key is matched against normalized_id and the
        // row's own authority decides the source label. For any other type, the URI's authority
        // fixes the source.
        if (isIon) {
            DataSourceType type = DataSourceTypeManager.getProviderForAuthority(
                    parsedUri.getAuthority());

            if (type == DataSourceType.TYPE_ALL) {
                // we need the authority to look up the source string
                projectionSelection.add("authority");
            } else {
                source = type.getDataSourceString(mContext);
            }

            cursor = ProviderDatabase.getInstance(mContext)
                    .getReadableDatabase().query("images",
                            projectionSelection.toArray(new String[projectionSelection.size()]),
                            (type == DataSourceType.TYPE_ALL ? "normalized_id"
                                    : "_id")
                                    + "=? AND is_original=1",
                            new String[]{parsedUri.getLastPathSegment()}, null, null, null);

            // Only the first matching row's authority is used; if no row matches, source stays
            // null and fillIn shows the default.
            if (type == DataSourceType.TYPE_ALL) {
                if (cursor.moveToFirst()) {
                    String authority = cursor.getString(cursor.getColumnIndex(
                            "authority"));
                    source = DataSourceTypeManager.getProviderForAuthority(authority)
                            .getDataSourceString(mContext);
                }
            }
        } else {
            String selection = MediaStore.Images.ImageColumns._ID + "=?";
            String[] selectionArgs = new String[]{parsedUri.getLastPathSegment()};
            if (parsedUri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
                // For file: URIs the decoded path is matched as a substring of the data column,
                // and sqlEscapeString quotes it as a LIKE literal. Other schemes, such as a media
                // store content: URI, are matched by the id in their last path segment.
                selection = MediaStore.Files.FileColumns.DATA + " LIKE " +
                        DatabaseUtils.sqlEscapeString("%" + parsedUri.getPath() + "%");
                selectionArgs = null;
            }

            cursor = mContext.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projectionSelection.toArray(new String[projectionSelection.size()]),
                    selection, selectionArgs, null);
            // Every non-provider URI is labelled with the local source.
            source = DataSourceType.TYPE_LOCAL.getDataSourceString(mContext);
        }

        try {
            if (cursor != null) {
                // If no row matches, all fields stay null and every view shows the default string.
                if (cursor.moveToFirst()) {
                    result.title = cursor.getString(0);
                    result.title = GalleryUtils.stripFileExtension(result.title);
                    result.album = cursor.getString(1);
                    result.source = source;

                    // SimpleDateFormat is not thread-safe, so formatting happens under its lock.
                    // DATE_TAKEN is read as epoch milliseconds.
                    synchronized (mSimpleDateFormat) {
                        result.takenOn = mSimpleDateFormat.format(new Date(cursor.getLong(3)));
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while reading is logged and the partly filled result is still returned;
            // the finally block closes the cursor in every case.
            Log.e(TAG, "exception in createDetailsDialog", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Holds the loaded values and maps each one to its TextView id. fillIn expects all four ids to
     * be TextViews inside rootView and writes defaultString wherever a value is null or empty.
     */
    final static class DetailCategories {
        private final int[] SUPPORTED_IDS = {
                R.id.photo_date,
                R.id.photo_album,
                R.id.photo_source,
                R.id.photo_title
        };

        String title;
        String album;
        String takenOn;
        String source;

        public void fillIn(View rootView, String defaultString) {
            for(int id : SUPPORTED_IDS) {
                String value = "";
                switch(id) {
                    case R.id.photo_title: {
                        value = title;
                    } break;
                    case R.id.photo_date: {
                        value = takenOn;
                    } break;
                    case R.id.photo_album: {
                        value = album;
                    } break;
                    case R.id.photo_source: {
                        value = source;
                    } break;
                }

                if (TextUtils.isEmpty(value)) {
                    value = defaultString;
                }
                TextView txtView = (TextView) rootView.findViewById(id);
                txtView.setText(value);
            }
        }
    }
}
