// Stand-in for the IAB Open Measurement SDK: where a video ad plays relative to the content.
package com.iab.omid.library.flipboard.adsession.video;

public enum Position {
    PREROLL("preroll"),
    MIDROLL("midroll"),
    POSTROLL("postroll"),
    STANDALONE("standalone");

    private final String position;

    Position(String position) {
        this.position = position;
    }

    @Override
    public String toString() {
        return position;
    }
}
