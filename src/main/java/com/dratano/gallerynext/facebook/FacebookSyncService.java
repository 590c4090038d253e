package com.dratano.gallerynext.facebook;

import static com.dratano.gallerynext.picasa.PicasaSyncService.MediaType.MEDIA_TYPE_IMAGE;
import static com.dratano.gallerynext.picasa.PicasaSyncService.MediaType.MEDIA_TYPE_VIDEO;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dratano.gallerynext.data.DataSourceType;
import com.dratano.gallerynext.data.ProviderWrapper;
import com.dratano.gallerynext.picasa.PicasaSyncService.MediaType;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Syncs the user's Facebook albums, tagged photos and videos into the provider's album and image
 * tables. Each album table row stores a last_update per album id or per source key, and that value
 * decides how much is fetched on the next run.
 */
public class FacebookSyncService extends ProviderWrapper {
    private static final String TAG = FacebookSyncService.class.getSimpleName();
    private int mAccountId;

    private final String GRAPH_URL_PHOTOS_OF_YOU = getGraphUrl() + "me/photos?limit=200&access_token=";
    private final String GRAPH_URL_YOUR_ALBUMS = getGraphUrl() + "me/albums?fields=id,updated_time,name&limit=200&access_token=";

    private final String GRAPH_URL_VIDEOS_UPLOADED = getGraphUrl() + "me/videos?type=uploaded&limit=200&access_token=";

    private final String GRAPH_URL_VIDEOS_TAGGED = getGraphUrl() + "me/videos?limit=200&access_token=";

    private final String TIMESTAMP_IN_URL = "&since=";

    /**
     * The Graph address is one setting, so that it can point at a stand-in.
     */
    static String getGraphUrl() {
        return System.getProperty("gallerynext.facebook.graph.url",
                "https://graph.facebook.com/v2.0/");
    }

    /**
     * Parsing with this pattern needs a numeric offset such as +0000 after the seconds.
     */
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * Pairs the key under "paging.cursors" with the key of the matching page link under "paging".
     */
    enum FacebookPagingCursor {
        AFTER_CURSOR("after", "next"),
        BEFORE_CURSOR("before", "previous");

        private String cursorStringKey;
        private String urlStringKey;

        FacebookPagingCursor(String cursorStringArg, String urlStringArg) {
            cursorStringKey = cursorStringArg;
            urlStringKey = urlStringArg;
        }

        public String getCursorStringKey() {
            return cursorStringKey;
        }

        public String getUrlStringKey() {
            return urlStringKey;
        }
    }

    @Override
    public void sync() {
        // MODE_MULTI_PROCESS makes the preferences file be reread, so a token saved by another
        // process is seen.
        final String access_token = getSharedPreferences("facebook_service_pref",
                Context.MODE_MULTI_PROCESS).getString(
                "facebook_access_token", null);
        if (access_token == null) {
            Log.e(TAG, "the access token is null, haven't login to facebook yet");
            return;
        }

        // -1 means no account could be set up; nothing is synced without one.
        mAccountId = ensureAccount(getAccountId(getProvider().getAuthority()));
        if (mAccountId == -1) {
            return;
        }

        syncPhotos(access_token);
        syncVideos(access_token);

        // Album and image rows are buffered by addAlbumItem and addImageItem, and are written here
        // after both media passes.
        flushAlbumItems();
        flushImageItems();
    }

    private void syncVideos(String access_token) {
        long videosYouUploadedTimestamp = getLastUpdatedTimeFromDatabase("videos_uploaded");
        // A stored value of 0 means the source was never synced, so "since" is left out and the
        // full listing is fetched.
        String sinceStringForVideosUploaded = videosYouUploadedTimestamp == 0 ? "" : TIMESTAMP_IN_URL
                + String.valueOf(videosYouUploadedTimestamp);
        String urlVideosUploaded = GRAPH_URL_VIDEOS_UPLOADED + access_token
                + sinceStringForVideosUploaded;
        syncPhotosOrVideosWithTimestampPaging("Uploaded Videos", urlVideosUploaded, videosYouUploadedTimestamp,
                "videos_uploaded", MEDIA_TYPE_VIDEO);

        long videosTaggedYouTimestamp = getLastUpdatedTimeFromDatabase("videos_tagged");
        String sinceStringForVideosTaggedYou = videosTaggedYouTimestamp == 0 ? "" : TIMESTAMP_IN_URL
                + String.valueOf(videosTaggedYouTimestamp);
        String urlVideosTagged = GRAPH_URL_VIDEOS_TAGGED + access_token
                + sinceStringForVideosTaggedYou;
        syncPhotosOrVideosWithTimestampPaging("Videos of You", urlVideosTagged, videosTaggedYouTimestamp, "videos_tagged",
                 MEDIA_TYPE_VIDEO);

        String urlVideoUploadedForDeletion = GRAPH_URL_VIDEOS_UPLOADED + access_token
                + "&field=id";
        syncToSeeDeletionNeeded("Uploaded Videos", urlVideoUploadedForDeletion);
        String urlVideoOfYouForDeletion = GRAPH_URL_VIDEOS_TAGGED + access_token
                + "&field=id";
        syncToSeeDeletionNeeded("Videos of You", urlVideoOfYouForDeletion);
    }

