// Stand-in for android.support.v7.media.MediaRouteDescriptor (support library mediarouter): a
// provider's description of one route.
package android.support.v7.media;

import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This stub holds plain fields and has no asBundle or fromBundle, while the library's descriptor
 * is backed by a Bundle and converts to and from one.
 */
public final class MediaRouteDescriptor {
    private final String mId;
    private final String mName;
    private final String mDescription;
    private final boolean mEnabled;
    private final List<IntentFilter> mControlFilters;
    private final int mPlaybackType;
    private final int mPlaybackStream;
    private final int mVolumeHandling;
    private final int mVolume;
    private final int mVolumeMax;

    MediaRouteDescriptor(Builder b) {
        mId = b.mId;
        mName = b.mName;
        mDescription = b.mDescription;
        mEnabled = b.mEnabled;
        mControlFilters = Collections.unmodifiableList(new ArrayList<IntentFilter>(b.mControlFilters));
        mPlaybackType = b.mPlaybackType;
        mPlaybackStream = b.mPlaybackStream;
        mVolumeHandling = b.mVolumeHandling;
        mVolume = b.mVolume;
        mVolumeMax = b.mVolumeMax;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public List<IntentFilter> getControlFilters() {
        return mControlFilters;
    }

    public int getPlaybackType() {
        return mPlaybackType;
    }

    public int getPlaybackStream() {
        return mPlaybackStream;
    }

    public int getVolumeHandling() {
        return mVolumeHandling;
    }

    public int getVolume() {
        return mVolume;
    }

    public int getVolumeMax() {
        return mVolumeMax;
    }

    @Override
    public String toString() {
        // Prints only id, name, description and enabled, where the library's toString lists more
        // of the descriptor's fields.
        return "MediaRouteDescriptor{ id=" + mId + ", name=" + mName + ", description=" + mDescription
                + ", enabled=" + mEnabled + " }";
    }

    public static final class Builder {
        private final String mId;
        private final String mName;
        private String mDescription;
        private boolean mEnabled = true;
        private final ArrayList<IntentFilter> mControlFilters = new ArrayList<IntentFilter>();
        private int mPlaybackType = MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE;
        private int mPlaybackStream = -1;
        private int mVolumeHandling = MediaRouter.RouteInfo.PLAYBACK_VOLUME_FIXED;
        private int mVolume;
        private int mVolumeMax;

        public Builder(String id, String name) {
            mId = id;
            mName = name;
        }

        public Builder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public Builder setEnabled(boolean enabled) {
            mEnabled = enabled;
            return this;
        }

        public Builder addControlFilter(IntentFilter filter) {
            if (filter == null)
                throw new IllegalArgumentException("filter must not be null");
            if (!mControlFilters.contains(filter))
                mControlFilters.add(filter);
            return this;
        }

        public Builder setPlaybackType(int playbackType) {
            mPlaybackType = playbackType;
            return this;
        }

        public Builder setPlaybackStream(int playbackStream) {
            mPlaybackStream = playbackStream;
            return this;
        }

        public Builder setVolumeHandling(int volumeHandling) {
            mVolumeHandling = volumeHandling;
            return this;
        }

        public Builder setVolume(int volume) {
            mVolume = volume;
            return this;
        }

        public Builder setVolumeMax(int volumeMax) {
            mVolumeMax = volumeMax;
            return this;
        }

        public MediaRouteDescriptor build() {
            return new MediaRouteDescriptor(this);
        }
    }
}
