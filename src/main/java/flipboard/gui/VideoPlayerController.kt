/*
 * Drives an ExoPlayer inside a PlayerView together with a play icon and a loading indicator, and
 * reports buffering, progress and play time through PlaybackCallbacks. bind stores the URL and
 * callbacks. Attaching the player view builds and prepares a muted player for that URL, and
 * detaching releases it. Playback starts from a tap on the play icon, or when setActive switches
 * from false to true and autoplay is allowed. pausePlayback stops the 400 ms progress poll, saves
 * where to resume and adds the elapsed time to a session total. setActive(false) then reports that
 * total, which only unbind resets.
 */
package flipboard.gui

import android.net.Uri
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import flipboard.core.R
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.observeOnMain
import flipboard.util.Log
import flipboard.util.VideoUtil
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.Subscription
import rx.functions.Action1

/**
 * Use this to manage presenting the video controls and playing video.
 */
class VideoPlayerController(
        private val playerView: PlayerView,
        private val playIcon: View,
        private val loadingView: View) {
    /**
     * Exists only between attach and detach of the player view; every use of this field goes
     * through ?., so calls made while detached are skipped.
     */
    private var player: ExoPlayer? = null
    private var videoUri: Uri? = null
    private var callbacks: PlaybackCallbacks? = null
    /**
     * active mirrors the last setActive value; playing is true between startPlayback and the next
     * pausePlayback.
     */
    private var active = false
    private var playing = false
    private var progressSubscription: Subscription? = null
    /**
     * Zero means no timing interval is open; otherwise it holds the elapsedRealtime value at the
     * last start.
     */
    private var playStartTimeMs = 0L
    private var totalPlayTimeMs = 0L
    private val logger = Log.getLog("video")

    init {
        playIcon.visibility = View.GONE
        loadingView.visibility = View.GONE
        playIcon.setOnClickListener { startPlayback(true) }
        playerView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                initializePlayer()
            }

            override fun onViewDetachedFromWindow(v: View) {
                releasePlayer()
            }
        })
    }

    private val playerListener = object : Player.DefaultEventListener() {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // 2: buffering, 3: ready, 4: ended
            when (playbackState) {
                2 -> loadingView.visibility = View.VISIBLE
                3 -> loadingView.visibility = View.GONE
                // At the end, the listener reports 100 percent with playerPosition, which is the
                // duration, then pauses without changing playWhenReady. The saved position then
                // usually lies within 500 ms of the end, so it is stored as 0 and the next play
                // restarts.
                4 -> {
                    logger.d("[${this@VideoPlayerController.hashCode()}] playback ended")
                    callbacks?.onProgress(100f, playerPosition)
                    pausePlayback(false)
                }
            }

            // This check runs after every state change, so onBufferingComplete can fire again on
            // later changes once the buffer is full.
            player?.let { player ->
                if (player.bufferedPercentage == 100) {
                    logger.d("[${this@VideoPlayerController.hashCode()}] buffering complete")
                    callbacks?.onBufferingComplete()
                }
            }
        }
    }

    interface PlaybackCallbacks {
        /**
         * Called once the player reports that buffering is complete.
         */
        fun onBufferingComplete()

        /**
         * Posted every 400 ms or so while the video is playing as a progress update in percent (0-100) complete.
         */
        fun onProgress(percent: Float, positionMs: Long)

        /**
         * Called when the controller becomes inactive after playback, with the accumulated play time of the session.
         */
        fun onSessionEnded(playTimeMs: Long)
    }

    /**
     * bind has to run before the player view attaches, because initializePlayer reads videoUri to
     * build the media source.
     */
    fun bind(videoUrl: String, callbacks: PlaybackCallbacks) {
        logger.d("[${hashCode()}] bind: $videoUrl")
        playerView.visibility = View.VISIBLE
        playIcon.visibility = View.VISIBLE
        videoUri = Uri.parse(videoUrl)
        this.callbacks = callbacks
    }

    /**
     * Resets timing and the resume position so the next bind starts a fresh session; an existing
     * player is left untouched.
     */
    fun unbind() {
        logger.d("[${hashCode()}] clear")
        playerView.visibility = View.GONE
        playIcon.visibility = View.GONE
        loadingView.visibility = View.GONE
        videoUri = null
        callbacks = null
        playStartTimeMs = 0L
        totalPlayTimeMs = 0L
        startPosition = C.TIME_UNSET
    }

    private fun initializePlayer() {
        logger.d("[${hashCode()}] initialize player")
        // A player is built only when none exists, so rebinding a new URL has no effect until the
        // view detaches and reattaches.
        if (player == null) {
            val trackSelector = DefaultTrackSelector(
                    AdaptiveTrackSelection.Factory()
            )

            val player = ExoPlayerFactory.newSimpleInstance(playerView.context, trackSelector)
            player.addListener(playerListener)
            playerView.setPlayer(player)
            // Playback always starts muted.
            player.setVolume(0f)

            val userAgentInfo = DisplayUtil.getUserAgent(playerView.context)

            // Only the first element of the returned pair is sent as the HTTP user agent.
            val userAgent = userAgentInfo.first

            val dataSourceFactory = DefaultHttpDataSourceFactory(userAgent)
            val mediaSource = ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(videoUri)
            player.prepare(mediaSource)
            this.player = player
        }
    }

    private fun releasePlayer() {
        logger.d("[${hashCode()}] release player")
        // Clearing the field after release makes the next attach build a fresh player.
        player?.release()
        player = null
    }

    /**
     * Yields the player's total duration, or C.TIME_UNSET when there is no player.
     */
    private val playerPosition: Long
        get() = player?.duration ?: C.TIME_UNSET

    /**
     * Yields the current playback position, or C.TIME_UNSET when there is no player.
     */
    private val playerDuration: Long
        get() = player?.currentPosition ?: C.TIME_UNSET

    /**
     * Position to start playback from. It is stored as zero when there is no player value to compare with, or when
     * fewer than 500 ms separate it from that value.
     */
    var startPosition: Long = C.TIME_UNSET
        set(value) {
            val total = player?.duration ?: C.TIME_UNSET
            // With a duration of 10000, a value of 9700 is stored as 0, while 5000 is kept as
            // 5000.
            field = if (total == C.TIME_UNSET || total - value < 500L) 0L else value
        }

    /**
     * Measures the player, play icon and loading views with the given specs.
     */
    fun measureViews(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        playerView.measure(widthMeasureSpec, heightMeasureSpec)
        playIcon.measure(widthMeasureSpec, heightMeasureSpec)
        loadingView.measure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Maps the image scale type onto the player view's resize mode.
     */
    fun setScaleType(scaleType: ImageView.ScaleType) {
        // CENTER_CROP maps to resize mode 4; every other scale type maps to 0.
        val mode = when (scaleType) {
            ImageView.ScaleType.CENTER_CROP -> 4
            else -> 0
        }
        playerView.resizeMode = mode
    }

    /**
     * When the view becomes active, perform an auto play if necessary.
     */
    fun setActive(isActive: Boolean) {
        // Only the transitions count: inactive to active autoplays without animation, and active
        // to inactive pauses and reports the play time accumulated since bind.
        if (!active && isActive && VideoUtil.shouldAutoplay()) {
            startPlayback(false)
        } else if (active && !isActive) {
            pausePlayback()
            logger.d("[${hashCode()}] session end, total play time: $totalPlayTimeMs ms")
            callbacks?.onSessionEnded(totalPlayTimeMs)
        }

        // The flag is updated last so the checks above compare against the previous state;
        // repeated calls with the same value do nothing.
        active = isActive
    }

    private fun startPlayback(animate: Boolean) {
        playing = true
        if (animate) {
            // After the fade, alpha is restored to 1 so the icon is fully opaque the next time it
            // is shown.
            playIcon.animate().alpha(0f).withEndAction {
                playIcon.visibility = View.GONE
                playIcon.alpha = 1f
            }
        } else {
            playIcon.visibility = View.GONE
        }

        logger.d("[${hashCode()}] start video at: $startPosition")
        player?.seekTo(startPosition)
        player?.setPlayWhenReady(true)
        // Starts a timing interval that pausePlayback closes.
        playStartTimeMs = SystemClock.elapsedRealtime()

        // Progress is polled every 400 ms on the main thread until pausePlayback unsubscribes.
        progressSubscription = Observable.interval(400L, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .observeOnMain()
                .subscribe(Action1<Long> {
                    val progress = playerPosition

                    if (progress > 0) {
                        // Position 3000 of duration 12000 gives 25f. The progress > 0 check skips
                        // an unknown duration, the range check drops anything outside 0 to 100,
                        // and positionMs receives the duration.
                        val percentComplete = playerDuration * 100f / progress
                        if (percentComplete in 0.0..100.0) {
                            callbacks?.onProgress(percentComplete, progress)
                        }
                    }
                })
    }

    /**
     * Stops playback bookkeeping and shows the play icon. When [save] is true the player itself is told to stop
     * playing as well.
     */
    fun pausePlayback(save: Boolean = true) {
        // The early return keeps repeated pauses from counting time twice or moving the saved
        // position.
        if (!playing) {
            return
        }

        playing = false
        playIcon.visibility = View.VISIBLE

        // Saves the current position; the setter turns a position within 500 ms of the end into 0.
        startPosition = playerDuration
        logger.d("[${hashCode()}] pause video, current playback position: $startPosition")
        if (save) {
            player?.setPlayWhenReady(false)
        }

        if (playStartTimeMs != 0L) {
            // For example, a start at elapsed 5000 ms and a pause at 8000 ms adds 3000 ms.
            totalPlayTimeMs += SystemClock.elapsedRealtime() - playStartTimeMs
        }
        playStartTimeMs = 0L
        // Stops the progress poll so no updates arrive while paused.
        progressSubscription?.unsubscribe()
        progressSubscription = null
    }

    companion object {
        /**
         * Inflates the video layout into the given frame and wraps its player view, play button
         * and loading indicator.
         */
        fun create(parentFrameLayout: FrameLayout): VideoPlayerController {
            LayoutInflater.from(parentFrameLayout.context).inflate(R.layout.video, parentFrameLayout)

            val playerView = parentFrameLayout.findViewById(R.id.video_player_view) as PlayerView
            val playView = parentFrameLayout.findViewById(R.id.video_play_button) as View
            val loadingView = parentFrameLayout.findViewById(R.id.video_loading_indicator) as View

            return VideoPlayerController(playerView, playView, loadingView)
        }
    }
}