    /**
     * Inserts the first page, then records the "since" value from its "previous" link as this
     * source's new last_update, stored in the album table under sourceKey. The stored value
     * only ever moves forward. Later pages are fetched until their "until" falls below
     * lastUpdateTime; when one fails, the old value is stored again, so that the next run fetches
     * those pages again.
     */
    private void syncPhotosOrVideosWithTimestampPaging(String albumName, String url, long lastUpdateTime,
                                                       String sourceKey, final MediaType type) {
        JsonObject pagingObject = retrieveAndParseJsonUtil(url, type, albumName);
        if (pagingObject != null) {
            // record the "since" timestamp of the previous page for the album
            if (pagingObject.get("previous") != null) {
                String previousPageUrl = pagingObject.get("previous").getAsString();
                String sinceString = Uri.parse(previousPageUrl)
                        .getQueryParameter("since");
                if (sinceString != null) {
                    long sinceTimestamp = Long.parseLong(sinceString);
                    if (lastUpdateTime == 0 || lastUpdateTime < sinceTimestamp) {
                        addAlbumItem(getValuesForAlbum(sourceKey, sinceTimestamp, albumName), mAccountId);
                    }
                }
            }

            // loop for next page
            if (pagingObject.get("next") != null
                    && !syncNextPage(pagingObject.get("next").getAsString(), lastUpdateTime, type, albumName)) {
                addAlbumItem(getValuesForAlbum(sourceKey, lastUpdateTime, albumName), mAccountId);
            }
        }
    }

    private void syncPhotos(String access_token) {
        long photosOfYouTimestamp = getLastUpdatedTimeFromDatabase("photos_tagged");
        String sinceString = photosOfYouTimestamp == 0 ? "" : TIMESTAMP_IN_URL
                + String.valueOf(photosOfYouTimestamp);
        String urlPhotosOfYou = GRAPH_URL_PHOTOS_OF_YOU + access_token + sinceString;
        String urlYourAlbums = GRAPH_URL_YOUR_ALBUMS + access_token;
        Map<Long, Long> albumsAndUpdatedTime = new HashMap<>();
        Map<Long, String> albumsAndNames = new HashMap<>();
        boolean albumsListed = syncYourAlbums(albumsAndUpdatedTime, albumsAndNames, urlYourAlbums);

        // sort the map in descending order
        List<Map.Entry<Long, Long>> albumList = new LinkedList<>(
                albumsAndUpdatedTime.entrySet());
        // Sorts by updated time in descending order (rhs compared to lhs), so the most recently
        // changed albums are synced first.
        Collections.sort(albumList, new Comparator<Map.Entry<Long, Long>>() {
            @Override
            public int compare(Map.Entry<Long, Long> lhs, Map.Entry<Long, Long> rhs) {
                return rhs.getValue().compareTo(lhs.getValue());
            }
        });

        syncYourAlbumPhotos(albumList, albumsAndNames, access_token);

        syncPhotosOrVideosWithTimestampPaging("Photos of You", urlPhotosOfYou, photosOfYouTimestamp, "photos_tagged",
                MEDIA_TYPE_IMAGE);

        String urlPhotoOfYouForDeletion = GRAPH_URL_PHOTOS_OF_YOU + access_token
                + "&field=id";
        syncToSeeDeletionNeeded("Photos of You", urlPhotoOfYouForDeletion);

        // An incomplete album listing deletes no album.
        if (albumsListed) {
            syncToSeeAlbumDeletionNeeded(albumsAndNames.keySet());
        }
    }


