// Stand-in for the OMID copy inside Google Mobile Ads: activation of the library (Omid).
package com.google.android.gms.internal.ads;

import android.content.Context;

public final class wc {
    private static final String VERSION = "1.2.0-google";
    private static volatile boolean active;

    private wc() {
    }

    /** Omid.getVersion() */
    public static String a() {
        return VERSION;
    }

    /** Omid.isCompatibleApiVersion(version): the major version must match. */
    public static boolean a(String version) {
        return version != null && majorOf(version).equals(majorOf(VERSION));
    }

    /** Omid.isActive() */
    public static boolean b() {
        return active;
    }

    /** Omid.activateWithOmidApiVersion(version, context) */
    public static boolean a(String version, Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Application Context cannot be null");
        }
        if (!a(version)) {
            return false;
        }
        active = true;
        return true;
    }

    private static String majorOf(String version) {
        int dot = version.indexOf('.');
        return dot < 0 ? version : version.substring(0, dot);
    }
}
