/*
 * Shows a floating video ad card that plays a VAST video inline, shrinks into a compact strip as
 * it collapses, and reports playback, impression, viewability, expand and click metrics. bindAd
 * picks the largest MP4 of the first creative, binds it to the VideoPlayerController together with
 * videoCallback, and decides whether viewability is tracked; onStarted, onStopped and both click
 * listeners read the lateinit fields it fills, so they need a completed bindAd first. onMeasure
 * computes the full height and collapseDistance, onLayout turns the laid-out positions into
 * translation targets, and setCollapseProgress interpolates toward them. The dismiss button,
 * progress reaching 100, and a completed playback in the expanded player all call the dismiss
 * listener.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.exoplayer2.ui.PlayerView
import flipboard.ads.VastParser
import flipboard.ads.VideoAdSession
import flipboard.gui.board.AdMetricsTracker
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.MediaFile
import flipboard.model.VendorVerification
import flipboard.resources.Resources2
import flipboard.service.AdManager
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.getColor
import flipboard.toolbox.inverseLerp
import flipboard.toolbox.listeners.Predicate
import flipboard.toolbox.setTextOrHide
import flipboard.util.ToggleDurationTracker
import flipboard.util.VideoLauncher
import flipboard.util.activityOrNull
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Acts as its own floater content, as the Predicate told whether it floats, and as the listener of
 * its own ToggleDurationTracker.
 */
class PersistentVideoAdView internal constructor(context: Context) : MarginViewGroup(context), FloaterView<PersistentVideoAdView>, Predicate, ToggleDurationTracker.Listener {
    private val videoPlayer: PlayerView
    private val playButton: View
    private val loadingIndicator: View
    private val videoController: VideoPlayerController
    private val videoContainer: FrameLayout
    private val progressBar: FLProgressBar
    private val captionView: TextView
    private val adLabel: TextView
    private val ctaButton: TextView
    private val dismissButton: View
    private val dragHelper: ToggleDurationTracker
    /**
     * Gap kept around the collapsed video and progress bar; used in collapseDistance and in every
     * collapsed translation target.
     */
    private val margin = resources.getDimensionPixelSize(Resources2.Dimen.spacing_16)

    /**
     * The label, CTA, container and progress targets are computed in onLayout and scaled by the
     * collapse fraction in setCollapseProgress, so they are only valid after a layout pass.
     */
    private var labelTranslationX = 0f
    private var labelTranslationY = 0f
    private var labelScale = 1f
    private var ctaTranslationY = 0f
    /**
     * Last applied fraction, so setCollapseProgress can skip repeated values.
     */
    private var collapseFraction = 0f
    override var collapseDistance = 0
        private set
    private var isInverted: Boolean = false
    /**
     * Last progress value seen; a repeated value sends no UI update and no metrics.
     */
    private var videoProgress = 0f
    /**
     * Flags handed to trackPlaybackProgress and to the expanded player; replaced by the array the
     * expanded player returns.
     */
    private lateinit var firedQuartileMetrics: BooleanArray
    private lateinit var videoUrl: String
    private var autoPlay: Boolean = false
    private lateinit var section: Section
    private lateinit var adItem: FeedItem
    private var dismissListener: ActionListener? = null
    /**
     * Null when the ad has no verification scripts or its impression was already logged at bind
     * time, and cleared again in onStopped.
     */
    private var viewabilityTracker: VideoAdSession? = null
    private var containerTranslationY = 0f
    private var progressTranslationY = 0f
    private lateinit var adManager: AdManager

