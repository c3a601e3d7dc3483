// Stand-in for the IAB Open Measurement SDK (the partner build the app bundles): activation of
// the library. Nothing is measured; sessions only refuse events once finished.
package com.iab.omid.library.flipboard;

import android.content.Context;

public final class Omid {
    private static final String VERSION = "1.2.0-partner";
    private static volatile boolean active;

    private Omid() {
    }

    public static String getVersion() {
        return VERSION;
    }

    /** True when the major version matches the library's own. */
    public static boolean isCompatibleApiVersion(String apiVersion) {
        return apiVersion != null && majorOf(apiVersion).equals(majorOf(VERSION));
    }

    public static boolean activateWithOmidApiVersion(String omidApiVersion, Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Application Context cannot be null");
        }
        if (!isCompatibleApiVersion(omidApiVersion)) {
            return false;
        }
        active = true;
        return true;
    }

    public static boolean isActive() {
        return active;
    }

    private static String majorOf(String version) {
        int dot = version.indexOf('.');
        return dot < 0 ? version : version.substring(0, dot);
    }
}
