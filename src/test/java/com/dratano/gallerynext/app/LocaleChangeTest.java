/*
 * Checks that moment names stored in the image table follow a locale change. Under US English they
 * include "July 2025". After the locale and configuration switch to France, they must include
 * "juillet 2025" and no longer the English name. momentNames reads the names straight from the
 * database after each settle.
 */
package com.dratano.gallerynext.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;

import com.dratano.gallerynext.data.ProviderDatabase;
import com.dratano.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LocaleChangeTest {

    @Test
    public void localeChangeRenamesTheMoments() throws Exception {
        // The default locale is set here and again together with the configuration below, so the
        // two never disagree when names are formatted.
        Locale.setDefault(Locale.US);
        Device.install(Device.SAMPLE_PHOTOS);
        ActivityController<GalleryActivity> c = Robolectric.buildActivity(GalleryActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        Device.settle();
        assertTrue(momentNames(c.get()).contains("July 2025"));

        Locale.setDefault(Locale.FRANCE);
        // Copies the current configuration, changes only its locale, and passes it through the
        // controller as a runtime configuration change.
        Configuration config = new Configuration(c.get().getResources().getConfiguration());
        config.setLocale(Locale.FRANCE);
        c.configurationChange(config);
        Device.settle();
        Set<String> names = momentNames(c.get());
        // The set's text is used as the failure message, so a failing run shows every stored name.
        assertTrue(names.toString(), names.contains("juillet 2025"));
        assertFalse(names.toString(), names.contains("July 2025"));
    }

    private static Set<String> momentNames(GalleryActivity activity) {
        // A set, so a name shared by many images appears once. A null moment_name is added as
        // null.
        Set<String> names = new HashSet<>();
        Cursor c = ProviderDatabase.getInstance(activity).getReadableDatabase().rawQuery(
                "SELECT moment_name FROM images", null);
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        return names;
    }
}
