/*
 * Shows an MRAID ad as a feed item. bindItem runs once: it sizes the ad from the item's dp size,
 * wires the ad's native callbacks to click logging and app navigation, and loads the ad script.
 * onMeasure scales the ad down to fit the padded space, and onLayout centers it using the scaled
 * size. test passes the on-screen state to a ToggleDurationTracker that has this view as its
 * listener; onStarted logs the impression and starts the ad session, and detaching finishes that
 * session. contentItem is lateinit, so bindItem must receive a non-null item before getItem,
 * onStarted or detaching are reached.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import flipboard.activities.FlipboardActivity.BackPressListener
import flipboard.ads.WebViewAdSession
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.resources.Resources2
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.listeners.Predicate
import flipboard.util.NavigationHelper
import flipboard.util.ShareHelper
import flipboard.util.ToggleDurationTracker
import flipboard.util.activityOf
import kotlin.math.min

/**
 * A view that contains an MRaid ad.
 *
 * The ad is scaled down to fit the available space and centered within the padded area.
 */
class MraidAdView(context: Context) : MarginViewGroup(context), FeedItemView, Predicate,
        ToggleDurationTracker.Listener {
    /**
     * Set only after a pre-embedded ad loads, so for other ads the adTracker calls in onStarted
     * and onDetachedFromWindow do nothing.
     */
    private var adTracker: WebViewAdSession? = null

    private val itemSpaceOverflow: Int by bindDimen(Resources2.Dimen.item_space_overflow)

    private val mraidView: MraidView by bindView(Resources2.Id.mraid_container)
    /**
     * This view is the tracker's listener, so its start callback arrives as onStarted.
     */
    private val visibilityHelper = ToggleDurationTracker(this)

    private lateinit var contentItem: FeedItem

    // Both or neither scaledWidth/Height is initialized.
    private var scaledWidth = 0
    /**
     * Written in onMeasure and read in onLayout to center the ad's visible, scaled bounds.
     */
    private var scaledHeight = 0

    /**
     * Read only inside bindItem, so it must be set before binding.
     */
    var lightBackground = false
    /**
     * Makes bindItem a one-time operation, and later calls are ignored even if they pass a
     * different item.
     */
    private var bound = false

    /**
     * Called after each load, after the pre-embedded session setup has been queued.
     */
    var onMraidViewLoaded: (() -> Unit)? = null

    override fun getView(): MraidAdView = this

    override fun setTopOffset(offset: Int) = false

    override fun isCollapsible(): Boolean = false

    override fun bindItem(section: Section?, feedItem: FeedItem?) {
        if (bound) return
        if (feedItem == null) return
        contentItem = feedItem

        if (lightBackground) {
            setBackgroundColor(context.getColorCompat(Resources2.ColorRes.paper_white))
        }

        // Set the size of the MRAID view.
        val size = contentItem.size
        // Without a size, the width and height from the inflated layout are kept.
        if (size != null) {
            mraidView.layoutParams.width = DisplayUtil.dpToPx(size.width.toFloat(), activityOf())
            mraidView.layoutParams.height = DisplayUtil.dpToPx(size.height.toFloat(), activityOf())
        }

        mraidView.setUserAgentFormatter(ShareHelper::getUserAgent)
        mraidView.supportedFeatures = listOf(MraidView.NativeSupportedFeatures.TEL, MraidView.NativeSupportedFeatures.SMS)
        // Each native-feature callback logs the click through trackClick before acting on the URL.
        mraidView.mraidNativeFeatureOpenBrowser = { url ->
            trackClick()
            FLAdManager.handleAdClick(activityOf(), section, contentItem.flintAd, url)
        }
        mraidView.mraidNativeFeatureCallTel = { url ->
            trackClick()
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
            activityOf().startActivity(intent)
        }
        mraidView.mraidNativeFeatureSendSms = { url ->
            trackClick()
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
            activityOf().startActivity(intent)
        }
        // The video URL is wrapped in a temporary video-type FeedItem so it can open through the
        // normal item navigation.
        mraidView.mraidNativeFeaturePlayVideo = { url ->
            trackClick()
            val item = FeedItem().apply {
                id = url
                sourceURL = url
                type = "video"
                dateCreated = System.currentTimeMillis()
            }
            NavigationHelper.openItem(activityOf(), item, "layout")
        }

        // Added when the ad expands and removed when it closes. It consumes the back press by
        // collapsing the ad. The same instance must be used for adding and removing.
        val backPressListener = object : BackPressListener {
            override fun handleBackPress(): Boolean {
                mraidView.close()
                return true
            }
        }
        mraidView.mraidViewLoaded = {
            // SDK features are only enabled for pre-embedded ads.
            contentItem.flintAd?.let {
                if (it.opensdk_preembedded) {
                    FlipboardManager.instance.runWhenReady {
                        adTracker = WebViewAdSession.create(mraidView.webView)
                    }
                }
            }
            onMraidViewLoaded?.invoke()
        }
        mraidView.mraidViewExpanded = {
            FLAdManager.logAdMetric(contentItem.metricValues?.tap_to_expand, contentItem.flintAd, true, false)
            activityOf().addBackPressListener(backPressListener)
        }
        mraidView.mraidViewClosed = {
            FLAdManager.logAdMetric(contentItem.metricValues?.collapse, contentItem.flintAd, true, false)
            activityOf().removeBackPressListener(backPressListener)
        }
        // A missing script loads an empty page, and a missing flintAd counts as not pre-embedded.
        mraidView.loadHtml(contentItem.script ?: "", contentItem.flintAd?.opensdk_preembedded ?: false)
        bound = true
    }

    private fun trackClick() {
        val clickValue = contentItem.clickValue
        val clickTrackingUrls = contentItem.clickTrackingUrls
        FLAdManager.logAdClick(clickValue, clickTrackingUrls, contentItem.flintAd, false)
    }

    override fun setActionClickListener(action: Int, listener: OnClickListener?) {
    }

    /**
     * Example: with 1000x600 of available space, a 1200x400 ad fills the width at 0.833, giving a
     * height of 333, which fits under 600, so the scale is 0.833. A 300x250 ad would scale by
     * height to 2.4, but the min with 1 keeps it at 1.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)

        val availableWidth = width - paddingLeft - paddingRight
        val availableHeight = height - paddingTop - paddingBottom
        val adWidth = mraidView.layoutParams.width
        val adHeight = mraidView.layoutParams.height

        // Scale down the ad...
        val scale = min(
                // ...wide ads that still fit the available height when filling the width use the width...
                if (adWidth > adHeight && availableHeight > adHeight * (availableWidth / adWidth.toFloat()))
                    availableWidth / adWidth.toFloat() else
                    // ...and the rest keep to the available height...
                    availableHeight / adHeight.toFloat(),
                // ...but don't scale up.
                1f)

        // Because we're measured with MeasureSpec.EXACTLY, we're stuck with perfectly centered contents. We'll adjust.
        mraidView.scaleX = scale
        mraidView.scaleY = scale
        scaledWidth = (mraidView.scaleX * adWidth).toInt()
        scaledHeight = (mraidView.scaleY * adHeight).toInt()
        // Scaling happens around the view's center by default. Shifting by half the size
        // difference moves the visible top-left corner back to the layout origin. Example: 1200
        // wide scaled to 1000 gives translationX of -100.
        mraidView.translationX = (scaledWidth - adWidth) / 2f
        mraidView.translationY = (scaledHeight - adHeight) / 2f
        // The web content is measured at its unscaled size, and only the drawing is shrunk.
        mraidView.measure(
                View.MeasureSpec.makeMeasureSpec(adWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(adHeight, View.MeasureSpec.EXACTLY))

        // Both sizes are taken from the specs as given, whatever their mode.
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val startX = paddingLeft
        val startY = paddingTop
        val endY = bottom - top - paddingBottom
        val endX = right - left - paddingRight

        val offsetX = (endX - startX - scaledWidth) / 2
        // Example: height 800 with padding 20 gives startY 20 and endY 780, so a 333-high ad gets
        // offsetY 20 + (760 - 333) / 2 = 233.
        val offsetY = startY + (endY - startY - scaledHeight) / 2

        // The unscaled frame is placed at these offsets. The translations from onMeasure then make
        // the scaled content appear centered.
        layoutVerticalTop(mraidView, offsetY, offsetX, endX, Gravity.START)
    }

    /**
     * The visibility state is forwarded to the tracker and returned unchanged.
     */
    override fun test(inScreen: Boolean): Boolean {
        visibilityHelper.test(inScreen)
        return inScreen
    }

    override fun onStarted() {
        contentItem.flintAd?.run {
            adTracker?.startSession()

            // The session starts on every start callback, but the impression is logged only while
            // the ad's impressionLogged flag is false.
            if (!impressionLogged) {
                FLAdManager.logImpression(impressionValue, FLAdManager.ImpressionEvent.IMPRESSION,
                        impression_tracking_urls, false, this)
                adTracker?.recordImpression()
            }
        }
    }

    override fun onStopped(elapsedTime: Long) {}

    override fun onDetachedFromWindow() {
        contentItem.flintAd?.run {
            // The session is finished and dropped only when an impression was logged.
            if (impressionLogged) {
                adTracker?.finishSession()
                adTracker = null
            }
        }
        super.onDetachedFromWindow()
    }

    override fun getItem(): FeedItem? = contentItem

    fun pauseAd() {
        // bound stays true, so a later bindItem will not reload the ad.
        mraidView.destroy()
    }

    init {
        // The inflated layout supplies the mraid_container view. Vertical padding uses
        // itemSpaceOverflow, and horizontal padding is zero.
        inflate(context, Resources2.Layout2.item_mraid_ad, this)
        setPadding(0, itemSpaceOverflow, 0, itemSpaceOverflow)
    }
}
