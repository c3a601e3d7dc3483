// Stand-in for ExoPlayer 2: a player that decodes and draws nothing. It goes through the
// player states and reports them to its listeners on the main thread: prepare() buffers, then
// is ready (fully buffered); while it plays, the position follows the clock. The media's
// duration is not known unless a test or a run sets it with setMediaDurationMs; when it is
// known, playback ends there.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelector;

import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {
    private static volatile long mediaDurationMs = C.TIME_UNSET;

    private final TrackSelector trackSelector;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable endOfMedia = new Runnable() {
        @Override
        public void run() {
            if (playbackState == STATE_READY && playWhenReady && durationMs != C.TIME_UNSET) {
                basePositionMs = durationMs;
                playingSinceMs = -1;
                setState(STATE_ENDED);
            }
        }
    };

    private MediaSource mediaSource;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private boolean released;
    private float volume = 1f;
    private long durationMs = C.TIME_UNSET;
    private long basePositionMs;
    private long playingSinceMs = -1;

    SimpleExoPlayer(TrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }

    /** The duration of the media the next prepared players pretend to play; C.TIME_UNSET if unknown. */
    public static void setMediaDurationMs(long durationMs) {
        mediaDurationMs = durationMs;
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.addIfAbsent(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void prepare(MediaSource source) {
        if (released) {
            return;
        }
        mediaSource = source;
        durationMs = mediaDurationMs;
        basePositionMs = 0;
        playingSinceMs = -1;
        setState(STATE_BUFFERING);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!released && playbackState == STATE_BUFFERING) {
                    setState(STATE_READY);
                }
            }
        });
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void setPlayWhenReady(boolean play) {
        if (released || playWhenReady == play) {
            return;
        }
        basePositionMs = getCurrentPosition();
        playWhenReady = play;
        updateClock();
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        if (released || mediaSource == null) {
            return;
        }
        long target = Math.max(0, positionMs);
        if (durationMs != C.TIME_UNSET) {
            target = Math.min(target, durationMs);
        }
        basePositionMs = target;
        if (playbackState == STATE_ENDED) {
            setState(STATE_READY);
        } else {
            updateClock();
        }
    }

    @Override
    public void release() {
        if (released) {
            return;
        }
        basePositionMs = getCurrentPosition();
        released = true;
        handler.removeCallbacks(endOfMedia);
        playingSinceMs = -1;
        playbackState = STATE_IDLE;
        listeners.clear();
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public long getCurrentPosition() {
        long position = basePositionMs;
        if (playingSinceMs >= 0) {
            position += SystemClock.elapsedRealtime() - playingSinceMs;
        }
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    @Override
    public int getBufferedPercentage() {
        return playbackState == STATE_READY || playbackState == STATE_ENDED ? 100 : 0;
    }

    public void setVolume(float audioVolume) {
        volume = audioVolume;
    }

    public float getVolume() {
        return volume;
    }

    public TrackSelector getTrackSelector() {
        return trackSelector;
    }

    private void setState(int state) {
        playbackState = state;
        updateClock();
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    /** Runs the clock only while ready and told to play, and schedules the end of the media. */
    private void updateClock() {
        handler.removeCallbacks(endOfMedia);
        boolean running = playbackState == STATE_READY && playWhenReady;
        if (running) {
            if (playingSinceMs < 0) {
                playingSinceMs = SystemClock.elapsedRealtime();
            }
            if (durationMs != C.TIME_UNSET) {
                handler.postDelayed(endOfMedia, Math.max(0, durationMs - getCurrentPosition()));
            }
        } else if (playingSinceMs >= 0) {
            basePositionMs += SystemClock.elapsedRealtime() - playingSinceMs;
            playingSinceMs = -1;
        }
    }
}
