package com.dratano.gallerynext.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * One way of grouping media. GroupManager registers AlbumGroupStrategy and MomentGroupStrategy
 * under their TAG values.
 */
public interface GroupingStrategy {
    void execSQL(SQLiteDatabase db);

    // return the sql query parameter that will be used to calculate the resulting column value
    String getNameColumnProjection();

    String getDescriptionColumnProjection();

    /**
     * SQL expression giving a group's bucket key. It must yield the same values as the bucket
     * column of getGroupedItemCursor's rows.
     */
    String getGroupBucketProjection();

    String getSort();

    /**
     * Media rows whose bucket value matches Group.getBucket. PhotoGroupLoader pairs rows with
     * groups by that value and accepts a null result.
     */
    MediaInfoItem getMediaInfoCursorForStrategy(Context context);

    // return cursor containing the PhotoItem information for a bucket
    GroupedPhotoItem getPhotoItemCursorForBucket(Context context, String bucketName,
                                               GalleryLoader.MediaType mediaType);

    // return a cursor containing the group by information
    GroupedItem getGroupedItemCursor(Context context);

    // return a particular formatted version of the name
    String formatName(Context context, String name);

    // return a particular formatted version of the description
    String formatDescription(Context context, String description);

    // notify the strategy to handle a locale change
    void handleLocaleChange();

    // populate the cache of all the groups
    void populateGroupCache(Context context);

    List<Group> getGroupCache();
}
