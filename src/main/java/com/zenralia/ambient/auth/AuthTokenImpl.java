/*
 * Carries an optional name, token and type string across a Parcel. writeToParcel writes, for each
 * field in that order, a presence byte followed by the string only when the field is non-null. The
 * Parcel constructor reads the same sequence back, so the two must stay in step.
 */
package com.zenralia.ambient.auth;

import android.os.Parcel;
import android.os.Parcelable;

public final class AuthTokenImpl implements Parcelable {
    public static final Creator<AuthTokenImpl> CREATOR = new Creator<AuthTokenImpl>() {

        public AuthTokenImpl createFromParcel(Parcel source) {
            return new AuthTokenImpl(source);
        }

        public AuthTokenImpl[] newArray(int size) {
            return new AuthTokenImpl[size];
        }
    };
    private final String mName;
    private final String mToken;
    private final String mType;

    /**
     * Any presence byte other than 1 means null, and then no string is read. For example, the
     * sequence 1,"a",0,1,"b" gives name "a", a null token and type "b".
     */
    AuthTokenImpl(Parcel source) {
        if (source.readByte() != 1) {
            this.mName = null;
        } else {
            this.mName = source.readString();
        }
        if (source.readByte() != 1) {
            this.mToken = null;
        } else {
            this.mToken = source.readString();
        }
        if (source.readByte() != 1) {
            this.mType = null;
        } else {
            this.mType = source.readString();
        }
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Each field is preceded by a presence byte: 1 if written, 0 if null
        boolean hasType = true;
        byte present;
        if (this.mName == null) {
            present = 0;
        } else {
            present = 1;
        }
        dest.writeByte(present);
        if (this.mName != null) {
            dest.writeString(this.mName);
        }
        if (this.mToken == null) {
            present = 0;
        } else {
            present = 1;
        }
        dest.writeByte(present);
        if (this.mToken != null) {
            dest.writeString(this.mToken);
        }
        // The type uses the hasType flag instead of the present variable, but it writes the same 1
        // or 0 byte.
        if (this.mType == null) {
            hasType = false;
        }
        dest.writeByte((byte) (hasType ? 1 : 0));
        if (this.mType != null) {
            dest.writeString(this.mType);
        }
    }
}
