/*
 * Sends the current photo or video to a media route picked in a route chooser dialog. showCastMenu
 * opens the chooser and scans for 30 seconds; on selection it stores the route and calls
 * castCurrent with the holder captured at that moment. castCurrent finds a local file for the
 * item: the media store path for local items, or the cached copy for remote ones. It serves that
 * file through a LocalMediaServer when the route belongs to another package, then sends a play
 * intent, first asking for a session if none exists. The ids returned in result bundles make
 * isCasting true, and release tears down the server, the callback and the route.
 */
package com.dratano.gallerynext.app.fullscreenviewer;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadata;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.MediaRouteChooserDialog;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;

import com.dratano.gallerynext.common.ViewHolder;
import com.dratano.gallerynext.data.ProviderDatabase;
import com.dratano.gallerynext.util.GalleryUtils;
import com.dratano.route.LocalMediaServer;
import com.koushikdutta.ion.Ion;

import java.io.File;

public class CastController {
    private FullscreenViewer mActivity;
    private MediaRouter mRouter;
    private MediaRouter.Callback mCallback;
    private Handler mHandler;

    MediaRouter.RouteInfo mRouteInfo;
    String mSessionId;
    String mItemId;
    LocalMediaServer mLocalMediaServer;
    File mCurrentFile;
    private Ion mFullImageIon;

    CastController(FullscreenViewer activity) {
        mActivity = activity;
        mHandler = new Handler();
        mFullImageIon = Ion.getInstance(mActivity.getApplicationContext(), "fullimage_cache");
    }

    /**
     * The session and item ids are null until a control request result has set them, so the first
     * play intent carries null ids.
     */
    Intent createRemotePlaybackIntent(String action) {
        return new Intent(action)
                .addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                .putExtra(MediaControlIntent.EXTRA_SESSION_ID, mSessionId)
                .putExtra(MediaControlIntent.EXTRA_ITEM_ID, mItemId);
    }

    /**
     * Returns content_url from the first "images" row with this normalized_id, or null when no row
     * matches or the cursor is null.
     */
    private String getMediaStorePath(String normalizedId) {
        ProviderDatabase instance = ProviderDatabase.getInstance(mActivity);
        SQLiteDatabase db = instance.getReadableDatabase();
        Cursor c = db.query("images", new String[] {
                "content_url" },
                "normalized_id=?", new String[] {
                        normalizedId }, null, null, null);
        String path = null;
        if (c != null) {
            if (c.moveToNext()) {
                path = c.getString(0);
            }
            c.close();
        }
        return path;
    }

