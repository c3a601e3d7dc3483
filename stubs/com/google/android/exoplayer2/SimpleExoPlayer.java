// Stand-in for ExoPlayer 2: a player that decodes and draws nothing. It goes through the
// player states and reports them to its listeners on the main thread: prepare() buffers, then
// is ready (fully buffered); while it plays, the position follows the clock. With nothing
// decoded, the media's duration is not known, so playback does not end by itself.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelector;

import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();

    private MediaSource mediaSource;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private boolean released;
    private long basePositionMs;
    private long playingSinceMs = -1;

    /**
     * The track selector is ignored here, while ExoPlayer uses it to choose the tracks it renders.
     */
    SimpleExoPlayer(TrackSelector trackSelector) {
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
        basePositionMs = Math.max(0, positionMs);
        playingSinceMs = -1;
        updateClock();
    }

    @Override
    public void release() {
        if (released) {
            return;
        }
        basePositionMs = getCurrentPosition();
        released = true;
        playingSinceMs = -1;
        playbackState = STATE_IDLE;
        listeners.clear();
    }

    @Override
    public long getDuration() {
        return C.TIME_UNSET;
    }

    @Override
    public long getCurrentPosition() {
        long position = basePositionMs;
        if (playingSinceMs >= 0) {
            position += SystemClock.elapsedRealtime() - playingSinceMs;
        }
        return position;
    }

    @Override
    public int getBufferedPercentage() {
        // This gives only 100 or 0, unlike ExoPlayer, which reports how much of the media is
        // loaded.
        return playbackState == STATE_READY ? 100 : 0;
    }

    public void setVolume(float audioVolume) {
        // Nothing is decoded, so there is no sound to set.
    }

    private void setState(int state) {
        playbackState = state;
        updateClock();
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    /** Runs the clock only while ready and told to play. */
    private void updateClock() {
        boolean running = playbackState == STATE_READY && playWhenReady;
        if (running) {
            if (playingSinceMs < 0) {
                playingSinceMs = SystemClock.elapsedRealtime();
            }
        } else if (playingSinceMs >= 0) {
            basePositionMs += SystemClock.elapsedRealtime() - playingSinceMs;
            playingSinceMs = -1;
        }
    }
}
