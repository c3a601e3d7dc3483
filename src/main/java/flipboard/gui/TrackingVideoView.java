/*
 * A VideoView that sizes itself to the screen, reports playback and buffering percentages, and
 * totals how long the video has played. start() records the duration, starts a progress loop that
 * posts itself every 400 ms while playing, and marks the start of a timed interval. pause(), the
 * start of a seek drag and getTotalWatchedTime() each add the open interval to the total. The end
 * of a seek drag opens a new interval.
 */
package flipboard.gui;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.VideoView;

import flipboard.service.FlipboardManager;

public class TrackingVideoView extends VideoView {

    private TouchListener touchListener;
    private BufferingListener bufferingListener;

    /**
     * Used by onMeasure until setVideoSize replaces them.
     */
    private int videoWidth = 480;
    private int videoHeight = 360;

    private ProgressListener progressListener;
    // Duration of the video in ms.
    private int duration = -1;
    // Amount of time we've watched this video in ms
    private long totalWatched;
    // Timestamp in ms of when the current video started playing
    long playStartTime;
    private final Handler handler = new Handler();
    /**
     * Runs updateProgress, which posts this runnable again while playback continues.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    public TrackingVideoView(Context context, TouchListener callback, ProgressListener listener) {
        super(context);
        touchListener = callback;
        progressListener = listener;
    }

    public void setVideoSize(int videoWidth, int videoHeight, int aspectRatioType) {
        // A zero dimension is ignored, which also keeps the divisions below from dividing by zero.
        if (videoWidth == 0 || videoHeight == 0) {
            return;
        }

        // Type 2 fits the video into the screen; any other type uses the screen's short side as width.
        if (aspectRatioType != 2) {
            // Width is the screen's short side, and height keeps the video's ratio. On a 1080x1920
            // screen, a 640x360 video gets 1080x607.
            this.videoWidth = Math.min(FlipboardManager.getInstance().getScreenWidthPixels(), FlipboardManager.getInstance().getScreenHeightPixels());
            this.videoHeight = videoHeight * this.videoWidth / videoWidth;
        } else {
            int smallSide = Math.min(FlipboardManager.getInstance().getScreenWidthPixels(), FlipboardManager.getInstance().getScreenHeightPixels());
            int bigSide = Math.max(FlipboardManager.getInstance().getScreenWidthPixels(), FlipboardManager.getInstance().getScreenHeightPixels());
            // Fits the video to the long side or the short side. On a 1080x1920 screen, a 640x480
            // video gives 691200 against 921600, so it becomes 1440x1080.
            if (videoWidth * smallSide > videoHeight * bigSide) {
                // (videoWidth / videoHeight) > (smallSide / bigSide)
                this.videoWidth = bigSide;
                this.videoHeight = videoHeight * bigSide / videoWidth;
            } else {
                // (videoWidth / videoHeight) < (smallSide / bigSide)
                this.videoWidth = videoWidth * smallSide / videoHeight;
                this.videoHeight = smallSide;
            }
        }

        getHolder().setFixedSize(this.videoWidth, this.videoHeight);
        requestLayout();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // touchListener must be non-null. Returning false leaves the touch unconsumed for other
        // handlers.
        touchListener.onTouch();
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure specs are ignored, so the parent's constraints do not affect the size.
        setMeasuredDimension(videoWidth, videoHeight);
    }

    @Override
    public void pause() {
        super.pause();
        accumulateWatchedTime();
    }

    @Override
    public void start() {
        // Calling start while playing does nothing, so the interval and the progress loop are not
        // restarted. Both the duration and the interval start are set only when a progress
        // listener exists.
        if (!isPlaying()) {
            super.start();
            if (progressListener != null) {
                duration = getDuration();
                updateProgress();
                playStartTime = SystemClock.elapsedRealtime();
            }
        }
    }

    void accumulateWatchedTime() {
        // Adds the open interval once and then closes it, so calling this twice does not count the
        // same time twice.
        if (playStartTime != 0) {
            totalWatched += SystemClock.elapsedRealtime() - playStartTime;
        }
        playStartTime = 0;
    }

    /**
     * Also closes the open interval. Time played after this call is not counted until start() runs
     * or a seek drag ends.
     */
    public long getTotalWatchedTime() {
        accumulateWatchedTime();
        return totalWatched;
    }

    @Override
    public void setMediaController(MediaController mc) {
        super.setMediaController(mc);

        // Pause play time accounting while the user is seeking.
        SeekBar seek = (SeekBar) mc.findViewById(getResources().getIdentifier("mediacontroller_progress", "id", "android"));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                accumulateWatchedTime();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Restarts timing when the drag ends, whether or not playback is running.
                playStartTime = SystemClock.elapsedRealtime();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
    }

    void updateProgress() {
        // The loop stops once playback stops or when no listener is set.
        if (isPlaying() && (progressListener != null || bufferingListener != null)) {
            // Duration is read at start; progress is reported only once it is known.
            if (progressListener != null && duration > 0) {
                int position = getCurrentPosition();
                // For example, position 30000 ms of 120000 ms gives 25.
                int percent = position * 100 / duration;
                progressListener.onProgress(percent);
            }
            if (bufferingListener != null) {
                bufferingListener.onBufferingUpdate(getBufferPercentage());
            }
            // Posts the next update 400 ms later.
            handler.postDelayed(progressUpdater, 400);
        }
    }

    public void setBufferingUpdateCallback(BufferingListener callback) {
        bufferingListener = callback;
    }

    public interface TouchListener {
        void onTouch();
    }

    /**
     * Receives the share of the video played so far, which updateProgress computes from the
     * current position and the duration read at start.
     */
    public interface ProgressListener {
        /**
         * Reports progress as a percentage (0 to 100)
         */
        void onProgress(int percentageWatched);
    }

    /**
     * Receives VideoView's buffer percentage on each progress tick while playing.
     */
    public interface BufferingListener {
        void onBufferingUpdate(int percentageBuffered);
    }
}
