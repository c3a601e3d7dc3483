// Stand-in for the OMID copy inside Google Mobile Ads: the integration partner (Partner).
package com.google.android.gms.internal.ads;

public final class wj {
    private final String name;
    private final String version;

    private wj(String name, String version) {
        this.name = name;
        this.version = version;
    }

    /** Partner.createPartner(name, version). */
    public static wj a(String name, String version) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Name is null or empty");
        }
        if (version == null || version.trim().isEmpty()) {
            throw new IllegalArgumentException("Version is null or empty");
        }
        return new wj(name, version);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