    /**
     * Removes local albums that no longer come back from the album listing, together with their
     * images. The album table also holds the three timestamp rows keyed "photos_tagged",
     * "videos_uploaded" and "videos_tagged", which are not cloud albums; a source with no items
     * has no row, so their number says nothing and every local album is checked.
     */
    private void syncToSeeAlbumDeletionNeeded(Set<Long> albumIdsFromCloud) {
        Cursor c = getReadableDatabase().query(getProvider().getAlbumTableName(), null, null, null, null,
                null, null);
        Set<Long> albumsFromLocal = new HashSet<>();
        Map<Long, String> albumInfoFromLocal = new HashMap<>();

        if (c != null) {
            int idsNumInLocal = c.getCount();
            if (idsNumInLocal > 0) {
                while (c.moveToNext()) {
                    try {
                        // The timestamp rows have non-numeric ids, so parseLong throws here and
                        // they are skipped. This means they are never deleted by this method.
                        String albumId = c.getString(c.getColumnIndex("_id"));
                        Long id = Long.parseLong(albumId);
                        String albumName = c.getString(c.getColumnIndex("title"));
                        albumInfoFromLocal.put(id, albumName);
                    } catch (Exception e) {
                        Log.e(TAG, "parse Long exception ", e);
                    }
                }

                albumsFromLocal.addAll(albumInfoFromLocal.keySet());
                albumsFromLocal.removeAll(albumIdsFromCloud);

                // the albums left will be deleted, both in the album table and images table
                Iterator<Long> albumIdIterator = albumsFromLocal.iterator();
                while (albumIdIterator.hasNext()) {
                    Long albumId = albumIdIterator.next();
                    // Images are matched to an album only by its title in bucket_display_name. Any
                    // other album with the same title under this authority loses its images as
                    // well.
                    getWriteableDatabase().delete("images", "bucket_display_name=? AND authority=?",
                            new String[]{
                                    albumInfoFromLocal.get(albumId),
                                    getProvider().getAuthority()});
                    getWriteableDatabase().delete(getProvider().getAlbumTableName(),
                            "_id=?",
                            new String[]{
                                    String.valueOf(albumId)});
                }
            }
            c.close();
        }

    }


    // return true if there is deletion happens
    private boolean syncToSeeDeletionNeeded(String albumName, String urlToGetAllIds) {
        // first get all the ids from the local database
        Set<Long> photoIdsFromLocal = new HashSet<>();
        getPhotoIdsFromLocal(albumName, photoIdsFromLocal);

        Set<Long> photoIdsFromCloud = new HashSet<>();
        // Collection stops at the first failed or non-200 page; the ids are then incomplete, so
        // nothing is deleted.
        if (!getPhotoIdsFromCloud(urlToGetAllIds, photoIdsFromCloud)) {
            return false;
        }

        photoIdsFromLocal.removeAll(photoIdsFromCloud);
        deleteMedia(photoIdsFromLocal, albumName);

        return photoIdsFromLocal.size() > 0;
    }

    private void syncYourAlbumPhotos(List<Map.Entry<Long, Long>> idAndUpdatedTime,
            Map<Long, String> idAndNames, String access_token) {

        Iterator<Map.Entry<Long, Long>> entryIterator = idAndUpdatedTime.iterator();

        while (entryIterator.hasNext()) {
            Map.Entry<Long, Long> entry = entryIterator.next();
            long lastUpdatedTime = getLastUpdatedTimeFromDatabase(entry.getKey().toString());
            // An album is refetched only if it was never recorded or its cloud updated_time is
            // newer. Both values are milliseconds from Date.getTime.
            if (lastUpdatedTime == 0 || lastUpdatedTime < entry.getValue()) {
                String urlToGetAllIds = getGraphUrl() + String.valueOf(entry.getKey()) + "/" +
                        "photos?fields=id&limit=200&access_token=" + access_token;

                String albumName = idAndNames.get(entry.getKey());
                boolean isDeletion = syncToSeeDeletionNeeded(albumName, urlToGetAllIds);

                String pagingPath = "";
                FacebookPagingCursor pagingCursor;

                // need to sync all the photos using after cursor again
                String cursor = getSettingsValue(entry.getKey().toString(), mAccountId);
                // A stored "before" cursor of a recorded album lets the album be synced by walking
                // backward from it, fetching only what is newer. After any deletion, or while the
                // album is not recorded, it is instead fully synced forward from the first page,
                // which also rewrites the cursor.
                if (cursor != null && !isDeletion && lastUpdatedTime != 0) {
                    pagingPath = "&before=" + cursor;
                    pagingCursor = FacebookPagingCursor.BEFORE_CURSOR;
                } else {
                    pagingCursor = FacebookPagingCursor.AFTER_CURSOR;
                }
                String url = getGraphUrl() + String.valueOf(entry.getKey()) + "/" +
                        "photos?limit=200&access_token=" + access_token + pagingPath;
                // Records the album's updated_time and title once all its pages came, so a failed
                // fetch is retried on the next run. The title is what album deletion later uses to
                // find its images.
                if (syncAlbumPhotos(entry.getKey(), idAndNames.get(entry.getKey()), url, pagingCursor)) {
                    addAlbumItem(getValuesForAlbum(entry.getKey().toString(), entry.getValue(),
                            idAndNames.get(entry.getKey())), mAccountId);
                }
            }
        }
        // Writes album rows before the "Photos of You" pass starts.
        flushAlbumItems();
    }


