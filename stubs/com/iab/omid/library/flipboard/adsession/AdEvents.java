// Stand-in for the IAB Open Measurement SDK: reports an ad's impression to its session.
package com.iab.omid.library.flipboard.adsession;

public final class AdEvents {
    private final AdSession adSession;

    private AdEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static AdEvents createAdEvents(AdSession adSession) {
        if (adSession == null) {
            throw new IllegalArgumentException("AdSession is null");
        }
        // A second AdEvents for one session is accepted here; OMID throws.
        return new AdEvents(adSession);
    }

    public void impressionOccurred() {
        adSession.checkNotFinished();
    }
}
