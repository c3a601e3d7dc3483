// Stand-in for the OMID copy inside Google Mobile Ads: who reports an ad's events (Owner).
package com.google.android.gms.internal.ads;

public enum zzaxg {
    NATIVE("native"),
    JAVASCRIPT("javascript"),
    NONE("none");

    private final String owner;

    zzaxg(String owner) {
        this.owner = owner;
    }

    @Override
    public String toString() {
        return owner;
    }
}
