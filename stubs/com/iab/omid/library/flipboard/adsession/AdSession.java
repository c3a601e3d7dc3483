// Stand-in for the IAB Open Measurement SDK: one measured ad. Nothing is measured: the session
// only keeps whether it has started and finished; events on a finished session are refused.
package com.iab.omid.library.flipboard.adsession;

import android.view.View;

import com.iab.omid.library.flipboard.Omid;

public final class AdSession {
    private final AdSessionConfiguration configuration;
    private boolean started;
    private boolean finished;

    private AdSession(AdSessionConfiguration configuration) {
        this.configuration = configuration;
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        if (!Omid.isActive()) {
            throw new IllegalStateException("Method called before OMID activation");
        }
        if (configuration == null) {
            throw new IllegalArgumentException("AdSessionConfiguration is null");
        }
        if (context == null) {
            throw new IllegalArgumentException("AdSessionContext is null");
        }
        return new AdSession(configuration);
    }

    public synchronized void start() {
        if (!finished) {
            started = true;
        }
    }

    public synchronized void finish() {
        if (started) {
            finished = true;
        }
    }

    /**
     * The view is ignored here, even null, unlike OMID, which throws on a null view.
     */
    public void registerAdView(View view) {
    }

    public AdSessionConfiguration getConfiguration() {
        return configuration;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    /** Called for each event reported through AdEvents or VideoEvents. */
    public synchronized void checkNotFinished() {
        if (finished) {
            throw new IllegalStateException("AdSession is finished");
        }
    }
}
