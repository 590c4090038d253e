/*
 * Holds details about an incoming caller and moves them through a Parcel: eight strings, a spam
 * flag and a spam count. writeToParcel writes the fields in a fixed order followed by a version
 * header. The private Parcel constructor, reached through CREATOR, reads them back in that same
 * order.
 */
package com.zenralia.ambient.callerinfo.extension;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenralia.ambient.internal.ParcelableHelpers;

/**
 * Data class for receiving call information from the CallerInfo Plugin API.
 *
 * {@hide}
 */
public class CallerInfo implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CallerInfo>
            CREATOR = new Creator<CallerInfo>() {
        @Override
        public CallerInfo createFromParcel(Parcel in) {
            return new CallerInfo(in);
        }

        @Override
        public CallerInfo[] newArray(int size) {
            return new CallerInfo[size];
        }
    };

    // information about the incoming call
    private String mName;
    private String mNumber;
    private String mCity;
    private String mCountry;
    private String mAddress;
    private String mPhotoUrl;
    private String mJobTitle;
    private String mCarrier;
    private boolean mIsSpam = false;
    private int mSpamCount;

    public CallerInfo() {

    }

    private CallerInfo(Parcel in) {
        mName = in.readString();
        mNumber = in.readString();
        mCity = in.readString();
        mCountry = in.readString();
        mAddress = in.readString();
        mPhotoUrl = in.readString();
        mJobTitle = in.readString();
        mCarrier = in.readString();
        // The flag travels as an int: true is written as 1, and on reading any value other than 1
        // becomes false.
        mIsSpam = in.readInt() == 1;
        mSpamCount = in.readInt();

        // This is read after every field to mirror writeToParcel, so a new field must go on both
        // sides before the header.
        ParcelableHelpers.HeaderReader hr =
                ParcelableHelpers.readVersionHeader(in, true);
        hr.finish();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mNumber);
        dest.writeString(mCity);
        dest.writeString(mCountry);
        dest.writeString(mAddress);
        dest.writeString(mPhotoUrl);
        dest.writeString(mJobTitle);
        dest.writeString(mCarrier);
        dest.writeInt(mIsSpam ? 1 : 0);
        dest.writeInt(mSpamCount);
        ParcelableHelpers.HeaderWriter hw = ParcelableHelpers.writeVersionHeader(
                0, dest, true);
        hw.finish();
    }
}
