/*
 * Stand-in for the device's media store (the "media" authority). It answers queries on the Files,
 * Images and Video tables from the real files of one folder, and deletes files when asked.
 */
package com.dratano.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {
    private static File sFolder;
    private SQLiteDatabase mDb;

    /** The folder whose files the next created provider serves. */
    public static void setFolder(File folder) {
        sFolder = folder;
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                + " title TEXT, _display_name TEXT, mime_type TEXT, media_type INTEGER,"
                + " date_added INTEGER, date_modified INTEGER, datetaken INTEGER, _size INTEGER,"
                + " width INTEGER, height INTEGER, orientation INTEGER, latitude DOUBLE,"
                + " longitude DOUBLE, bucket_id TEXT, bucket_display_name TEXT)");
        if (sFolder != null) {
            scan(sFolder);
        }
        return true;
    }

    private void scan(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                scan(f);
            } else {
                addFile(f);
            }
        }
    }

    private void addFile(File f) {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (mime == null && ext.equals("jpg")) {
            mime = "image/jpeg";
        }
        if (mime == null || !(mime.startsWith("image/") || mime.startsWith("video/"))) {
            return;
        }
        boolean image = mime.startsWith("image/");
        long modified = f.lastModified();
        ContentValues v = new ContentValues();
        v.put("_data", f.getAbsolutePath());
        v.put("title", dot < 0 ? name : name.substring(0, dot));
        v.put("_display_name", name);
        v.put("mime_type", mime);
        v.put("media_type", image ? FileColumns.MEDIA_TYPE_IMAGE : FileColumns.MEDIA_TYPE_VIDEO);
        v.put("date_added", modified / 1000);
        v.put("date_modified", modified / 1000);
        v.put("_size", f.length());
        v.put("bucket_id", String.valueOf(f.getParentFile().getAbsolutePath().toLowerCase().hashCode()));
        v.put("bucket_display_name", f.getParentFile().getName());
        long taken = modified;
        if (image) {
            try {
                ExifInterface exif = new ExifInterface(f.getAbsolutePath());
                v.put("width", exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0));
                v.put("height", exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0));
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                v.put("orientation", orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                        : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                        : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0);
                float[] latLong = new float[2];
                if (exif.getLatLong(latLong)) {
                    v.put("latitude", latLong[0]);
                    v.put("longitude", latLong[1]);
                }
                String date = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
                if (date != null) {
                    taken = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(date)
                            .getTime();
                }
            } catch (IOException | ParseException e) {
                // A file without readable metadata keeps its file dates and no size.
            }
        }
        v.put("datetaken", taken);
        mDb.insert("files", null, v);
    }

    /** Files, Images and Video tables are views of the one table, by media type. */
    private String where(Uri uri, String selection) {
        String table = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : "";
        String type = table.equals("images") ? "media_type=" + FileColumns.MEDIA_TYPE_IMAGE
                : table.equals("video") ? "media_type=" + FileColumns.MEDIA_TYPE_VIDEO : "1";
        String where = selection == null ? type : type + " AND (" + selection + ")";
        return id(uri) == null ? where : where + " AND _id=?";
    }

    /** The selection's arguments, then the id of a single item's uri. */
    private static String[] args(Uri uri, String[] selectionArgs) {
        return id(uri) == null ? selectionArgs
                : DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {id(uri)});
    }

    private static String id(Uri uri) {
        String table = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : "";
        return uri.getPathSegments().size() > 3 ? uri.getPathSegments().get(3)
                : table.equals("file") && uri.getPathSegments().size() > 2
                        ? uri.getPathSegments().get(2) : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = mDb.query("files", projection, where(uri, selection), args(uri, selectionArgs),
                null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String where = where(uri, selection);
        String[] args = args(uri, selectionArgs);
        Cursor c = mDb.query("files", new String[] {"_data"}, where, args, null, null, null);
        while (c.moveToNext()) {
            new File(c.getString(0)).delete();
        }
        c.close();
        int count = mDb.delete("files", where, args);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
            getContext().getContentResolver().notifyChange(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
        }
        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the media store stand-in only reads and deletes");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the media store stand-in only reads and deletes");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
