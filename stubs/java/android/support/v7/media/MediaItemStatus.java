// Stand-in for android.support.v7.media.MediaItemStatus (support library mediarouter): the
// playback state of a media item, carried in control results as a Bundle.
package android.support.v7.media;

import android.os.Bundle;
import android.os.SystemClock;

public final class MediaItemStatus {
    public static final int PLAYBACK_STATE_PENDING = 0;
    public static final int PLAYBACK_STATE_PLAYING = 1;
    public static final int PLAYBACK_STATE_PAUSED = 2;
    public static final int PLAYBACK_STATE_BUFFERING = 3;
    public static final int PLAYBACK_STATE_FINISHED = 4;

    static final String KEY_TIMESTAMP = "timestamp";
    static final String KEY_PLAYBACK_STATE = "playbackState";
    static final String KEY_CONTENT_POSITION = "contentPosition";
    static final String KEY_CONTENT_DURATION = "contentDuration";

    private final Bundle mBundle;

    private MediaItemStatus(Bundle bundle) {
        mBundle = bundle;
    }

    public int getPlaybackState() {
        return mBundle.getInt(KEY_PLAYBACK_STATE, PLAYBACK_STATE_PENDING);
    }

    /** Position in milliseconds, or -1 if unknown. */
    public long getContentPosition() {
        return mBundle.getLong(KEY_CONTENT_POSITION, -1);
    }

    /** Duration in milliseconds, or -1 if unknown. */
    public long getContentDuration() {
        return mBundle.getLong(KEY_CONTENT_DURATION, -1);
    }

    public Bundle asBundle() {
        return mBundle;
    }

    public static MediaItemStatus fromBundle(Bundle bundle) {
        return bundle != null ? new MediaItemStatus(bundle) : null;
    }

    public static final class Builder {
        private final Bundle mBundle = new Bundle();

        public Builder(int playbackState) {
            // The timestamp is stored, but this stub has no getTimestamp to read it back, which
            // the library's MediaItemStatus offers.
            mBundle.putLong(KEY_TIMESTAMP, SystemClock.elapsedRealtime());
            setPlaybackState(playbackState);
        }

        public Builder setPlaybackState(int playbackState) {
            mBundle.putInt(KEY_PLAYBACK_STATE, playbackState);
            return this;
        }

        public Builder setContentPosition(long positionMilliseconds) {
            mBundle.putLong(KEY_CONTENT_POSITION, positionMilliseconds);
            return this;
        }

        public Builder setContentDuration(long durationMilliseconds) {
            mBundle.putLong(KEY_CONTENT_DURATION, durationMilliseconds);
            return this;
        }

        public MediaItemStatus build() {
            return new MediaItemStatus(new Bundle(mBundle));
        }
    }
}
