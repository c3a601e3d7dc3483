// Stand-in for the YouTube Android Player API: the fragment that holds a YouTube player. The
// player draws no video; it reports play, pause and stop to the app's playback listener. A
// released player refuses further calls with IllegalStateException.
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

/**
 * Hands one player to the listener, posted to the main thread, and reuses it on a later initialize
 * until it is released. Reuse is then reported as a restore. Released players are replaced with a
 * new one.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
    private StandInPlayer player;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        if (developerKey == null || developerKey.isEmpty()) {
            throw new IllegalArgumentException("Developer key cannot be null or empty");
        }
        final boolean restored = player != null && !player.released;
        if (!restored) {
            player = new StandInPlayer();
        }
        final StandInPlayer initialized = player;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Initialization always succeeds here; the real fragment calls
                // onInitializationFailure when, for example, the YouTube service is missing.
                listener.onInitializationSuccess(YouTubePlayerSupportFragment.this, initialized, restored);
            }
        });
    }

    @Override
    public void onDestroy() {
        if (player != null && !player.released) {
            player.release();
        }
        super.onDestroy();
    }

    private static final class StandInPlayer implements YouTubePlayer {
        private PlaybackEventListener playbackEventListener;
        private String videoId;
        private boolean playing;
        private boolean released;

        private void checkNotReleased() {
            if (released) {
                throw new IllegalStateException("This YouTubePlayer has been released");
            }
        }

        @Override
        public void release() {
            checkNotReleased();
            if (playing) {
                playing = false;
                if (playbackEventListener != null) {
                    playbackEventListener.onStopped();
                }
            }
            released = true;
        }

        @Override
        public void cueVideo(String id) {
            checkNotReleased();
            videoId = id;
            if (playing) {
                playing = false;
                if (playbackEventListener != null) {
                    playbackEventListener.onStopped();
                }
            }
        }

        @Override
        public void play() {
            checkNotReleased();
            if (videoId != null && !playing) {
                playing = true;
                if (playbackEventListener != null) {
                    playbackEventListener.onPlaying();
                }
            }
        }

        @Override
        public void pause() {
            checkNotReleased();
            if (playing) {
                playing = false;
                if (playbackEventListener != null) {
                    playbackEventListener.onPaused();
                }
            }
        }

        @Override
        public boolean isPlaying() {
            checkNotReleased();
            return playing;
        }

        @Override
        public void addFullscreenControlFlag(int controlFlag) {
            // The stand-in never goes full screen, so the flags change nothing.
            checkNotReleased();
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            // The listener is not kept, so it is never called; the real player calls it when the
            // view enters or leaves full screen.
            checkNotReleased();
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            checkNotReleased();
            playbackEventListener = listener;
        }
    }
}
