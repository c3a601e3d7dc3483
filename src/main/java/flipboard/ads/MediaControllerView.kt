/*
 * Draws a horizontal playback bar with a play/pause button, a seek bar and a remaining-time label
 * for any MediaPlayerController. show() fades the bar in, starts a 100 ms polling loop that
 * refreshes progress and time, and schedules hide() after defaultTimeout; hide() stops the loop
 * and fades the bar out. Dragging the seek bar stops polling and seeks the player directly.
 * bindListeners() must be called after construction, since until then the button and seek bar have
 * no listeners and the seek bar keeps its default max of 100.
 */
package flipboard.ads

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import flipboard.gui.bindView
import java.util.Formatter
import java.util.Locale
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

class MediaControllerView(context: Context, val mediaPlayerController: MediaPlayerController)
    : LinearLayout(context) {

    val MSEC = 1L
    val SEC = 1000 * MSEC
    val MIN = 60 * SEC
    val HOUR = 60 * MIN
    val defaultTimeout = 3000L
    val animationTime = 300L

    private val endTime: TextView by bindView(AppResources.IdRes.media_controller_time)
    private val seekBar: SeekBar by bindView(AppResources.IdRes.media_controller_seek_bar)
    private val playButton: ImageButton by bindView(AppResources.IdRes.media_controller_play)

    private var subscription: Subscription? = null

    init {
        LayoutInflater.from(context).inflate(AppResources.LayoutRes.media_controller, this)
        orientation = LinearLayout.HORIZONTAL
        // Starts hidden; show() sets VISIBLE only when its fade-in ends, and hide() leaves the
        // view INVISIBLE rather than GONE.
        visibility = View.GONE
    }

    private val hideRunnable = Runnable {
        hide()
    }

    override fun onDetachedFromWindow() {
        // Stopping updates here keeps the interval subscription from outliving the view and
        // polling a player that is no longer shown.
        stopUpdates()
        super.onDetachedFromWindow()
    }

    fun bindListeners() {
        playButton.setOnClickListener {
            togglePlayPause()
            show()
        }
        seekBar.setOnSeekBarChangeListener(seekBarListener)
        // Progress runs 0..1000 rather than milliseconds; updateProgress and the seek listener
        // convert through the duration, e.g. progress 250 of a 120000 ms clip is position 30000.
        seekBar.max = 1000
    }

    val isShowing: Boolean
        get() = visibility == View.VISIBLE

    fun show() {
        updatePlayButton()
        startUpdates()
        animate()
                .alpha(1.0f)
                .setInterpolator(DecelerateInterpolator())
                .setDuration(animationTime)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        visibility = View.VISIBLE
                    }
                })

        // Removing the pending hide first means each show() restarts the full timeout instead of
        // stacking several hides.
        removeCallbacks(hideRunnable)
        postDelayed(hideRunnable, defaultTimeout)
    }

    fun hide() {
        // isShowing is true only after a fade-in has finished, so a hide() issued during the
        // fade-in does nothing and the bar still appears.
        if (isShowing) {
            try {
                stopUpdates()
                animate()
                        .alpha(0.0f)
                        .setInterpolator(DecelerateInterpolator())
                        .setDuration(animationTime)
                        .setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                visibility = View.INVISIBLE
                            }
                        })
            } catch (ex: IllegalArgumentException) {
                // An IllegalArgumentException raised while hiding is only logged, so the posted
                // hideRunnable does not propagate it.
                Log.w("video", "already removed")
            }

        }
    }

    /**
     * Splits milliseconds into h:mm:ss or mm:ss, e.g. 3725000 gives hours 1, minutes 62 % 60 = 2,
     * seconds 3725 % 60 = 5 and prints 1:02:05, while 125000 prints 02:05.
     */
    private fun formatTime(timeMs: Int): String {
        val totalSeconds = timeMs / SEC

        val seconds = totalSeconds % 60
        val minutes = timeMs / MIN % 60
        val hours = timeMs / HOUR

        return if (hours > 0) {
            Formatter(StringBuilder(), Locale.getDefault()).format("%d:%02d:%02d", hours, minutes, seconds).toString()
        } else {
            Formatter(StringBuilder(), Locale.getDefault()).format("%02d:%02d", minutes, seconds).toString()
        }
    }

    private fun updateProgress() {
        val mediaPlayerController = mediaPlayerController
        if (mediaPlayerController.isPlaying) {
            val position = mediaPlayerController.currentPosition
            val duration = mediaPlayerController.duration

            // only updates while the played share does not exceed the buffered share
            if (duration > 0 && mediaPlayerController.bufferPercentage >= 100 * position / duration) {
                // The duration > 0 check above avoids dividing by zero before a duration is known;
                // e.g. position 30000 of 120000 gives progress 1000 * 30000 / 120000 = 250, and
                // bufferPercentage 40 draws the secondary bar at 400.
                val pos = seekBar.max * position / duration
                seekBar.progress = pos
                seekBar.secondaryProgress = mediaPlayerController.bufferPercentage * seekBar.max / 100
                val endTimeValue = duration - position
                val timeString = formatTime(endTimeValue)
                // The minus sign is dropped once no time remains, e.g. 90000 ms left shows -01:30.
                endTime.text = (if (endTimeValue > 0) "-" else "") + timeString
            }
        }
    }

    fun updatePlayButton() {
        playButton.setImageResource(if (mediaPlayerController.isPlaying)
            AppResources.DrawableRes.ic_vast_pause else
            AppResources.DrawableRes.ic_vast_play
        )
    }

    private fun togglePlayPause() {
        val mediaPlayerController = mediaPlayerController
        if (mediaPlayerController.isPlaying) {
            stopUpdates()
            mediaPlayerController.pause()
        } else {
            startUpdates()
            mediaPlayerController.start()
        }
        updatePlayButton()
    }

    private fun startUpdates() {
        // Ticks every 100 ms and updates on the main thread; a second call first unsubscribes
        // the previous subscription.
        stopUpdates()
        // onBackpressureDrop discards ticks the main thread has not yet handled, so a busy UI
        // skips updates instead of queueing them.
        subscription = Observable.interval(100, TimeUnit.MILLISECONDS).onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action1<Long> {
                    updateProgress()
                })
    }

    private fun stopUpdates() {
        subscription?.let {
            it.unsubscribe()
            subscription = null
        }
    }

    private val seekBarListener = object :SeekBar.OnSeekBarChangeListener {
        private var startProgress : Int = 0
        override fun onStartTrackingTouch(bar: SeekBar) {
            // Recording the start position and stopping polling keeps the timer from moving the
            // thumb while the user drags it.
            startProgress = seekBar.progress
            stopUpdates()
        }

        override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
            if (fromUser) {
                // Each user move seeks immediately, mapping 0..max back to milliseconds, e.g.
                // progress 500 of a 120000 ms clip seeks to 60000.
                mediaPlayerController.seekTo(mediaPlayerController.duration * progress / seekBar.max)
            }
        }

        override fun onStopTrackingTouch(bar: SeekBar) {
            // seeking backwards resumes playback
            if (seekBar.progress < startProgress) {
                mediaPlayerController.resume()
            }
            startProgress = seekBar.progress
            updateProgress()
            updatePlayButton()
            startUpdates()
        }
    }

    /**
     * Positions and duration are treated as milliseconds by formatTime, and bufferPercentage is
     * compared against a 0..100 played share.
     */
    interface MediaPlayerController {
        val duration: Int
        val currentPosition: Int
        fun seekTo(pos: Int)
        fun pause()
        fun start()
        fun resume()
        val isPlaying: Boolean
        val bufferPercentage: Int
    }
}
