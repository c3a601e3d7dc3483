// Stand-in for the IAB Open Measurement SDK: the integration partner (the app) and its version.
package com.iab.omid.library.flipboard.adsession;

public final class Partner {

    private Partner() {
    }

    public static Partner createPartner(String name, String version) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Name is null or empty");
        }
        if (version == null || version.trim().isEmpty()) {
            throw new IllegalArgumentException("Version is null or empty");
        }
        return new Partner();
    }
}