    init {
        // Children are inflated straight into this group, which measures and lays them out itself.
        LayoutInflater.from(context).inflate(Resources2.Layout2.persistent_video_ad, this)
        val padding = resources.getDimensionPixelSize(Resources2.Dimen.spacing_12)
        setPadding(0, padding, 0, padding)
        setBackgroundColor(getColor(getContext(), Resources2.ColorRes.background_light))

        videoPlayer = findViewById(Resources2.Id.persistent_video_ad_video_player_view)
        playButton = findViewById(Resources2.Id.persistent_video_ad_video_play_button)
        loadingIndicator = findViewById(Resources2.Id.persistent_video_ad_video_loading_indicator)
        videoController = VideoPlayerController(videoPlayer, playButton, loadingIndicator)

        videoContainer = findViewById(Resources2.Id.persistent_video_ad_video_container)
        videoContainer.setOnClickListener(VideoContainerClickListener(videoContainer, this))
        progressBar = findViewById(Resources2.Id.persistent_video_ad_progress)
        captionView = findViewById(Resources2.Id.persistent_video_ad_caption)
        adLabel = findViewById(Resources2.Id.persistent_video_ad_label)
        ctaButton = findViewById(Resources2.Id.persistent_video_ad_cta)
        ctaButton.setOnClickListener(CtaClickListener(ctaButton, this))
        dismissButton = findViewById(Resources2.Id.persistent_video_ad_dismiss)
        // Stays hidden until setCollapseProgress passes a fraction above 0.9.
        dismissButton.visibility = View.INVISIBLE
        dismissButton.alpha = 0f
        // Closes the floater, re-enables the ad placement, and logs how far playback got as a
        // whole-number percentage.
        dismissButton.setOnClickListener {
            dismissListener?.onAction()
            adManager.enablePlacement()
            val analytics = FlipboardManager.instance.firebaseAnalytics
            val bundle = Bundle()
            bundle.putInt("progress", progressBar.progress.toInt())
            analytics.logEvent("persistent_video_ad_dismissed", bundle)
        }

        // This view is the tracker's listener; test forwards each floating change to it.
        dragHelper = ToggleDurationTracker(this)
    }

    private val videoCallback: VideoPlayerController.PlaybackCallbacks = object : VideoPlayerController.PlaybackCallbacks {
        override fun onBufferingComplete() {
            viewabilityTracker?.sendLoaded(true)
        }

        // f is compared with 100f, so it is handled as a percentage.
        override fun onProgress(f: Float, videoDuration: Long) {
            if (videoProgress != f) {
                videoProgress = f
                val progressAction: Runnable = object : Runnable {
                    override fun run() {
                        progressBar.progress = f
                        if (f == 100f) {
                            dismissListener?.onAction()
                            adManager.enablePlacement()
                        }
                    }
                }
                // View updates and the dismiss at 100% are posted to the view.
                post(progressAction)
                // Metrics run on the calling thread right away, with the expanded-player flag
                // false and the autoPlay value from bindAd.
                AdMetricsTracker.trackPlaybackProgress(adItem, f.toInt(), adItem.videoInfo?.metric_values, viewabilityTracker, videoDuration.toFloat(), context, VastParser.getTracking(adItem.vast), firedQuartileMetrics, false, adManager.briefing, autoPlay)
            }
        }

        // Playback duration is logged only when the ad defines that metric and more than 1 ms was
        // played.
        override fun onSessionEnded(durationMs: Long) {
            adItem.videoInfo?.metric_values?.playback_duration?.let {
                if (durationMs > 1) {
                    FLAdManager.logAdMetricAt(it, durationMs, adItem.flintAd, false, false, adManager.briefing)
                }
            }
        }
    }

    /**
     * Swaps between a black background with white caption and a light background with black
     * caption, doing nothing when the state is unchanged.
     */
    fun setInverted(isInverted: Boolean) {
        if (this.isInverted != isInverted) {
            this.isInverted = isInverted
            if (isInverted) {
                setBackgroundColor(getColor(getContext(), Resources2.ColorRes.true_black))
                captionView.setTextColor(getColor(getContext(), Resources2.ColorRes.white))
            } else {
                setBackgroundColor(getColor(getContext(), Resources2.ColorRes.background_light))
                captionView.setTextColor(getColor(getContext(), Resources2.ColorRes.black))
            }
        }
    }

