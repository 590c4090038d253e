/*
 * Mirrors the Picasa web albums of each configured Google account into the gallery's local album
 * and image tables. sync() makes sure accounts are loaded and runs performSync per account.
 * performSync pages through the album feed to collect each album's remote update time and compares
 * it with the stored last_update. It then pages through the photo feed of each new or changed
 * album, turning every photo into one original row plus one row per thumbnail, and writes the
 * album rows. Finally it flushes the queued rows and deletes local albums and photos the feed no
 * longer lists. Every request goes through retrieveObjectUsingIonUtil, which returns null on any
 * non-200 reply, so callers can skip deletions after a failed fetch.
 */
package com.dratano.gallerynext.picasa;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.data.DataSourceType;
import com.dratano.gallerynext.data.ProviderWrapper;
import com.dratano.gallerynext.util.GalleryUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * A sync adapter for picasa albums.
 */
public class PicasaSyncService extends ProviderWrapper {

    private static final String TAG = PicasaSyncService.class.getSimpleName();

    /**
     * Sent as the User-Agent on every feed request: the platform's http.agent value followed by "
     * (gzip)".
     */
    private static final String sUserAgent = System.getProperty("http.agent") + " (gzip)";

    /**
     * The three parsers below recognise date-like album names in makePostAlbumIfDate, and
     * PRETTY_POST_DATE_FORMATTER renders the month and year, for example "Nov 2011". They use the
     * default locale and time zone.
     */
    private final static SimpleDateFormat POST_SHORT_DATE_FORMATTER =
            new SimpleDateFormat("MM/dd/yy");

    private final static SimpleDateFormat POST_YEAR_FIRST_DATE_FORMATTER =
            new SimpleDateFormat("yyyy-MM-dd");

    private final static SimpleDateFormat POST_LONG_DATE_FORMATTER =
            new SimpleDateFormat("MMMM dd, yyyy");

    private final static SimpleDateFormat PRETTY_POST_DATE_FORMATTER =
            new SimpleDateFormat("MMM yyyy");

    /**
     * Ends with "&" so callers can append start-index and kind directly. max-results=100 is the
     * page size that the "entries.size() < 100" end-of-paging checks in syncAlbums and
     * syncAlbumPhotos depend on.
     */
    private final static String BASE_QUERY_STRING =
            "?imgmax=d" +
                    "&max-results=100" +
                    "&thumbsize=320,400,512,640,720,800,912,1024" +
                    "&access=all" +
                    "&alt=json" +
                    "&prettyprint=true" +
                    "&";

    /**
     * The feed address is one setting, so that it can point at a stand-in.
     */
    static String getFeedBaseUrl() {
        // A value in the gallerynext.picasa.url system property replaces the default feed root;
        // either way the result must end with "/" because "user/" is appended to it.
        return System.getProperty("gallerynext.picasa.url",
                "https://picasaweb.google.com/data/feed/api/");
    }

