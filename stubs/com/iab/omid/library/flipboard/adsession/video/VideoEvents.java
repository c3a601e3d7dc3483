// Stand-in for the IAB Open Measurement SDK: reports a video ad's playback events to its
// session, which keeps them.
package com.iab.omid.library.flipboard.adsession.video;

import com.iab.omid.library.flipboard.adsession.AdSession;
import com.iab.omid.library.flipboard.adsession.Owner;

import java.util.Locale;

public final class VideoEvents {
    private final AdSession adSession;

    private VideoEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static VideoEvents createVideoEvents(AdSession adSession) {
        if (adSession == null) {
            throw new IllegalArgumentException("AdSession is null");
        }
        if (adSession.getConfiguration().getVideoEventsOwner() != Owner.NATIVE) {
            throw new IllegalStateException("Cannot create VideoEvents for JavaScript AdSession");
        }
        if (adSession.isStarted()) {
            throw new IllegalStateException("AdSession is started");
        }
        return new VideoEvents(adSession);
    }

    public void loaded(VastProperties vastProperties) {
        if (vastProperties == null) {
            throw new IllegalArgumentException("VastProperties is null");
        }
        adSession.recordVideoEvent("loaded(" + vastProperties + ")");
    }

    public void start(float duration, float videoPlayerVolume) {
        if (duration <= 0) {
            throw new IllegalArgumentException("Invalid Video duration");
        }
        if (videoPlayerVolume < 0 || videoPlayerVolume > 1) {
            throw new IllegalArgumentException("Invalid Video volume");
        }
        adSession.recordVideoEvent(String.format(Locale.US, "start(%s,%s)", duration, videoPlayerVolume));
    }

    public void firstQuartile() {
        adSession.recordVideoEvent("firstQuartile");
    }

    public void midpoint() {
        adSession.recordVideoEvent("midpoint");
    }

    public void thirdQuartile() {
        adSession.recordVideoEvent("thirdQuartile");
    }

    public void complete() {
        adSession.recordVideoEvent("complete");
    }

    public void pause() {
        adSession.recordVideoEvent("pause");
    }

    public void resume() {
        adSession.recordVideoEvent("resume");
    }

    public void playerStateChange(PlayerState playerState) {
        if (playerState == null) {
            throw new IllegalArgumentException("PlayerState is null");
        }
        adSession.recordVideoEvent("playerStateChange(" + playerState + ")");
    }
}
