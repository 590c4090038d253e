// Stand-in for android.support.v7.media.MediaRouteSelector (support library mediarouter): the set
// of control categories a caller is interested in.
package android.support.v7.media;

import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouteSelector {
    public static final MediaRouteSelector EMPTY = new MediaRouteSelector(new ArrayList<String>());

    private final List<String> mControlCategories;

    MediaRouteSelector(List<String> controlCategories) {
        mControlCategories = Collections.unmodifiableList(controlCategories);
    }

    public List<String> getControlCategories() {
        return mControlCategories;
    }

    public boolean isEmpty() {
        return mControlCategories.isEmpty();
    }

    /** True if any of the filters has any of this selector's categories. */
    public boolean matchesControlFilters(List<IntentFilter> filters) {
        if (filters == null)
            return false;
        // A null entry in the list throws NullPointerException here, whereas the library skips
        // null filters.
        for (IntentFilter filter : filters) {
            for (String category : mControlCategories) {
                if (filter.hasCategory(category))
                    return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MediaRouteSelector
                && mControlCategories.equals(((MediaRouteSelector) o).mControlCategories);
    }

    @Override
    public int hashCode() {
        return mControlCategories.hashCode();
    }

    @Override
    public String toString() {
        return "MediaRouteSelector{ controlCategories=" + mControlCategories + " }";
    }

    public static final class Builder {
        private final ArrayList<String> mControlCategories = new ArrayList<String>();

        public Builder() {
        }

        public Builder(MediaRouteSelector selector) {
            addSelector(selector);
        }

        public Builder addControlCategory(String category) {
            if (category == null)
                throw new IllegalArgumentException("category must not be null");
            if (!mControlCategories.contains(category))
                mControlCategories.add(category);
            return this;
        }

        public Builder addSelector(MediaRouteSelector selector) {
            // A null selector gives NullPointerException here, and so does the copying
            // constructor; the library throws IllegalArgumentException for it.
            for (String category : selector.getControlCategories())
                addControlCategory(category);
            return this;
        }

        public MediaRouteSelector build() {
            if (mControlCategories.isEmpty())
                return EMPTY;
            return new MediaRouteSelector(new ArrayList<String>(mControlCategories));
        }
    }
}
