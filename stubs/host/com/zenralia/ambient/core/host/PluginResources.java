// Stand-in for the resources of a camera plugin package: the strings and icons that the effect
// rows of the Ambient host name, resolved by the SDK's Effect through getIdentifier.
package com.zenralia.ambient.core.host;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Resources of one plugin: its strings, and its drawables as plain colours. Ids are given out in
 * file order, strings from 0x7f0a0000 and drawables from 0x7f020000.
 */
class PluginResources extends Resources {

    private static final int STRING_BASE = 0x7f0a0000;
    private static final int DRAWABLE_BASE = 0x7f020000;

    private final HostData.PluginData mPlugin;
    private final List<String> mStringNames;
    private final List<String> mDrawableNames;

    @SuppressWarnings("deprecation")
    PluginResources(Resources base, HostData.PluginData plugin) {
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
        mPlugin = plugin;
        mStringNames = new ArrayList<>(plugin.strings.keySet());
        mDrawableNames = new ArrayList<>(plugin.drawableColors.keySet());
    }

    /**
     * Resolves a plain name of type "string" or "drawable" in the plugin package; anything else
     * gives 0, as an unknown name does.
     */
    @Override
    public int getIdentifier(String name, String defType, String defPackage) {
        if (name == null || (defPackage != null && !defPackage.equals(mPlugin.packageName))) {
            return 0;
        }
        if ("string".equals(defType) && mStringNames.contains(name)) {
            return STRING_BASE + mStringNames.indexOf(name);
        }
        if ("drawable".equals(defType) && mDrawableNames.contains(name)) {
            return DRAWABLE_BASE + mDrawableNames.indexOf(name);
        }
        return 0;
    }

    @Override
    public String getString(int id) throws NotFoundException {
        int index = id - STRING_BASE;
        if (index < 0 || index >= mStringNames.size()) {
            throw new NotFoundException("String resource ID #0x" + Integer.toHexString(id));
        }
        return mPlugin.strings.get(mStringNames.get(index));
    }

    @Override
    @SuppressWarnings("deprecation")
    public Drawable getDrawable(int id) throws NotFoundException {
        int index = id - DRAWABLE_BASE;
        if (index < 0 || index >= mDrawableNames.size()) {
            throw new NotFoundException("Drawable resource ID #0x" + Integer.toHexString(id));
        }
        return new ColorDrawable(mPlugin.drawableColors.get(mDrawableNames.get(index)));
    }

    @Override
    public String getResourceEntryName(int id) throws NotFoundException {
        int index = id - STRING_BASE;
        if (index >= 0 && index < mStringNames.size()) {
            return mStringNames.get(index);
        }
        index = id - DRAWABLE_BASE;
        if (index >= 0 && index < mDrawableNames.size()) {
            return mDrawableNames.get(index);
        }
        throw new NotFoundException("Resource ID #0x" + Integer.toHexString(id));
    }
}