    /**
     * The old video is unbound and the progress reset before anything is checked, so an ad without
     * an item or a usable video leaves the player unbound and returns early.
     */
    fun bindAd(adManager: AdManager, section: Section, ad: Ad, autoPlay: Boolean = false) {
        videoController.unbind()
        videoProgress = 0f
        val item: FeedItem = ad.item ?: return
        adItem = item
        this.section = section

        val vast = adItem.vast
        // Only the first creative's linear media files are considered; any null step along the
        // chain yields null.
        val mediaFiles: List<MediaFile>? = vast
                ?.ad
                ?.creatives
                ?.firstOrNull()
                ?.linear
                ?.mediaFiles
        val videoUrl = VastParser.selectLargestMp4(mediaFiles)
                ?.uri
                ?: return
        this.videoUrl = videoUrl

        // Binding happens before autoPlay, adManager and the flags are set below.
        videoController.bind(this.videoUrl, videoCallback)

        this.autoPlay = autoPlay
        this.adManager = adManager
        firedQuartileMetrics = adManager.getAdFlags(ad)

        val scripts: List<VendorVerification>? = adItem.flintAd?.vendor_verification_scripts
        val impressionLogged: Boolean = adItem.flintAd?.impressionLogged ?: false
        // Only track viewability if the ad offers verification scripts and its impression isn't logged yet
        viewabilityTracker = if(scripts != null && !impressionLogged) {
                VideoAdSession.create(videoPlayer, context, scripts)
        } else {
            null
        }
        // If setTextOrHide leaves a view GONE, setCollapseProgress never touches it.
        setTextOrHide(captionView, adItem.caption)
        setTextOrHide(ctaButton, adItem.cta_text ?: adItem.callToActionText)
    }

    /**
     * Floating turns the player active and feeds the duration tracker; the result is just the
     * input.
     */
    override fun test(isFloating: Boolean): Boolean {
        videoController.setActive(isFloating)
        dragHelper.test(isFloating)
        return isFloating
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)

        val videoContainerLayoutParams = videoContainer.layoutParams as MarginLayoutParams
        val videoContainerMaxWidth = width - paddingLeft - paddingRight - videoContainerLayoutParams.leftMargin - videoContainerLayoutParams.rightMargin

        // Forces 16:9: a 1080 px wide container gets 1080 / 1.7777778 = 607.5, rounded to 608 px.
        val videoContainerHeight = (videoContainerMaxWidth / 1.7777778f).roundToInt()
        videoContainer.measure(MeasureSpec.makeMeasureSpec(videoContainerMaxWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(videoContainerHeight, MeasureSpec.EXACTLY))

        var collapsedContentHeight = videoContainer.heightWithMargins

        measureChildNoMargins(progressBar, widthMeasureSpec, heightMeasureSpec)
        collapsedContentHeight += progressBar.heightWithMargins

        measureChildNoMargins(captionView, widthMeasureSpec, heightMeasureSpec)
        collapsedContentHeight += captionView.heightWithMargins

        measureChildNoMargins(ctaButton, widthMeasureSpec, heightMeasureSpec)
        // The label's available width has the CTA's width taken off so both fit in one row.
        measureChildWithMargins(adLabel, widthMeasureSpec, ctaButton.widthWithMargins, heightMeasureSpec, 0)
        val controlsHeight = max(ctaButton.heightWithMargins, adLabel.heightWithMargins)
        collapsedContentHeight += controlsHeight

        // The dismiss button adds no height; it sits inside the collapsed region.
        measureChildNoMargins(dismissButton, widthMeasureSpec, heightMeasureSpec)

        collapsedContentHeight += paddingTop + paddingBottom

        // How far the top edge moves when collapsed: what is left is two margins, half the video
        // height and the progress bar. Example: height 1000, margin 48, video 608, bar 12 gives
        // 1000 - (48 + 304 + 12 + 48) = 588.
        collapseDistance = collapsedContentHeight -
                (margin +
                        (videoContainer.measuredHeight * 0.5f).toInt() +
                        progressBar.measuredHeight +
                        margin)

        // Top-left pivots make the half-size video and bar shrink toward their own top-left
        // corner.
        videoContainer.pivotX = 0f
        videoContainer.pivotY = 0f
        // Uses the label size from the last layout, so it scales toward its right edge.
        adLabel.pivotX = adLabel.width.toFloat()
        adLabel.pivotY = adLabel.height / 2f
        progressBar.pivotX = 0f

        setMeasuredDimension(width, collapsedContentHeight)
    }

    @SuppressLint("RtlHardcoded")
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val layoutWidth = right - left
        val leftEdge = paddingLeft
        val rightEdge = layoutWidth - paddingRight

