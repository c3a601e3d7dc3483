// Stand-in for the OMID copy inside Google Mobile Ads: one measured ad (AdSession). It keeps
// its state and views in memory; nothing is measured.
package com.google.android.gms.internal.ads;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class wf {
    private final wg configuration;
    private final wh context;
    private final List<WeakReference<View>> obstructions = new ArrayList<>();
    private WeakReference<View> adView;
    private boolean started;
    private boolean finished;

    private wf(wg configuration, wh context) {
        this.configuration = configuration;
        this.context = context;
    }

    /** AdSession.createAdSession(configuration, context). */
    public static wf a(wg configuration, wh context) {
        if (!wc.b()) {
            throw new IllegalStateException("Method called before OMID activation");
        }
        if (configuration == null) {
            throw new IllegalArgumentException("AdSessionConfiguration is null");
        }
        if (context == null) {
            throw new IllegalArgumentException("AdSessionContext is null");
        }
        return new wf(configuration, context);
    }

    /** start() */
    public void a() {
        if (!finished) {
            started = true;
        }
    }

    /** finish() */
    public void b() {
        if (started) {
            finished = true;
            adView = null;
            obstructions.clear();
        }
    }

    /** registerAdView(view) */
    public void a(View view) {
        if (!finished) {
            adView = view == null ? null : new WeakReference<>(view);
        }
    }

    /** addFriendlyObstruction(view) */
    public void b(View view) {
        if (!finished && view != null) {
            obstructions.add(new WeakReference<>(view));
        }
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isFinished() {
        return finished;
    }

    public View getAdView() {
        return adView == null ? null : adView.get();
    }

    public wg getConfiguration() {
        return configuration;
    }

    public wh getContext() {
        return context;
    }
}