    void castCurrent(final ViewHolder holder) {

        // Nothing is cast until a route has been selected through showCastMenu.
        if (mRouteInfo == null) {
            return;
        }

        ContentValues values = holder.getContentValues();
        String imageUri = GalleryUtils.stripUri(values.getAsString("_data"));
        int mediaType = values.getAsInteger("media_type");
        boolean isVideo = mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        // This full-size URI is used to find the cached copy of a remote item, and to reject a
        // lookup that returned the remote URI itself.
        String fullSizeUri = GalleryUtils.getItemUri(
                imageUri, false, isVideo, Integer.MAX_VALUE, Integer.MAX_VALUE);

        String cachedUri;
        // Only a "local" value of exactly "1" marks the item as stored on the device.
        boolean local = TextUtils.equals(
                values.getAsString("local"), "1");

        if (local) {
            cachedUri = getMediaStorePath(
                    values.getAsString("normalized_id"));
        } else {
            cachedUri = GalleryUtils.getCachedUri(mActivity, fullSizeUri, false);
        }

        // An empty path, or one still equal to the remote URI, means no local file exists to send,
        // so the method returns.
        if (TextUtils.isEmpty(cachedUri) || cachedUri.equals(fullSizeUri)) {
            return;
        }

        final String mimeType = values.getAsString("mime_type");

        // Only the first "file:" is removed, so for example "file:/sdcard/a.jpg" becomes
        // "/sdcard/a.jpg".
        mCurrentFile = new File(cachedUri.replaceFirst("file:", ""));

        Intent remotePlay = createRemotePlaybackIntent(MediaControlIntent.ACTION_PLAY);

        Uri inputUri = Uri.parse(mCurrentFile.toURI().toString());

        Bundle metadata = new Bundle();
        // The title shown on the receiver is the file name, taken from the last path segment.
        metadata.putString(MediaMetadata.METADATA_KEY_TITLE, inputUri.getLastPathSegment());


        if (!TextUtils.equals(mRouteInfo.getProvider().getPackageName(), mActivity.getPackageName())) {
            // the remote device can't read our local file, so serve it through a local media server;
            // the previous one goes, while the chooser's timeout stays
            if (mLocalMediaServer != null) {
                mLocalMediaServer.destroy();
            }
            mLocalMediaServer = new LocalMediaServer(mActivity);
            // map returns the URL the server publishes for the file, and that URL replaces the
            // file URI as the data sent.
            inputUri = Uri.parse(mLocalMediaServer.map(mCurrentFile, mimeType));
        }

        // Without a mime type the method returns here and sends nothing, though any server created
        // above stays in place.
        if (mimeType == null) {
            // invalid
            return;
        }
        // The content type comes from the extension of the URI actually sent, whether local or
        // mapped; the row's mime type serves for extensions LocalMediaServer does not list.
        LocalMediaServer.FileType fileType = LocalMediaServer.getFileTypeFromExtension(inputUri.getPath());
        remotePlay.setDataAndType(inputUri, fileType != null ? fileType.contentType : mimeType);
        remotePlay.putExtra(MediaControlIntent.EXTRA_ITEM_METADATA, metadata);


        // before we forward the request we need to get a session id
        if (mSessionId == null) {
            // The extra asks the receiver application to stop when the session ends.
            Intent sessionIntent =
                    new Intent(MediaControlIntent.ACTION_START_SESSION)
                            .addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                            .putExtra("com.google.android.gms.cast.EXTRA_CAST_STOP_APPLICATION_WHEN_SESSION_ENDS", true);

            // The play request below is sent right away without waiting for this result, so it
            // carries whatever ids existed before.
            mRouteInfo.sendControlRequest(sessionIntent, new MediaRouter.ControlRequestCallback() {
                @Override
                public void onError(String error, Bundle data) {
                    super.onError(error, data);
                }

                @Override
                public void onResult(Bundle data) {
                    super.onResult(data);
                    // Storing both ids makes isCasting true and lets later intents from
                    // createRemotePlaybackIntent carry them.
                    mSessionId = data.getString(MediaControlIntent.EXTRA_SESSION_ID);
                    mItemId = data.getString(MediaControlIntent.EXTRA_ITEM_ID);
                }
            });
        }

        // send the play request
        mRouteInfo.sendControlRequest(remotePlay, new MediaRouter.ControlRequestCallback() {
            @Override
            public void onError(String error, Bundle data) {
                super.onError(error, data);
            }

            @Override
            public void onResult(Bundle data) {
                super.onResult(data);
                // The play result replaces the ids with those the route reports for this item.
                mSessionId = data.getString(MediaControlIntent.EXTRA_SESSION_ID);
                mItemId = data.getString(MediaControlIntent.EXTRA_ITEM_ID);
            }
        });
    }

    boolean isCasting() {
        // Both ids are needed; a session without an item id does not count as casting.
        return mSessionId != null && mItemId != null;
    }

    void cleanupLocalMediaServer() {
        if (mLocalMediaServer != null) {
            mLocalMediaServer.destroy();
            mLocalMediaServer = null;
        }
        // Dropping the pending 30-second timeout here, before mRouter is nulled, keeps the timeout
        // runnable from running with a null router.
        mHandler.removeCallbacksAndMessages(null);
        mRouter = null;
    }

    /**
     * Ends casting when the viewer goes: the scan stops, and unselecting the route releases its
     * controller, which stops the controller's servers and frees their wake lock.
     */
    void release() {
        cleanupLocalMediaServer();
        // A null callback means showCastMenu never ran, so no router callback or route needs
        // undoing.
        if (mCallback == null) {
            return;
        }
        MediaRouter router = MediaRouter.getInstance(mActivity);
        router.removeCallback(mCallback);
        if (mRouteInfo != null) {
            // Unselecting happens only after a route was actually chosen through this controller.
            router.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
        }
    }

    void showCastMenu(final ViewHolder holder) {
        // Kept in a field so the timeout runnable can remove the callback later.
        mRouter = MediaRouter.getInstance(mActivity);

        MediaRouteSelector selector = new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                .addControlCategory(LocalMediaServer.GALLERY_ROUTE)
                .build();

        mCallback = new MediaRouter.Callback() {
            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                super.onRouteSelected(router, route);
                // A selection that arrives after the viewer was destroyed is ignored.
                if (mActivity.isDestroyed()) {
                    return;
                }
                mRouteInfo = route;
                // Casts the item from the holder captured when the menu opened, not any item shown
                // later.
                castCurrent(holder);
            }

            @Override
            public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
                super.onRouteUnselected(router, route);
            }
        };
        final MediaRouteChooserDialog dlg = new MediaRouteChooserDialog(mActivity);
        dlg.setRouteSelector(selector);
        dlg.show();
        // Active scanning keeps discovering routes while the chooser is open.
        mRouter.addCallback(selector, mCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        // After 30 seconds the scan stops and the chooser closes, whether or not a route was
        // picked.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRouter.removeCallback(mCallback);
                dlg.dismiss();
            }
        }, 30 * 1000);
    }
}
