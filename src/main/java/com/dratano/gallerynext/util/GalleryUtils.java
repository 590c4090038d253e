package com.dratano.gallerynext.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.dratano.gallerynext.app.fullscreenviewer.FullscreenViewer;
import com.dratano.gallerynext.common.BaseLoader;
import com.dratano.gallerynext.common.DeleteService;
import com.dratano.gallerynext.common.ViewHolder;
import com.dratano.gallerynext.data.ProviderDatabase;
import com.dratano.gallerynext.data.ProviderWrapper;
import com.koushikdutta.async.http.cache.ResponseCacheMiddleware;
import com.koushikdutta.async.util.FileCache;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Loader;
import com.koushikdutta.ion.bitmap.BitmapInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Static helpers shared by the gallery screens, loaders and providers.
 */
public class GalleryUtils {
    private static final String TAG = GalleryUtils.class.getSimpleName();

    private static final String ALL_AUTHORITY = "com.dratano.gallerynext.all";
    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    /** Grid cells are about this wide; the grid never has fewer than MIN_COLUMNS columns. */
    private static final int COLUMN_WIDTH_DP = 120;
    private static final int MIN_COLUMNS = 3;
    /** Runs background deletes one at a time, in the order they were asked for. */
    private static final ExecutorService sDeleteExecutor = Executors.newSingleThreadExecutor();

    private GalleryUtils() {
    }