    /**
     * Parses the feed's published and updated stamps, for example "2011-11-05T00:00:00.000Z". It
     * is an instance field shared by all methods, and insertOrUpdatePhotoInContentProvider locks
     * on it while parsing.
     */
    private final SimpleDateFormat simpleDateFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    {
        // The feed's times end in Z: they are UTC.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Maps the feed's media "medium" string to the integer written to the media_type column.
     */
    public enum MediaType {
        MEDIA_TYPE_IMAGE("image", 1),
        MEDIA_TYPE_VIDEO("video", 3);

        /**
         * Filled in the static block after the constants exist. It has exactly two keys, "image"
         * and "video".
         */
        private static final Map<String, Integer> lookup = new HashMap<>();

        static {
            for (MediaType val : MediaType.values()) {
                lookup.put(val.getTypeInString(), val.getType());
            }
        }

        public static int get(String typeInString) {
            return lookup.get(typeInString);
        }

        private final String typeInString;
        private final int type;

        private MediaType(String typeInString, int type) {
            this.typeInString = typeInString;
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public String getTypeInString() {
            return typeInString;
        }
    }

    @Override
    public void sync() {
        try {
            // Without Play Services no account is synced at all.
            if (!GalleryUtils.isPlayServicesAvailable(getApplicationContext())) {
                // Sync requires Google Play Services.
                return;
            }

            // Loads the account list synchronously only when nothing is cached yet, so
            // getConfiguredAccounts below has something to filter.
            if (PicasaConfiguration.getPicasaAccounts().length == 0) {
                PicasaConfiguration.blockingLoadPicasaAccounts(getBaseContext());
            }

            List<Account> accounts = PicasaConfiguration.getConfiguredAccounts(getBaseContext());

            // performSync catches its own exceptions, so a failure in one account does not stop
            // the others. Only errors while loading accounts reach the catch below.
            for (Account account : accounts) {
                performSync(account);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in loading Picasa accounts", e);
        }
    }

    private void performSync(Account account) {
        try {
            Map<Long, Long> albumsAndLastUpdatedTime;
            // ensureAccount returns -1 when there is no usable account row, and then this account
            // is skipped.
            int accountId = ensureAccount(getAccountId(getProvider().getAuthority(),
                    account.name), account.name);
            if (accountId == -1) {
                return;
            }

            albumsAndLastUpdatedTime = new HashMap<>();
            // Throws if any album page fails to load, which sends control to the catch below.
            // Deletions then never run for this account.
            syncAlbums(account, albumsAndLastUpdatedTime);

            List<Map.Entry<Long, Long>> albumList =
                    new LinkedList<>(albumsAndLastUpdatedTime.entrySet());
            // Sorts newest remote update first, so the most recently changed albums are synced
            // first.
            Collections.sort(albumList, new Comparator<Map.Entry<Long, Long>>() {
                @Override
                public int compare(Map.Entry<Long, Long> lhs, Map.Entry<Long, Long> rhs) {
                    return rhs.getValue().compareTo(lhs.getValue());
                }
            });
            ArrayList<Long> albumsNeedingSync = new ArrayList<>();
            Set<Long> albumsFromCloud = new HashSet<>();
            for (Map.Entry<Long, Long> entry : albumList) {
                long albumId = entry.getKey();
                // -1 means the album has no local row yet, so it always needs a sync.
                long lastUpdate = -1;
                Cursor c = getReadableDatabase()
                        .query(getProvider().getAlbumTableName(), new String[]{
                                        "last_update"
                                }, "_id=? and account_id=?",
                                new String[]{
                                        String.valueOf(albumId), String.valueOf(accountId)
                                }, null, null, null);
                if (c != null) {
                    if (c.moveToNext()) {
                        lastUpdate = c.getLong(0);
                    }
                    c.close();
                }
                if (lastUpdate == -1) {
                    albumsNeedingSync.add(albumId);
                } else {
                    // Both values are milliseconds since the epoch: the stored value comes from
                    // getValuesForAlbum with the time parsed in syncAlbums. For example, stored
                    // 1000 and remote 2000 means the album is re-synced, while equal values skip
                    // it.
                    if (lastUpdate < entry.getValue()) {
                        albumsNeedingSync.add(albumId);
                    }
                }
                // Every remote album is recorded, changed or not, so unchanged albums survive the
                // deletion pass.
                albumsFromCloud.add(albumId);
            }

            for (long albumId : albumsNeedingSync) {
                String albumTitle = syncAlbumPhotos(account, albumId, accountId);
                // A null title means the photo fetch failed. No album row is written, its
                // last_update stays old, and the album is retried on the next sync.
                if (albumTitle != null) {
                    addAlbumItem(getValuesForAlbum(albumId,
                            albumsAndLastUpdatedTime.get(albumId), albumTitle), accountId);
                }
            }

            // Flushes before the deletion pass, so the album query there sees the rows just added.
            flushAlbumItems();
            flushImageItems();

            syncAlbumsToSeeDeletionNeeded(accountId, albumsFromCloud);
        } catch (Exception e) {
            Log.e(TAG, "Exception in performSync", e);
        }
    }

    /**
     * Deletes this account's local albums whose ids did not appear in the complete remote album
     * list.
     */
    private void syncAlbumsToSeeDeletionNeeded(int accountId, Set<Long> albumsFromCloud) {
        /** local-deletedalbums = localalbums-remotealbums */
        Set<Long> albumsFromLocal = new HashSet<>();
        Cursor c = getReadableDatabase().query(getProvider().getAlbumTableName(), new
                String[]{"_id"}, "account_id=?", new String[]{String.valueOf(accountId)}, null,
                null, null);
        if (c != null) {
            while (c.moveToNext()) {
                String albumId = c.getString(0);
                // The _id column holds the numeric album id, read back as text and parsed so it
                // compares equal to the Long ids from the feed.
                albumsFromLocal.add(Long.parseLong(albumId));
            }
            c.close();
        }
        albumsFromLocal.removeAll(albumsFromCloud);
        deleteAlbums(accountId, albumsFromLocal);

    }

    private String syncAlbumPhotos(Account account, long albumId, int accountId)
            throws Exception {
        // The feed's start-index is 1-based.
        int startIndex = 1;
        Set<String> photoIdSet = new HashSet<>();
        String albumName = null;
        boolean hasMoreResults = true;
        while (hasMoreResults) {
            // The user part of the URL is the canonical username, URL-encoded.
            String url = getFeedBaseUrl() + "user/"
                    + Uri.encode(canonicalizeUsername(account.name))
                    + "/albumid/" + albumId + BASE_QUERY_STRING
                    + "start-index=" + startIndex + "&kind=photo";

            // Commit any pending operations before fetching the next page.
            commitTransaction();

            // A null result (non-200 reply) abandons the album before checkToSeeDeletionNeeded
            // runs, so a partial photo list never causes deletions.
            JsonObject object = retrieveObjectUsingIon(url, account);
            if (object == null) {
                return null;
            }

            JsonObject feedObject = object.getAsJsonObject("feed");
            if (feedObject == null) {
                return null;
            }
            // The album title is taken from each page's feed title, and the last page's value is
            // returned.
            albumName = feedObject.getAsJsonObject("title").get("$t").getAsString();
            JsonArray entries = feedObject.getAsJsonArray("entry");
            // A page without entries (an empty album, or one past a full last page) is empty.
            if (entries == null) {
                entries = new JsonArray();
            }

            for (int i = 0; i < entries.size(); i++) {
                JsonObject photo = entries.get(i).getAsJsonObject();
                // Ids are kept as decimal strings so they match the text _id values read in
                // checkToSeeDeletionNeeded.
                String photoId =
                        String.valueOf(photo.getAsJsonObject("gphoto$id").get("$t").getAsLong());
                photoIdSet.add(photoId);
                insertOrUpdatePhotoInContentProvider(photo, albumId, albumName, accountId);
            }

            // A short page is the last one, and only then is photoIdSet complete enough to decide
            // deletions. For example, 250 photos come back as pages starting at 1, 101 and 201
            // with 100, 100 and 50 entries. Exactly 200 photos give an empty third page, which the
            // null-entries case turns into size 0.
            if (entries.size() < 100) {
                checkToSeeDeletionNeeded(accountId, albumId, photoIdSet);
                hasMoreResults = false;
            }

            startIndex += entries.size();
        }
        return albumName;
    }

    /**
     * Compares only original rows (is_original=1) of this album and account. It passes to
     * deleteMedia the ids that are stored locally but missing from the feed.
     */
    private void checkToSeeDeletionNeeded(int accountId, long albumId, Set<String> photoIdSet) {
        Set<String> photoIdsFromLocal = new HashSet<>();
        Cursor c = getReadableDatabase().query("images", new String[]{"_id"},
                "account_id=? AND bucket_id =? AND is_original=1", new String[]{String.valueOf
                        (accountId), String.valueOf(albumId)}, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                String photoId = c.getString(0);
                photoIdsFromLocal.add(photoId);
            }
            c.close();
        }
        photoIdsFromLocal.removeAll(photoIdSet);
        deleteMedia(photoIdsFromLocal);
    }

    /**
     * Builds the album-level columns for one photo and hands them to populateContentValues. If
     * either time stamp fails to parse, the photo is skipped without writing anything.
     */
    private void insertOrUpdatePhotoInContentProvider(JsonObject photo, long albumId,
                                                      String albumName, int accountId) {
        String published = photo.getAsJsonObject("published").get("$t").getAsString();
        String lastUpdate = photo.getAsJsonObject("updated").get("$t").getAsString();
        long dateTaken = photo.getAsJsonObject("gphoto$timestamp").get("$t").getAsLong();
        long lastUpdateInSeconds;
        long createdTimeInSeconds;

        synchronized (simpleDateFormat) { //SimpleDateFormat is not thread safe
            try {
                // The formatter returns milliseconds, and dividing by 1000 stores whole seconds.
                lastUpdateInSeconds = simpleDateFormat.parse(lastUpdate).getTime() / 1000;
                createdTimeInSeconds = simpleDateFormat.parse(published).getTime() / 1000;
            } catch (Exception e) {
                Log.e(TAG,
                        "simple data format parsing error in insertOrUpdatePhotoInContentProvider", e);
                return;
            }
        }

        ContentValues valuesForPicasaService = new ContentValues();
        valuesForPicasaService.put("bucket_id", albumId);
        valuesForPicasaService.put("bucket_display_name", makePostAlbumIfDate(albumName));
        valuesForPicasaService.put("date_added", createdTimeInSeconds);
        valuesForPicasaService.put("date_modified", lastUpdateInSeconds);

        // A zero timestamp falls back to the publish time in milliseconds. For example, published
        // "2011-11-05T00:00:00.000Z" gives 1320451200 seconds and a datetaken of 1320451200000.
        if (dateTaken == 0) {
            dateTaken = 1000 * createdTimeInSeconds;
        }
        valuesForPicasaService.put("datetaken", dateTaken);

        populateContentValues(photo, valuesForPicasaService, accountId);
    }

    /**
     * Works on a copy of cv, so the caller's values stay unchanged. Any missing or mistyped field
     * skips only this photo, whose id syncAlbumPhotos has already recorded, so an existing local
     * copy is not deleted.
     */
    private void populateContentValues(JsonObject photo, ContentValues cv, int accountId) {
        try {
            ContentValues values = new ContentValues();
            values.putAll(cv);
            String photoId = String.valueOf(photo.getAsJsonObject("gphoto$id").get("$t").getAsLong());
            JsonObject mediaGroup = photo.getAsJsonObject("media$group");

            JsonArray mediaContent = mediaGroup.getAsJsonArray("media$content");

            String contentUrl = null;
            String medium = null;
            String mimeType = null;
            int width = 0;
            int height = 0;
            // A single content entry is used as given. With several entries, the loop scans from
            // last to first for video/mpeg4 video.
            if (mediaContent.size() == 1) {
                JsonObject mediaContentFirst = mediaContent.get(0).getAsJsonObject();
                contentUrl = mediaContentFirst.get("url").getAsString();
                medium = mediaContentFirst.get("medium").getAsString();
                mimeType = mediaContentFirst.get("type").getAsString();
                width = mediaContentFirst.get("width").getAsInt();
                height = mediaContentFirst.get("height").getAsInt();
            } else {
                for (int i = mediaContent.size() - 1; i >= 0; i--) {
                    JsonObject mediaContentCurrent = mediaContent.get(i).getAsJsonObject();
                    // Only accept video/mpeg4 content and keep the highest resolution one.
                    if (mediaContentCurrent.get("medium").getAsString().
                            equals(MediaType.MEDIA_TYPE_VIDEO.getTypeInString()) &&
                            mediaContentCurrent.get("type").getAsString()
                                    .equals("video/mpeg4")) {
                        int w = mediaContentCurrent.get("width").getAsInt();
                        int h = mediaContentCurrent.get("height").getAsInt();
                        // Both dimensions must exceed the current best. For example, entries of
                        // 320x240, 640x480 and 1280x720 end with 1280x720 selected.
                        if (w > width && h > height) {
                            contentUrl = mediaContentCurrent.get("url").getAsString();
                            medium = mediaContentCurrent.get("medium").getAsString();
                            mimeType = mediaContentCurrent.get("type").getAsString();
                            width = w;
                            height = h;
                        }
                    }
                }
            }

            String title = mediaGroup.getAsJsonObject("media$title").get("$t").getAsString();
            if (title == null) {
                title = getImageNameFromContentUrl(contentUrl);
            }

            values.put("_id", photoId);
            values.put("title", title);
            values.put("width", width);
            values.put("height", height);
            values.put("is_original", 1);
            values.put("content_url", contentUrl);
            values.put("mime_type", mimeType);
            values.put("media_type", MediaType.get(medium));

            JsonObject geoObject = photo.getAsJsonObject("georss$where");
            if (geoObject != null) {
                JsonObject geoPoint = geoObject.getAsJsonObject("gml$Point");
                if (geoPoint != null) {
                    String positionString = geoPoint.getAsJsonObject("gml$pos").get("$t").getAsString();
                    // gml$pos holds "latitude longitude" separated by one space. For example,
                    // "48.85 2.35" stores latitude 48.85 and longitude 2.35. Any other shape
                    // stores no location.
                    String[] latitudeAndLongitude = positionString.split(" ");
                    if (latitudeAndLongitude.length == 2) {
                        double latitude =
                                Double.parseDouble(positionString.split(" ")[0]);
                        values.put("longitude",
                                Double.parseDouble(positionString.split(" ")[1]));
                        values.put("latitude", latitude);
                    }
                }
            }
            values.put("account_id", accountId);

            // The original row is added before its thumbnails, and each thumbnail row is cloned
            // from it.
            addImageItem(values);

            ContentValues copyValues = new ContentValues();
            copyValues.putAll(values);
            JsonArray mediaThumbnail = mediaGroup.getAsJsonArray("media$thumbnail");
            for (int i = 0; i < mediaThumbnail.size(); i++) {
                JsonObject thumbnail = mediaThumbnail.get(i).getAsJsonObject();
                ContentValues thumbnailValues = new ContentValues();
                thumbnailValues.putAll(copyValues);
                // A thumbnail row keeps the photo's _id and other columns but is marked
                // non-original and carries the thumbnail's own URL and size.
                thumbnailValues.put("is_original", 0);
                thumbnailValues.put("content_url", thumbnail.get("url").getAsString());
                thumbnailValues.put("width", thumbnail.get("width").getAsInt());
                thumbnailValues.put("height", thumbnail.get("height").getAsInt());
                thumbnailValues.put("account_id", accountId);
                addImageItem(thumbnailValues);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in populateContentValues", e);
        }
    }

    private JsonObject retrieveObjectUsingIon(String url, Account account) throws Exception {
        return retrieveObjectUsingIonUtil(getBaseContext(), url, account.name);
    }

    /**
     * Fetches a fresh auth token for each call and blocks on get() until the reply arrives.
     */
    static public JsonObject retrieveObjectUsingIonUtil(Context ctx, String url, String accountName) throws Exception {
        String auth = PicasaConfiguration.getAuthTokenForAccount(ctx, accountName);

        Response<JsonObject> response = Ion
                .with(ctx)
                .load(url)
                .setHeader("GData-Version", "2")
                .setHeader("Accept-Encoding", "gzip")
                .userAgent(sUserAgent)
                .setHeader("Authorization", "GoogleLogin auth=" + auth)
                .asJsonObject().withResponse().get();
        int responseCode = response.getHeaders().code();

        // Only an HTTP 200 reply yields a result. Every other code returns null.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            return response.getResult();
        }

        // On 401 or 403 the old token is passed to a blocking refresh so the next request can use
        // a new one. This request still returns null, and the retry happens on a later sync.
        if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED
                || responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
            PicasaConfiguration.blockingRefreshAuthToken(ctx,
                    PicasaConfiguration.getPicasaAccountFromAccountName(accountName), auth);
        }
        return null;
    }

    private void syncAlbums(Account account, Map<Long, Long> albumsAndLastUpdatedTime)
            throws Exception {
        boolean hasMoreResults = true;
        while (hasMoreResults) {
            StringBuilder builder = new StringBuilder(getFeedBaseUrl())
                    .append("user/").append(Uri.encode(canonicalizeUsername(account.name)))
                    .append(BASE_QUERY_STRING);
            // The offset comes from how many distinct album ids are already collected: after one
            // full page of 100 it is 101. This assumes each album id appears only once across
            // pages.
            int startIndex = albumsAndLastUpdatedTime.size() + 1;
            builder.append("start-index=").append(startIndex).append("&").append("kind=album");
            String url = builder.toString();

            // A failed page ends this account's sync, so that the albums it did not list are not
            // taken as deleted.
            JsonObject albumObject = retrieveObjectUsingIon(url, account);
            // Throws rather than returning, so performSync's catch skips every deletion for this
            // account.
            if (albumObject == null) {
                throw new IllegalStateException("No album feed for " + account.name);
            }

            JsonObject feedObject = albumObject.getAsJsonObject("feed");
            if (feedObject == null) {
                throw new IllegalStateException("No album feed for " + account.name);
            }
            JsonArray entries = feedObject.getAsJsonArray("entry");
            // No entry array means there are no more albums. This happens with no albums at all,
            // or on the page after a full last page, for example with exactly 100 albums.
            if (entries == null) {
                return;
            }

            for (int i = 0; i < entries.size(); i++) {
                JsonObject album = entries.get(i).getAsJsonObject();
                long id = album.getAsJsonObject("gphoto$id").get("$t").getAsLong();
                String updated_time = album.getAsJsonObject("updated").get("$t").getAsString();
                // Kept in milliseconds, the same unit that getValuesForAlbum stores as
                // last_update.
                long time = simpleDateFormat.parse(updated_time).getTime();
                albumsAndLastUpdatedTime.put(id, time);
            }
            if (entries.size() < 100) {
                hasMoreResults = false;
            }

        }
    }

    /**
     * last_update holds the remote update time in milliseconds that performSync compares on the
     * next sync.
     */
    private ContentValues getValuesForAlbum(long id, long lastUpdateTime, String title) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("last_update", lastUpdateTime);
        values.put("title", title);
        return values;
    }

