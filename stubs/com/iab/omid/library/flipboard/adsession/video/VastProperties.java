// Stand-in for the IAB Open Measurement SDK: the VAST properties of a loaded video ad.
package com.iab.omid.library.flipboard.adsession.video;

public final class VastProperties {
    private final boolean skippable;
    private final float skipOffset;
    private final boolean autoPlay;
    private final Position position;

    private VastProperties(boolean skippable, float skipOffset, boolean autoPlay, Position position) {
        this.skippable = skippable;
        this.skipOffset = skipOffset;
        this.autoPlay = autoPlay;
        this.position = position;
    }

    public static VastProperties createVastPropertiesForNonSkippableVideo(boolean autoPlay, Position position) {
        if (position == null) {
            throw new IllegalArgumentException("Position is null");
        }
        return new VastProperties(false, 0f, autoPlay, position);
    }

    public boolean isSkippable() {
        return skippable;
    }

    public float getSkipOffset() {
        return skipOffset;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public Position getPosition() {
        return position;
    }

    @Override
    public String toString() {
        return "skippable=" + skippable + ",skipOffset=" + skipOffset + ",autoPlay=" + autoPlay + ",position=" + position;
    }
}
