/*
 * Hosts an MraidView that renders an ad item's HTML script, scales it to the available width, and
 * connects its callbacks to click logging, expand and collapse metrics, back-press handling and
 * navigation. setAd must run before the view is measured or becomes visible, because contentItem
 * is lateinit. onMeasure computes the scaled size that onLayout then reads. Visibility goes
 * through test() to the ToggleDurationTracker, which calls onStarted and onStopped to log the
 * impression and viewed time and to open and close the ad session. adManager must be assigned
 * before the first onStarted.
 */
package flipboard.gui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.ads.WebViewAdSession
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.mraid.MraidView.NativeSupportedFeatures.SMS
import flipboard.mraid.MraidView.NativeSupportedFeatures.TEL
import flipboard.resources.R
import flipboard.service.AdManager
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.listeners.Predicate
import flipboard.util.NavigationHelper
import flipboard.util.ShareHelper
import flipboard.util.ToggleDurationTracker
import flipboard.util.getActivity
import kotlin.math.min

/**
 * Meant to wrap MraidView instances. Handles:
 *
 * - scaling ads down, if necessary
 * - reporting ad clicks
 * - reporting ad impressions
 * - the mraid expanded state
 */
class MraidAdView(context: Context) : MarginViewGroup(context), Predicate, ToggleDurationTracker.Listener {

    private val mraidView: MraidView by bindView(R.id.homescreen_mraid_ad_container)
    /**
     * Passing this as the listener means the tracker calls back into onStarted and onStopped.
     */
    private val visibilityTracker = ToggleDurationTracker(this)

    lateinit var adManager: AdManager
    private lateinit var contentItem: FeedItem

    /**
     * Set in onMeasure and read in onLayout; both stay 0 until the first measure pass.
     */
    private var scaledWidth = 0
    private var scaledHeight = 0

    private var adSet = false

    /**
     * Called from the MRAID loaded callback, after the session creation has been queued.
     */
    var onMraidViewLoaded: (() -> Unit)? = null

    /**
     * Exists only for pre-embedded ads and only once FlipboardManager is ready; it is finished and
     * cleared in onStopped.
     */
    private var adTracker: WebViewAdSession? = null

    init {
        View.inflate(context, R.layout.homescreen_mraid_ad_item, this)

        layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val yPadding = resources.getDimensionPixelSize(R.dimen.spacing_20)
        val xPadding = resources.getDimensionPixelSize(R.dimen.spacing_32)
        setPadding(xPadding, yPadding, xPadding, yPadding)
    }

    /**
     * A null item returns before adSet is set, so a later call can still load an ad; once an item
     * has loaded, every later call returns early.
     */
    fun setAd(d: FeedItem?) {
        if (adSet) {
            return
        }

        when (d) {
            null -> return
            else -> contentItem = d
        }

        // The ad size is in dp and is converted to pixels; without a size, the layout params from
        // the inflated layout stay in place.
        contentItem.size?.let {
            mraidView.layoutParams.width = DisplayUtil.dpToPx(it.width.toFloat(), getActivity())
            mraidView.layoutParams.height = DisplayUtil.dpToPx(it.height.toFloat(), getActivity())
        }

        mraidView.setUserAgentFormatter(ShareHelper::getUserAgent)

        // Of the native features, only phone dialing and SMS are advertised to the ad.
        mraidView.supportedFeatures = arrayOf(TEL, SMS).asList()

        mraidView.mraidNativeFeatureOpenBrowser = {
            reportClick()
            FLAdManager.handleAdClick(getActivity(), null, contentItem.flintAd, it)
        }

        mraidView.mraidNativeFeatureCallTel = {
            reportClick()
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse(it))
            getActivity().startActivity(intent)
        }

