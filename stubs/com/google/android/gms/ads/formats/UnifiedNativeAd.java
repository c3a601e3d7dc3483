// Stand-in for Google Mobile Ads: a native ad in the unified format. The stand-in serves no ad;
// an instance has no icon and a video controller without video content.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoController;

public class UnifiedNativeAd {
    private final VideoController videoController = new VideoController();
    private boolean destroyed;

    public VideoController getVideoController() {
        return videoController;
    }

    public NativeAd.Image getIcon() {
        return null;
    }

    public void destroy() {
        destroyed = true;
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
