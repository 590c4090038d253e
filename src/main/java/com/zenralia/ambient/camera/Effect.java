package com.zenralia.ambient.camera;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.Log;

import com.zenralia.ambient.internal.ParcelableHelpers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An immutable representation of an effect registered with Ambient.
 * <p>
 * Each effect is defined by:
 * <p><ul>
 * <li>{@link Plugin} - the package providing the effect.  See {@link Plugin}.
 * <li>id - a row-id for assistance with data manipulation.  This is not to be used for identification.
 * <li>uniqueId - an identification tag for the effect within its package.
 * <li>nameId - a resource identifier for where the effect display-name can be found.  This is
 * relative to the {@link Plugin} 's package.
 * <li>iconId - a resource identifier for where the effect icon can be found.  This is
 * relative to the {@link Plugin} 's package.
 * <li>shareTextId - a resource identifier for where the share text can be found.  This is
 * relative to the {@link Plugin} 's package.  This may be 0, in which case the share text is empty.
 * <li>applyTextId - a resource identifier for where the apply text can be found.  This is
 * relative to the {@link Plugin} 's package.  This may be 0, in which case the apply text is empty.
 * </ul><p>
 * The buttons and the flow of an effect are defined with combinations of flags.  The flow flags
 * determine the {@link Mode} of the effect and the {@link ApplyEffectMode}s it accepts.
 *
 * @see Plugin
 * @see Plugin.Builder
 * @see Effect.Builder
 */
@Deprecated
public class Effect implements Parcelable {

    /**
     * A listing of the Effect mode.
     */
    public enum Mode {
        /** Plugin mode. */
        PLUGIN,
        /** Photo mode. */
        PHOTO,
        /** Video mode. */
        VIDEO
    }

    /**
     * A listing of the Apply Effect modes.
     */
    public enum ApplyEffectMode {
        PHOTO,
        VIDEO
    }

    /**
     * Matches names of the form prefix_id_rest. For example, "com.example.fx_42_shot.jpg" gives
     * group 1 "com.example.fx" and group 2 "42". Group 1 admits only lowercase letters, digits and
     * dots, so it ends at the first underscore, and a prefix with any other character never
     * matches.
     */
    private static final Pattern FILE_NAME_PATTERN =
            Pattern.compile("([a-z0-9.]+)_(\\d+)_[\\w.-]*");

    private final long mId;
    private final long mUniqueId;
    private final Plugin mPlugin;
    private final String mNameResource;
    private final String mIconResource;
    private final String mShareTextResource;
    private final String mApplyTextResource;
    /**
     * The four resource ids are not final. 0 means not yet resolved, and each getter fills its id
     * in on first use from the matching resource name. Ids are not parcelled, so a received Effect
     * starts with all of them at 0.
     */
    private int mNameId;
    private int mIconId;
    private int mShareTextId;
    private int mApplyTextId;
    private final int mBtnFlags; // Button flags set through Effect.Builder.
    private final int mFlowFlags; // Flow flags set through Effect.Builder.
    private final Mode mMode;

    // Locking object for initializing resource ids.
    private final Object mLock = new Object();

