// Stand-in for android.support.v7.media.MediaControlIntent (support library mediarouter): the
// categories, actions and extras of remote playback control requests, with the library's values.
package android.support.v7.media;

public final class MediaControlIntent {
    public static final String CATEGORY_REMOTE_PLAYBACK = "android.media.intent.category.REMOTE_PLAYBACK";

    public static final String ACTION_PLAY = "android.media.intent.action.PLAY";
    public static final String ACTION_SEEK = "android.media.intent.action.SEEK";
    public static final String ACTION_GET_STATUS = "android.media.intent.action.GET_STATUS";
    public static final String ACTION_PAUSE = "android.media.intent.action.PAUSE";
    public static final String ACTION_RESUME = "android.media.intent.action.RESUME";
    public static final String ACTION_STOP = "android.media.intent.action.STOP";
    public static final String ACTION_START_SESSION = "android.media.intent.action.START_SESSION";

    public static final String EXTRA_SESSION_ID = "android.media.intent.extra.SESSION_ID";
    public static final String EXTRA_ITEM_ID = "android.media.intent.extra.ITEM_ID";
    /** Position to seek to, in milliseconds (long), for ACTION_SEEK. */
    public static final String EXTRA_ITEM_CONTENT_POSITION = "android.media.intent.extra.ITEM_POSITION";
    public static final String EXTRA_ITEM_METADATA = "android.media.intent.extra.ITEM_METADATA";
    public static final String EXTRA_ITEM_STATUS = "android.media.intent.extra.ITEM_STATUS";

    private MediaControlIntent() {
    }
}
