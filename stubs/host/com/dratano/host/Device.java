/*
 * Stand-in for the Android device around the app, on top of Robolectric: it installs the app's
 * photos into the media store stand-in, grants what the user would grant, runs the services the
 * app starts as Android would (create, start, destroy once stopped), draws its windows as the
 * display would, lets the app settle, and records what the screen shows. Like a phone with the
 * Ambient host, it has the host app installed and decodes a frame of each video.
 */
package com.dratano.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.zenralia.ambient.core.host.AmbientHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

public final class Device {
    /** The sample photos shipped with the stand-ins. */
    public static final File SAMPLE_PHOTOS = new File("stubs/photos");
    /** The places of the sample photos, for the device's geocoder. */
    public static final File PLACES = new File("stubs/places.csv");

    private static final Map<String, ServiceController<? extends Service>> sRunning =
            new LinkedHashMap<>();
    /** Services that something bound rather than started; they run while the test lives. */
    private static final Set<String> sBound = new LinkedHashSet<>();

    private Device() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Copies the photos of a folder onto the device's storage, serves them through the media
     * store stand-in, grants storage and internet access, installs the Google Play services
     * stand-in package and the Ambient host stand-in, and gives the geocoder the places of the
     * sample photos. Returns the folder on the device.
     */
    public static File install(File photos) throws IOException {
        File storage = Files.createTempDirectory("device-storage").toFile();
        copy(photos, storage);
        MediaStoreProvider.setFolder(storage);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        gms.applicationInfo.enabled = true;
        shadowOf(app().getPackageManager()).installPackage(gms);
        PlacesGeocoder.load(PLACES);
        AmbientHost.install();
        return storage;
    }

    private static void copy(File from, File to) throws IOException {
        File[] files = from.listFiles();
        if (files == null) {
            throw new IOException("no such folder: " + from);
        }
        for (File f : files) {
            File target = new File(to, f.getName());
            if (f.isDirectory()) {
                target.mkdirs();
                copy(f, target);
            } else {
                Files.copy(f.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(f.getName()
                        .substring(f.getName().lastIndexOf('.') + 1).toLowerCase(Locale.US));
                if (mime != null && mime.startsWith("video/")) {
                    // A plain frame, as a phone decodes one; getFrameAtTime() reads time 1.
                    ShadowMediaMetadataRetriever.addFrame(target.getAbsolutePath(), 1,
                            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
                }
            }
        }
    }

    /** Launches an activity as the launcher would and lets it load. */
    public static <T extends Activity> T launch(Class<T> activity, Intent intent) {
        T a = Robolectric.buildActivity(activity, intent).setup().get();
        settle();
        return a;
    }

    /** Runs the app until its services have stopped and its threads have nothing left to post. */
    public static void settle() {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 120000;
        while (System.currentTimeMillis() < end) {
            // Background loads (AsyncTask, loaders) count as busy until they have posted back.
            boolean busy = runServices()
                    || ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
            // A service that stopped itself leaves the running list before the next message, as
            // the system's list would.
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            while (!looper.isIdle()) {
                busy |= runServices();
                looper.runOneTask();
            }
            looper.idleFor(Duration.ofMillis(100));
            drawFrames();
            if (busy || !sRunning.isEmpty()) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 3000) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Draws the resumed activities' windows, as the display would; drawables load on draw. */
    private static void drawFrames() {
        for (Activity a : ActivityLifecycleMonitorRegistry.getInstance()
                .getActivitiesInStage(Stage.RESUMED)) {
            View root = a.getWindow().getDecorView();
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                        Bitmap.Config.ARGB_8888)));
            }
        }
    }

    /** Creates and starts the services the app asked for, and destroys those that stopped. */
    private static boolean runServices() {
        boolean changed = false;
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // Robolectric lists bound services too: those of another package (the Ambient host)
            // and those already bound, which run while the test lives.
            if (intent.getComponent() == null
                    || sBound.contains(intent.getComponent().getClassName())) {
                continue;
            }
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> c = sRunning.get(name);
            if (c == null) {
                try {
                    Class<? extends Service> cls = Class.forName(name).asSubclass(Service.class);
                    c = Robolectric.buildService(cls, intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                sRunning.put(name, c);
            }
            c.withIntent(intent).startCommand(0, 1);
            changed = true;
        }
        for (String name : new ArrayList<>(sRunning.keySet())) {
            ServiceController<? extends Service> c = sRunning.get(name);
            if (shadowOf(c.get()).isStoppedBySelf()) {
                sRunning.remove(name);
                c.destroy();
                changed = true;
            }
        }
        listRunning();
        return changed;
    }

    /** Counts a bound service among the running services. */
    public static void markBound(String className) {
        sBound.add(className);
        listRunning();
    }

    private static void listRunning() {
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        Set<String> names = new LinkedHashSet<>(sRunning.keySet());
        names.addAll(sBound);
        for (String name : names) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app(), name);
            infos.add(info);
        }
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(infos);
    }

    /** Writes what the activity's window shows: a PNG and the view tree as text. */
    public static void record(Activity activity, File png, File tree) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter(tree, "UTF-8")) {
            dump(root, "", out);
        }
    }

    private static void dump(View v, String indent, PrintWriter out) {
        if (v.getVisibility() == View.GONE) {
            return;
        }
        String id = "";
        if (v.getId() != View.NO_ID) {
            try {
                id = " #" + v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                id = " #" + v.getId();
            }
        }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        out.println(indent + v.getClass().getSimpleName() + id + text
                + (v.getVisibility() == View.INVISIBLE ? " (invisible)" : "")
                + " [" + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight()
                + "]");
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ", out);
            }
        }
    }
}
