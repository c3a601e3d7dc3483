// Stand-in for Google Mobile Ads: controls the video of a native ad. The stand-in serves no ad,
// so there is no video content: play and pause have nothing to act on and report no event.
package com.google.android.gms.ads;

public final class VideoController {
    private boolean muted = true;

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
        // With no video content there is no event to report to them.
    }

    public boolean hasVideoContent() {
        return false;
    }

    public float getAspectRatio() {
        return 0f;
    }

    public boolean isCustomControlsEnabled() {
        return false;
    }

    public void play() {
    }

    public void pause() {
    }

    public void mute(boolean mute) {
        muted = mute;
    }

    public boolean isMuted() {
        return muted;
    }

    public abstract static class VideoLifecycleCallbacks {
        public void onVideoStart() {
        }

        public void onVideoPlay() {
        }

        public void onVideoPause() {
        }

        public void onVideoEnd() {
        }
    }
}
