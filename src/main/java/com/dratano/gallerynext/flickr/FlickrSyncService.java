/*
 * Mirrors a Flickr account into the gallery's album and image tables when sync() runs. It first
 * pages through the user's photosets 500 at a time. For each set it reads the stored last_update:
 * a set with no row goes to insertAlbumPhotos, a set whose time differs goes to updateAlbumPhotos,
 * and an unchanged set is skipped. It then pages through the photos that are in no set, limited by
 * the stored last-sync time, and files them under the uncategorized album. On both paths each
 * photo goes through populateVideoInfo and then insertValuesForPhoto, which emits one image row
 * per size, before the current time is saved as the last-sync setting.
 */
package com.dratano.gallerynext.flickr;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.data.DataSourceType;
import com.dratano.gallerynext.data.ProviderWrapper;
import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.googlecode.flickrjandroid.people.User;
import com.googlecode.flickrjandroid.photos.Extras;
import com.googlecode.flickrjandroid.photos.Photo;
import com.googlecode.flickrjandroid.photos.PhotoList;
import com.googlecode.flickrjandroid.photos.PhotosInterface;
import com.googlecode.flickrjandroid.photos.Size;
import com.googlecode.flickrjandroid.photosets.Photoset;
import com.googlecode.flickrjandroid.photosets.PhotosetsInterface;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

import org.json.JSONException;

public class FlickrSyncService extends ProviderWrapper {
    private static final String TAG = FlickrSyncService.class.getSimpleName();

    /**
     * Fetches every page of a photoset and queues one image row per size of each photo. A Flickr,
     * IO or JSON error ends the loop and returns false, but rows from earlier pages stay queued.
     */
    private boolean insertAlbumPhotos(Photoset photoset, Flickr flickr, int accountId) {
        boolean mustFetch = true;
        int page = 1;
        while (mustFetch) {
            try {
                // commitTransaction runs at the start of every page, before that page's request is
                // made.
                commitTransaction();
                // page++ requests the current page and then advances the counter, so the first
                // request is page 1.
                PhotoList photos = flickr.getPhotosetsInterface().getPhotos(photoset.getId(),
                        Extras.ALL_EXTRAS, 0, 500, page++).getPhotoList();

                // Only a full page of 500 asks for another. For 1,200 photos, pages 1 and 2 return
                // 500 each and page 3 returns 200, which ends the loop; a set of exactly 500 costs
                // one extra request that comes back empty.
                mustFetch = photos.size() == 500;
                // Every video on the page gets its size list before any rows are built, because
                // insertValuesForPhoto turns photo.getSizes() into rows.
                for (Photo p : photos) {
                    populateVideoInfo(flickr.getPhotosInterface(), p);
                }

                for (Photo p : photos) {
                    insertValuesForPhoto(p, photoset, accountId);
                }
            } catch (FlickrException e) {
                Log.e(TAG, e.toString());
                return false;
            } catch (IOException e) {
                Log.e(TAG, e.toString());
                return false;
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
                return false;
            }
        }
        return true;
    }