    /**
     * Internal constructor.  To get an instance of effect, see {@link ICameraPluginManager} for a list
     * of all effects supported on the camera.
     *
     * @param id - The identification to create the effect from.
     *
     * @param uniqueId - An unique identifier for the effect.
     *
     * @param plugin - An instance of the {@link Plugin} containing
     *               the declaration for the effect.
     *
     * @param nameResource - A resource to find the name of the effect.
     *
     * @param iconResource - A resource to find the icon of the effect.
     *
     * @param shareTextResource - A resource to find the share-text of the effect.
     *
     * @param applyTextResource - A resource to find the apply-text of the effect.
     *
     * @param nameId - The resource id for the name of the effect.
     *
     * @param iconId - The resource id for the icon of the effect.
     *
     * @param shareTextId - The resource id for the share text of the effect.
     *
     * @param applyTextId - The resource id for the apply text of the effect.
     *
     * @param btnFlags - The button configuration for the effect.
     *
     * @param flowFlags - The flow configuration for the effect.
     */
    private Effect(long id, long uniqueId, Plugin plugin, String nameResource, String iconResource,
                   String shareTextResource, String applyTextResource,
                   int nameId, int iconId, int shareTextId, int applyTextId,
                   int btnFlags, int flowFlags) {
        mId = id;
        mUniqueId = uniqueId;
        mPlugin = plugin;
        mNameResource = nameResource;
        mIconResource = iconResource;
        mShareTextResource = shareTextResource;
        mApplyTextResource = applyTextResource;
        mNameId = nameId;
        mIconId = iconId;
        mShareTextId = shareTextId;
        mApplyTextId = applyTextId;
        mBtnFlags = btnFlags;
        mFlowFlags = flowFlags;

        // Bit 2 is tested before bit 4, so flags carrying both give PLUGIN. A value with neither,
        // such as 0 or only the apply bits 0x10/0x20, gives VIDEO. For example, 6 yields PLUGIN
        // and 0x14 yields PHOTO.
        if ((mFlowFlags & 2) != 0) {
            mMode = Mode.PLUGIN;
        } else if ((mFlowFlags & 4) != 0) {
            mMode = Mode.PHOTO;
        } else {
            mMode = Mode.VIDEO;
        }
    }

    private Effect(Parcel in) {
        final ParcelableHelpers.HeaderReader header =
                ParcelableHelpers.readVersionHeader(in, false);
        int version = header.getVersion();
        // A negative version is treated as a missing header and rejected. The read order below
        // must stay the same as the write order in writeToParcel.
        if (version < 0) {
            throw new RuntimeException("Parcel does not contain a valid header.");
        }
        mId = in.readLong();
        mUniqueId = in.readLong();
        mPlugin = in.readParcelable(getClass().getClassLoader());
        mNameResource = in.readString();
        mNameId = 0; // Lazy load.
        mIconResource = in.readString();
        mIconId = 0; // Lazy load.
        mShareTextResource = in.readString();
        mShareTextId = 0; // Lazy load.
        mApplyTextResource = in.readString();
        mApplyTextId = 0; // Lazy load.
        mBtnFlags = in.readInt();
        mFlowFlags = in.readInt();
        // Same mode derivation as the main constructor; keep the two in step.
        if ((mFlowFlags & 2) != 0) {
            mMode = Mode.PLUGIN;
        } else if ((mFlowFlags & 4) != 0) {
            mMode = Mode.PHOTO;
        } else {
            mMode = Mode.VIDEO;
        }
        header.finish();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes version 0. Only the resource names are written, not their ids; the reader
        // resolves the ids again from the names.
        final ParcelableHelpers.HeaderWriter header =
                ParcelableHelpers.writeVersionHeader(0, dest, false);
        dest.writeLong(mId);
        dest.writeLong(mUniqueId);
        dest.writeParcelable(mPlugin, flags);
        dest.writeString(mNameResource);
        dest.writeString(mIconResource);
        dest.writeString(mShareTextResource);
        dest.writeString(mApplyTextResource);
        dest.writeInt(mBtnFlags);
        dest.writeInt(mFlowFlags);
        header.finish();
    }

    /**
     * Allows us to get a unique id for the Effect.
     *
     * @return - The unique id for the effect.
     */
    public long getUniqueId() {
        return mUniqueId;
    }

    /**
     * Grabs the plugin associated with this effect.
     *
     * @return - The plugin providing this effect.
     */
    public Plugin getPlugin() {
        return mPlugin;
    }

