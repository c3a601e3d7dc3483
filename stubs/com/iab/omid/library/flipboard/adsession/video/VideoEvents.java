// Stand-in for the IAB Open Measurement SDK: checks a video ad's playback events and reports
// them to its session, which refuses them once finished.
package com.iab.omid.library.flipboard.adsession.video;

import com.iab.omid.library.flipboard.adsession.AdSession;
import com.iab.omid.library.flipboard.adsession.Owner;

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

    /**
     * Like each event method here, this only checks its arguments and that the session is not
     * finished; the SDK also publishes the event through the session, which this stub never does.
     */
    public void loaded(VastProperties vastProperties) {
        if (vastProperties == null) {
            throw new IllegalArgumentException("VastProperties is null");
        }
        adSession.checkNotFinished();
    }

    public void start(float duration, float videoPlayerVolume) {
        if (duration <= 0) {
            throw new IllegalArgumentException("Invalid Video duration");
        }
        if (videoPlayerVolume < 0 || videoPlayerVolume > 1) {
            throw new IllegalArgumentException("Invalid Video volume");
        }
        adSession.checkNotFinished();
    }

    public void firstQuartile() {
        adSession.checkNotFinished();
    }

    public void midpoint() {
        adSession.checkNotFinished();
    }

    public void thirdQuartile() {
        adSession.checkNotFinished();
    }

    public void complete() {
        adSession.checkNotFinished();
    }

    public void pause() {
        adSession.checkNotFinished();
    }

    public void resume() {
        adSession.checkNotFinished();
    }

    public void playerStateChange(PlayerState playerState) {
        if (playerState == null) {
            throw new IllegalArgumentException("PlayerState is null");
        }
        adSession.checkNotFinished();
    }
}
