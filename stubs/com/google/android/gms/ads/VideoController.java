// Stand-in for Google Mobile Ads: controls the video of a native ad. The stand-in serves no ad,
// so there is no video content; play, pause and mute still report to the app's callbacks.
package com.google.android.gms.ads;

public final class VideoController {
    private VideoLifecycleCallbacks callbacks;
    private boolean started;
    private boolean muted = true;

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public VideoLifecycleCallbacks getVideoLifecycleCallbacks() {
        return callbacks;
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
        if (callbacks == null) {
            return;
        }
        if (!started) {
            started = true;
            callbacks.onVideoStart();
        }
        callbacks.onVideoPlay();
    }

    public void pause() {
        if (callbacks != null) {
            callbacks.onVideoPause();
        }
    }

    public void mute(boolean mute) {
        muted = mute;
        if (callbacks != null) {
            callbacks.onVideoMute(mute);
        }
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

        public void onVideoMute(boolean muted) {
        }
    }
}