    /**
     * If the album name is a date in the format "MM/dd/yy", "MMMM dd, yyyy",
     * or "yyyy-MM-dd", then the album should be named like "Posts - Nov 2011"
     */
    private String makePostAlbumIfDate(String albumName) {
        // Tries the three formats in order, and the first that parses wins. SimpleDateFormat.parse
        // needs only a matching prefix, so "11/05/11 trip" also matches. For example, "11/05/11"
        // becomes the posts label followed by " - Nov 2011". Any name no format parses is returned
        // unchanged.
        try {
            Date d = POST_SHORT_DATE_FORMATTER.parse(albumName);
            return String.format("%s - %s", getString(R.string.posts),
                    PRETTY_POST_DATE_FORMATTER.format(d));
        } catch (ParseException ignored) {
        }

        try {
            Date d = POST_LONG_DATE_FORMATTER.parse(albumName);
            return String.format("%s - %s", getString(R.string.posts),
                    PRETTY_POST_DATE_FORMATTER.format(d));
        } catch (ParseException ignored) {
        }

        try {
            Date d = POST_YEAR_FIRST_DATE_FORMATTER.parse(albumName);
            return String.format("%s - %s", getString(R.string.posts),
                    PRETTY_POST_DATE_FORMATTER.format(d));
        } catch (ParseException ignored) {
        }

        return albumName;
    }

    /**
     * @return the lowercase username, without the domain for Gmail addresses
     */
    public static String canonicalizeUsername(String username) {
        username = username.toLowerCase();
        if (username.contains("@gmail.") || username.contains("@googlemail.")) {
            return username.substring(0, username.indexOf('@'));
        } else {
            return username;
        }
    }

    @Override
    public DataSourceType getProvider() {
        // Supplies the authority and album table name that performSync and the deletion queries
        // use.
        return DataSourceType.TYPE_PICASA;
    }
}
