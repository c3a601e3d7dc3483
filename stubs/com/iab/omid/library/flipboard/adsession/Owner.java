// Stand-in for the IAB Open Measurement SDK: who reports an ad's events.
package com.iab.omid.library.flipboard.adsession;

public enum Owner {
    NATIVE("native"),
    JAVASCRIPT("javascript"),
    NONE("none");

    private final String owner;

    Owner(String owner) {
        this.owner = owner;
    }

    @Override
    public String toString() {
        return owner;
    }
}