    /**
     * Allows us to get the display name of the Effect.
     *
     * @param context - The application context reference.
     *
     * @return The display name for this effect, or null if the plugin package cannot be found.
     */
    public String getName(Context context) {
        final PackageManager pm = context.getPackageManager();
        final Resources r;
        try {
            r = pm.getResourcesForApplication(mPlugin.getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("SDK.Effect", "Could not find effect name for " + mPlugin.getPackageName());
            return null;
        }
        // getIdentifier returns 0 for an unknown name. An unresolvable name is then looked up
        // again on every call, and getString(0) throws Resources.NotFoundException rather than
        // returning null.
        if (mNameId == 0) {
            synchronized (mLock) {
                if (mNameId == 0) {
                    mNameId = r.getIdentifier(mNameResource, "string",
                            mPlugin.getPackageName());
                }
            }
        }

        return r.getString(mNameId);
    }

    /**
     * Allows us to get the resource string used for the effect name resource.
     *
     * @return - An access identification string based on the string resource file.
     */
    public String getNameResourceString() {
        return mNameResource;
    }

    /**
     * Allows us to get the display share text of the Effect.
     *
     * @param context - The application context reference.
     *
     * @return The share text for the effect, otherwise the empty string.
     */
    public String getShareText(Context context) {
        final PackageManager pm = context.getPackageManager();
        final Resources r;
        try {
            r = pm.getResourcesForApplication(mPlugin.getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }

        // A null resource name leaves the id at 0, which means there is no share text and "" is
        // returned. An unresolvable name is looked up again on each call.
        if (mShareTextId == 0) {
            synchronized (this) {
                if (mShareTextResource != null) {
                    mShareTextId = r.getIdentifier(mShareTextResource,
                            "string", mPlugin.getPackageName());
                }
            }
        }

        if (mShareTextId == 0) {
            return "";
        }

        return r.getString(mShareTextId);
    }

    /**
     * Allows us to get the resource string used for the share text resource.
     *
     * @return - An access identification string based on the string resource file.
     */
    public String getShareTextResourceString() {
        return mShareTextResource;
    }

    /**
     * Allows us to get the display apply text of the Effect.
     *
     * @param context - The application context reference.
     *
     * @return The apply text for the Effect, otherwise the empty string.
     */
    public String getApplyText(Context context) {
        final PackageManager pm = context.getPackageManager();
        final Resources r;
        try {
            r = pm.getResourcesForApplication(mPlugin.getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }

        // Same rule as the share text: a null or unresolvable resource name gives "".
        if (mApplyTextId == 0) {
            synchronized (this) {
                if (mApplyTextResource != null) {
                    mApplyTextId = r.getIdentifier(mApplyTextResource, "string",
                            mPlugin.getPackageName());
                }
            }
        }

        if (mApplyTextId == 0) {
            return "";
        }

        return r.getString(mApplyTextId);
    }

    /**
     * Grabs the file prefix associated with files using this effect.
     *
     * @param context - The application context reference.
     *
     * @return - The prefix for files using this effect.
     */
    public String getFileNamePrefix(Context context) {
        // The prefix is the plugin's unique name, which is its package name.
        return getPlugin().getUniqueName();
    }

    /**
     * Checks whether a given file name was made for this effect, i.e. whether it carries this
     * effect's file name prefix and unique id.
     *
     * @param uri File name to check. Does not need to be valid.
     *
     * @return True if the file name belongs to this effect, false otherwise.
     */
    public boolean isUniqueFileName(Context context, String uri) {
        // With prefix "com.example.fx" and unique id 7, "com.example.fx_7_a.jpg" gives true and
        // "com.example.fx_70_a.jpg" gives false. A negative unique id never matches, since group 2
        // holds digits only. A null uri throws NullPointerException.
        Matcher m = FILE_NAME_PATTERN.matcher(uri);
        if (!m.matches()) {
            return false;
        }

        // Existence of these groups, if the regex has matched, is guaranteed.
        return m.group(1).equals(getFileNamePrefix(context))
                && m.group(2).equals(String.valueOf(getUniqueId()));
    }

    /**
     * Allows us to get the drawable icon for this effect..
     *
     * @param context - The application context reference.
     *
     * @return The drawable icon for this effect if we can find one, otherwise null.
     */
    public Drawable getIcon(Context context) {
        final PackageManager pm = context.getPackageManager();
        final Resources r;
        try {
            r = pm.getResourcesForApplication(mPlugin.getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("SDK.Effect", "Could not find icon for " + mPlugin.getPackageName());
            return null;
        }

        // Same lazy lookup as the name, but as a "drawable". If the id stays 0, getDrawable throws
        // Resources.NotFoundException rather than returning null.
        if (mIconId == 0) {
            synchronized (mLock) {
                if (mIconId == 0) {
                    mIconId = r.getIdentifier(mIconResource, "drawable",
                            mPlugin.getPackageName());
                }
            }
        }

        return r.getDrawable(mIconId);
    }

    /**
     * Allows us to get the resource string used for the icon resource.
     *
     * @return - An access identification string based on the string resource file.
     */
    public String getIconResourceString() {
        return mIconResource;
    }

    /**
     * Constructs an applyCameraEffect intent to trigger the plugin
     * @param contentUri [in] Uri string to the content
     * @param mode [in] Mode the effect will be applied on (image vs. video)
     * @return Applycamera effect intent to be able to trigger the plugin, or null if the
     *         effect does not support the mode
     */
    public Intent getApplyEffectIntent(Uri contentUri, ApplyEffectMode mode) {
        // 0x20 enables applying to videos, 0x10 enables applying to photos.
        if (
            ((mFlowFlags & 0x20) == 0) &&
            ((mFlowFlags & 0x10) == 0)
        ) {
            return null;
        }
        // The mode must match an enabled bit. Flags 0x10 with VIDEO return null, while flags 0x30
        // accept either mode. A null mode passes both tests and gets an intent whenever either bit
        // is set.
        if ((((mFlowFlags & 0x20) == 0) &&
             (mode == ApplyEffectMode.VIDEO))
        || (
            ((mFlowFlags & 0x10) == 0) &&
            (mode == ApplyEffectMode.PHOTO))
        ) {
            return null;
        }

        // setPackage limits resolution to the plugin's own package. The effect is identified to
        // the plugin by its unique id, sent as a long extra.
        Intent launchIntent = new Intent("com.zenralia.ambient.intent.action.APPLY_CAMERA_EFFECT");
        launchIntent.setData(contentUri);
        launchIntent.addCategory("com.zenralia.ambient.intent.category.CAMERA_PLUGIN");
        launchIntent.setPackage(mPlugin.getPackageName());
        launchIntent.putExtra("com.zenralia.ambient.intent.extra.EFFECT_ID", mUniqueId);
        return launchIntent;
    }

    @Override
    public int hashCode() {
        // Built from the same two values that equals compares: the package name (Plugin.equals
        // looks only at it) and the unique id. Equal effects therefore hash alike; row id, flags
        // and resources play no part.
        return ( mPlugin.getPackageName() + ':' + mUniqueId).hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Effect)) {
            return false;
        }

        Effect other = (Effect)o;
        return mPlugin.equals(other.mPlugin) && mUniqueId == other.mUniqueId;
    }

    @Override
    public String toString() {
        // Resource ids print as 0 until the matching getter has resolved them.
        return new StringBuilder(Effect.class.getSimpleName())
                .append(" uniqueId=").append(this.getUniqueId())
                .append(" nameResId=").append(mNameId)
                .append(" nameResourceString=").append(this.getNameResourceString())
                .append(" iconId=").append(mIconId)
                .append(" iconResourceString=").append(this.getIconResourceString())
                .append(" shareTextId=").append(mShareTextId)
                .append(" shareTextResString=").append(this.getShareTextResourceString())
                .toString();
    }

    /**
     * Allows us to construct new Effect(s).
     */
    public static class Builder {
        private Context mContext;
        private PackageManager mPm;

        private long mId;
        private long mUniqueId;
        private Plugin mPlugin;
        private int mNameId;
        private String mNameRes;
        private int mIconId;
        private String mIconRes;
        private int mShareTextId;
        private String mShareTextRes;
        private int mApplyTextId;
        private String mApplyTextRes;
        private int mBtnFlags;
        private int mFlowFlags;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must be supplied");
            }
            // Only the application context is kept, not the caller's context.
            mContext = context.getApplicationContext();
            mPm = context.getPackageManager();
            // -1 marks the ids as unset; build() rejects a negative unique id.
            mId = -1;
            mUniqueId = -1;
            mPlugin = null;
            mNameId = 0;
            mNameRes = null;
            mIconId = 0;
            mIconRes = null;
            mShareTextId = 0;
            mShareTextRes = null;
            mApplyTextId = 0;
            mApplyTextRes = null;
        }

        /**
         * Set the row id for the effect.
         * @param id - The id for the effect.
         * @exclude - Unsupported exclusion - Can only be accessed internally.
         * @return this
         */
        Builder setId(long id) {
            mId = id;
            return this;
        }

        /**
         * Set the unique identifier for the effect.
         * @param id - The id for the effect.
         * @return this
         */
        public Builder setUniqueId(long id) {
            mUniqueId = id;
            return this;
        }

        /**
         * Set the plugin information for the effect.
         * @param plugin - The plugin information for the effect.
         * @exclude - Unsupported exclusion - Can only be accessed internally.
         * @return this
         */
        Builder setPlugin(@NonNull Plugin plugin) {
            mPlugin = plugin;
            return this;
        }

        /**
         * Set the string resource for the name of the effect.
         * @param nameRes - The resource string that indicates where to grab the name.
         * @return this
         */
        public Builder setNameRes(String nameRes) {
            mNameRes = nameRes;
            mNameId = 0; // Doesn't matter what we are using, trigger reload.
            return this;
        }

        /**
         * Set the string resource for the icon of the effect.
         * @param iconRes - The resource string that indicates where to grab the icon.
         * @return this
         */
        public Builder setIconRes(String iconRes) {
            mIconRes = iconRes;
            mIconId = 0; // Doesn't matter what we are using, trigger reload.
            return this;
        }

        /**
         * Set the string resource for the share text of the effect.
         * @param shareTextRes - The resource string that indicates where to grab the share text.
         * @return this
         */
        public Builder setShareTextRes(String shareTextRes) {
            mShareTextRes = shareTextRes;
            mShareTextId = 0; // Doesn't matter what we are using, trigger reload.
            return this;
        }

        /**
         * Set the string resource for the apply text of the effect.
         * @param applyTextRes - The resource string that indicates where to grab the apply text.
         * @return this
         */
        public Builder setApplyTextRes(String applyTextRes) {
            mApplyTextRes = applyTextRes;
            mApplyTextId = 0; // Doesn't matter what we are using, trigger reload.
            return this;
        }

        /**
         * Set the flow configuration for the effect.
         * @param flags - The flow configuration for the effect.
         * @exclude - Unsupported exclusion - Can only be accessed internally.
         * @return this
         */
        Builder setFlowFlags(int flags) {
            mFlowFlags = flags;
            return this;
        }

        /**
         * Set the button configuration for the effect.
         * @param flags - The button configuration for the effect.
         * @exclude - Unsupported exclusion - Can only be accessed internally.
         * @return this
         */
        Builder setButtonFlags(int flags) {
            mBtnFlags = flags;
            return this;
        }

        /**
         * Creates the new effect.
         *
         * @throws BuildException If the plugin cannot be found, or the name or icon is not supplied
         * @throws IllegalStateException If the unique id, the processing modes or a required
         *         button is missing
         * @return The populated Effect
         */
        public Effect build() {
            //set the plug-in to be the application if it is not set
            if (mPlugin == null) {
                // Without a plugin, the effect belongs to the calling application's own package.
                mPlugin = new Plugin.Builder(mContext).build();
            }

            // The default -1, or any other negative id, fails here before any package lookup.
            boolean hasUniqueId = mUniqueId >= 0;

            if (!hasUniqueId) {
                throw new IllegalStateException("Missing parameters");
            }

            final Resources r;
            try {
                // All resources below are resolved in the plugin's package, not the caller's.
                r = mPm.getResourcesForApplication(mPlugin.getPackageName());
            } catch (PackageManager.NameNotFoundException e) {
                throw new BuildException("Cannot find plugin");
            }

            // Determine value is, and deduce missing name.
            if (mNameId == 0) {
                if (mNameRes == null) {
                    throw new BuildException("Name not supplied");
                }
                // getIdentifier returns 0 for an unknown name, so a misspelt name still builds,
                // with id 0, and the getters then fail on it. A nonzero id on entry only comes
                // from an earlier build() on this builder; its name is then read back from the id.
                mNameId = r.getIdentifier(mNameRes, "string", mPlugin.getPackageName());
            } else {
                mNameRes = r.getResourceEntryName(mNameId);
            }

            // Determine value is, and deduce missing name.
            if (mIconId == 0) {
                if (mIconRes == null) {
                    throw new BuildException("Icon not supplied");
                }
                mIconId = r.getIdentifier(mIconRes, "drawable", mPlugin.getPackageName());
            } else {
                mIconRes = r.getResourceEntryName(mIconId);
            }

            // Determine value if we are supplied, and deduce missing name.
            if (mShareTextId == 0) {
                // Share and apply text are optional. A null name keeps id 0, and the text then
                // reads as "".
                if (mShareTextRes != null) {
                    mShareTextId = r.getIdentifier(mShareTextRes,
                            "string", mPlugin.getPackageName());
                }
            } else {
                mShareTextRes = r.getResourceEntryName(mShareTextId);
            }

            // Determine value if we are supplied, and deduce missing name.
            if (mApplyTextId == 0) {
                if (mApplyTextRes != null) {
                    mApplyTextId = r.getIdentifier(mApplyTextRes,
                            "string", mPlugin.getPackageName());
                }
            } else {
                mApplyTextRes = r.getResourceEntryName(mApplyTextId);
            }

            // A plugin flow needs at least a capture or record button.
            if ((mFlowFlags & 2) != 0) {
                // 5 covers bits 0x1 and 0x4, so buttons of 2 alone with a plugin flow throw. The
                // check sees the unmasked value, before it is cut to the low three bits.
                if ((5 & mBtnFlags) == 0) {
                    throw new IllegalStateException
                            ("Must specify at least a capture or record button");
                }
            }
            // Simple range-check for buttons.
            mBtnFlags &= 7;

            // This check runs before masking. A value with only bits outside 0x37 (e.g. 0x08)
            // passes here but is stored as 0, giving VIDEO mode and no apply mode. The kept bits
            // are 0x01, 0x02, 0x04, 0x10 and 0x20.
            if (mFlowFlags == 0) {
                throw new IllegalStateException
                        ("Must specify processing modes");
            }
            // Simple range-check for flow flags
            mFlowFlags &= 0x37;

            // build() writes the plugin, ids, names and masked flags back into this builder, so a
            // later build() starts from those values.
            return new Effect(mId, mUniqueId, mPlugin, mNameRes, mIconRes, mShareTextRes,
                    mApplyTextRes, mNameId, mIconId,
                    mShareTextId, mApplyTextId, mBtnFlags, mFlowFlags);
        }

        /**
         * An exception indicating the builder was not able to build a <code>Effect</code>.
         */
        public static class BuildException extends RuntimeException {

            /**
             * Unchecked, so callers of build() are not forced to catch it.
             */
            public BuildException(String msg) {
                super(msg);
            }

        }

    }

    /**
     * Lets Parcel recreate an Effect through the private Effect(Parcel) constructor.
     */
    public static final Creator<Effect> CREATOR = new Creator<Effect>() {
        @Override
        public Effect createFromParcel(Parcel in) { return new Effect(in); }
        @Override
        public Effect[] newArray(int size) { return new Effect[size]; }
    };

}
