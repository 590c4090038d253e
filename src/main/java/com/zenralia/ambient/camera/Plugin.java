package com.zenralia.ambient.camera;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenralia.ambient.internal.ParcelableHelpers;

/**
 * An immutable reference to a package installed on the system that
 * provides one or more effects.
 *
 * <p>The plugin defines the package name where the effect can be found.
 *
 * @see com.zenralia.ambient.camera.Effect
 */
@Deprecated
public class Plugin implements Parcelable {
    /**
     * Written into each parcel's header by writeToParcel.
     */
    private static final int PARCEL_VERSION = 1;

    private final long mId;
    private final String mPackage;
    private final int mVersion;
    private final boolean mEnabled;

    /**
     * The constructor for the Plugin class.
     *
     * @param id - The id for this plugin.
     *
     * @param pluginPackage - The package that this plugin lives in.
     *
     * @param version    The version of the package containing the plugin
     *
     * @param enabled    True if the package containing the plugin is enabled
     */
    private Plugin(long id, String pluginPackage, int version, boolean enabled) {
        mId = id;
        mPackage = pluginPackage;
        mVersion = version;
        mEnabled = enabled;
    }

    /**
     * Fields are read in the order writeToParcel writes them. Enabled travels as an int, and only
     * 1 reads back as true.
     */
    private Plugin(Parcel in) {
        final ParcelableHelpers.HeaderReader header =
                ParcelableHelpers.readVersionHeader(in);

        mId = in.readLong();
        mPackage = in.readString();
        mVersion = in.readInt();
        mEnabled = in.readInt() == 1;

        header.getVersion();

        header.finish();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        final ParcelableHelpers.HeaderWriter header =
                ParcelableHelpers.writeVersionHeader(PARCEL_VERSION, dest);
        dest.writeLong(mId);
        dest.writeString(mPackage);
        dest.writeInt(mVersion);
        dest.writeInt(mEnabled ? 1 : 0);
        header.finish();
    }

    /**
     * Get the name of the package associated with the plugin.
     *
     * @return - The package that this plugin lives in.
     */
    public String getPackageName() {
        return mPackage;
    }


    /**
     * Returns a unique name for the plugin.
     *
     * @return The unique name
     */
    public String getUniqueName() {
        return getPackageName();
    }

    @Override
    public int hashCode() {
        // Uses only the package name, like equals. Two plugins for the same package are equal
        // whatever their id, version or enabled state.
        return mPackage.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof Plugin) && mPackage.equals(((Plugin)o).mPackage);
    }

    /**
     * A facility for constructing {@code Plugin} objects.
     *
     */
    public static class Builder {

        private Context mContext;
        private long mId;
        private String mPackage;
        private int mVersion;
        private boolean mEnabled;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must be supplied");
            }
            mContext = context.getApplicationContext();
            // A version of -1 means build() looks it up. An id of -1 stays unless setId is called.
            mId = -1;
            mPackage = null;
            mVersion = -1;
            mEnabled = false;
        }

        /**
         * Set the id for the plugin.
         * @param id - The row-id for the plugin.
         *
         * @exclude - Unsupported exclusion.  Can only be accessed internally.
         * @return this
         */
        Builder setId(long id) {
            mId = id;
            return this;
        }

        /**
         * Set the package name for the plugin.
         * @param packageName - The package to be associated with the plugin.
         *
         * @return this
         */
        public Builder setPackageName(String packageName) {
            mPackage = packageName;
            return this;
        }

        /**
         * Provides the version of the plugin's package, so it need not be looked up.
         * @param packageVersion - The version to set for the package.
         *
         * @exclude - Unsupported exclusion.  Can only be accessed internally.
         * @return this
         */
        Builder setPackageVersion(int packageVersion) {
            mVersion = packageVersion;
            return this;
        }

        /**
         * Creates the new plugin data for Ambient internal bookkeeping.
         *
         * @return The populated Plugin if no exception was thrown.
         */
        public Plugin build() {
            if (mPackage == null) {
                // Defaults to the calling application's own package.
                mPackage = mContext.getPackageName();
            }
            if (mVersion == -1) {
                // Reads versionCode from the installed package. A package that is not installed
                // fails the build with BuildException.
                final PackageManager pm = mContext.getPackageManager();
                PackageInfo pi;
                try {
                    pi = pm.getPackageInfo(mPackage, 0);
                    mVersion = pi.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    throw new BuildException("Package was not found");
                }
            }
            return new Plugin(mId, mPackage, mVersion, mEnabled);
        }

        public static class BuildException extends RuntimeException {
            public BuildException(String msg) {
                super(msg);
            }
        }
    }

    public static final Creator<Plugin> CREATOR = new Creator<Plugin>() {
        @Override
        public Plugin createFromParcel(Parcel in) {
            return new Plugin(in);
        }

        @Override
        public Plugin[] newArray(int size) {
            return new Plugin[size];
        }
    };

}