        var topEdge = paddingTop
        topEdge += layoutVerticalTop(videoContainer, topEdge, leftEdge, rightEdge, Gravity.CENTER_HORIZONTAL)
        topEdge += layoutVerticalTop(progressBar, topEdge, leftEdge, rightEdge, Gravity.CENTER_HORIZONTAL)
        topEdge += layoutVerticalTop(captionView, topEdge, leftEdge, rightEdge, Gravity.LEFT)

        val adLabelHeight = adLabel.heightWithMargins
        val ctaButtonHeight = ctaButton.heightWithMargins
        val controlsHeight = max(adLabelHeight, ctaButtonHeight)
        // Label and CTA are centred vertically within a row as tall as the taller of the two.
        layoutVerticalTop(adLabel, topEdge + (controlsHeight - adLabelHeight) / 2, leftEdge, rightEdge, Gravity.LEFT)
        layoutVerticalTop(ctaButton, topEdge + (controlsHeight - ctaButtonHeight) / 2, leftEdge, rightEdge, Gravity.RIGHT)

        val collapsedControlsHeight: Int = max(adLabel.height, dismissButton.height)
        // Sets the dismiss button collapseDistance down, at the top of what stays visible once
        // collapsed.
        layoutVerticalTop(dismissButton, (collapsedControlsHeight - dismissButton.height) / 2 + collapseDistance, leftEdge, rightEdge, Gravity.RIGHT)

        val fullHeight = bottom - top
        // Moves the video's top to one margin below the collapsed top edge.
        containerTranslationY = (margin + collapseDistance - videoContainer.top).toFloat()
        // Moves the bar's bottom to one margin above the view's bottom.
        progressTranslationY = (fullHeight - margin - progressBar.bottom).toFloat()
        // Slides the label so its right edge meets the dismiss button's left edge.
        labelTranslationX = (dismissButton.left - adLabel.right).toFloat()
        labelTranslationY = (collapseDistance + (collapsedControlsHeight - adLabel.height) / 2 - adLabel.top).toFloat()

        val scaledVideoWidth = videoContainer.width * 0.5f
        // Space left of the dismiss button after the half-size video and two margins. Example:
        // dismiss left 980, left 0, video 1080, margin 48: 980 - 540 - 96 = 344; a 400 px label
        // gets scale 0.86.
        val labelScaleWidth = (dismissButton.left - left).toFloat() - scaledVideoWidth - margin * 2
        labelScale = if (labelScaleWidth < adLabel.width) labelScaleWidth / adLabel.width else 1f

