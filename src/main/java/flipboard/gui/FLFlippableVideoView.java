/*
 * Plays a video from a URL in-line. A MediaPlayer draws onto the Surface of a TextureView, and a
 * volume toggle icon sits over the bottom start corner. Preparation waits for that surface:
 * setVideoUrl, onSurfaceTextureAvailable and the activity-started event all lead into prepare,
 * which releases any old player, builds a new one and prepares it asynchronously. preparedListener
 * then records the video size, applies the scale transform and may start playback. The mediaPlayer
 * and playerState fields are shared by every path, many of them synchronized on the view, and each
 * state change is posted as a Message on stateSubject. While playing, a 400 ms ticker feeds
 * progress percentages to durationCallback, and watch time is summed over each playing interval.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import flipboard.resources.Resources2;
import flipboard.json.Json;
import flipboard.toolbox.ActivityTracker;
import flipboard.toolbox.events.EmptySubscriber;
import flipboard.toolbox.events.LifecycleBindings;
import flipboard.toolbox.events.MessageBus;
import flipboard.toolbox.listeners.Predicate;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.CrashReporter;
import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * TextureView based video view that supports in-line video playback.
 * Automatic playback only starts while the page is active (pageActive).
 */
public class FLFlippableVideoView extends FrameLayout implements Predicate {
    /**
     * Events posted on stateSubject as the player moves through preparing, playing, pausing,
     * completion, errors and buffering.
     */
    public enum Message {
        Preparing,
        Prepared,
        Playing,
        Paused,
        Stopped,
        Completed,
        Error,
        Buffering,
        Buffered,
    }
    /**
     * Broadcasts state events to anyone subscribed through getVideoStateObservable.
     */
    MessageBus<MessageEvent, Message> stateSubject = new MessageBus<>();
    public static class MessageEvent extends MessageBus.Message<Message> {
        public MessageEvent(Message message) {
            super(message);
        }
    }

    private FLChameleonImageView volumeIcon;

    /**
     * Null until setVideoUrl is called; hasVideoUrl gates both prepare and auto-play on it.
     */
    private String videoUrl;
    /**
     * When true and the video is wider than the view, updateTransform fills the height and lets
     * the sides overflow instead of fitting the width.
     */
    private boolean cropToFit = false;
    boolean autoPlay = false;
    boolean looping = false;
    boolean muted = false;
    /**
     * Set by test or setPageActive. Auto-play starts only while this and autoPlay are both true,
     * and completionListener restarts a looping video only while it is true.
     */
    boolean pageActive;
    /**
     * Wraps the TextureView's SurfaceTexture. It is non-null from onSurfaceTextureAvailable until
     * onSurfaceTextureDestroyed, and prepare(true) does nothing while it is null.
     */
    Surface surface = null;
    /**
     * When false, play, preparedListener and videoSizeChangedListener skip updateTransform, and
     * the texture keeps its default mapping.
     */
    private boolean shouldTransform = true;
    /**
     * Reused for every transform; it is reset before each new scale is set.
     */
    private Matrix displayMatrix = new Matrix();
    /**
     * Created in prepare and set back to null by release; the public playback methods check it
     * before touching the player.
     */
    MediaPlayer mediaPlayer = null;
    private TextureView textureView;
    /**
     * Height the video occupies after updateTransform. For example, a 16:9 video in a 1080-wide
     * view without crop gives 1080 / 1.777 = 607.
     */
    private int scaledHeight = 0;
    /**
     * Stays 0 until the first MediaPlayer is created; every later player reuses that first session
     * id.
     */
    private int audioSessionId = 0;

    /** current player state: {STATE_ERROR, STATE_IDLE, STATE_PREPARING, STATE_PREPARED, STATE_PLAYING, STATE_PAUSED, STATE_PLAYBACK_COMPLETED} */
    int playerState;
    // used to calculate watch time.
    private long playStartTime;
    /**
     * Sum of closed playing intervals in elapsedRealtime milliseconds. playStartTime is 0 whenever
     * no interval is open.
     */
    private long watchedTime;

