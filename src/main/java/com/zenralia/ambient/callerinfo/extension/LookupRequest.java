/*
 * Carries a phone number and an integer origin code from the SDK to a CallerInfo plugin through a
 * Parcel. Both sides use the same order: the number, then the origin code, then a version header.
 * Instances are rebuilt through CREATOR and the private Parcel constructor.
 */
package com.zenralia.ambient.callerinfo.extension;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenralia.ambient.internal.ParcelableHelpers;

/**
 * Request object used by the SDK to query CallerInfo Plugins for information on the given contact
 *
 * {@hide}
 */
public class LookupRequest implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LookupRequest>
            CREATOR = new Creator<LookupRequest>() {
        @Override
        public LookupRequest createFromParcel(Parcel in) {
            return new LookupRequest(in);
        }

        @Override
        public LookupRequest[] newArray(int size) {
            return new LookupRequest[size];
        }
    };

    // phone number of incoming call
    private String mNumber;
    private int mOriginCode;

    private LookupRequest(Parcel in) {
        mNumber = in.readString();
        mOriginCode = in.readInt();

        // Must stay after both fields, the position where writeToParcel puts the header.
        ParcelableHelpers.HeaderReader hr =
                ParcelableHelpers.readVersionHeader(in, true);
        hr.finish();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mNumber);
        out.writeInt(mOriginCode);
        ParcelableHelpers.HeaderWriter hw = ParcelableHelpers.writeVersionHeader(
                0, out, true);
        hw.finish();
    }
}
