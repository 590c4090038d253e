package com.zenralia.ambient.analytics;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenralia.ambient.internal.Checks;
import com.zenralia.ambient.internal.ParcelableHelpers;

/**
 * This class is used to create an Event.
 */
public final class Event implements Parcelable{

    /**
     * This class is used to build an Event.
     */
    public static class Builder {
        private String mCategory;
        private String mAction;
        /**
         * Event's constructor copies these entries with putAll, so addField calls made after
         * build() do not change events already built.
         */
        private ContentValues mCustomValues = new ContentValues();
        private Priority mPriority = Priority.NORMAL;

        /**
         * Create a new {@link Event.Builder} with a given category and action.
         *
         * @param category - Used to group like-events.
         * @param action - Describes this event.
         */
        public Builder(String category, String action) {
            // Category and action are not checked here. A null is only caught when build() hands
            // them to Event's constructor, which passes them to checkNotNull.
            mCategory = category;
            mAction = action;
        }

        /**
         * Optional fields allow you to send additional information about the event.
         *
         * @param name field identifier
         * @param val field
         * @return {@link Builder} for chaining
         */
        public Builder addField(String name, String val) {
            // Adding a name twice replaces the earlier value, even when the earlier value had the
            // other type.
            mCustomValues.put(name, val);
            return this;
        }

        /**
         * Optional fields allow you to send additional information about the event.
         *
         * @param name field identifier
         * @param val field
         * @return {@link Builder} for chaining
         */
        public Builder addField(String name, Long val) {
            mCustomValues.put(name, val);
            return this;
        }

        /**
         * Build the {@link Event} from the {@link Event.Builder} object.
         *
         * @return A new {@link Event}
         */
        public Event build() {
            // Each call stamps a new Event with the current time, so two builds from one builder
            // carry different timestamps.
            return new Event(mCategory, mAction, mCustomValues, mPriority);
        }
    }

    /**
     * Specifies the priority of an analytics event.
     */
    public enum Priority {
        /**
         * Priorities travel through a parcel as their ordinal. Reordering or inserting constants
         * changes how existing parcels decode, so new values go at the end.
         */
        LOW,
        NORMAL,
        HIGH,
        CRITICAL
    }

    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {

        public Event createFromParcel(Parcel source) {
            return new Event(source);
        }

        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    private final ContentValues mCustomValues = new ContentValues();
    private final String mCategory;
    private final String mAction;
    private final long mTimeStamp;
    private final Priority mPriority;

    /**
     * Fields are read in the exact order writeToParcel writes them. The versioned section comes
     * last.
     */
    private Event(Parcel in) {
        mCategory = in.readString();
        mAction = in.readString();
        mTimeStamp = in.readLong();

        ContentValues cv = in.readParcelable(getClass().getClassLoader());
        // A null custom-values parcelable leaves the event with an empty field map.
        if (cv != null) {
            mCustomValues.putAll(cv);
        }
        // The priority is only present in version 1 and later of the parcel layout
        Priority pri = Priority.NORMAL;
        // A version 0 parcel has no priority, so the event keeps NORMAL.
        ParcelableHelpers.HeaderReader hr = ParcelableHelpers.readVersionHeader(in, true);
        if (hr.getVersion() >= 1) {
            int ordinal = in.readInt();
            // An ordinal outside this enum's range, such as one written by a longer enum, falls
            // back to NORMAL instead of throwing.
            if (ordinal >= 0 && ordinal < Priority.values().length) {
                pri = Priority.values()[ordinal];
            }
        }
        // Closes the section opened by readVersionHeader. It pairs with hw.finish() in
        // writeToParcel.
        hr.finish();
        mPriority = pri;
    }

    /**
     * @param category - Used to group like-events.
     * @param action - Describes this event.
     * @param customValues Extra values to send along with the event.
     * @param pri - The priority of this event.
     */
    public Event(String category, String action, ContentValues customValues, Priority pri) {
        mCategory = Checks.checkNotNull(category);
        mAction = Checks.checkNotNull(action);
        mPriority = Checks.checkNotNull(pri);

        // A null map is accepted and gives an event with no custom fields.
        if (customValues != null) {
            mCustomValues.putAll(customValues);
        }

        // Wall-clock time in milliseconds
        mTimeStamp = System.currentTimeMillis();
    }

    /**
     * Get the category string associated with this event.
     *
     * @return The category string.
     */
    public String getCategory() {
        return mCategory;
    }

    /**
     * Get the action string associated with this event.
     *
     * @return The action string.
     */
    public String getAction() {
        return mAction;
    }

    /**
     * Get the timestamp associated with this event.
     *
     * @return The event's timestamp
     */
    public long getTimeStamp() {
        return mTimeStamp;
    }

    /**
     * Get the extra custom fields associated with this event.
     *
     * @return The custom fields, which may be empty
     */
    public ContentValues getCustomFields() {
        // Returns the event's own map, not a copy, so changes made by the caller alter this event.
        return mCustomValues;
    }

    /**
     * Get the priority tied to this event. Normal priority is the default.
     *
     * @return The Priority of the event
     */
    public Priority getPriority() {
        return mPriority;
    }

    /**
     * Returns a string representation of this {@code Event}.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        String NEW_LINE = System.getProperty("line.separator");
        result.append(this.getClass().getName() + " Event {" + NEW_LINE);
        result.append(" Priority: " + getPriority().name() + NEW_LINE);
        result.append(" Category: " + getCategory() + NEW_LINE);
        result.append(" Action: " + getAction() + NEW_LINE);
        result.append(" Time Stamp: " + getTimeStamp() + NEW_LINE);
        result.append(" Custom Fields: " + getCustomFields() + NEW_LINE);
        result.append("}");
        return result.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCategory);
        dest.writeString(mAction);
        dest.writeLong(mTimeStamp);
        dest.writeParcelable(mCustomValues, flags);
        // The version written here must match the fields read after the header. A field added
        // after priority needs a higher version, and the reader must check for it.
        ParcelableHelpers.HeaderWriter hw = ParcelableHelpers.writeVersionHeader(1, dest, true);
        dest.writeInt(mPriority.ordinal());
        hw.finish();
    }
}