    private void getPhotoIdsFromLocal(String albumName, Set<Long> allIds) {
        Cursor c = getReadableDatabase().query("images",
                new String[]{"_id"}, "bucket_display_name"
                        + "=? AND "
                        + "authority"
                        + "=?",
                new String[]{
                        albumName,
                        getProvider().getAuthority()}, null, null, null);

        if (c != null) {
            while (c.moveToNext()) {
                allIds.add(c.getLong(0));
            }

            c.close();
        }
    }


    private boolean getPhotoIdsFromCloud(String urlToGetAllIds, Set<Long> allIds) {
        String url = urlToGetAllIds;
        while (true) {
            try {
                JsonObject photosPagingObject = retrieveObjectUsingIon(url);
                if (photosPagingObject == null) {
                    return false;
                }
                JsonArray photoArray = photosPagingObject.getAsJsonArray("data");
                for (int i = 0; i < photoArray.size(); i++) {
                    JsonObject aPhoto = photoArray.get(i).getAsJsonObject();
                    allIds.add(aPhoto.get("id").getAsLong());
                }

                JsonObject pagingObject = photosPagingObject.getAsJsonObject("paging");
                if (pagingObject == null) {
                    return true;
                }
                JsonElement nextObject = pagingObject.get("next");
                if (nextObject == null) {
                    return true;
                }
                url = nextObject.getAsString();

            } catch (Exception e) {
                Log.e(TAG, "Exception in retrieveJsonUsingIon, " + urlToGetAllIds, e);
                return false;
            }
        }
    }


    /**
     * Returns 0 when no row matches this id and account; callers treat 0 as "never synced". The
     * albumId is either a numeric album id or a source key such as "photos_tagged".
     */
    private long getLastUpdatedTimeFromDatabase(String albumId) {
        Cursor c = getReadableDatabase().query(getProvider().getAlbumTableName(),
                null, "_id=? and account_id=?",
                new String[]{albumId, String.valueOf(mAccountId)}, null, null, null);

        long lastUpdate = 0;
        if (c != null) {
            if (c.moveToNext()) {
                lastUpdate = c.getLong(c.getColumnIndex("last_update"));

            }
            c.close();
        }
        return lastUpdate;
    }

    // when the cursor is AFTER_CURSOR, it is used to call syncAlbumPhotosForward
    // when the cursor is BEFORE_CURSOR, it is used to call syncAlbumPhotosBackward
    // returns false when a page could not be fetched
    private boolean syncAlbumPhotos(long id, String albumName, String urlForAlbumPhotos,
            FacebookPagingCursor pagingCursor) {

        JsonObject pagingObject = retrieveAndParseJsonUtil(
                urlForAlbumPhotos, MEDIA_TYPE_IMAGE, albumName);
        if (pagingObject == null) {
            return false;
        }

        // A forward pass saves the first page's "before" cursor under the album id, so the next
        // run can start a backward pass from it.
        if (pagingCursor == FacebookPagingCursor.AFTER_CURSOR) {
            // parse the cursor value
            JsonObject cursorsObject = pagingObject.getAsJsonObject("cursors");
            if (cursorsObject != null) {
                String beforeString = cursorsObject.get(FacebookPagingCursor.BEFORE_CURSOR
                        .getCursorStringKey()).getAsString();
                insertSettingsItem(String.valueOf(id), beforeString, mAccountId);

            }

            // sync the photos with the "after" cursor
            if (pagingObject.get(FacebookPagingCursor.AFTER_CURSOR.getUrlStringKey()) != null) {
                return syncAlbumPhotosForward(albumName, pagingObject.get(FacebookPagingCursor
                        .AFTER_CURSOR.getUrlStringKey()).getAsString());
            }

        } else { // FacebookPagingCursor.BEFORE_CURSOR
            // sync the photos with the "before" cursor
            if (pagingObject.get(FacebookPagingCursor.BEFORE_CURSOR.getUrlStringKey()) != null) {
                return syncAlbumPhotosBackward(id, albumName, pagingObject.get(FacebookPagingCursor
                        .BEFORE_CURSOR.getUrlStringKey()).getAsString());
            }
        }
        return true;
    }


