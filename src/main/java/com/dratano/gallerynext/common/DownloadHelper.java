/*
 * Prepares gallery items for an edit, share, set-wallpaper or plain callback request, then hands
 * them to the matching system activity. Callers put DownloadInfo entries in a DownloadInfoList and
 * call one of the startDownload overloads, which all end in the four-argument version. When every
 * entry is local, the content URIs are resolved from the provider database on the calling thread.
 * Otherwise a single worker thread held in mDownloadThread downloads the remote entries through
 * Ion into files while a progress dialog is shown. Both paths finish in callback(), which builds
 * the intent, starts it for a result keyed by the request type's ordinal and then notifies the
 * optional DownloadCallback.
 */
package com.dratano.gallerynext.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.zenralia.ambient.analytics.Event;
import com.zenralia.ambient.camera.Effect;
import com.dratano.gallerynext.R;
import com.dratano.gallerynext.app.GalleryActivity;
import com.dratano.gallerynext.app.GalleryApp;
import com.dratano.gallerynext.app.fullscreenviewer.FullscreenViewer;
import com.dratano.gallerynext.data.CameraPluginEffectsManager;
import com.dratano.gallerynext.data.DataSourceType;
import com.dratano.gallerynext.data.DataSourceTypeManager;
import com.dratano.gallerynext.data.ProviderDatabase;
import com.dratano.gallerynext.util.GalleryUtils;
import com.dratano.gallerynext.util.MetricsHelper;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.loader.MediaFile;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class DownloadHelper {

    /**
     * Each value's ordinal is also the request code passed to startActivityForResultSafely, so
     * reordering the constants changes the codes the activity gets back. CALLBACK has no intent of
     * its own: for it, callback() only notifies the DownloadCallback.
     */
    public enum RequestType {
        EDIT,
        SHARE,
        SET_WALLPAPER,
        CALLBACK,
    }

    public static interface DownloadCallback {
        /**
         * @param contentInfos The locations of the files after being downloaded locally
         */
        public void onDownloadCompleted(ArrayList<ContentInfo> contentInfos);
    }

    /**
     * Describes one item to prepare, and isLocal selects its path. A local item is resolved to a
     * media store id through getRealId. A remote item is fetched from uri into a file named from
     * its title, or from the current time, plus extension. mimeType is checked for the substring
     * "video" to skip the checksum and to choose the video media store table.
     */
    public static final class DownloadInfo {
        public final int index;
        public final String title;
        public final String uri;
        public final String extension;
        public final boolean isLocal;
        public final String id;
        public final String mimeType;

        public DownloadInfo(int index, String title, String uri, String extension,
                            boolean isLocal, String id, String mimeType) {
            this.index = index;
            this.title = title;
            this.uri = uri;
            this.extension = extension;
            this.isLocal = isLocal;
            this.id = id;
            this.mimeType = mimeType;
        }
    }

    /**
     * Keeps the items together with a flag that turns true once any non-local item is added and
     * never resets. startDownload relies on it to take the synchronous path only when all items
     * are local, so items must go through add() for the flag to hold.
     */
    public static final class DownloadInfoList {
        private final ArrayList<DownloadInfo> downloadInfos = new ArrayList<>();
        private boolean hasRemoteImages = false;

        public boolean add(DownloadInfo downloadInfo) {
            if (!downloadInfo.isLocal) {
                hasRemoteImages = true;
            }
            return downloadInfos.add(downloadInfo);
        }

        public int size() {
            return downloadInfos.size();
        }

        public DownloadInfo get(int index) {
            return downloadInfos.get(index);
        }

        /**
         * Private, so only DownloadHelper iterates the backing list; it returns the field itself.
         */
        private List<DownloadInfo> getList() {
            return downloadInfos;
        }

        public boolean hasRemoteImages() {
            return hasRemoteImages;
        }
    }

    /**
     * The result for one prepared item. For a local item, uri is the media store content URI built
     * by getMediaStoreUri and contentUrl is the provider's stored content_url. For a downloaded
     * item, both describe the written file. md5 is the file's lowercase hex MD5, or empty for
     * videos and when hashing failed.
     */
    public static class ContentInfo {
        public final Uri uri;
        public final String md5;
        public final String contentUrl;
        public final boolean isLocal;

        public ContentInfo(Uri uri, String md5, String contentUrl, boolean isLocal) {
            this.uri = uri;
            this.md5 = md5;
            this.contentUrl = contentUrl;
            this.isLocal = isLocal;
        }
    }

    private final Activity mActivity;

    /**
     * A named Ion instance, so full-size downloads go through their own "fullimage_cache" rather
     * than the default instance.
     */
    private final Ion mFullImageIon;

    /**
     * The most recent worker thread, null until the first request with remote items. startDownload
     * refuses new work while it is alive, and cancelAll interrupts it.
     */
    private Thread mDownloadThread;

    public DownloadHelper(Activity activity) {
        this.mActivity = activity;
        this.mFullImageIon = Ion.getInstance(mActivity.getApplicationContext(), "fullimage_cache");
    }

    /**
     * The interrupt is only noticed at the top of each loop iteration and by the blocking Ion
     * get(). A cancel therefore takes effect between items or during a download.
     */
    public void cancelAll() {
        if (mDownloadThread != null) {
            if (mDownloadThread.isAlive()) {
                mDownloadThread.interrupt();
            }
        }
    }

    public void startDownload(RequestType requestType, DownloadInfo downloadInfo, DownloadCallback callback) {
        DownloadInfoList downloadInfos = new DownloadInfoList();
        downloadInfos.add(downloadInfo);
        startDownload(requestType, downloadInfos, callback);
    }

    public void startDownload(RequestType requestType, DownloadInfo downloadInfo) {
        DownloadInfoList downloadInfos = new DownloadInfoList();
        downloadInfos.add(downloadInfo);
        startDownload(requestType, downloadInfos, null);
    }

    public void startDownload(RequestType requestType, final DownloadInfoList downloadInfoList) {
        startDownload(requestType, downloadInfoList, null);
    }

    /**
     * Downloads the remote items of the given list, if any, and passes the results
     * off to the chooser for the given request type.
     */
    public void startDownload(final RequestType requestType, final DownloadInfoList downloadInfoList
            , final DownloadCallback callback) {
        // Only one request runs at a time: a call made while the worker is alive is dropped with
        // no callback and no message.
        if (mDownloadThread != null && mDownloadThread.isAlive()) {
            return;
        }

        // An all-local list runs synchronously on the calling thread with no dialog. Entries whose
        // real id can't be resolved are left out, and if that leaves none, callback() shows the
        // failure toast.
        if (!downloadInfoList.hasRemoteImages()) {
            // just use the content provider to serve locally
            ArrayList<ContentInfo> contentInfos = new ArrayList<>();
            for (DownloadInfo downloadInfo : downloadInfoList.getList()) {
                String md5 = "";
                final String id = getRealId(downloadInfo, mActivity);
                final String realUri = id == null ? null : getContentUrl(mActivity, id);
                // Only non-video entries are hashed: the stored content_url is parsed as a file:
                // URI and read from disk.
                if (id != null && downloadInfo.isLocal && !downloadInfo.mimeType.contains("video")) {
                    URI fileUri = URI.create(realUri);
                    File file = new File(fileUri);
                    md5 = getChecksum(file);
                }
                if (id != null) {
                    contentInfos.add(new ContentInfo(
                            getMediaStoreUri(id, downloadInfo.mimeType),
                            md5, realUri, downloadInfo.isLocal));
                }
            }
            callback(requestType, contentInfos, callback, getMimeType(downloadInfoList), downloadInfoList);
            return;
        }

        // Progress runs from 0 to 100 across the whole list, not per item. When the user cancels
        // the dialog, cancelAll interrupts the worker.
        final ProgressDialog progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMax(100);
        progressDialog.setTitle(R.string.downloading_image_title);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                cancelAll();
            }
        });
        mDownloadThread = new Thread(new Runnable() {

            @Override
            public void run() {
                ArrayList<ContentInfo> contentInfos = new ArrayList<>();
                // EDIT output goes to the public Downloads directory; every other request type
                // uses the app's temporary sharing folder.
                File tempFolder = GalleryUtils.getFolderForTemporarySharing(mActivity);
                if (requestType == RequestType.EDIT) {
                    tempFolder = Environment
                            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                }
                // If the folder can't be created, the dialog is closed and the worker returns
                // without calling callback(), so neither a toast nor the DownloadCallback follows.
                if (!tempFolder.exists()) {
                    if (!tempFolder.mkdirs()) {
                        progressDialog.cancel();
                        return;
                    }
                }

                // Each item owns an equal share of the bar. With 4 items perItem is 25, so
                // finishing the first item moves progress to 25, and half of the second shows 25 +
                // 12.5, truncated to 37.
                final float perItem = 100f / downloadInfoList.size();
                for (DownloadInfo downloadInfo : downloadInfoList.getList()) {
                    if (Thread.interrupted()) {
                        break;
                    }
                    String md5 = "";

                    if (downloadInfo.isLocal) {
                        final String id = getRealId(downloadInfo, mActivity);
                        final String realUri = id == null ? null : getContentUrl(mActivity, id);
                        if (id != null && !downloadInfo.mimeType.contains("video")) {
                            md5 = getChecksum(new File(URI.create(realUri)));
                        }
                        if (id != null) {
                            contentInfos.add(new ContentInfo(
                                    getMediaStoreUri(id, downloadInfo.mimeType),
                                    md5, realUri, true));
                        }
                        // A local item in a mixed list adds its whole share at once. The int cast
                        // drops the fraction each time, so with 3 items (33.33 each) three local
                        // items end at 99.
                        progressDialog.setProgress((int) (progressDialog.getProgress() + perItem));
                        continue;
                    }

                    Uri uri = Uri.parse(downloadInfo.uri);
                    final File mediaFile;
                    // EDIT names files by the current time in milliseconds, so repeated edits get
                    // distinct names. Other requests use the item title with its extension
                    // stripped and made file-safe, so two items with the same title map to the
                    // same path.
                    if (requestType == RequestType.EDIT) {
                        mediaFile = new File(tempFolder, (System.currentTimeMillis()
                                + "." + downloadInfo.extension));
                    } else {
                        mediaFile = new File(tempFolder,
                                (GalleryUtils.makeSafeFileName(GalleryUtils
                                        .stripFileExtension(downloadInfo.title))
                                        + "." + downloadInfo.extension));
                    }
                    // The progress before this item is captured so the Ion callback adds only this
                    // item's fraction on top of it.
                    final int currentProgress = progressDialog.getProgress();
                    try {
                        // Blocks this worker until the file is written. An interrupt surfaces as
                        // InterruptedException and a failed request as ExecutionException.
                        mFullImageIon
                                .build(mActivity.getApplicationContext())
                                .load(uri.toString())
                                .progress(new ProgressCallback() {
                                    @Override
                                    public void onProgress(long downloaded, long total) {
                                        // The downloaded fraction scaled to this item's share: 300
                                        // of 1200 bytes with perItem 25 adds 6.25.
                                        float percentageDownloaded = (float) downloaded / total;
                                        percentageDownloaded *= perItem;
                                        progressDialog.setProgress((int) (currentProgress +
                                                percentageDownloaded));
                                    }
                                })
                                .write(mediaFile)
                                .get();
                        if (!downloadInfo.mimeType.contains("video")) {
                            md5 = getChecksum(mediaFile);
                        }
                        // A downloaded item is passed on by its file: URI, which also serves as
                        // contentUrl, and is marked non-local.
                        final Uri fileUri = Uri.fromFile(mediaFile);
                        final ContentInfo contentInfo = new ContentInfo(fileUri, md5,
                                fileUri.toString(), false);
                        contentInfos.add(contentInfo);
                    } catch (InterruptedException e) {
                        // After an interrupt, the items gathered so far are still handed to
                        // callback().
                        e.printStackTrace();
                        break;
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                        // One failed download fails the request, so the failure toast shows.
                        contentInfos.clear();
                        break;
                    }

                }
                progressDialog.cancel();

                // Runs on the worker thread. callback() posts its toast to the UI thread, but it
                // starts the intents and calls the DownloadCallback from this thread.
                callback(requestType, contentInfos, callback, getMimeType(downloadInfoList), downloadInfoList);
            }
        });
        mDownloadThread.start();
    }

    public static Uri getMediaStoreUri(String id, String mimeType) {
        Uri uri;
        if (mimeType.contains("video")) {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        return Uri.withAppendedPath(uri, id);
    }

    /**
     * Under TYPE_ALL the DownloadInfo id is a normalized id. It is mapped to the images row from
     * the "com.dratano.gallerynext.mediastore" authority, and null is returned when there is no such
     * row. Other types use the id unchanged. Throws IllegalArgumentException when no data source
     * type is set.
     */
    public static String getRealId(DownloadInfo downloadInfo, Activity activity) {
        DataSourceType type = DataSourceTypeManager.getDataSourceType(activity);
        if (type == null) throw new IllegalArgumentException("No valid data source type found");

        // Only the first matching row is used. With no row, realId stays null, and callers skip
        // that item.
        String realId = null;
        if (type == DataSourceType.TYPE_ALL) {
            String selection = "normalized_id=? AND authority=?";
            Cursor c = ProviderDatabase.getInstance(activity).getReadableDatabase().query(
                    "images", new String[]{"_id"}, selection,
                    new String[]{downloadInfo.id, "com.dratano.gallerynext.mediastore"}, null, null,
                    null);
            if (c != null) {
                if (c.moveToFirst()) {
                    realId = c.getString(0);
                }
                c.close();
            }
        } else {
            realId = downloadInfo.id;
        }
        return realId;
    }

    /**
     * Reads the content_url stored for a provider row by its _id; returns an empty string when the
     * row is missing.
     */
    public static String getContentUrl(Context context, String id) {
        String contentUrl = "";
        String selection = "_id=?";
        Cursor c = ProviderDatabase.getInstance(context).getReadableDatabase().query(
                "images", new String[]{"content_url"},
                selection, new String[]{id}, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                contentUrl = c.getString(0);
            }
            c.close();
        }
        return contentUrl;
    }

    private String getMimeType(DownloadInfoList downloadInfoList) {
        String mimeType = null;
        for (DownloadInfo downloadInfo : downloadInfoList.getList()) {
            String dlMimeType = downloadInfo.mimeType;
            if (mimeType == null) {
                mimeType = dlMimeType;
            } else if (!dlMimeType.equals(mimeType)) {
                // just go for a complete wildcard
                mimeType = "*/*";
                break;
            }
        }
        return mimeType;
    }

    /**
     * Turns the prepared items into the intent for the request type. An empty list means failure:
     * it only shows a toast, and the DownloadCallback is not called.
     */
    private void callback(RequestType requestType,
                          ArrayList<ContentInfo> contentInfos,
                          final DownloadCallback callback,
                          String mimeType, DownloadInfoList downloadInfoList) {
        if (contentInfos.isEmpty()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mActivity, R.string.downloading_image_failed, Toast.LENGTH_LONG)
                            .show();
                }
            });
        } else {
            switch (requestType) {
                case EDIT: {
                    Intent edit = new Intent(Intent.ACTION_EDIT);
                    edit.setDataAndType(contentInfos.get(0).uri, "image/*");
                    edit.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    GalleryUtils.startActivityForResultSafely(mActivity, edit, RequestType.EDIT
                            .ordinal());
                    break;
                }
                case SET_WALLPAPER: {
                    // The MIME type comes from Ion's file-extension lookup on the first item's URI
                    // string and is also copied into a "mimeType" extra. GalleryUtils builds the
                    // chooser from the package name string given here.
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent = intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(contentInfos.get(0).uri
                            , MediaFile.getMimeTypeForFile(contentInfos.get(0).uri.toString()));
                    intent.putExtra("mimeType", intent.getType());
                    Intent chooser = GalleryUtils.createFilteredChooser(mActivity,
                            mActivity.getString(R.string.set_wallpaper_string), intent, "com.google" +
                                    ".android.apps.plus");
                    GalleryUtils.startActivityForResultSafely(mActivity, chooser,
                            RequestType.SET_WALLPAPER.ordinal());
                    break;
                }
                case SHARE: {
                    // A single item is sent with ACTION_SEND and one EXTRA_STREAM. Two or more
                    // items use ACTION_SEND_MULTIPLE with a list of URIs, under the common type
                    // from getMimeType.
                    Intent share = new Intent(contentInfos.size() == 1 ?
                            Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
                    share.setType(mimeType);
                    if (contentInfos.size() == 1) {
                        share.putExtra(Intent.EXTRA_STREAM, contentInfos.get(0).uri);
                    } else {
                        ArrayList<Uri> itemUris = new ArrayList<>(contentInfos.size());
                        for (ContentInfo contentInfo : contentInfos) {
                            itemUris.add(contentInfo.uri);
                        }
                        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, itemUris);
                    }
                    // Share text comes only from video items whose title matches a camera effect.
                    // The set drops duplicates, so several clips of one effect add its text once.
                    // A metrics event is built for every video item, with a null effect when no
                    // match was found.
                    HashSet<String> shareTextTokens = new HashSet<>(downloadInfoList.size());
                    List<Event> shareMetrics = new ArrayList<>(downloadInfoList.size());
                    for (DownloadInfo info : downloadInfoList.getList()) {
                        if (info.mimeType.contains("video")) {
                            final Effect effect = CameraPluginEffectsManager.getInstance(mActivity)
                                    .getEffectByTitle(info.title);
                            if (effect != null) {
                                shareTextTokens.add(effect.getShareText(mActivity));
                            }
                            shareMetrics.add(MetricsHelper.buildVideoShareEvent(info.title, effect));
                        }
                    }

                    if (shareTextTokens.size() > 0) {
                        // Each token is followed by a space, in the HashSet's iteration order, so
                        // the order of tokens is unspecified.
                        StringBuffer shareTextBuf = new StringBuffer();
                        Iterator<String> shareTextIterator = shareTextTokens.iterator();
                        while (shareTextIterator.hasNext()) {
                            final String shareText = shareTextIterator.next();
                            shareTextBuf.append(shareText);
                            shareTextBuf.append(" ");
                        }
                        share.putExtra(Intent.EXTRA_TEXT, shareTextBuf.toString());
                    }

                    // keep track of share metrics for later use when we know if the share
                    // was successful or not
                    if (mActivity instanceof FullscreenViewer) {
                        ((FullscreenViewer) mActivity).setLastShareMetrics(shareMetrics);
                    } else if (mActivity instanceof GalleryActivity) {
                        ((GalleryActivity) mActivity).setLastShareMetrics(shareMetrics);
                    }

                     // The chooser makes the system show an app picker each time, and the SHARE
                     // ordinal identifies the result.
                     share = Intent.createChooser(share,
                            mActivity.getString(R.string.which_application));
                    GalleryUtils.startActivityForResultSafely(mActivity, share,
                            RequestType.SHARE.ordinal());
                    break;
                }
            }

            // Called after the activity was started, with the same list; for CALLBACK requests
            // this is the only effect.
            if (callback != null) {
                callback.onDownloadCompleted(contentInfos);
            }
        }

    }

    /**
     * Hashes the whole file with Guava's MD5 and returns it as a 32-character lowercase hex
     * string. Any IOException is logged and yields the empty string.
     */
    public static String getChecksum(File file) {
        try {
            return Files.hash(file, Hashing.md5()).toString();
        } catch (IOException e) {
            Log.w(GalleryApp.TAG, "Unable to checksum file");
        }
        return "";
    }
}
