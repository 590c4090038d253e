/*
 * Decides whether the ambient core package can be used: 0 when it is installed, at least the
 * minimum version from resources, and signed by a certificate whose fingerprint equals one of two
 * pinned strings; 1 when it is absent, the lookup throws, or no fingerprint matches; 2 when it is
 * older than the minimum. The version test runs before the signature test, so an outdated package
 * returns 2 whatever its signature. getFingerprintForKey supplies the fingerprint for that
 * comparison.
 */
package com.zenralia.ambient.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import com.zenralia.ambient.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class CyanogenAmbientUtil {
    private static final String TAG = "SDK.CyanogenAmbientUtil";

    private CyanogenAmbientUtil() {
    }

    /**
     * Checks if the framework package is available and valid
     *
     * @param context the calling context
     * @return 0 if available, 1 if the package is missing or untrusted, 2 if an update is required
     */
    public static int isCyanogenAmbientAvailable(Context context) {

        // The application context supplies the package manager and the resource probe, while the
        // minimum version below is read through the passed context.
        Context appContext = context.getApplicationContext();
        final PackageManager packageManager = appContext.getPackageManager();

        // check that the SDK resources were included in the build
        Resources localResources = appContext.getResources();
        try {
            // Reading a known string only probes that the resources are present; a failure is
            // logged and the check goes on.
            localResources.getString(R.string.common_cyanogen_ambient_unknown_issue);
        }
        catch (Throwable ignored) {
            Log.e(TAG,
                    "The Cyanogen Ambient SDK resources were not found. Check your project " +
                            "configuration to ensure that the resources are included.");
        };

        // For example, a minimum of 5 with an installed versionCode of 4 returns 2.
        final int MIN_AMBIENTCORE_VERSION = context.getResources().getInteger(R.integer.min_ambientcore_version);
        PackageInfo ambientCorePackageInfo;
        int ambientCorePackageVersion;

        try {
            ambientCorePackageInfo = packageManager.getPackageInfo("com.zenralia.ambient.core", 0);
            ambientCorePackageVersion = ambientCorePackageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Cyanogen Ambient package is missing! Version " + MIN_AMBIENTCORE_VERSION + " is required.");
            return 1;
        }
        catch (NullPointerException e) {
            Log.w(TAG, "Cyanogen Ambient package is missing! Version " + MIN_AMBIENTCORE_VERSION + " is required.");
            return 1;
        }
        catch (RuntimeException re) {
            Log.w(TAG, "RuntimeException while querying for Cyanogen Ambient package \n" + re);
            return 1;
        }

        // check that the cm-ambient version is equal or greater than our min requested version
        if (MIN_AMBIENTCORE_VERSION > ambientCorePackageVersion) {
            Log.w(TAG, "Cyanogen Ambient version " + MIN_AMBIENTCORE_VERSION + " update required!");
            return 2;
        }

        // check the signature against our known pinned signature
        String ambientCorePackageSignature = getFingerprintForKey("com.zenralia.ambient.core", packageManager);
        // Only an exact match with one of these strings returns 0; the computed fingerprint is
        // uppercased before the comparison.
        for (String pinnedAmbientCoreSignature : new String[]{"B571AB284896BCAC6DA797C7BFA5E2A1447242A",
                "91FFB14D67CCCB16EF98C64D2BBA35DD8A4ECB"}) {
            if (pinnedAmbientCoreSignature.equals(ambientCorePackageSignature)) {
                return 0;
            }
        }
        Log.e(TAG, "Cyanogen Ambient package signature check failed! Might be a rogue package.");
        return 1;
    }

    /**
     * Lookup or digest failures are rethrown as IllegalStateException, which the availability
     * check does not catch.
     */
    private static String getFingerprintForKey(String pkgName, PackageManager pm) {
        try {
            String certFingerPrint = "";
            // Only signatures[0], the first signing certificate, is hashed with SHA-1.
            PackageInfo pinfo = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
            MessageDigest md = MessageDigest.getInstance("SHA1");

            // Retrieve certificate fingerprint
            md.update(pinfo.signatures[0].toByteArray());
            byte[] digest = md.digest();
            for (byte b : digest) {
                // Each byte is masked to its unsigned value and written in base 16 with no
                // padding, so 0x0A adds "a" and 0xAB adds "ab".
                certFingerPrint += Integer.toString((b & 0xff), 16);
            }

            return certFingerPrint.toUpperCase();
        }
        catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Could not find package: " + pkgName);
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Unable to parse signature: " + pkgName);
        }
    }
}