    /**
     * Builds the ion uri that loads an item at the given size. The query of data is kept except
     * for type, thumbnail, width and height, which are set from the arguments, so the result has
     * a query and stripUri(result) equals stripUri(data).
     *
     * @param data the item's ion uri ("ion://authority/id?...")
     * @param thumb true for a thumbnail, false for the full-size item
     */
    public static String getItemUri(String data, boolean thumb, boolean isVideo, int width,
            int height) {
        Uri uri = Uri.parse(data);
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String name : uri.getQueryParameterNames()) {
            if (name.equals("type") || name.equals("thumbnail") || name.equals("width")
                    || name.equals("height")) {
                continue;
            }
            for (String value : uri.getQueryParameters(name)) {
                builder.appendQueryParameter(name, value);
            }
        }
        builder.appendQueryParameter("type", isVideo ? "video" : "image");
        return BaseLoader.getIonUri(builder.build().toString(), thumb, width, height);
    }

    /**
     * Drops the query (and fragment) of a uri, e.g. "ion://a/1?type=image" gives "ion://a/1".
     */
    public static String stripUri(String uri) {
        if (uri == null) {
            return null;
        }
        int end = uri.indexOf('?');
        if (end < 0) {
            end = uri.indexOf('#');
        }
        return end < 0 ? uri : uri.substring(0, end);
    }

    /**
     * Opens the full-screen viewer on the item at uri. The extras carry ".uri", the bitmap cache
     * key of the thumbnail shown in imageView ("bitmapInfo"), and the thumbnail size
     * (".imageWidth"/".imageHeight") unless the caller already put it.
     */
    public static void startFullScreenActivity(Activity activity, ImageView imageView, String uri,
            Bundle extras, ViewHolder viewHolder) {
        Bundle b = extras != null ? new Bundle(extras) : new Bundle();
        b.putString(".uri", uri);

        if (imageView != null) {
            BitmapInfo info = Ion.with(imageView).getBitmapInfo();
            if (info != null) {
                b.putString("bitmapInfo", info.key);
            }
        }

        // The thumbnail size must match the one the grid requested, so the viewer finds the
        // cached thumbnails. The item uri carries it; the item's own size is the fallback.
        Uri parsed = uri != null ? Uri.parse(uri) : null;
        ContentValues values = viewHolder != null ? viewHolder.getContentValues() : null;
        putSize(b, ".imageWidth", parsed, "width", values);
        putSize(b, ".imageHeight", parsed, "height", values);

        Intent intent = new Intent(activity, FullscreenViewer.class);
        intent.putExtras(b);
        activity.startActivity(intent);
    }

    private static void putSize(Bundle b, String key, Uri uri, String name, ContentValues values) {
        if (b.containsKey(key)) {
            return;
        }
        Integer size = null;
        if (uri != null && uri.isHierarchical()) {
            try {
                String param = uri.getQueryParameter(name);
                if (param != null) {
                    size = Integer.valueOf(param);
                }
            } catch (NumberFormatException e) {
                // fall through to the item's own size
            }
        }
        if (size == null && values != null) {
            size = values.getAsInteger(name);
        }
        if (size != null && size > 0) {
            b.putInt(key, size);
        }
    }

    /**
     * Hides the given items (hidden=1 on their images rows) so they drop out of every view, then
     * notifies notifyUri. DeleteService deletes hidden rows later.
     *
     * @param inBackground true to do the work on a background thread; onRemoved then runs on that
     *                     thread and onDone on the UI thread
     * @param onRemoved run once the rows are hidden, may be null
     * @param onDone run last, may be null
     * @param uris ion uris of the items; under the "all" authority the id is a normalized_id
     */
    public static void deleteMediaItem(final Uri notifyUri, boolean inBackground,
            final Activity activity, final Runnable onRemoved, final Runnable onDone,
            final String... uris) {
        final Context context = activity.getApplicationContext();
        if (!inBackground) {
            hideItems(context, notifyUri, 1, uris);
            if (onRemoved != null) {
                onRemoved.run();
            }
            if (onDone != null) {
                onDone.run();
            }
            return;
        }
        sDeleteExecutor.execute(new Runnable() {
            @Override
            public void run() {
                hideItems(context, notifyUri, 1, uris);
                if (onRemoved != null) {
                    onRemoved.run();
                }
                if (onDone != null) {
                    activity.runOnUiThread(onDone);
                }
            }
        });
    }

    /**
     * Shows items hidden by deleteMediaItem again (undo), on the same background thread, so it
     * follows their hiding.
     */
    public static void restoreMediaItem(final Uri notifyUri, Activity activity,
            final String... uris) {
        final Context context = activity.getApplicationContext();
        sDeleteExecutor.execute(new Runnable() {
            @Override
            public void run() {
                hideItems(context, notifyUri, 0, uris);
            }
        });
    }

    private static void hideItems(Context context, Uri notifyUri, int hidden, String... uris) {
        SQLiteDatabase db = ProviderDatabase.getInstance(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("hidden", hidden);
        db.beginTransaction();
        try {
            for (String item : uris) {
                if (item == null) {
                    continue;
                }
                Uri uri = Uri.parse(item);
                String id = uri.getLastPathSegment();
                String authority = uri.getAuthority();
                if (id == null || authority == null) {
                    continue;
                }
                if (ALL_AUTHORITY.equals(authority)) {
                    db.update("images", values, "normalized_id=?", new String[]{id});
                } else {
                    db.update("images", values, "_id=? AND authority=?",
                            new String[]{id, authority});
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (notifyUri != null) {
            context.getContentResolver().notifyChange(notifyUri, null);
        }
    }

    /**
     * Starts DeleteService, which removes the hidden rows and their remote copies.
     */
    public static void startDeleteService(Context context) {
        context.startService(new Intent(context, DeleteService.class));
    }

    /**
     * Number of columns of the photo grids, from the current screen width.
     */
    public static int getNumColumns(Context context) {
        int widthDp = context.getResources().getConfiguration().screenWidthDp;
        return Math.max(MIN_COLUMNS, widthDp / COLUMN_WIDTH_DP);
    }

    /**
     * Returns an empty view as high as the action bar, used as a grid header so the first row is
     * not hidden under the overlaid action bar.
     */
    public static View getActionBarSpace(Activity activity) {
        TypedArray a = activity.getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.actionBarSize});
        int height = a.getDimensionPixelSize(0, 0);
        a.recycle();
        View view = new View(activity);
        view.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, height));
        return view;
    }

    /**
     * File extension (without the dot) for a mime type, e.g. "image/jpeg" gives "jpg". Falls back
     * to the mime subtype, then to "mp4" for videos (media type 3) and "jpg" otherwise.
     */
    public static String getExtensionFromMime(String mimeType, int mediaType) {
        String ext = null;
        if (!TextUtils.isEmpty(mimeType)) {
            String mime = mimeType.toLowerCase(Locale.US);
            ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
            if (TextUtils.isEmpty(ext)) {
                if (mime.equals("image/jpeg") || mime.equals("image/jpg")) {
                    ext = "jpg";
                } else if (mime.equals("video/quicktime")) {
                    ext = "mov";
                } else if (mime.equals("video/3gpp")) {
                    ext = "3gp";
                } else {
                    int slash = mime.indexOf('/');
                    String sub = slash >= 0 ? mime.substring(slash + 1) : "";
                    ext = sub.matches("[a-z0-9]+") ? sub : null;
                }
            }
        }
        if (TextUtils.isEmpty(ext)) {
            ext = mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ? "mp4" : "jpg";
        }
        return ext;
    }

    /**
     * The current default locale as a string, never null.
     */
    public static String getSafeLocaleString() {
        Locale locale = Locale.getDefault();
        return locale != null ? locale.toString() : "";
    }

    /**
     * Opens the camera app, if one is installed. Pictures it takes land in the media store, where
     * the local sync picks them up.
     */
    public static void startCameraActivity(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        if (intent.resolveActivity(pm) == null) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        }
        if (intent.resolveActivity(pm) == null) {
            Log.w(TAG, "No camera app found");
            return;
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No camera app found", e);
        }
    }

    /**
     * Folder for the copies made for sharing. It is on external storage when available so that
     * the receiving apps can read the file: uris.
     */
    public static File getFolderForTemporarySharing(Context context) {
        File base = context.getExternalCacheDir();
        if (base == null) {
            base = context.getCacheDir();
        }
        return new File(base, "share");
    }

    /**
     * Replaces the characters that are not allowed in file names. An empty name becomes the
     * current time.
     */
    public static String makeSafeFileName(String name) {
        String safe = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        if (safe.isEmpty() || safe.startsWith(".")) {
            safe = System.currentTimeMillis() + safe;
        }
        return safe;
    }

    /**
     * "a.b.jpg" gives "a.b"; a name without extension (or null) is returned unchanged.
     */
    public static String stripFileExtension(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return dot > sep + 1 ? name.substring(0, dot) : name;
    }

    /**
     * Starts the activity on the UI thread, logging instead of crashing when nothing handles the
     * intent.
     */
    public static void startActivityForResultSafely(final Activity activity, final Intent intent,
            final int requestCode) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.startActivityForResult(intent, requestCode);
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "No activity for " + intent, e);
                }
            }
        });
    }

    /**
     * A chooser over the activities that handle intent, leaving out the given packages.
     */
    public static Intent createFilteredChooser(Context context, String title, Intent intent,
            String... excludedPackages) {
        List<String> excluded = excludedPackages != null
                ? Arrays.asList(excludedPackages) : new ArrayList<String>();
        List<Intent> targets = new ArrayList<>();
        List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo info : infos) {
            if (info.activityInfo == null || excluded.contains(info.activityInfo.packageName)) {
                continue;
            }
            Intent target = new Intent(intent);
            target.setComponent(new ComponentName(info.activityInfo.packageName,
                    info.activityInfo.name));
            targets.add(target);
        }
        if (targets.isEmpty()) {
            return Intent.createChooser(intent, title);
        }
        Intent chooser = Intent.createChooser(targets.remove(0), title);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.toArray(new Parcelable[0]));
        return chooser;
    }

    /**
     * Returns a file: uri of the copy of uri in Ion's response cache (the default instance for
     * thumbnails, "fullimage_cache" otherwise), or uri itself when there is no cached copy.
     */
    public static String getCachedUri(Context context, String uri, boolean thumb) {
        try {
            Ion ion = thumb ? Ion.getDefault(context)
                    : Ion.getInstance(context, "fullimage_cache");
            FileCache cache = ion.getCache();
            if (cache == null) {
                return uri;
            }
            Uri parsed = Uri.parse(uri);
            // The cache is keyed by the url that the app's loader resolves the ion uri to.
            Uri requestUri = parsed;
            for (Loader loader : ion.configure().getLoaders()) {
                if (loader instanceof BaseLoader && TextUtils.equals(parsed.getAuthority(),
                        ((BaseLoader) loader).getAuthority())) {
                    requestUri = ((BaseLoader) loader).createContentRequest(parsed).getUri();
                    break;
                }
            }
            String key = FileCache.toKeyString(requestUri);
            if (cache.exists(key, ResponseCacheMiddleware.ENTRY_BODY)) {
                File metadata = cache.getFile(key);
                File body = new File(metadata.getParentFile(),
                        key + "." + ResponseCacheMiddleware.ENTRY_BODY);
                return Uri.fromFile(body).toString();
            }
        } catch (Exception e) {
            Log.w(TAG, "No cached copy of " + uri, e);
        }
        return uri;
    }

    public static void addAccount(Context context, String authority) {
        addAccount(context, authority, null);
    }

    /**
     * Adds the account row for authority and name, unless one exists already.
     */
    public static void addAccount(Context context, String authority, String name) {
        if (ProviderWrapper.getAccountId(context, authority, name) != -1) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("authority", authority);
        values.put("name", name);
        ProviderDatabase.getInstance(context).getWritableDatabase()
                .insert("accounts", null, values);
    }

    /**
     * Deletes every account of authority. The foreign keys remove its settings, albums and images.
     */
    public static void deleteAccount(Context context, String authority) {
        int count = ProviderDatabase.getInstance(context).getWritableDatabase()
                .delete("accounts", "authority=?", new String[]{authority});
        if (count > 0) {
            context.getContentResolver().notifyChange(
                    ProviderWrapper.PROVIDER_NOTIFICATION_URI, null);
        }
    }

    /**
     * True when the Google Play services package is installed and enabled.
     */
    public static boolean isPlayServicesAvailable(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(PLAY_SERVICES_PACKAGE, 0);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
