/*
 * The start command: Android, played by Robolectric, installs the app from its manifest, gives
 * the device the photos of a folder (-Dphotos=DIR, by default the samples in stubs/photos),
 * launches the launcher activity, lets it load, and writes what the screen shows to
 * target/start.png and target/start-views.txt, and its log to target/logcat.txt.
 * Run it with: mvn test -Dtest=Start
 */
package com.dratano.host;

import android.content.Intent;

import com.dratano.gallerynext.app.GalleryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = new PrintStream(new File("target/logcat.txt"), "UTF-8");
        String photos = System.getProperty("photos");
        Device.install(photos == null || photos.isEmpty() || photos.startsWith("$")
                ? Device.SAMPLE_PHOTOS : new File(photos));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        GalleryActivity activity = Device.launch(GalleryActivity.class, launcher);
        Device.record(activity, new File("target/start.png"), new File("target/start-views.txt"));
        System.out.println("Screen written to target/start.png and target/start-views.txt");
    }
}
