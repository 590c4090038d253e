/*
 * Carries an integer status code, and optionally a payload, across a Parcel between CallerInfo
 * plugins and the SDK. The base class writes only the status int. PluginPayloadResult writes that
 * int, then the payload via writeValue, then a version header, and its Parcel constructor reads
 * them back in the same order. PluginBooleanResult and PluginCallerInfoResult fix the payload type
 * to Boolean or CallerInfo, and each has its own CREATOR so the receiver rebuilds the matching
 * subclass.
 */
package com.zenralia.ambient.callerinfo.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenralia.ambient.callerinfo.extension.CallerInfo;
import com.zenralia.ambient.common.api.internal.BaseResult;
import com.zenralia.ambient.internal.ParcelableHelpers;

/**
 * Wrapper class for messages between CallerInfo plugins
 *
 *  {@hide}
 */
public class PluginStatusResult extends BaseResult implements Parcelable {

    /**
     * Always the first value in the parcel for this class and every subclass, so subclass data
     * follows it.
     */
    private final int mStatusCode;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mStatusCode);
    }

    public PluginStatusResult() {
        this(0);
    }

    public PluginStatusResult(int status) {
        mStatusCode = status;
    }

    /**
     * Reads only the status int, leaving the read position where a subclass's own data begins.
     */
    public PluginStatusResult(Parcel in) {
        mStatusCode = in.readInt();
    }

    /**
     * Rebuilds only the base class; a parcel from a payload subclass needs that subclass's
     * CREATOR, or its payload and header stay unread.
     */
    public static final Creator<PluginStatusResult>
            CREATOR = new Creator<PluginStatusResult>() {
        @Override
        public PluginStatusResult createFromParcel(Parcel in) {
            return new PluginStatusResult(in);
        }

        @Override
        public PluginStatusResult[] newArray(int size) {
            return new PluginStatusResult[size];
        }
    };

    /**
     * A payload wrapper result class.
     * @param <R> the type of the wrapped payload
     */
    public static class PluginPayloadResult<R> extends PluginStatusResult {
        /**
         * Sent with Parcel.writeValue, so R must be a type writeValue accepts, such as Boolean or
         * a Parcelable like CallerInfo; null also round-trips.
         */
        private R mObject;

        public PluginPayloadResult() {}
        /**
         * Generates a new payload result from a Parcel.
         *
         * @param in The Parcel to read from.
         */
        PluginPayloadResult(Parcel in) {
            super(in);
            // The cast is unchecked, so a type that differs from R only shows up where the value
            // is used. The runtime subclass's class loader is what lets a Parcelable payload be
            // rebuilt.
            mObject = (R) in.readValue(getClass().getClassLoader());
            // The header is read after the payload because writeToParcel writes it there; moving
            // only one side would misalign every later read.
            ParcelableHelpers.HeaderReader hr =
                    ParcelableHelpers.readVersionHeader(in, true);
            hr.finish();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeValue(mObject);
            // A version 0 header is written last, matching the read order in the Parcel
            // constructor.
            ParcelableHelpers.HeaderWriter hw = ParcelableHelpers.writeVersionHeader(
                    0, dest, true);
            hw.finish();
        }

        public static final Creator<PluginStatusResult.PluginPayloadResult>
                CREATOR = new Creator<PluginStatusResult.PluginPayloadResult>() {
            @Override
            public PluginPayloadResult createFromParcel(Parcel in) {
                return new PluginPayloadResult(in);
            }

            @Override
            public PluginPayloadResult[] newArray(int size) {
                return new PluginPayloadResult[size];
            }
        };
    }

    /**
     * Wrapper for sending boolean returns from the Plugin to the SDK
     */
    public static final class PluginBooleanResult
            extends PluginStatusResult.PluginPayloadResult<Boolean> {
        public PluginBooleanResult() {
            super();
        }

        public PluginBooleanResult(Parcel in) {
            super(in);
        }

        /**
         * Lets a Boolean result arrive as PluginBooleanResult rather than as the generic payload
         * or base type.
         */
        public static final Creator<PluginStatusResult.PluginBooleanResult>
                CREATOR = new Creator<PluginStatusResult.PluginBooleanResult>() {
            public PluginBooleanResult createFromParcel(Parcel in) {
                return new PluginBooleanResult(in);
            }

            @Override
            public PluginBooleanResult[] newArray(int size) {
                return new PluginBooleanResult[size];
            }
        };
    }

    /**
     * Wrapper for sending CallerInfo returns from the Plugin to the SDK
     */
    public static final class PluginCallerInfoResult
            extends PluginStatusResult.PluginPayloadResult<CallerInfo> {
        public PluginCallerInfoResult() {
            super();
        }

        public PluginCallerInfoResult(Parcel in) {
            super(in);
        }

        public static final Creator<PluginStatusResult.PluginCallerInfoResult>
                CREATOR = new Creator<PluginStatusResult.PluginCallerInfoResult>() {
            public PluginCallerInfoResult createFromParcel(Parcel in) {
                return new PluginCallerInfoResult(in);
            }

            @Override
            public PluginCallerInfoResult[] newArray(int size) {
                return new PluginCallerInfoResult[size];
            }
        };
    }
}
