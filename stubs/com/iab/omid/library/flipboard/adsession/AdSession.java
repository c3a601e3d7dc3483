// Stand-in for the IAB Open Measurement SDK: one measured ad. Nothing is measured: the session
// keeps its state, its ad view and the events reported on it in memory, readable through
// getEvents(); events on a finished session are refused.
package com.iab.omid.library.flipboard.adsession;

import android.view.View;

import com.iab.omid.library.flipboard.Omid;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class AdSession {
    private final AdSessionConfiguration configuration;
    private final AdSessionContext context;
    private final List<String> events = new ArrayList<>();
    private WeakReference<View> adView;
    private boolean started;
    private boolean finished;

    private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        this.configuration = configuration;
        this.context = context;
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
        return new AdSession(configuration, context);
    }

    public synchronized void start() {
        if (!started && !finished) {
            started = true;
            events.add("start");
        }
    }

    public synchronized void finish() {
        if (started && !finished) {
            finished = true;
            adView = null;
            events.add("finish");
        }
    }

    public synchronized void registerAdView(View view) {
        if (!finished) {
            adView = view == null ? null : new WeakReference<>(view);
        }
    }

    public synchronized View getAdView() {
        return adView == null ? null : adView.get();
    }

    public AdSessionConfiguration getConfiguration() {
        return configuration;
    }

    public AdSessionContext getContext() {
        return context;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public synchronized boolean isFinished() {
        return finished;
    }

    /** The events reported on this session so far, oldest first. */
    public synchronized List<String> getEvents() {
        return new ArrayList<>(events);
    }

    /** Records an event reported through AdEvents or VideoEvents. */
    synchronized void record(String event) {
        if (finished) {
            throw new IllegalStateException("AdSession is finished");
        }
        events.add(event);
    }

    /** For the video events in the video package. */
    public void recordVideoEvent(String event) {
        record(event);
    }
}