    private boolean syncAlbumPhotosForward(String albumName, String urlForAlbumPhotos) {
        String url = urlForAlbumPhotos;
        while (true) {
            JsonObject pagingObject = retrieveAndParseJsonUtil(url, MEDIA_TYPE_IMAGE, albumName);
            if (pagingObject == null) {
                return false;
            }
            JsonElement nextObject = pagingObject.get(FacebookPagingCursor.AFTER_CURSOR.getUrlStringKey());
            if (nextObject == null) {
                break;
            }
            url = nextObject.getAsString();
        }
        return true;
    }


    /**
     * @param url        the url of the json data
     * @param type       MEDIA_TYPE_IMAGE or other types
     * @param albumName  the album name that the photo/video belongs to
     * @return the json object of the "paging" field, empty when the page has none, or null when
     *         the page could not be fetched
     */
    private JsonObject retrieveAndParseJsonUtil(String url, final MediaType type, String albumName) {
        JsonObject pagingObject = null;

        try {
            JsonObject photosPagingObject = retrieveObjectUsingIon(url);
            if (photosPagingObject == null) {
                return null;
            }

            JsonArray photoArray = photosPagingObject.getAsJsonArray("data");
            for (int i = 0; i < photoArray.size(); i++) {
                JsonObject aPhoto = photoArray.get(i).getAsJsonObject();
                // An item without an expected field is skipped, not the rest of the page.
                try {
                    insertOrUpdatePhotoInContentProvider(aPhoto, type, albumName);
                } catch (Exception e) {
                    Log.e(TAG, "Exception in insertOrUpdatePhotoInContentProvider, " + url, e);
                }
            }

            pagingObject = photosPagingObject.has("paging")
                    ? photosPagingObject.getAsJsonObject("paging") : new JsonObject();

        } catch (Exception e) {
            Log.e(TAG, "Exception in retrieveJsonUsingIon, " + url, e);
        }
        return pagingObject;
    }


    private JsonObject retrieveObjectUsingIon(String url) throws Exception {
        // commit any pending transaction before fetching over the network
        commitTransaction();
        return retrieveObjectUsingIonUtil(getBaseContext(), url);
    }

    /**
     * Blocks on the Ion future, so it must run off the main thread. Any code other than 200 yields
     * null.
     */
    public static JsonObject retrieveObjectUsingIonUtil(Context ctx, String url)
            throws Exception {
        Response<JsonObject> response = Ion.with(ctx).load(url).asJsonObject()
                .withResponse().get();

        int responseCode = response.getHeaders().code();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            return response.getResult();
        } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
            Log.e(TAG, "retrieveObjectUsingIon with bad request. url: "
                    + url + " responseCode: " + responseCode + " response.getResult: "
                    + response.getResult());

