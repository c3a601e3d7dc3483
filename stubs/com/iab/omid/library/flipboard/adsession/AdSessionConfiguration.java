// Stand-in for the IAB Open Measurement SDK: who reports impressions and video events.
package com.iab.omid.library.flipboard.adsession;

/**
 * Only the video events owner is kept. The impression owner is only checked, and
 * isolateVerificationScripts is ignored, while the real configuration keeps both.
 */
public final class AdSessionConfiguration {
    private final Owner videoEventsOwner;

    private AdSessionConfiguration(Owner videoEventsOwner) {
        this.videoEventsOwner = videoEventsOwner;
    }

    public static AdSessionConfiguration createAdSessionConfiguration(Owner impressionOwner, Owner videoEventsOwner,
                                                                      boolean isolateVerificationScripts) {
        if (impressionOwner == null || impressionOwner == Owner.NONE) {
            throw new IllegalArgumentException("Impression owner is none");
        }
        return new AdSessionConfiguration(videoEventsOwner == null ? Owner.NONE : videoEventsOwner);
    }

    public Owner getVideoEventsOwner() {
        return videoEventsOwner;
    }
}
