// Stand-in for the Ambient host app (com.zenralia.ambient.core) and its camera plugin apps:
// installs them into a Robolectric environment.
package com.zenralia.ambient.core.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.zenralia.ambient.analytics.internal.AnalyticsApiImpl;
import com.zenralia.ambient.camera.PluginContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.nio.charset.StandardCharsets;

/**
 * Installs the host into the running Robolectric application:
 * <ul>
 * <li>package com.zenralia.ambient.core, signed with a stand-in certificate,</li>
 * <li>each plugin package of {@link HostData} with its {@link PluginResources},</li>
 * <li>{@link CameraPluginProvider} under {@link CameraPluginProvider#AUTHORITY}, notifying a
 * change of the effects as the host does when plugins come,</li>
 * <li>{@link AmbientHostService} as the service bound by the SDK's analytics intent.</li>
 * </ul>
 * The stand-in certificate is not one the SDK pins, so CyanogenAmbientUtil reports the host as
 * present but untrusted (1).
 * <p>
 * bindService delivers onServiceConnected through the main looper, so a test idles the looper
 * (shadowOf(Looper.getMainLooper()).idle()) after connecting a client.
 */
public final class AmbientHost {

    public static final String HOST_PACKAGE = "com.zenralia.ambient.core";

    /**
     * Newer than any minimum version the SDK asks for.
     */
    public static final int HOST_VERSION = Integer.MAX_VALUE;

    /**
     * Bytes of the stand-in signing certificate.
     */
    private static final byte[] STAND_IN_CERTIFICATE =
            "com.zenralia.ambient.core host stand-in certificate".getBytes(StandardCharsets.UTF_8);

    private AmbientHost() {
    }

    /**
     * Installs the host with the data of {@link HostData#load()} into the current application.
     *
     * @return the bound service, to check the tokens it issued
     */
    public static AmbientHostService install() {
        return install(RuntimeEnvironment.getApplication(), HostData.load());
    }

    public static AmbientHostService install(Application app, HostData data) {
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());

        PackageInfo host = packageInfo(HOST_PACKAGE, HOST_VERSION);
        host.signatures = new Signature[] { new Signature(STAND_IN_CERTIFICATE) };
        packageManager.installPackage(host);

        for (HostData.PluginData plugin : data.plugins) {
            packageManager.installPackage(packageInfo(plugin.packageName, plugin.version));
            ShadowPackageManager.resources.put(plugin.packageName,
                    new PluginResources(app.getResources(), plugin));
        }

        Robolectric.setupContentProvider(CameraPluginProvider.class, CameraPluginProvider.AUTHORITY);
        app.getContentResolver().notifyChange(PluginContract.Effects.CONTENT_URI, null);

        // The intent must equal the one AnalyticsApiImpl binds.
        Intent bindIntent = new Intent(AnalyticsApiImpl.ACTION_BIND_ANALYTICS_SERVICE)
                .setPackage(HOST_PACKAGE);
        AmbientHostService service = Robolectric.setupService(AmbientHostService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
                new ComponentName(HOST_PACKAGE, AmbientHostService.class.getName()),
                service.onBind(bindIntent));
        return service;
    }

    private static PackageInfo packageInfo(String packageName, int version) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        return info;
    }
}