    /**
     * Incremented by completionListener for each restart while looping; read by getLoopCount and
     * cleared by resetLoopCount.
     */
    int loopCount = 0;
    /**
     * The 400 ms progress ticker started in play. stopTimer unsubscribes it and sets it to null,
     * so only one ticker runs at a time.
     */
    private Subscription timerSubscription = null;
    /**
     * Intrinsic video size reported by the player. Both stay 0 until it is prepared, and onMeasure
     * falls back to the parent's spec while either is 0.
     */
    private int videoWidth;
    private int videoHeight;


    public FLFlippableVideoView(Context context) {
        this(context, null, 0);
    }

    public FLFlippableVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads cropToFit, autoPlay, looping and muted from XML, each defaulting to false. It then
     * adds the TextureView first and the volume icon second, so the FrameLayout draws the icon on
     * top of the video.
     */
    public FLFlippableVideoView(Context context, AttributeSet atts, int defStyle) {
        super(context, atts, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(atts, Resources2.styleable.FLFlippableVideoView);
        cropToFit = typedArray.getBoolean(Resources2.styleable.FLFlippableVideoView_cropToFit, false);
        autoPlay = typedArray.getBoolean(Resources2.styleable.FLFlippableVideoView_autoPlay, false);
        looping = typedArray.getBoolean(Resources2.styleable.FLFlippableVideoView_looping, false);
        muted = typedArray.getBoolean(Resources2.styleable.FLFlippableVideoView_muted, false);
        typedArray.recycle();

        // Opaque black fills any area the scaled video does not cover.
        setBackgroundColor(0xFF000000);

        // Starting at IDLE makes isPlayable reject play and pause until a player has been
        // prepared.
        playerState = STATE_IDLE;
        videoWidth = 0;
        videoHeight = 0;

        textureView = new TextureView(getContext());

        volumeIcon = new FLChameleonImageView(getContext());
        int space = getContext().getResources().getDimensionPixelSize(Resources2.dimen.item_space);
        volumeIcon.setPadding(space, space, space, space);
        volumeIcon.setColors(
                android.support.v4.content.ContextCompat.getColor(getContext(), Resources2.color.white),
                android.support.v4.content.ContextCompat.getColor(getContext(), Resources2.color.gray_light)
        );
        volumeIcon.setOnClickListener(clickListener);
        // The icon stays hidden until setIconVisible(true) is called.
        volumeIcon.setVisibility(GONE);

        // A non-opaque texture lets the view's black background show around the transformed video.
        textureView.setOpaque(false);
        // This listener creates and tears down the Surface that prepare(true) waits for.
        textureView.setSurfaceTextureListener(surfaceTextureListener);

        addView(textureView);
        addView(volumeIcon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.START|Gravity.BOTTOM));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes the view to the video's aspect ratio once that size is known. For example, a
        // 1280x720 video with width EXACTLY 1080 and height AT_MOST 500 gets height 720 * 1080 /
        // 1280 = 607, which is then capped to 500.
        if (this.videoWidth > 0 && this.videoHeight > 0) {

            int width = this.videoWidth;
            int height = this.videoHeight;

            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
                width = MeasureSpec.getSize(widthMeasureSpec);
                if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                    // Trust both exactly
                    height = MeasureSpec.getSize(heightMeasureSpec);
                } else {
                    // we couldn't get a specified height but were given a width. resize to match the proportions of the aspect ratio.
                    height = (videoHeight * width) / videoWidth;

                    if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                        // but limit our height to what was requested.
                        height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
                    }
                }
            } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                // we only exactly specified the height. calculate an appropriate width
                height = MeasureSpec.getSize(heightMeasureSpec);
                // Integer division truncates; for example, a 1280x720 video with height EXACTLY
                // 360 gets width 1280 * 360 / 720 = 640.
                width = (videoWidth * height) / videoHeight;

                if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
                    width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
                }
            } else {
                // neither was specified, but prefer to match the aspect ratio of the video
                width = videoWidth;
                if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
                    width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
                }
                height = videoHeight;
                if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                    height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
                }
            }

            // The texture gets exactly the computed size, and updateTransform later reads it back
            // as the view size.
            if (textureView != null) {
                textureView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }

            // AT_MOST lets the icon wrap its content while staying within the video bounds.
            volumeIcon.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)
            );
            setMeasuredDimension(width, height);

        } else {
            // no size yet, just adopt the given spec sizes
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * The icon is updated from the flipped value first, then the flag is stored, so both stay in
     * step. setVolumeAndIcon only sets the volume when a mediaPlayer exists.
     */
    private final OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            setVolumeAndIcon(!muted);
            muted = !muted;
        }
    };

    /**
     * Receives playback progress as a whole percentage from 0 to 100.
     */
    public interface ProgressListener {
        void onProgress(int progress);
    }

    /**
     * Must be set before play for the progress ticker to start; when it is set, completionListener
     * also reports 100 at the end.
     */
    public ProgressListener durationCallback;

    /**
     * Callback that receives the playback progress in percent
     */
    public void setDurationCallback(ProgressListener durationCallback) {
        this.durationCallback = durationCallback;
    }

    /**
     * Exposes the state events posted by prepare, play, pause and the player listeners.
     */
    public Observable<MessageEvent> getVideoStateObservable() {
        return stateSubject.events();
    }

    /**
     * Does nothing unless isPlayable passes, that is, a player exists and is not in the error,
     * idle, preparing or playback-completed state. It reapplies the stored mute flag and the
     * transform before start, then posts Playing. Only if a progress callback is set and the
     * player reports playing does it open a new watch interval and restart the ticker.
     */
    public synchronized void play() {
        if (isPlayable()) {
            setVolumeAndIcon(muted);

            if (shouldTransform) {
                updateTransform();
            }

            mediaPlayer.start();
            playerState = STATE_PLAYING;
            stateSubject.post(new MessageEvent(Message.Playing));

            if (durationCallback != null) {
                if (isMediaPlaying()) {
                    // stopTimer first closes any open watch interval and cancels the old ticker,
                    // so two tickers never overlap.
                    stopTimer();
                    playStartTime = SystemClock.elapsedRealtime();
                    // RxJava's interval emits on its computation scheduler, so ticks run off the
                    // main thread; onBackpressureDrop skips ticks if the subscriber falls behind.
                    timerSubscription = Observable.interval(400L, TimeUnit.MILLISECONDS).onBackpressureDrop().subscribe(new Action1<Object>() {
                        @Override
                        public void call(Object o) {
                            int len = getDuration();
                            // Duration is -1 without a player and may not be known yet; skipping
                            // non-positive values avoids dividing by zero.
                            if (len <= 0) {
                                return;
                            }

                            int pos = getCurrentPosition();

                            // For example, position 30000 ms of a 120000 ms video gives 30000 *
                            // 100 / 120000 = 25.
                            pos = pos * 100 / len;
                            // We want to make sure the position percentage is between 0 and 100
                            if (pos < 0 || pos > 100) {
                                // An out-of-range percentage is reported to CrashReporter with
                                // both raw values and is not forwarded.
                                String extra = "Current " + getCurrentPosition() + " Position " + len;
                                CrashReporter.reportException(new IllegalStateException("Position percentage is wrong. "+extra), Json.toJson(UsageEvent.EventCategory.item));
                            } else {
                                // Checked again on each tick, because the player can be released
                                // or the callback cleared between ticks.
                                if (durationCallback != null && mediaPlayer != null) {
                                    durationCallback.onProgress(pos);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Closes the watch interval before cancelling the ticker. Repeated calls add no time, because
     * accumulateWatchedTime zeroes playStartTime.
     */
    private void stopTimer() {
        accumulateWatchedTime();

        if (timerSubscription != null) {
            timerSubscription.unsubscribe();
            timerSubscription = null;
        }
    }

    /**
     * Acts only on a prepared player that is actually playing, so it does nothing while idle,
     * preparing or already paused.
     */
    public synchronized void pause() {
        if (isPlayable() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playerState = STATE_PAUSED;
            stateSubject.post(new MessageEvent(Message.Paused));
            stopTimer();
        }
    }

    /**
     * A URL equal to the current one, ignoring case, is ignored, so the existing player is kept.
     * uri must not be null, since it is dereferenced at once.
     */
    public void setVideoUrl(String uri) {
        if (uri.equalsIgnoreCase(this.videoUrl))
            return;
        videoUrl = uri;

        // Attaches the current surface if there is one; otherwise the surface is attached later in
        // onSurfaceTextureAvailable or on the next prepare(true).
        prepare(surface != null);
    }

    /**
     * The time is in milliseconds, as MediaPlayer.seekTo takes it; the call is ignored when there
     * is no player.
     */
    public synchronized void seekTo(int time) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(time);
        }

    }

    /**
     * Listens to ActivityTracker events until the view is destroyed. A started activity rebuilds
     * the player with the surface, and a stopped one ends the watch interval and releases the
     * player.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        ActivityTracker.instance.getEvents()
                .compose(LifecycleBindings.bindUntilViewDestroy(this))
                .subscribe(new EmptySubscriber<Object>() {
                    @Override
                    public void onNext(Object event) {
                        super.onNext(event);
                        // prepare(true) does nothing until both a surface and a URL exist.
                        if (event instanceof ActivityTracker.ActivityEvent.ActivityStarted) {
                            // reattach surface
                            prepare(true);
                        } else if (event instanceof ActivityTracker.ActivityEvent.ActivityStopped) {
                            stopTimer();
                            release();
                        }
                    }
                });
    }

    /**
     * Ends timing and frees the player before detaching; playing again needs a fresh prepare.
     */
    @Override
    protected void onDetachedFromWindow() {
        stopTimer();
        release();
        super.onDetachedFromWindow();
    }

    public void setShouldTransform(boolean shouldTransform) {
        this.shouldTransform = shouldTransform;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    /**
     * Takes effect on the next updateTransform, not immediately.
     */
    public void setCropToFit(boolean cropToFit) {
        this.cropToFit = cropToFit;
    }

    /**
     * Read when the player finishes preparing and whenever test is called.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Only stores the flag; the icon and the volume follow on the next play.
     */
    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setIconVisible(boolean visible) {
        volumeIcon.setVisibility(visible ? VISIBLE : GONE);
    }

    public int getLoopCount() {
        return loopCount;
    }

    public void resetLoopCount() {
        loopCount = 0;
    }

    /**
     * Unlike test, this only records the flag and neither plays nor pauses.
     */
    public void setPageActive(boolean pageActive) {
        this.pageActive = pageActive;
    }

    @Override
    public void setForeground(Drawable foreground) {
        super.setForeground(foreground);
    }

    /**
     * Sets the page active state from the given value.
     * If the page is active and the view is autoplay, starts playing; otherwise pauses.
     * @param param whether the page is active
     * @return same param given
     */
    @Override
    public boolean test(boolean param) {
        pageActive = param;
        if (autoPlay && pageActive) {
            play();
        } else {
            pause();
        }
        return param;
    }

    // ////////////////////
    // internals
    //

    // -1
    final static int STATE_ERROR = -1;
    // 0
    final static int STATE_IDLE = 0;
    // 1
    final static int STATE_PREPARING = 1;
    // 2
    final static int STATE_PREPARED = 2;
    // 3
    private final static int STATE_PLAYING = 3;
    // 4
    private final static int STATE_PAUSED = 4;
    // 5
    final static int STATE_PLAYBACK_COMPLETED = 5;
    // 6
    final static int STATE_STOPPED = 6;

    /**
     * Scales the texture about its centre so the video keeps its aspect ratio. By default the
     * video fits the view width and the height follows. With cropToFit and a video wider than the
     * view, it fills the height instead. For example, a 16:9 video in a 1080x1080 view gets y
     * scale 607 / 1080, about 0.56, without crop, and x scale 1920 / 1080, about 1.78, with crop.
     * It expects the video height and the view size to be non-zero.
     */
    synchronized void updateTransform() {
        int viewWidth = textureView.getWidth();
        int viewHeight = textureView.getHeight();
        float videoAspectRatio = (float) videoWidth / (float) videoHeight;

        if (cropToFit && videoAspectRatio > (float)viewWidth/(float)viewHeight) {
            viewWidth = (int) (videoAspectRatio * (float)viewHeight);
        } else {
            viewHeight = (int) ( (float) viewWidth / videoAspectRatio);
        }

        // Recorded for getScaledHeight before the matrix is built.
        scaledHeight = viewHeight;

        displayMatrix.reset();
        displayMatrix.setScale(viewWidth / (float)textureView.getWidth(),
                viewHeight / (float)textureView.getHeight(),
                textureView.getWidth() / 2,
                textureView.getHeight() / 2);
        textureView.setTransform(displayMatrix);
    }

    /**
     * Only stores the size. Nothing requests a layout here, so onMeasure sees the new size on the
     * next measure pass.
     */
    public synchronized void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    public int getScaledHeight() {
        return scaledHeight;
    }

    private TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture st) {
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
        }

        // Releases the Surface wrapper and the player together. Returning true tells the
        // TextureView to release the SurfaceTexture itself.
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
            if (surface != null) {
                surface.release();
            }
            surface = null;
            release();
            return true;
        }

        // Wraps the new texture, then either prepares a player or hands the surface to one that
        // already exists, such as one prepared without a surface by setVideoUrl. The lock matches
        // the synchronized methods that read mediaPlayer.
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
            surface = new Surface(st);
            if (videoUrl != null) {
                synchronized (FLFlippableVideoView.this) {
                    if (mediaPlayer == null) {
                        prepare(true);
                    } else {
                        mediaPlayer.setSurface(surface);
                    }
                }
            }
        }
    };

    /**
     * With attachSurface true it waits for a surface; with false it prepares without one. Any
     * existing player is released first. The new player gets its listeners, data source and
     * prepareAsync, and preparedListener takes over from there. An IOException sets the state to
     * ERROR, which isPlayable rejects.
     */
    private synchronized void prepare(boolean attachSurface) {
        // don't prepare until the surface has been created
        if (!attachSurface || this.surface != null) {
            if (hasVideoUrl()) {
                release();

                try {
                    mediaPlayer = new MediaPlayer();

                    // reuse the audioSessionId
                    if (audioSessionId != 0) {
                        mediaPlayer.setAudioSessionId(audioSessionId);
                    } else {
                        audioSessionId = mediaPlayer.getAudioSessionId();
                    }

                    // All listeners are registered before prepareAsync, so none of the player's
                    // callbacks can be missed.
                    mediaPlayer.setOnPreparedListener(preparedListener);

                    mediaPlayer.setOnVideoSizeChangedListener(videoSizeChangedListener);
                    mediaPlayer.setOnCompletionListener(completionListener);
                    mediaPlayer.setOnErrorListener(errorListener);

                    if (attachSurface) {
                        mediaPlayer.setSurface(surface);
                    }
                    if (videoUrl != null) {
                        mediaPlayer.setDataSource(getContext(), Uri.parse(videoUrl));
                        mediaPlayer.setOnInfoListener(infoListener);
                        // Only a listener set before prepare is attached, and only to the player
                        // created here.
                        if (bufferingUpdateListener != null) {
                            mediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
                        }
                    }
                    // prepareAsync returns at once; the state stays PREPARING until
                    // preparedListener or errorListener runs.
                    mediaPlayer.prepareAsync();
                    playerState = STATE_PREPARING;
                    stateSubject.post(new MessageEvent(Message.Preparing));
                } catch (IOException e) {
                    playerState = STATE_ERROR;
                }
            }

        }

    }

    /**
     * The icon is always updated; the volume is only set when a mediaPlayer exists.
     */
    private synchronized void setVolumeAndIcon(boolean mute) {
        if (mute) {
            volumeIcon.setImageResource(Resources2.drawable.ic_audio_off);
            if (mediaPlayer != null) {
                mediaPlayer.setVolume(0f, 0f);
            }
        } else {
            volumeIcon.setImageResource(Resources2.drawable.ic_audio_on);
            if (mediaPlayer != null) {
                mediaPlayer.setVolume(1f, 1f);
            }
        }
    }

    /**
     * True for PREPARED, PLAYING, PAUSED and STOPPED. completionListener sets STOPPED, so play is
     * allowed again after a video has finished.
     */
    private synchronized boolean isPlayable() {
        return mediaPlayer != null
                && playerState != STATE_ERROR
                && playerState != STATE_IDLE
                && playerState != STATE_PREPARING
                && playerState != STATE_PLAYBACK_COMPLETED;
    }

    /**
     * Resets, releases and clears the player so every later call sees none, and returns the state
     * to IDLE. It does nothing when there is no player, and the Surface is left untouched.
     */
    synchronized void release() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            playerState = STATE_IDLE;
        }
    }

    /**
     * Runs after prepareAsync finishes. It records the state and the video size, applies the
     * transform, posts Prepared, and starts playback when the page is active, autoPlay is set and
     * a URL exists.
     */
    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            playerState = STATE_PREPARED;
            setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());

            if (shouldTransform) {
                updateTransform();
            }

            stateSubject.post(new MessageEvent(Message.Prepared));

            if (pageActive && autoPlay && hasVideoUrl()) {
                play();
            }
        }
    };

    /**
     * The video size can change mid-stream, so the stored size and the transform are refreshed
     * each time.
     */
    private MediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            setVideoSize(width, height);

            if (shouldTransform) {
                updateTransform();
            }
        }
    };

    /**
     * Must be set before prepare, because prepare attaches it only to the player it creates.
     */
    private MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener;
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener) {
        this.bufferingUpdateListener = bufferingUpdateListener;
    }

    /**
     * Reports 100 percent first. While the page is active and looping is on, it counts a loop and
     * restarts, leaving the ticker and watch interval running. Otherwise it ends timing, sets
     * STOPPED and posts Completed.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (durationCallback != null) {
                durationCallback.onProgress(100);
            }
            if (pageActive && looping) {
                loopCount++;
                mediaPlayer.start();
            } else {
                stopTimer();
                playerState = STATE_STOPPED;
                stateSubject.post(new MessageEvent(Message.Completed));
            }
        }
    };

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call the completion
     * listener.
     */
    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            playerState = STATE_ERROR;
            stateSubject.post(new MessageEvent(Message.Error));
            return true;
        }
    };

    /**
     * Forwards buffering start and end as Buffering and Buffered. Other info codes are ignored,
     * and returning false leaves every code unhandled.
     */
    private MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            switch (what) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    stateSubject.post(new MessageEvent(Message.Buffering));
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    stateSubject.post(new MessageEvent(Message.Buffered));
                    break;
            }
            return false;
        }
    };

    boolean hasVideoUrl() {
        return videoUrl != null;
    }

    /**
     * Milliseconds from the player, or -1 when there is none; the progress ticker skips any value
     * that is not positive.
     */
    public synchronized int getDuration() {
        if (mediaPlayer != null) {
            return mediaPlayer.getDuration();
        }

        return -1;
    }

    /**
     * Folds the current playing interval into the total, so repeated calls do not double count.
     * While playback goes on, a new interval opens from now.
     */
    public long getTotalWatchedTime() {
        // Whether an interval is open must be read before accumulateWatchedTime zeroes
        // playStartTime.
        boolean playing = playStartTime != 0;
        accumulateWatchedTime();
        if (playing) {
            playStartTime = SystemClock.elapsedRealtime();
        }
        return this.watchedTime;
    }

    /**
     * Milliseconds into playback, or -1 when there is no player.
     */
    public synchronized int getCurrentPosition() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }

        return -1;
    }

    private synchronized boolean isMediaPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * Adds the open interval to the total and closes it. For example, a start at 10000 and now at
     * 25000 adds 15000 ms; with no open interval it adds nothing.
     */
    private void accumulateWatchedTime() {
        if (playStartTime != 0) {
            watchedTime += SystemClock.elapsedRealtime() - playStartTime;
        }
        playStartTime = 0;
    }

    /**
     * Reporting non-opaque makes the system draw whatever lies behind this view.
     */
    @Override
    public boolean isOpaque() {
        return false;
    }
}
