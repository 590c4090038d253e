/*
 * Keeps one shared registry of grouping strategies keyed by tag, holding an album strategy and a
 * moment strategy, and can ask each to fill its group cache.
 */
package com.dratano.gallerynext.data;

import android.content.Context;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class GroupManager {
    private static GroupManager sInstance;
    private final HashMap<String, GroupingStrategy> mGroupingStrategies = new HashMap<>();

    private GroupManager() {

    }

    /**
     * Only the first call builds the instance and its strategies from the given context; later
     * calls return it and ignore their context argument.
     */
    public static GroupManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GroupManager();
            sInstance.mGroupingStrategies.put(AlbumGroupStrategy.TAG,
                    new AlbumGroupStrategy(context));
            sInstance.mGroupingStrategies.put(MomentGroupStrategy.TAG,
                    new MomentGroupStrategy(context));
        }
        return sInstance;
    }

    /**
     * Returns null for a tag that was not registered.
     */
    public GroupingStrategy getGroupingStrategy(String groupType) {
        return mGroupingStrategies.get(groupType);
    }

    public Collection<GroupingStrategy> getGroupingStrategies() {
        return mGroupingStrategies.values();
    }

    /**
     * Strategies run in the map's iteration order, which a HashMap does not define.
     */
    public void loadCaches(Context context) {
        Iterator<GroupingStrategy> iter = mGroupingStrategies.values().iterator();
        while (iter.hasNext()) {
            GroupingStrategy strategy = iter.next();
            strategy.populateGroupCache(context);
        }
    }
}