    @Override
    public void sync() {
        int accountId = getAccountId(getProvider().getAuthority());
        // ensureAccount receives the id looked up by this provider's authority; if it still yields
        // -1, nothing is synced.
        accountId = ensureAccount(accountId);
        if (accountId == -1) {
            return;
        }

        // The token and secret saved by FlickrConfigurationActivity build the authenticated
        // client, and the OAuth user's id selects whose photosets are listed.
        final OAuth oAuth = FlickrConfigurationActivity.getOAuthToken(this);
        final OAuthToken oAuthToken = oAuth.getToken();
        final Flickr flickr = FlickrHelper.getInstance().getFlickrAuthed(
                oAuthToken.getOauthToken(), oAuthToken.getOauthTokenSecret());
        final User user = oAuth.getUser();

        boolean mustFetch = true;
        int page = 1;
        try {
            while (mustFetch) {
                commitTransaction();
                Collection<Photoset> result = flickr.getPhotosetsInterface().getList(user.getId(),
                        500, page++).getPhotosets();

                mustFetch = result.size() == 500;

                for (Photoset photoset : result) {
                    // The -1 stays when the cursor is null or has no row for this set id, and that
                    // is what marks the set as new.
                    long lastUpdate = -1;
                    SQLiteDatabase db = getReadableDatabase();
                    Cursor c = db.query(getProvider().getAlbumTableName(),
                            new String[] { "last_update" }, "_id=?",
                            new String[] { photoset.getId() }, null, null, null);
                    if (c != null) {
                        if (c.moveToNext()) {
                            lastUpdate = c.getLong(0);
                        }
                        c.close();
                    }

                    // New sets get all their photos inserted. Changed sets are compared photo by
                    // photo. Sets whose last_update matches are skipped. The set's row is stored
                    // only once all its pages came, so a failed page is fetched again next sync.
                    if (lastUpdate == -1) {
                        if (insertAlbumPhotos(photoset, flickr, accountId)) {
                            addAlbumItem(getValuesForAlbum(photoset), accountId);
                        }
                    } else {
                        // getValuesForAlbum stores the same getTime() milliseconds, so a set that
                        // has not changed compares equal and is skipped.
                        if (lastUpdate != photoset.getLastUpdate().getTime()) {
                            if (updateAlbumPhotos(photoset, flickr, accountId)) {
                                addAlbumItem(getValuesForAlbum(photoset), accountId);
                            }
                        }
                    }
                }
            }

            // Both flushes happen only after every photoset page. Any exception in this block logs
            // and returns before the not-in-set pass and before last-sync is written.
            flushAlbumItems();
            flushImageItems();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return;
        }

        // Stored as a millisecond string. When it is missing or empty, lastSync stays null and the
        // call below gets no date.
        String lastSyncMillis = getSettingsValue("last-sync-pref", accountId);
        Date lastSync = null;
        if (!TextUtils.isEmpty(lastSyncMillis)) {
            lastSync = new Date(Long.valueOf(lastSyncMillis));
        }

        // mustFetch and page are reset so the second pass starts again at page 1.
        mustFetch = true;
        page = 1;
        while (mustFetch) {
            try {
                // lastSync is null on a first run and otherwise holds the time written at the end
                // of the previous complete run.
                PhotoList photos = flickr.getPhotosInterface().getNotInSet(500, page++, lastSync,
                        Extras.ALL_EXTRAS);
                // An empty page ends the loop; the rows of earlier pages are still flushed below.
                if (photos.isEmpty()) {
                    break;
                }

                mustFetch = photos.size() == 500;

                for (Photo p : photos) {
                    populateVideoInfo(flickr.getPhotosInterface(), p);
                }

                for (Photo p : photos) {
                    // A null photoset puts these rows under an empty album id and the
                    // uncategorized album title.
                    insertValuesForPhoto(p, null, accountId);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                // Returning here skips both the final flush and the last-sync write, so the next
                // run asks again from the previous lastSync.
                return;
            }
        }

        flushImageItems();

        // Written only after the flush, so the next run passes this time as lastSync.
        insertSettingsItem("last-sync-pref",
                String.valueOf(System.currentTimeMillis()), accountId);
    }

    /**
     * Only media of type video triggers the extra getSizes call. Its errors are printed and the
     * photo keeps its current sizes, so one failing video does not abort the page.
     */
    private void populateVideoInfo(PhotosInterface photosInterface, Photo photo) {
        if (photo.getMedia().equals("video")) {
            try {
                photo.setSizes(photosInterface.getSizes(photo.getId(), true));
            } catch (IOException e) {
                e.printStackTrace();
            } catch (FlickrException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts photos the set gained, then deletes stored rows of this set that Flickr no longer
     * lists. Row ids are the set id followed by the photo id. Returns false when a page failed.
     */
    private boolean updateAlbumPhotos(Photoset photoset, Flickr flickr, int accountId) {
        // Collects every row id seen on all pages as an escaped, comma-separated SQL list that
        // starts with "(".
        StringBuilder photoIdsString = new StringBuilder();
        photoIdsString.append("(");
        boolean mustFetch = true;
        int page = 1;
        while (mustFetch) {
            try {
                PhotoList photos = flickr.getPhotosetsInterface().getPhotos(photoset.getId(),
                        Extras.ALL_EXTRAS, 0, 500, page++).getPhotoList();
                mustFetch = photos.size() == 500;

                for (Photo p : photos) {
                    populateVideoInfo(flickr.getPhotosInterface(), p);
                }

                for (int i = 0; i < photos.size(); i++) {
                    Photo photo = photos.get(i);
                    // Photos already stored under the set id plus photo id are left as they are;
                    // only missing ones are inserted.
                    long exists = DatabaseUtils.queryNumEntries(getReadableDatabase(), "images",
                            "_id=?", new String[] { photoset.getId() + photo.getId() });
                    if (exists == 0) {
                        insertValuesForPhoto(photo, photoset, accountId);
                    }

                    // A length of 1 means only "(" has been written so far, so no comma goes
                    // before the first id.
                    if (photoIdsString.length() > 1) {
                        photoIdsString.append(",");
                    }
                    DatabaseUtils.appendEscapedSQLString(photoIdsString,
                            photoset.getId() + photo.getId());
                }

                // drop photos no longer in the photoset once every page has been read
                if (!mustFetch) {
                    // For set 72 holding photos 1 and 2, this builds DELETE FROM images WHERE _id
                    // LIKE '72%' AND _id NOT IN ('721','722');.
                    photoIdsString.append(");");

                    StringBuilder query = new StringBuilder();
                    query.append("DELETE FROM images WHERE _id LIKE ");
                    DatabaseUtils.appendEscapedSQLString(query, photoset.getId() + "%");
                    query.append(" AND _id NOT IN ");
                    query.append(photoIdsString.toString());

                    // The delete runs only after the last page was read; a failing page returns
                    // false before any row is removed.
                    SQLiteDatabase db = getWriteableDatabase();
                    db.execSQL(query.toString());
                }
            } catch (FlickrException e) {
                Log.e(TAG, e.toString());
                return false;
            } catch (IOException e) {
                Log.e(TAG, e.toString());
                return false;
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
                return false;
            }
        }
        return true;
    }

    private ContentValues getValuesForAlbum(Photoset photoset) {
        // last_update is stored in milliseconds, the same unit sync() compares against.
        ContentValues values = new ContentValues();

        values.put("_id", photoset.getId());
        values.put("last_update", photoset.getLastUpdate().getTime());
        values.put("title", photoset.getTitle());
        return values;
    }

    private void insertValuesForPhoto(Photo photo, Photoset photoset, int accountId) {
        String albumId = photoset == null ? "" : photoset.getId();
        String albumTitle = photoset == null ? getString(R.string.uncategorized_album)
                : photoset.getTitle();
        ContentValues values = new ContentValues();

        // The row id joins the album id and the photo id; for a photo in no set the album id part
        // is empty.
        values.put("_id", albumId + photo.getId());

        if (photo.hasGeoData()) {
            values.put("latitude", photo.getGeoData().getLatitude());
            values.put("longitude", photo.getGeoData().getLongitude());
        }

        if (photo.getDateTaken() != null) {
            values.put("datetaken", photo.getDateTaken().getTime());
        }

        if (photo.getLastUpdate() != null) {
            // date_modified is kept in seconds, so 90,500 ms becomes 90.
            values.put("date_modified",
                    photo.getLastUpdate().getTime() / 1000);
        }

        boolean isVideo = photo.getMedia().equals("video");
        // The MIME type is chosen only from the media field: videos get video/mp4 and everything
        // else gets image/jpeg.
        values.put("mime_type", isVideo ? "video/mp4" : "image/jpeg");
        values.put("media_type", isVideo ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);

        values.put("orientation", photo.getRotation());
        values.put("title", photo.getTitle());

        // set bucket id to the photoset id or empty string
        values.put("bucket_display_name", albumTitle);
        values.put("bucket_id", albumId);

        // Each non-null size yields one row; all rows of a photo share the same _id and differ
        // only in is_original, width, height and content_url.
        for (Size size : photo.getSizes()) {
            if (size == null) {
                continue;
            }

            // For videos the MOBILE_MP4 size counts as the original, for images the ORIGINAL size;
            // every other size is stored with is_original false.
            if (isVideo ? size.getLabel() == Size.MOBILE_MP4 : size.getLabel() == Size.ORIGINAL) {
                values.put("is_original", true);
            } else {
                values.put("is_original", false);
            }

            values.put("width", size.getWidth());
            values.put("height", size.getHeight());
            values.put("content_url", size.getSource());
            values.put("account_id", accountId);
            // addImageItem keeps the reference, so each size gets its own copy
            addImageItem(new ContentValues(values));
        }
    }

    @Override
    public DataSourceType getProvider() {
        // sync() uses this type's authority to look up the Flickr account id.
        return DataSourceType.TYPE_FLICKR;
    }
}
