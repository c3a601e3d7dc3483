/*
 * Hosts a PublisherAdView in a margin-aware card and reports how it is viewed. publisherAdView is
 * lateinit and has to be assigned before bindItem, measuring, layout or test run. bindItem adds it
 * once with vertical margins. onMeasure sizes it to the ad size, or for full bleed to all offered
 * space, pushing that size back as the ad size, and onLayout centers it. test receives visibility,
 * feeds the ToggleDurationTracker and pauses or resumes the ad. The listener callbacks onStarted
 * and onStopped log the impression, count seen events for this ad and log the viewed metrics.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.doubleclick.PublisherAdView
import flipboard.gui.MarginViewGroup
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.resources.R
import flipboard.service.FLAdManager
import flipboard.service.Section
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.listeners.Predicate
import flipboard.util.ToggleDurationTracker
import java.util.concurrent.atomic.AtomicInteger

class PublisherAdCardView(context: Context) : MarginViewGroup(context), FeedItemView, Predicate, ToggleDurationTracker.Listener {

    lateinit var publisherAdView: PublisherAdView
    private lateinit var feedItem: FeedItem
    private var subscription: rx.Subscription? = null

    private var bound: Boolean = false
    var fullBleed: Boolean = false
    var fromBriefing: Boolean = false

    /**
     * Last size given to the ad view; setAdSizes runs only when it changes.
     */
    private var measuredWidth = 0
    private var measuredHeight = 0

    private val visibilityHelper = ToggleDurationTracker(this)
    private var viewedCount = AtomicInteger(0)

    override fun bindItem(section: Section?, contextItem: FeedItem?) {
        // Only the first non-null item is bound, so later calls keep the first item and do not add
        // the ad view again.
        if (bound) {
            return
        }
        if (contextItem == null) {
            return
        }

        this.feedItem = contextItem
        this.fullBleed = contextItem.isMraidAdxFullBleed

        val verticalMargin = resources.getDimensionPixelSize(R.dimen.spacing_10)
        val adSize = publisherAdView.adSize
        val adViewHeight = DisplayUtil.dpToPx(adSize.height.toFloat(), context)
        val publisherAdViewLayoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, adViewHeight)
        publisherAdViewLayoutParams.setMargins(publisherAdViewLayoutParams.leftMargin, verticalMargin, publisherAdViewLayoutParams.rightMargin, verticalMargin)
        publisherAdView.layoutParams = publisherAdViewLayoutParams
        addView(publisherAdView)
        bound = true
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = paddingLeft
        val top = paddingTop
        val right = r - l - paddingRight
        val bottom = b - t - paddingBottom
        val contentWidth = right - left
        val contentHeight = bottom - top
        val adSize = publisherAdView.adSize
        val viewWidth = DisplayUtil.dpToPx(adSize.width.toFloat(), context)
        val h = MarginViewGroup.getHeightWithMargins(publisherAdView)
        // Example: content 1080 px wide and an ad 320 dp wide at density 3 (960 px) give an offset
        // of 60 px.
        val xCenterOffset = (contentWidth - viewWidth) / 2
        val yCenterOffset = top + (contentHeight - h) / 2
        val startPos = yCenterOffset
        val endPos = right
        MarginViewGroup.layoutVerticalTop(publisherAdView, startPos, xCenterOffset, endPos, Gravity.START)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = if (this.fullBleed)
            View.MeasureSpec.getSize(widthMeasureSpec)
        else
            DisplayUtil.dpToPx(publisherAdView.adSize.width.toFloat(), context)

        val height = if (this.fullBleed)
            View.MeasureSpec.getSize(heightMeasureSpec)
        else
            DisplayUtil.dpToPx(publisherAdView.adSize.height.toFloat(), context)


        // Example for full bleed: 1080 by 600 px at density 3 become AdSize(360, 200) in dp.
        if (width != this.measuredWidth || height != this.measuredHeight) {
            this.measuredWidth = width
            this.measuredHeight = height
            if (this.fullBleed) {
                this.publisherAdView.setAdSizes(AdSize(DisplayUtil.pxToDp(this.measuredWidth, context),
                        DisplayUtil.pxToDp(this.measuredHeight, context)))
            }
        }

        this.publisherAdView.measure(
                View.MeasureSpec.makeMeasureSpec(this.measuredWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(this.measuredHeight, View.MeasureSpec.EXACTLY))

        // Width always follows the spec. With an unspecified height, the card wraps the ad view
        // plus its margins and the padding.
        this.setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec),
                if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED)
                    this.paddingTop + MarginViewGroup.getHeightWithMargins(publisherAdView) + this.paddingBottom
                else View.MeasureSpec.getSize(heightMeasureSpec))
    }

    override fun getItem(): FeedItem? {
        return feedItem
    }

    override fun setActionClickListener(id: Int, listener: View.OnClickListener?) {

    }

    override fun setTopOffset(offset: Int): Boolean {
        return false
    }

    override fun isCollapsible(): Boolean {
        return fullBleed
    }

    override fun getView(): PublisherAdCardView {
        return this
    }

    override fun test(t: Boolean): Boolean {
        visibilityHelper.test(t)
        if (t) {
            this.publisherAdView.resume()
        } else {
            this.publisherAdView.pause()
        }
        return t
    }

    override fun onStarted() {
        this.feedItem.flintAd?.let {
            FLAdManager.logImpression(it.impressionValue,
                    FLAdManager.ImpressionEvent.IMPRESSION,
                    it.impression_tracking_urls,
                    fromBriefing,
                    it)
        }
        // Reset on each start, so onStopped reports only events seen since the last onStarted.
        viewedCount.set(0)
        // Count how often this ad is reported as seen while it is visible
        subscription = FLAdManager.seenAds.events().doOnNext { ad: Ad ->
            if (ad === feedItem.flintAd) {
                // Matches by identity, so only events carrying this very Ad object count.
                viewedCount.incrementAndGet()
            }
        }.subscribe()
    }

    override fun onStopped(pageDuration: Long) {
        feedItem.adMetricValues?.viewed?.let {
            // A zero count is sent as null rather than 0. Nothing is logged when adMetricValues or
            // its viewed value is null.
            val count = viewedCount.get().takeIf { it != 0 }
            FLAdManager.logAdMetricValues(it, pageDuration, null, count, fromBriefing)
        }
        // Unsubscribing here ends the counting started in onStarted.
        subscription?.unsubscribe()
        subscription = null
    }

    /**
     * Not called from this class; the owner must call it to release the ad view.
     */
    fun destroy() {
        publisherAdView.destroy()
    }
}