        ctaTranslationY = (fullHeight - margin - ctaButton.bottom).toFloat()
    }

    override val view: PersistentVideoAdView
        get() = this

    override val contentView: PersistentVideoAdView
        get() = this

    /**
     * collapse 0 is fully expanded and 1 fully collapsed. At 0.05, scale is 0.975 and the caption
     * fades to about 0.5; from 0.1 the caption is gone, and from 0.9 the dismiss button fades in,
     * reaching 0.5 at 0.95.
     */
    override fun setCollapseProgress(collapse: Float) {
        if (collapseFraction == collapse) {
            return
        }
        collapseFraction = collapse
        val scale = 1 - .5f * collapse
        val captionAlpha = 1f - inverseLerp(collapse.coerceAtMost(0.1f), 0f, 0.1f)
        val buttonAlpha = inverseLerp(collapse.coerceAtLeast(0.9f), 0.9f, 1f)
        // The label and CTA follow the caption fade near 0 and the button fade near 1, and are
        // invisible in between, which hides the label's jump to its collapsed place at 0.5.
        val labelAlpha = if (collapse in 0f..0.1f) {
            captionAlpha
        } else if (collapse in 0.9f..1f) {
            buttonAlpha
        } else {
            0f
        }

        videoContainer.scaleX = scale
        videoContainer.scaleY = scale
        // Translations grow in proportion to the fraction, so 0.5 covers half the distance.
        videoContainer.translationY = containerTranslationY * collapse
        progressBar.scaleX = scale
        progressBar.translationY = progressTranslationY * collapse

        // Views left GONE are skipped so fading cannot make them appear.
        if (captionView.visibility != View.GONE) {
            captionView.alpha = captionAlpha
            captionView.visibility = if (captionAlpha == 0f) View.INVISIBLE else View.VISIBLE
        }

        if (adLabel.visibility != View.GONE) {
            adLabel.translationX = if (collapse <= 0.5f) 0f else labelTranslationX
            adLabel.translationY = if (collapse <= 0.5f) 0f else labelTranslationY
            adLabel.scaleX = if (collapse <= 0.5f) 1f else labelScale
            adLabel.scaleY = if (collapse <= 0.5f) 1f else labelScale
            adLabel.alpha = labelAlpha
        }

        if (ctaButton.visibility != View.GONE) {
            ctaButton.translationY = collapse * ctaTranslationY
            ctaButton.alpha = labelAlpha
            ctaButton.visibility = if (labelAlpha == 0f) View.INVISIBLE else View.VISIBLE
        }

        dismissButton.alpha = buttonAlpha
        dismissButton.visibility = if (buttonAlpha == 0f) View.INVISIBLE else View.VISIBLE
    }

    /**
     * The listener is called from the dismiss button, when progress hits 100, and when the
     * expanded player reports completion.
     */
    override fun setOnFloaterDismissListener(listener: ActionListener?) {
        dismissListener = listener

    }

    /**
     * An impression is logged only once per ad, after AdManager.release(); the viewability session
     * starts whenever a tracker exists.
     */
    override fun onStarted() {
        adItem.flintAd?.let {
            if (!it.impressionLogged) {
                AdManager.release()
                adManager.logImpression(it, it.impression_tracking_urls, FLAdManager.ImpressionEvent.IMPRESSION, viewabilityTracker)
            }
            viewabilityTracker?.startSession()
        }
    }

    /**
     * Logs viewed time when the ad has that metric, then ends and drops the tracker, so later
     * events report no viewability until the next bindAd.
     */
    override fun onStopped(durationMillis: Long) {
        adItem.adMetricValues?.viewed?.let {
            FLAdManager.logAdMetricValues(it, durationMillis, null, null, adManager.briefing)
        }
        viewabilityTracker?.finishSession()
        viewabilityTracker = null
    }

    /**
     * Opens the expanded player from the current position with the current quartile flags, and
     * copies its result back.
     */
    private class VideoContainerClickListener internal constructor(
            private val videoContainer: FrameLayout,
            private val adView: PersistentVideoAdView
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            // Inline playback pauses so only the expanded player plays.
            adView.videoController.pausePlayback()

            val item = adView.adItem
            val url = adView.videoUrl
            val metricValues = adView.adItem.videoInfo?.metric_values
            val callback: (Intent?) -> Unit = { data ->
                val extras = data?.extras
                if (extras != null) {
                    extras.getBooleanArray("video_fired_imp")?.let {
                        adView.firedQuartileMetrics = it
                    }
                    // A missing seek key gives 0 from the Bundle, so inline playback then restarts
                    // from the beginning.
                    adView.videoController.startPosition = extras.getInt("vast_seek_to").toLong()
                    // A completed expanded playback closes the floater just as reaching 100 does
                    // inline.
                    if (extras.getBoolean("result_data_playback_completed")) {
                        adView.dismissListener?.onAction()
                    }
                }
            }

            VideoLauncher.launchVideoWithAnimation(videoContainer.activityOrNull(), videoContainer, item, url,
                    metricValues, false, adView.videoController.startPosition.toInt(), adView.firedQuartileMetrics, adView.section, callback)

            // The tap-to-expand metric is sent right after launching, not after the expanded
            // player returns.
            AdMetricsTracker.trackTapToExpand(adView.adItem.videoInfo?.metric_values, adView.adItem.flintAd, adView.viewabilityTracker, VastParser.getTracking(adView.adItem.vast), adView.adManager.briefing)
        }
    }

    private class CtaClickListener internal constructor(
            private val view: TextView,
            private val adView: PersistentVideoAdView
    ) : View.OnClickListener {
        /**
         * Pauses the video, logs the click with its VAST click tracking, and then opens the VAST
         * click-through target.
         */
        override fun onClick(v: View) {
            adView.videoController.pausePlayback()

            FLAdManager.logAdClick(adView.adItem.clickValue, VastParser.getClickTracking(adView.adItem.vast), adView.adItem.flintAd, true)
            FLAdManager.handleAdClick(view.activityOrNull(), null, adView.adItem.flintAd, VastParser.getClickThrough(adView.adItem.vast));
        }
    }
}