        mraidView.mraidNativeFeatureSendSms = {
            reportClick()
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(it))
            getActivity().startActivity(intent)
        }

        // The video URL is wrapped in a throwaway FeedItem whose id and source are both that URL,
        // so the regular item navigation can open it.
        mraidView.mraidNativeFeaturePlayVideo = {
            reportClick()
            val item = FeedItem().apply {
                id = it
                sourceURL = it
                type = "video"
                dateCreated = System.currentTimeMillis()
            }
            NavigationHelper.openItem(getActivity(), item, "layout")
        }

        // One instance is added on expand and removed on close, so the removal matches the
        // listener that was added; a back press closes the expanded ad and consumes the event.
        val backPressListener = object : FlipboardActivity.BackPressListener {
            override fun handleBackPress(): Boolean {
                mraidView.close()
                return true
            }

        }

        // Session creation is handed to runWhenReady, so adTracker may still be null when
        // onMraidViewLoaded runs.
        mraidView.mraidViewLoaded = {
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
            FLAdManager.logAdMetric(contentItem.metricValues?.tap_to_expand, contentItem.flintAd,
                    true, true)

            getActivity().addBackPressListener(backPressListener)
        }

        mraidView.mraidViewClosed = {
            FLAdManager.logAdMetric(contentItem.metricValues?.collapse, contentItem.flintAd,
                    true, true)

            getActivity().removeBackPressListener(backPressListener)
        }

        // A missing script loads as an empty string, and a missing flintAd is treated as not
        // pre-embedded.
        mraidView.loadHtml(contentItem.script ?: "", contentItem.flintAd?.opensdk_preembedded ?: false)
        adSet = true
    }

    private fun reportClick() {
        FLAdManager.logAdClick(contentItem.clickValue, contentItem.clickTrackingUrls,
                contentItem.flintAd, true)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val availableWidth = MeasureSpec.getSize(widthMeasureSpec)
        val paidding = paddingLeft + paddingRight
        val usableWidth = availableWidth - paidding

        val originalWidth = mraidView.layoutParams.width
        val originalHeight = mraidView.layoutParams.height
        // The scale is capped at 1, so ads only shrink: with 1000 px usable and a 1200 px ad, the
        // scale is 0.833 and scaledWidth is 1000; a 300 px ad keeps a scale of 1.
        val scale = min(usableWidth.toFloat() / originalWidth, 1.0f)
        mraidView.scaleX = scale
        mraidView.scaleY = scale
        scaledWidth = (scale * originalWidth).toInt()
        scaledHeight = (scale * originalHeight).toInt()

        // When the view is bigger than the available space it gets scaled around its center, and
        // since a MRAID ad view needs to be left-aligned the amount of translation needed is half
        // the difference between scaled and unscaled view sizes.
        mraidView.translationX = (scaledWidth - originalWidth) / 2f
        // In the 1200 px example, translationX is (1000 - 1200) / 2 = -100, which moves the
        // shrunken ad back to the left edge.
        mraidView.translationY = (scaledHeight - originalHeight) / 2f

        // Regardless of its real size, the mraid ad view occupies the same amount of space as the
        // unscaled view size. This makes sure subsequent views will not be left or right adjusted.
        mraidView.measure(
            MeasureSpec.makeMeasureSpec(originalWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(originalHeight, MeasureSpec.EXACTLY)
        )

        // The height uses the scaled height, so no empty band is left below a shrunken ad.
        setMeasuredDimension(availableWidth, paddingTop + scaledHeight + paddingBottom)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        val paddingRight = paddingRight
        val availableWidth = right - left - paddingLeft - paddingRight
        // This centers the scaled width in the padded space: with 1000 px available and a 300 px
        // ad, the left edge is paddingLeft + 350; a shrunken ad fills the width, so the offset is
        // about 0.
        val viewLeft = paddingLeft + (availableWidth - scaledWidth) / 2

        mraidView.layoutVerticalTop(
            paddingTop,
            viewLeft,
            right - left - paddingRight,
            Gravity.START
        )
    }

    /**
     * Feeds the visibility to the duration tracker and returns it unchanged.
     */
    override fun test(visible: Boolean): Boolean {
        visibilityTracker.test(visible)

        return visible
    }

    /**
     * The session is started before the impression is logged, and the same tracker is passed along
     * with the impression.
     */
    override fun onStarted() {
        adTracker?.startSession()

        contentItem.flintAd?.let {
            adManager.logImpression(
                it, it.impression_tracking_urls, FLAdManager.ImpressionEvent.IMPRESSION,
                adTracker
            )
        }
    }

    /**
     * Logs the viewed metric with the active duration, then ends and drops the session; a later
     * onStarted has no session unless the loaded callback runs again.
     */
    override fun onStopped(timeActiveSinceResume: Long) {
        contentItem.adMetricValues?.viewed?.let {
            FLAdManager.logAdMetricValues(
                it,
                timeActiveSinceResume, null, null, true
            )
        }

        adTracker?.finishSession()
        adTracker = null
    }

    /**
     * adSet stays true after destroy, so setAd will not reload this view.
     */
    fun closeMraid() {
        mraidView.destroy()
    }
}
