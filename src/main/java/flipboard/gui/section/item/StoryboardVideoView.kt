/*
 * Shows a storyboard item's customizer video in a frame, with an optional CarouselItemView overlay
 * built from the item's overlay customizations. bindItem must run before any playback, progress or
 * metric call, because those read the lateinit feedItem. On each bind it resets the milestone
 * flags, removes the previous overlay and wires the state, progress and click listeners. Playback
 * starts automatically when the page becomes active and autoplay is allowed; otherwise it starts
 * from the play button. Loop and watched-time metrics are reported when the page goes inactive, or
 * when the duration tracker reports a stop while this view is visible.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import flipboard.ads.VastParser
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLFlippableVideoView.Message
import flipboard.gui.bind
import flipboard.gui.board.AdMetricsTracker
import flipboard.gui.section.CarouselPage
import flipboard.model.FeedItem
import flipboard.resources.R
import flipboard.service.FLAdManager
import flipboard.service.Section
import flipboard.toolbox.events.LoggingSubscriber
import flipboard.toolbox.listeners.Predicate
import flipboard.util.CrashReporter
import flipboard.util.ToggleDurationTracker
import flipboard.util.VideoUtil

class StoryboardVideoView(context: Context) : FrameLayout(context), CarouselPage, FeedItemView, Predicate, ToggleDurationTracker.Listener {
    /**
     * Views this class added to videoFrame, kept so the next bindItem can remove them when the
     * view is rebound to another item.
     */
    private val addedViews = mutableListOf<View>()
    /**
     * Receives this as its listener; test feeds it the stopped state, and its stop callback
     * arrives in onStopped.
     */
    private val durationTracker: ToggleDurationTracker = ToggleDurationTracker(this)
    /**
     * Fired-event flags shared across progress callbacks so each playback milestone is tracked
     * once per bound item; bindItem resets them.
     */
    private val flags = booleanArrayOf(false, false, false, false, false)

    /**
     * Set only by bindItem; the play button, the progress callback and reportAdMetrics all throw
     * if they run before the first bind.
     */
    private lateinit var feedItem: FeedItem
    override fun getItem(): FeedItem = feedItem
    private var overlayView: CarouselItemView? = null
    val playButton: View by bind(R.id.storyboard_video_play_button)
    val progressBar: ProgressBar by bind(R.id.storyboard_progress_bar)
    private val videoFrame: FrameLayout by bind(R.id.storyboard_video_frame)
    private val videoView: FLFlippableVideoView by bind(R.id.storyboard_video_view)

    override fun getView(): StoryboardVideoView = this

    override fun isCollapsible(): Boolean = true

    init {
        LayoutInflater.from(context).inflate(R.layout.item_storyboard_video, this)

        // Used when autoplay is off. Hiding the button first lets Preparing and Buffering messages
        // show the progress bar. The URL is set here because bindItem sets it only under autoplay.
        playButton.setOnClickListener(View.OnClickListener {
            playButton.visibility = View.GONE
            videoView.setVideoUrl(feedItem.customizerVideoUrl)
            videoView.play()
        })
    }

    private class AdClickListener(val item: FeedItem) : View.OnClickListener {
        override fun onClick(view: View) {
            val clickTrackingUrls = item.clickTrackingUrls
            FLAdManager.logAdClick(item.clickValue, clickTrackingUrls, item.flintAd, false)
        }
    }

    override fun bindItem(section: Section, item: FeedItem) {
        feedItem = item
        // Clears the quartile milestones so the new item's progress events can fire again.
        flags.fill(false)
        for (view in addedViews) {
            videoFrame.removeView(view)
        }
        addedViews.clear()
        if (VideoUtil.shouldAutoplay()) {
            videoView.setVideoUrl(item.customizerVideoUrl)
        }
        videoView.setIconVisible(true)
        // Muted unless render hints explicitly set autoplayWithoutSound to false; missing hints or
        // a null value both mute.
        videoView.setMuted(item.itemRenderHints?.autoplayWithoutSound != false)
        // The video frame logs clicks to the click tracking URLs only when the item has video info
        if (item.videoInfo != null) {
            videoFrame.setOnClickListener(AdClickListener(item))
        } else {
            videoFrame.isClickable = false
        }

        videoView.videoStateObservable.subscribe(object : LoggingSubscriber<FLFlippableVideoView.MessageEvent>() {
            override fun onNext(videoStateMessage: FLFlippableVideoView.MessageEvent) {
                val message = videoStateMessage.message ?: return
                when (message) {
                    // The spinner appears only while the play button is hidden, so the two never
                    // show together.
                    Message.Preparing, Message.Buffering -> if (playButton.visibility != View.VISIBLE) {
                        progressBar.visibility = View.VISIBLE
                    }
                    Message.Playing, Message.Paused, Message.Stopped, Message.Buffered -> progressBar.visibility = View.GONE
                    // Playback errors are only reported; the UI is left as it is.
                    Message.Error -> CrashReporter.reportException(IllegalStateException("Error playing video"))
                    else -> {}
                }
            }
        })

        videoView.setDurationCallback(object : FLFlippableVideoView.ProgressListener {
            override fun onProgress(durationPlayed: Int) {
                // durationPlayed is passed as the playback percentage, and the shared flags keep
                // each milestone from firing twice for this item.
                AdMetricsTracker.trackPlaybackProgress(feedItem = feedItem, playbackPercentage = durationPlayed, values = feedItem.metricValues,
                        trackingUrlList = VastParser.getTracking(feedItem.vast), firedQuartileMetrics = flags, logMetricsToServer = false, adFlag = false)
            }
        })

        // A null or empty customization list adds no overlay.
        item.overlayCustomizations?.takeIf {
            it.isNotEmpty()
        }?.let {
            overlayView = CarouselItemView(context).apply {
                setIndex(0)
                bindItem(section, item)
                videoFrame.addView(this)
                addedViews.add(this)
            }
        }
    }

    /**
     * Returns stopped unchanged; the tracker only observes it.
     */
    override fun test(stopped: Boolean): Boolean {
        durationTracker.test(stopped)
        return stopped
    }

    override fun onStarted() {

    }

    override fun onStopped(durationMS: Long) {
        // A stop while hidden or gone logs nothing.
        if (visibility == View.VISIBLE) reportAdMetrics()
    }

    override fun setActionClickListener(actionId: Int, onClickListener: View.OnClickListener) {
    }

    override fun setTopOffset(top: Int): Boolean {
        return true
    }

    private fun reportAdMetrics() {
        feedItem.metricValues?.loops?.let {
            // The count sent is loopCount + 1, so a loopCount of 2 logs 3. The counter is then
            // reset, so the next report covers only new loops.
            FLAdManager.logAdMetricAt(it, (videoView.loopCount + 1).toLong(), feedItem.flintAd, false,
                    null, false)
            videoView.resetLoopCount()
        }

        feedItem.metricValues?.playback_duration?.let { stringDuration ->
            // Report the watched time only when it is greater than 1
            videoView.totalWatchedTime.takeIf { it > 1 }?.let {
                FLAdManager.logAdMetricAt(stringDuration, it, feedItem.flintAd,
                        false, null, false)
            }
        }
    }

    override fun setCarouselPageActive(active: Boolean) {
        val shouldAutoplay = VideoUtil.shouldAutoplay()

        with(videoView) {
            setPageActive(active)
            setAutoPlay(shouldAutoplay)
        }

        // Under autoplay the button stays hidden, and activity alone plays or pauses the video.
        if (shouldAutoplay) {
            playButton.visibility = View.GONE
            if (active) {
                videoView.play()
            } else {
                videoView.pause()
                reportAdMetrics()
            }
        } else {
            if (active) {
                // Without autoplay, an active page waits for a tap and clears any leftover
                // spinner.
                playButton.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            } else {
                videoView.pause()
                reportAdMetrics()
            }
        }

        // Keeps the overlay's active state matched to this page.
        overlayView?.setCarouselPageActive(active)
    }
}
