// Stand-in for the IAB Open Measurement SDK: the VAST properties of a loaded video ad.
package com.iab.omid.library.flipboard.adsession.video;

public final class VastProperties {

    private VastProperties() {
    }

    public static VastProperties createVastPropertiesForNonSkippableVideo(boolean autoPlay, Position position) {
        if (position == null) {
            throw new IllegalArgumentException("Position is null");
        }
        return new VastProperties();
    }
}
