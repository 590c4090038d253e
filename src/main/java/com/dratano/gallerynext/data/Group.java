/*
 * Holds one photo group: its name, description, bucket key, item count and date, plus an ordered
 * list of preview photos. Photos come in through addPhoto, which drops a repeat of an already
 * stored normalized id, and groups sort newest first by dateTaken.
 */
package com.dratano.gallerynext.data;

import com.dratano.gallerynext.views.GroupedPhotoView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Group implements Comparable<Group> {

    /**
     * The map and the list hold the same PhotoInfo objects: the map finds duplicates by normalized
     * id, and the list keeps insertion order for getPhotos.
     */
    private final LinkedHashMap<String, GroupedPhotoView.PhotoInfo> photos =
            new LinkedHashMap<>();
    private final ArrayList<GroupedPhotoView.PhotoInfo> photoList = new ArrayList<>();
    private final String name;
    private final String description;
    private final String bucket;
    private int groupCount;
    private long dateTaken;

    public Group(GroupedItem groupedItem) {
        name = groupedItem.getName();
        description = groupedItem.getDescription();
        bucket = groupedItem.getBucket();
        groupCount = groupedItem.getBucketCount();
        dateTaken = groupedItem.getDateTaken();
    }

    public Group(String name, String description, String bucket, int groupCount, long dateTaken) {
        this.name = name;
        this.description = description;
        this.bucket = bucket;
        this.groupCount = groupCount;
        this.dateTaken = dateTaken;
    }

    public String getName() {
        return name;
    }

    public String getBucket() {
        return bucket;
    }

    public String getDescription() {
        return description;
    }

    public int getGroupCount() {
        return groupCount;
    }

    public long getDateTaken() {
        return dateTaken;
    }

    /**
     * Returns the live list, not a copy, so changes made by callers show in this group.
     */
    public ArrayList<GroupedPhotoView.PhotoInfo> getPhotos() {
        return photoList;
    }

    /**
     * A second call with the same normalizedId is ignored, even with a different url or date; the
     * first photo stored wins.
     */
    public void addPhoto(String normalizedId, String contentUrl, int mediaType, long datetaken) {
        GroupedPhotoView.PhotoInfo photoInfo = photos.get(normalizedId);
        if (photoInfo == null) {
            photoInfo = new GroupedPhotoView.PhotoInfo(contentUrl, mediaType, datetaken);
            photos.put(normalizedId, photoInfo);
            photoList.add(photoInfo);
        }
    }

    /**
     * Orders by descending date: with this group at 100 and another at 200, signum(200 - 100) is
     * 1, so this group sorts after the newer one.
     */
    @Override
    public int compareTo(Group another) {
        return Long.signum(another.dateTaken - dateTaken);
    }

    @Override
    public String toString() {
        return "Group{" +
                "name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", bucket='" + bucket + '\'' +
                ", groupCount=" + groupCount +
                ", dateTaken=" + dateTaken +
                ", photoList count=" + photoList.size() +
                '}';
    }
}