            // on a bad request, prompt the user by starting
            // facebook configuration activity
            Intent facebookConfiguration =
                    new Intent(ctx, FacebookConfigurationActivity.class);
            // Required because ctx may be a non-Activity context such as this service. One sync
            // can start the activity once per failing request.
            facebookConfiguration.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            ctx.startActivity(facebookConfiguration);
        }
        return null;
    }

    /**
     * Follows "previous" links until there are none. The last page's "before" cursor is then
     * stored, so the next run resumes from where this one stopped. A null page returns false
     * without updating the stored cursor.
     */
    private boolean syncAlbumPhotosBackward(long id, String albumName, String urlForAlbumPhotos) {
        String url = urlForAlbumPhotos;
        while (true) {
            JsonObject pagingObject = retrieveAndParseJsonUtil(url, MEDIA_TYPE_IMAGE, albumName);
            if (pagingObject == null) {
                return false;
            }

            // first need to check if the previous section is null
            // because if not, it will try to parse the url from "paging" section
            if (pagingObject.get(FacebookPagingCursor.BEFORE_CURSOR.getUrlStringKey()) != null) {
                url = pagingObject.get(FacebookPagingCursor.BEFORE_CURSOR.getUrlStringKey()).getAsString();
                continue;
            }

            // only when reach to the end that can check the "cursors" section
            JsonObject cursorsObject = pagingObject.getAsJsonObject("cursors");
            if (cursorsObject != null) {
                String beforeString = cursorsObject.get(FacebookPagingCursor.BEFORE_CURSOR
                        .getCursorStringKey()).getAsString();
                insertSettingsItem(String.valueOf(id), beforeString, mAccountId);
            }
            break;
        }
        return true;
    }


    private ContentValues getValuesForAlbum(String id, long lastUpdateTime, String title) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("last_update", lastUpdateTime);
        values.put("title", title);
        return values;
    }

    /**
     * Pages through the album listing. One album without an id, a name or a parsable updated_time
     * aborts the rest of the listing, keeping the albums collected so far. Returns true only when
     * the whole listing came.
     */
    private boolean syncYourAlbums(Map<Long, Long> albumAndUpdatedTime, Map<Long, String> albumAndNames, String url) {
        while (true) {
            try {
                JsonObject albumObject = retrieveObjectUsingIon(url);
                if (albumObject == null) {
                    return false;
                }

                JsonArray albums = albumObject.getAsJsonArray("data");
                for (int i = 0; i < albums.size(); i++) {
                    JsonObject album = albums.get(i).getAsJsonObject();
                    long id = album.get("id").getAsLong();
                    String name = album.get("name").getAsString();

                    String updated_time = album.get("updated_time").getAsString();
                    long updated_time_long = simpleDateFormat.parse(updated_time).getTime();

                    albumAndUpdatedTime.put(id, updated_time_long);
                    albumAndNames.put(id, name);
                }

                JsonObject pagingObject = albumObject.getAsJsonObject("paging");
                if (pagingObject == null) {
                    return true;
                }

                JsonElement jsonElement = pagingObject.get("next");
                if (jsonElement == null) {
                    return true;
                }

                url = jsonElement.getAsString();

            } catch (Exception e) {
                Log.e(TAG, "Exception in syncYourAlbums", e);
                return false;
            }

        }
    }

    /**
     * Stops before fetching any page whose "until" is older than the stored timestamp, because
     * those items were synced on an earlier run. For example, with 1000 stored, a link with
     * until=900 ends the loop. A link without "until" also ends it. With 0 stored, every page is
     * fetched. Returns false when a page could not be fetched.
     */
    private boolean syncNextPage(String nextPageUrl, long lastStoredTimestamp, MediaType type,
                              String albumName) {
        while (true) {
            String untilString = Uri.parse(nextPageUrl)
                    .getQueryParameter("until");
            if (TextUtils.isEmpty(untilString) ||
                            Long.parseLong(untilString) < lastStoredTimestamp) {
                return true;
            }

            JsonObject pagingObject = retrieveAndParseJsonUtil(nextPageUrl, type, albumName);
            if (pagingObject == null) {
                return false;
            }

            JsonElement nextElement = pagingObject.get("next");
            if (nextElement == null) {
                break;
            }

            nextPageUrl = nextElement.getAsString();
        }
        return true;
    }

    /**
     * Adds one original row (is_original=1) and one row per other size (is_original=0). Every row
     * carries the same _id and fields, and differs only in content_url, size and is_original.
     */
    private void populateContentValues(JsonObject photo, ContentValues values) {
        Long photoId = photo.get("id").getAsLong();
        String contentUrl = photo.get("source").getAsString();
        String title = photo.get("name") == null ? getImageNameFromContentUrl(contentUrl) :
                photo.get("name").getAsString();

        int width = photo.get("width") == null ? 0 : photo.get("width").getAsInt();
        int height = photo.get("height") == null ? 0 : photo.get("height").getAsInt();

        // When width or height is missing, the size of the "native" entry in "format" is used.
        if (width == 0 || height == 0) {
            JsonArray format = photo.getAsJsonArray("format");
            if (format != null) {
                for (int i = 0; i < format.size(); i++) {
                    JsonObject formatEntry = format.get(i).getAsJsonObject();
                    if (formatEntry != null
                            && TextUtils.equals(formatEntry.get("filter").getAsString(), "native")) {
                        width = formatEntry.get("width").getAsInt();
                        height = formatEntry.get("height").getAsInt();
                        break;
                    }
                }
            }
        }

        JsonObject place = photo.getAsJsonObject("place");
        // Coordinates are stored only when "location" is a JSON object; it must then contain both
        // latitude and longitude.
        if (place != null && place.has("location") && place.get("location").isJsonObject()) {
            JsonObject location = place.getAsJsonObject("location");
            if (location != null) {
                double latitude = location.get("latitude").getAsDouble();
                values.put("longitude",
                        location.get("longitude").getAsDouble());
                values.put("latitude", latitude);
            }
        }

        values.put("_id", photoId);
        values.put("title", title);
        values.put("width", width);
        values.put("height", height);
        values.put("is_original", 1);
        values.put("content_url", contentUrl);
        values.put("account_id", mAccountId);
        addImageItem(values);

        ContentValues copyValues = new ContentValues();
        copyValues.putAll(values);

        // Photos list their sizes in "images", and videos in "format".
        JsonArray images = photo.getAsJsonArray("images");
        if (images == null) {
            images = photo.getAsJsonArray("format");
        }
        
        for (int i = 0; i < images.size(); i++) {
            JsonObject thumbnail = images.get(i).getAsJsonObject();
            if (thumbnail.has("filter") &&
                    TextUtils.equals(thumbnail.get("filter").getAsString(), "native")) {
                // this is the image record that we already added above, no need to re-add it
                continue;
            }
            String url;

            if (thumbnail.has("source")) {
                url = thumbnail.get("source").getAsString();
            } else {
                url = thumbnail.get("picture").getAsString();
            }
            ContentValues thumbnailValues = new ContentValues();
            thumbnailValues.putAll(copyValues);
            thumbnailValues.put("is_original", 0);

            thumbnailValues.put("content_url", url);
            int thumbnailWidth = thumbnail.get("width").getAsInt();
            int thumbnailHeight = thumbnail.get("height").getAsInt();
            // A size equal to the original's is the original itself, so no thumbnail row is added
            // for it.
            if (thumbnailWidth != width || thumbnailHeight != height) {
                thumbnailValues.put("width", thumbnailWidth);
                thumbnailValues.put("height", thumbnailHeight);

                thumbnailValues.put("account_id", mAccountId);
                addImageItem(thumbnailValues);
            }
        }
    }

    /**
     * date_modified and date_added are in seconds, and datetaken is in milliseconds rebuilt from
     * seconds. For example, 1400000000123 ms becomes 1400000000 s and datetaken 1400000000000. An
     * item whose dates fail to parse is skipped.
     */
    private void insertOrUpdatePhotoInContentProvider(JsonObject photo, MediaType type, String albumName) {
        String lastUpdate = photo.get("updated_time").getAsString();
        String createdTime = photo.get("created_time").getAsString();

        long lastUpdateInSeconds;
        long createdTimeInSeconds;

        // SimpleDateFormat is not thread safe, so the parsing is synchronized
        synchronized (simpleDateFormat) {
            try {
                lastUpdateInSeconds = simpleDateFormat.parse(lastUpdate).getTime() / 1000;
                createdTimeInSeconds = simpleDateFormat.parse(createdTime).getTime() / 1000;
            } catch (Exception e) {
                Log.e(TAG, "simple data format parsing error in insertOrUpdatePhotoInContentProvider", e);
                return;
            }
        }

        ContentValues valuesForFacebookService = new ContentValues();
        valuesForFacebookService.put("media_type", type.getType());
        valuesForFacebookService.put("bucket_display_name", albumName);
        if (MEDIA_TYPE_IMAGE == type) {
            valuesForFacebookService.put("mime_type", "image/jpeg");
        } else {
            valuesForFacebookService.put("mime_type", "video/mpeg4");
        }
        valuesForFacebookService.put("date_modified",
                lastUpdateInSeconds);
        valuesForFacebookService.put("date_added",
                createdTimeInSeconds);
        valuesForFacebookService.put("datetaken", createdTimeInSeconds * 1000);

        populateContentValues(photo, valuesForFacebookService);
    }

    @Override
    public DataSourceType getProvider() {
        return DataSourceType.TYPE_FACEBOOK;
    }
}
