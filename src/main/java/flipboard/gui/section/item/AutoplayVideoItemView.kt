/*
 * Shows a feed item as an inline video card: either a playing video or, when autoplay is off, a
 * still preview with a play button, above a title, publisher line and inverted action bar.
 * bindItem fills the views and picks which of the two media modes is visible. It also subscribes
 * to the video's state stream so the progress spinner follows preparing and buffering. onMeasure
 * sizes the media to the item's aspect ratio in the space left below the top offset and above the
 * action bar, hiding title and publisher when they no longer fit. onLayout then centers that block
 * above the action bar, while carousel activation and the Predicate test start or pause playback
 * only while allowAutoPlay holds.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaView
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.AttributionPublisher
import flipboard.gui.section.CarouselPage
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionViewTracker
import flipboard.model.FeedItem
import flipboard.resources.Resources2
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.events.LoggingSubscriber
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.listeners.Predicate
import flipboard.toolbox.setTextOrHide
import flipboard.util.CrashReporter
import flipboard.util.ImageLoader
import flipboard.util.VideoUtil
import kotlin.math.max

class AutoplayVideoItemView(context: Context) : MarginViewGroup(context), CarouselPage, FeedItemView, Predicate {
    private lateinit var item: FeedItem
    override fun getItem(): FeedItem = item
    private lateinit var currentSection: Section
    /**
     * Space reserved at the top, set through setTopOffset; both measuring and layout place content
     * below it.
     */
    private var topOffset = 0
    var sectionViewUsageTracker: SectionViewTracker? = null
    /**
     * The getter combines the stored flag with VideoUtil.shouldAutoplay(), so a read can yield
     * false even after the flag was set true; every branch below reads this combined value.
     */
    var allowAutoPlay = true
        get() {
            return field && VideoUtil.shouldAutoplay()
        }

    private val videoView by bindView<FLFlippableVideoView>(Resources2.Id.autoplay_video_view)
    private val titleTextView by bindView<TextView>(Resources2.Id.autoplay_video_title)
    private val publisherAttributionView by bindView<AttributionPublisher>(Resources2.Id.autoplay_video_publisher)
    private val previewImageView by bindView<FLMediaView>(Resources2.Id.autoplay_video_image)
    private val progressBar by bindView<ProgressBar>(Resources2.Id.autoplay_progress_bar)
    private val playButton by bindView<ImageView>(Resources2.Id.autoplay_play_button)
    private val itemActionBar by bindView<ItemActionBar>(Resources2.Id.autoplay_video_action_bar)
    private val itemSpace by bindDimen(Resources2.Dimen.item_space)

    init {
        LayoutInflater.from(context).inflate(Resources2.Layout2.item_autoplay_video, this)
        // A tap on the play button is forwarded as a click on the whole card, so whatever click
        // listener is set on the card also handles the button.
        playButton.setOnClickListener { performClick() }
    }

    override fun bindItem(section: Section, item: FeedItem) {
        this.item = item
        currentSection = section

        if (FlipboardManager.instance.hasItemPadding()) {
            setPadding(itemSpace, itemSpace, itemSpace, itemSpace)
        }

        setBackgroundColor(Color.BLACK)

        titleTextView.setTextOrHide(item.title)
        publisherAttributionView.bind(section, item)
        itemActionBar.bind(section, item)
        itemActionBar.setInverted(true)

        // With no image, the preview keeps the dark gray background set just below.
        val availableImage = item.availableImage
        previewImageView.setBackgroundColor(context.getColorCompat(Resources2.ColorRes.gray_dark))
        if (availableImage != null) {
            ImageLoader.with(context)
                    .setErrorContainerColor(Resources2.ColorRes.gray_dark)
                    .load(availableImage)
                    .into(previewImageView)
        }

        // The two media modes are exclusive: with autoplay the video and spinner show, without it
        // the still preview and play button show instead.
        videoView.visibility = if (allowAutoPlay) View.VISIBLE else View.GONE
        progressBar.visibility = if (allowAutoPlay) View.VISIBLE else View.GONE
        previewImageView.visibility = if (allowAutoPlay) View.GONE else View.VISIBLE
        playButton.visibility = if (allowAutoPlay) View.GONE else View.VISIBLE

        if (allowAutoPlay) {
            // Prefers the clip URL and falls back to the H.264 URL; no URL is set at all when
            // autoplay is off.
            videoView.setVideoUrl(item.videoClipURL ?: item.h264URL)
        }

        videoView.setIconVisible(false)
        videoView.videoStateObservable.subscribe(object : LoggingSubscriber<FLFlippableVideoView.MessageEvent>() {
            override fun onNext(videoStateMessage: FLFlippableVideoView.MessageEvent) {
                // State events that carry no message are ignored.
                val message: FLFlippableVideoView.Message = videoStateMessage.message ?: return
                when (message) {
                    // Any settled state hides the spinner, while preparing and buffering show it
                    // again.
                    FLFlippableVideoView.Message.Playing,
                    FLFlippableVideoView.Message.Paused,
                    FLFlippableVideoView.Message.Stopped,
                    FLFlippableVideoView.Message.Buffered -> progressBar.visibility = View.GONE
                    FLFlippableVideoView.Message.Preparing,
                    FLFlippableVideoView.Message.Buffering -> progressBar.visibility = View.VISIBLE
                    // A playback error is only reported; it does not change which views are shown,
                    // and other messages fall to the empty branch.
                    FLFlippableVideoView.Message.Error -> CrashReporter.reportException(IllegalStateException("Error playing video"))
                    else -> {}
                }
            }
        })
    }

    /**
     * Most children are measured against the full specs, but the media size is derived: topOffset
     * plus the action bar height is reserved first, then the media takes the content width at the
     * item's aspect ratio unless that overflows.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        var contentWidth = width - paddingLeft - paddingRight
        val contentHeight = height - paddingTop - paddingBottom
        val measuredBottomY = topOffset

        measureChildNoMargins(progressBar, widthMeasureSpec, heightMeasureSpec)
        measureChildNoMargins(playButton, widthMeasureSpec, heightMeasureSpec)
        measureChildNoMargins(itemActionBar, widthMeasureSpec, heightMeasureSpec)
        var measuredBottomY_ = measuredBottomY + itemActionBar.heightWithMargins

        // Fall back to 16:9 when the item has no size
        val imageAspectRatio = if (item.width != 0) {
            if (item.height != 0) {
                item.width.toDouble() / item.height.toDouble()
            } else {
                16.0 / 9.0
            }
        } else {
            16.0 / 9.0
        }

        // Example: a contentWidth of 1080 at 16:9 gives a height of 607; if only 500 px remain
        // below the offset and action bar, the height becomes 500 and the width (500 × 16/9) 888.
        var videoHeight = (contentWidth / imageAspectRatio).toInt()
        var videoWidth = contentWidth
        if (videoHeight > contentHeight - measuredBottomY_) {
            videoHeight = contentHeight - measuredBottomY_
            videoWidth = (videoHeight * imageAspectRatio).toInt()
        }

        // Video and preview get identical exact sizes, so either fills the same slot while the
        // other is gone.
        measureChildNoMargins(videoView, MeasureSpec.makeMeasureSpec(videoWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(videoHeight, MeasureSpec.EXACTLY))
        measureChildNoMargins(previewImageView, MeasureSpec.makeMeasureSpec(videoWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(videoHeight, MeasureSpec.EXACTLY))
        measuredBottomY_ += videoHeight

        // Visibility is reset on every pass, so text hidden by an earlier, tighter measure can
        // come back.
        titleTextView.visibility = View.VISIBLE
        publisherAttributionView.visibility = View.VISIBLE
        // The title is measured only if the media left room. If the title overflows, both it and
        // the publisher are hidden, while a publisher overflow hides only the publisher.
        if (measuredBottomY_ < contentHeight) {
            measureChildNoMargins(titleTextView, widthMeasureSpec, heightMeasureSpec)
            measuredBottomY_ += titleTextView.heightWithMargins
            if (measuredBottomY_ > contentHeight) {
                titleTextView.visibility = View.GONE
                publisherAttributionView.visibility = View.GONE
            } else {
                measureChildNoMargins(publisherAttributionView, widthMeasureSpec, heightMeasureSpec)
                measuredBottomY_ += publisherAttributionView.heightWithMargins
                if (measuredBottomY_ > contentHeight) {
                    publisherAttributionView.visibility = View.GONE
                }
            }
        } else {
            titleTextView.visibility = View.GONE
            publisherAttributionView.visibility = View.GONE
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * The action bar is placed from the bottom first, then media, title and publisher are laid out
     * top-down from a computed start.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        val contentRight = right - left - paddingRight
        val contentBottom = bottom - top - paddingBottom
        val contentTop = topOffset + paddingTop
        // The value returned by layoutVerticalBottom is subtracted from contentBottom to get the
        // action bar's top edge.
        val actionBarTop = contentBottom - itemActionBar.layoutVerticalBottom(contentBottom, paddingLeft, contentRight, Gravity.CENTER)
        // Taking the larger of the two heights lets whichever media view is visible set the block
        // size.
        val mediaHeight = max(videoView.heightWithMargins, previewImageView.heightWithMargins)
        // The title contributes its maxHeight, not its measured height.
        val blockHeight = publisherAttributionView.heightWithMargins + titleTextView.maxHeight + mediaHeight

        // Center media, title and publisher between the top offset and the action bar
        var measuredBottomY = (actionBarTop - contentTop) / 2 - blockHeight / 2 + contentTop

        // Example: with contentTop 100, actionBarTop 1500 and blockHeight 1000, the media top is
        // 1400/2 − 500 + 100 = 300.
        previewImageView.layoutVerticalTop(measuredBottomY, paddingLeft, contentRight, Gravity.CENTER)
        videoView.layoutVerticalTop(measuredBottomY, paddingLeft, contentRight, Gravity.CENTER)
        val mediaBottom = measuredBottomY + mediaHeight
        // Spinner and play button are both centered over the media rectangle.
        layoutCentered(progressBar, paddingLeft, measuredBottomY, contentRight, mediaBottom)
        layoutCentered(playButton, paddingLeft, measuredBottomY, contentRight, mediaBottom)
        measuredBottomY = mediaBottom
        // The value returned by the title's layout advances the cursor, so the publisher lands
        // directly below the title.
        measuredBottomY += titleTextView.layoutVerticalTop(measuredBottomY, paddingLeft, contentRight, Gravity.START)
        publisherAttributionView.layoutVerticalTop(measuredBottomY, paddingLeft, contentRight, Gravity.START)
    }

    override fun isCollapsible(): Boolean {
        return true
    }

    override fun getView(): AutoplayVideoItemView {
        return this
    }

    /**
     * Only action id 0 is wired; any other id is ignored.
     */
    override fun setActionClickListener(actionId: Int, clickListener: View.OnClickListener) {
        when (actionId) {
            0 -> {
                val actionView = itemActionBar.getActionView(actionId)
                actionView?.setOnClickListener(clickListener)
            }
        }
    }

    /**
     * Only stores the offset for the next measure and layout; this method does not request a
     * layout itself.
     */
    override fun setTopOffset(topOffset: Int): Boolean {
        this.topOffset = topOffset
        return true
    }

    /**
     * Page activity is always forwarded to the video view; autoplay, play and pause are touched
     * only while allowAutoPlay holds.
     */
    override fun setCarouselPageActive(active: Boolean) {
        videoView.setPageActive(active)
        if (allowAutoPlay) {
            videoView.setAutoPlay(active)
            if (active) {
                videoView.play()
            } else {
                videoView.pause()
            }
        }
    }

    // Turns autoplay on unless the item is part of a storyboard; passes the input through
    override fun test(t: Boolean): Boolean {
        // A null parent group counts as not a storyboard.
        val parent = item.parentGroup
        if ((parent == null || !parent.isStoryBoard) && allowAutoPlay) {
            videoView.setAutoPlay(true)
        }
        return t
    }
}
