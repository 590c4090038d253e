package com.dratano.gallerynext.data;

import android.app.Activity;
import android.content.AsyncTaskLoader;
import android.database.ContentObserver;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Loads the groups of one strategy, attaches up to three preview photos to each, and reloads when
 * the provider or grouping notifies a change.
 */
public class PhotoGroupLoader extends AsyncTaskLoader<List<Group>> {

    /**
     * volatile because the observer callback and deliverResult both read and write these flags.
     */
    private volatile boolean mFirstResultDelivered = false;
    private volatile boolean mIsPendingLoad = false;
    private List<Group> mGroups;
    private final String mStrategyName;

    /**
     * new Handler() binds to the looper of the thread that constructs the loader, so onChange runs
     * there. Construction therefore needs a Looper thread.
     */
    private final ContentObserver mMediaContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Until the first result since start has been delivered, changes are only recorded.
            // Any number of them collapse into one forced reload after delivery, instead of
            // restarting the load in progress.
            if (mFirstResultDelivered) {
                onContentChanged();
            } else {
                mIsPendingLoad = true;
            }
        }
    };

    public PhotoGroupLoader(Activity context, String strategyTag) {
        super(context);
        mStrategyName = strategyTag;
    }

    /**
     * This is where the bulk of our work is done. This function is called in a background thread
     * and should generate a new set of data to be published by the loader.
     */
    @Override
    public List<Group> loadInBackground() {
        List<Group> groups = new ArrayList<>();
        final HashMap<String, Group> groupMap = new HashMap<>();

        final GroupingStrategy groupStrategy = GroupManager.getInstance(getContext())
                .getGroupingStrategy(mStrategyName);

        GroupedItem groupedItem = null;
        try {
            groupedItem = groupStrategy.getGroupedItemCursor(getContext());

            if (groupedItem != null) {
                // Groups keep cursor order. If two rows share a bucket, both appear in the list,
                // but only the later one is in groupMap and gets photos.
                while (groupedItem.moveToNext()) {
                    Group group = new Group(groupedItem);
                    groups.add(group);
                    groupMap.put(group.getBucket(), group);
                }
            }
        } finally {
            // Closed in finally so the cursor is released even if reading throws.
            if (groupedItem != null) {
                groupedItem.close();
            }
        }

        // attach up to three photos to each group
        MediaInfoItem mediaInfoItem = null;
        try {
            mediaInfoItem = groupStrategy.getMediaInfoCursorForStrategy(getContext());
            if (mediaInfoItem != null) {
                while (mediaInfoItem.moveToNext()) {
                    Group group = groupMap.get(mediaInfoItem.getBucket());
                    // Rows whose bucket has no group are skipped. Duplicates by normalized id do
                    // not grow the list, so the cap counts distinct photos. Which photos win
                    // depends on the strategy's row order.
                    if (group != null && group.getPhotos().size() < 3) {
                        group.addPhoto(mediaInfoItem.getNormalizedId(),
                                mediaInfoItem.getContentUrl(),
                                mediaInfoItem.getMediaType(),
                                mediaInfoItem.getDateTaken());
                    }
                }
            }
        } finally {
            if (mediaInfoItem != null) {
                mediaInfoItem.close();
            }
        }

        return groups;
    }

    /**
     * Called when there is new data to deliver to the client. The super class will take care of
     * delivering it; the implementation here just adds a little more logic.
     */
    @Override
    public void deliverResult(List<Group> groups) {
        // Results that arrive after reset are cleared and never reach the client or mGroups.
        if (isReset() && groups != null) {
            // A result came in while the loader is reset. We
            // don't need the result.
            groups.clear();
            return;
        }

        // Keep the delivered data so it can be redelivered on restart.
        mGroups = groups;

        if (isStarted()) {
            // If the Loader is in a started state, have the superclass deliver the
            // results to the client.
            mFirstResultDelivered = true;
            super.deliverResult(groups);
            // Reloads once to pick up changes that arrived before this delivery. The flag is
            // cleared only after the load has been forced.
            if (mIsPendingLoad) {
                forceLoad();
                mIsPendingLoad = false;
            }
        }
    }

    /**
     * Handles a request to start the Loader
     */
    @Override
    protected void onStartLoading() {
        // Notifications from here until the next delivery are deferred to mIsPendingLoad.
        mFirstResultDelivered = false;
        if (mGroups != null) {
            // Deliver any previously loaded data immediately.
            deliverResult(mGroups);
        }

        // Registered anew on each start, so the registrations of an earlier start are removed.
        getContext().getContentResolver().unregisterContentObserver(mMediaContentObserver);
        // immediate provider notifications
        getContext().getContentResolver()
                .registerContentObserver(ProviderWrapper.IMMEDIATE_PROVIDER_NOTIFICATION_URI, false,
                        mMediaContentObserver);

        // provider notifications, including descendants
        getContext().getContentResolver()
                .registerContentObserver(ProviderWrapper.PROVIDER_NOTIFICATION_URI, true,
                        mMediaContentObserver);

        // grouping was refreshed
        getContext().getContentResolver()
                .registerContentObserver(MomentGroupStrategy.GROUPING_NOTIFICATION_URI, false,
                        mMediaContentObserver);

        // takeContentChanged also clears the changed flag, so a change is acted on only once.
        if (takeContentChanged() || mGroups == null) {
            // If the data has changed since the last time it was loaded or is not currently
            // available, start a load.
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        // Stopped loaders defer later notifications, as before the first delivery.
        mFirstResultDelivered = false;
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with 'mGroups'
        // if needed.
        if (mGroups != null) {
            // Clears the list that was handed to the client, not just this loader's reference to
            // it.
            mGroups.clear();
            mGroups = null;
        }

        // This single call removes the observer from all three URIs it was registered on.
        getContext().getContentResolver().unregisterContentObserver(mMediaContentObserver);
    }
}
