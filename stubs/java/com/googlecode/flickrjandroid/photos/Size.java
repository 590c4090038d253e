// Stand-in for com.googlecode.flickrjandroid.photos.Size of flickrj-android.
package com.googlecode.flickrjandroid.photos;

/**
 * One size of a photo or video: a label constant, dimensions and the URL of the bytes.
 */
public class Size {
    public static final int THUMB = 0;
    public static final int SQUARE = 1;
    public static final int SMALL = 2;
    public static final int MEDIUM = 3;
    public static final int LARGE = 4;
    public static final int ORIGINAL = 5;
    public static final int LARGE_SQUARE = 6;
    public static final int VIDEO_PLAYER = 7;
    public static final int SITE_MP4 = 8;
    public static final int MOBILE_MP4 = 9;

    private static final String[] LABELS = { "Thumbnail", "Square", "Small", "Medium", "Large",
            "Original", "Large Square", "Video Player", "Site MP4", "Mobile MP4" };

    private final int mLabel;
    private final int mWidth;
    private final int mHeight;
    private final String mSource;

    public Size(int label, int width, int height, String source) {
        mLabel = label;
        mWidth = width;
        mHeight = height;
        mSource = source;
    }

    /**
     * The constant for a label of flickr.photos.getSizes, e.g. "Mobile MP4" gives 9; -1 for labels
     * without a constant.
     */
    public static int labelFromName(String name) {
        for (int i = 0; i < LABELS.length; i++) {
            if (LABELS[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public int getLabel() {
        return mLabel;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public String getSource() {
        return mSource;
    }
}
