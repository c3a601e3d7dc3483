/*
 * Shows a grouped feed item as a horizontally paged storyboard. bindItem flattens the group into
 * one StoryboardCarouselItem per page: hidden children are dropped, a multi-page child gets one
 * entry per page, and companion ads are woven in. It hands that list to a CarouselView, and
 * createView acts as the carousel's view factory. Scrolling moves a panning background, driven by
 * spanStart and spanEnd. Selecting a different child logs a swipe and display metrics.
 * test(visible) opens and closes a visible period that times the view, counts ad impressions and
 * runs an OMID session. setStoryboardListeners and setViewFlags fill lateinit fields, so they must
 * run before createView or the first real page change.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.os.SystemClock
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.ads.OmidAdSession
import flipboard.app.flipping.FlipUtil
import flipboard.gui.CarouselView
import flipboard.gui.FLTextView2
import flipboard.gui.PanningImageView
import flipboard.gui.bindView
import flipboard.gui.section.CarouselPage
import flipboard.gui.section.SectionViewAdapter
import flipboard.gui.section.SectionViewTracker
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.res.R
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Util
import flipboard.toolbox.isNotEmpty
import flipboard.toolbox.listeners.Predicate
import flipboard.toolbox.subscribeOnMain
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityBinder
import flipboard.util.SocialHelper
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicInteger
import rx.Subscription

/**
 * Acts as the carousel's adapter and page listener. It also acts as a visibility Predicate whose
 * test(visible) is fed the on-screen state.
 */
internal class StoryboardItemView (context: Context) : FrameLayout(context), ViewPager.OnPageChangeListener, CarouselView.ViewFactory<StoryboardItemView.StoryboardCarouselItem>, FeedItemView, Predicate {

    var feedItem: FeedItem? = null
    /**
     * One entry per carousel page, in page order, so carouselItems[page] matches the view at
     * carouselView.getViewAt(page).
     */
    private lateinit var carouselItems : List<StoryboardCarouselItem>
    private lateinit var section : Section
    private lateinit var storyBoardViewFlags : SectionViewAdapter.ItemViewFlags
    private lateinit var storyBoardClickListener : View.OnClickListener
    private lateinit var onHorizontalPageChange: () -> Unit

    /**
     * Non-spanning items and the first page of a spanning item carry this page index. Comparing a
     * page's pageIndex with it tells whether that page is its item's first.
     */
    private var pageCounter: Int = 0
    /**
     * Holds the previous positionOffsetPixels, not a page number, so onPageScrolled can compute
     * how far the finger moved since the last callback.
     */
    private var lastPage: Int = 0
    var sectionViewUsageTracker : SectionViewTracker? = null
    private var metricsSubscription: Subscription? = null
    private var adVerifier: OmidAdSession? = null

    /**
     * elapsedRealtime at the start of the current visible period, or -1 when not visible. Hiding
     * only logs the viewed metric when this is positive.
     */
    private var viewStartTime: Long = -1L
    /**
     * spanStart and spanEnd are the carousel indices of the first and last page of a spanning
     * child. With several spanning children, they end up describing the last one. Both stay -1
     * when no child spans pages.
     */
    private var spanStart = -1
    private var spanEnd = -1
    // Index of the carousel page currently shown, -1 until a page has been selected
    private var currentPage = -1
    
    private val carouselView by bindView<CarouselView>(R.id.carousel_view)
    private val panningBackgroundImageView by bindView<PanningImageView>(R.id.panning_background_image)

    /**
     * Counts seen-ad events for this item's flintAd during one visible period. It is reset to 0
     * each time the view becomes visible.
     */
    private var impressionCount = AtomicInteger(0)
    /**
     * Distinct items whose display metric was logged in the current visible period. Its size is
     * reported when the view hides, and it is cleared then.
     */
    private var loggedItems: MutableList<FeedItem> = ArrayList()

    init {
        LayoutInflater.from(context).inflate(R.layout.item_storyboard, this)
    }

    /**
     * The adapter and page listener are set before setItems, so the carousel can build and report
     * pages right away. buildCarouselItems also rewrites item.items, so later reads of the group
     * see the filtered children.
     */
    override fun bindItem(section: Section, item: FeedItem) {
        this.feedItem = item
        this.section = section
        carouselView.setViewAdapter(this)
        carouselView.setOnPageChangeListener(this)
        carouselItems = buildCarouselItems(item)

        carouselView.setItems(carouselItems)

        // The chevron needs at least two pages, and the first child must not set
        // storyboardArrowHintDisabled. A null customization counts as not disabled.
        if (carouselItems.size > 1 && item.items?.firstOrNull()?.customizer?.customizations?.storyboardArrowHintDisabled != true) {
            carouselView.showChevron()
        }

        carouselView.bindHeader(section, item)
        if (item.flintAd != null) {
            carouselView.clearHeaderBackground()
        }

        initVerification()
    }

    override fun getItem() : FeedItem? = feedItem

    /**
     * Picks a page view by content. A hidden item gets a flagged placeholder. A multi-page item,
     * or an image with overlay customizations, gets a CarouselItemView offset below the header.
     * Any other item uses the generic section item view, and an entry with no item becomes an ad
     * view.
     */
    override fun createView(storyBoardCarouselItem: StoryboardItemView.StoryboardCarouselItem, position: Int, recycledView: View?, parent: ViewGroup): View {
        val item = storyBoardCarouselItem.item
        val pageIndex = storyBoardCarouselItem.pageIndex
        val adData = storyBoardCarouselItem.ad
        val view:View

        if (item != null) {
            if (FlipboardManager.instance.user.isItemHidden(item)) {
                val holder = LayoutItemView(context, this, R.layout.flagged_item)
                val removedText = holder.view.findViewById<View>(R.id.removed_text) as FLTextView2
                removedText.setText(resources.getString(R.string.story_hidden_label_title))
                view = holder.view
                view.setOnClickListener(storyBoardClickListener)
            } else if (item.isMultiPage) {
                // Only the first page of a spanning item loads the background image, so it is set
                // once per item rather than once per page.
                if (pageIndex == 0) {
                    panningBackgroundImageView.setImage(item.image)
                }
                val col = CarouselItemView(context)
                // The content starts under the header and fills the rest of the parent. Example: a
                // parent 1000 px tall with a 120 px header gives offsets 120 and 880.
                col.setOffsets(carouselView.headerHeight, parent.measuredHeight - carouselView.headerHeight)
                col.setIndex(pageIndex)
                col.bindItem(section, item)
                view = col
            } else if (item.isImage && isNotEmpty(item.overlayCustomizations)) {
                val col = CarouselItemView(context)
                col.setOffsets(carouselView.headerHeight, parent.measuredHeight - carouselView.headerHeight)
                col.setIndex(pageIndex)
                col.bindItem(section, item)
                view = col
            } else {
                if (item.isVideo) {
                    storyBoardViewFlags.inverted = true
                }
                val itemView = SectionViewAdapter.createItemView(LayoutInflater.from(context),
                        parent, section, null, item, false, storyBoardViewFlags, true, false, storyBoardClickListener, {}, false,
                        sectionViewUsageTracker)
                itemView.bindItem(section, item)
                view = itemView.view
                view.setOnClickListener(storyBoardClickListener)
                // The action button at position 0 opens the flip UI. It titles it with the author
                // section link, or the topic section link when there is no author link.
                itemView.setActionClickListener(0, View.OnClickListener {
                    val sectionLink = item.authorSectionLink
                            ?: item.topicSectionLink
                    SocialHelper.showFlipUi(ActivityBinder.activityOf(this@StoryboardItemView), itemView.view,
                            section, item, "layout", sectionLink?.title)
                })
                itemView.setTopOffset(carouselView.headerHeight)
                if (item.isVideo) {
                    itemView.view.setBackgroundColor(Color.BLACK)
                }
            }
        } else {
            // Ad pages pick the best asset for this view's current width and height.
            val adView: AdItemView = inflate(context, R.layout.item_ad, null) as AdItemView
            val showAd = adData?.getBestAssetToDisplay(width, height, false)
            adView.bindAd(this.section, FLAdManager.PlacedAd(adData, showAd))
            adView.bindItem(this.section, adData?.item)

            view = adView
        }

        return view
    }

    fun setStoryboardListeners(onClickListener: View.OnClickListener,
                               onHorizontalPageChange: () -> Unit) {
        this.storyBoardClickListener = onClickListener
        this.onHorizontalPageChange = onHorizontalPageChange
    }

    fun setViewFlags(itemViewFlags: SectionViewAdapter.ItemViewFlags) {
        this.storyBoardViewFlags = itemViewFlags
    }

    /** Called after the selected page is completely changed.  */
    override fun onPageSelected(page: Int) {
        // The first selection, or one made while the carousel has no views, only records the page.
        // That way the initial position is not logged as a swipe.
        if (carouselView.getViewCount() <= 0 || currentPage < 0) {
            currentPage = page
            return
        }
        val oldView = carouselView.getViewAt(currentPage)
        val newView = carouselView.getViewAt(page)

        // Moving between pages of the same FeedItem only swaps which CarouselItemView is active.
        // No swipe is logged and the listener is not called.
        if (page == currentPage || carouselItems[currentPage].item === carouselItems[page].item) {
            if (page != currentPage) {
                if (oldView is CarouselItemView) {
                    oldView.setCarouselPageActive(false)
                }
                if (newView is CarouselItemView) {
                    newView.setCarouselPageActive(true)
                }
            }
        } else {
            if (newView is CarouselPage) {
                newView.setCarouselPageActive(true)
            }
            if (oldView is CarouselPage) {
                oldView.setCarouselPageActive(false)
            }

            // a different item has been selected, log it and notify the listener
            activatePage(page)
            val event = UsageEvent.create(
                    UsageEvent.EventAction.swipe,
                    UsageEvent.EventCategory.general)
            event.set(UsageEvent.CommonEventData.section_id, section.getRemoteId())
            event.set(UsageEvent.CommonEventData.nav_from, feedItem?.findAdditionalUsage()?.get("franchise_source"))
            event.set(UsageEvent.CommonEventData.number_items, carouselItems.size)
            event.set(UsageEvent.CommonEventData.page_num, page)
            event.submit()
            onHorizontalPageChange.invoke()
        }

        // Runs on every selection after the first, including moves within one item, so ad pages
        // log their impression whichever way they are reached.
        logImpression(page)
        currentPage = page
    }

    /** Called continuously while the selected page is being changed.  */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // position + positionOffset is the fractional page. Its pan offset times the view width
        // slides the background in or out. Inside the span the image pans by the pixel delta, or
        // animates to its end once the scroll settles at offset 0.
        val delta = positionOffsetPixels - lastPage
        val relativeOffset = getPanOffset(position + positionOffset)

        panningBackgroundImageView.cancelPan()
        panningBackgroundImageView.translationX = measuredWidth * relativeOffset

        // Example: with spanStart 2 and scrolling at page 1.25, the offset is 0.75. The background
        // then sits at 0.75 of the width, and panning only resumes inside the span.
        if (relativeOffset == 0f) {
            if (positionOffsetPixels == 0) {
                panningBackgroundImageView.animatePanToEnd()
            } else {
                panningBackgroundImageView.cancelPan()
                panningBackgroundImageView.panBy(delta)
            }
        }

        lastPage = positionOffsetPixels
    }

    override fun onPageScrollStateChanged(position: Int) {
    }

    override fun setTopOffset(pixels: Int): Boolean {
        return false // ignore
    }

    override fun setActionClickListener(position: Int, onClickListener: View.OnClickListener) {
        // ignore
    }

    override fun getView(): StoryboardItemView {
        return this
    }

    override fun isCollapsible(): Boolean {
        return false
    }

    override fun getViewType(item: StoryboardCarouselItem, carouselPageIndex: Int): Int {
        return 0
    }

    // Returns an offset of 0 between spanStart and spanEnd.
    // Below spanStart the offset increases to 1 as it approaches the page before spanStart.
    // Above spanEnd the offset decreases to -1 as it approaches the page after spanEnd.
    private fun getPanOffset(page: Float): Float {
        val panOffset: Float
        // Example: with spanStart 2 and page 1.25, clamp(0.75) gives 0.75. With spanEnd 4 and page
        // 4.5, clamp(-0.5) gives -0.5. With no span (both -1), any page at or past 0 gives -1,
        // which keeps the background a full width to the left.
        if (page < spanStart) {
            panOffset = Util.clamp(spanStart - page, 0f, 1f)
        } else if (page > spanEnd) {
            panOffset = Util.clamp(spanEnd - page, -1f, 0f)
        } else {
            panOffset = 0f
        }
        return panOffset
    }

    /**
     * Builds the page list and also mutates the model. For non-ad groups it replaces item.items
     * with the visible children, and it sets each child's parentGroup.
     */
    private fun buildCarouselItems(item: FeedItem): List<StoryboardCarouselItem> {
        val carouselItems = mutableListOf<StoryboardCarouselItem>();

        // Drop hidden items when the storyboard is not an ad
        if (item.flintAd == null) {
            val items = item.items?.filter { i -> !FlipboardManager.instance.user.isItemHidden(i) } ?: listOf()

            val tailItem = item.items?.lastOrNull()
            // When every child is hidden, the last child is kept so one page still exists. If
            // there are no children at all, a new "status" FeedItem is used.
            if (items.isEmpty()) {
                // If this story was fully hidden, we'll draw the most recent item in a flagged state as to not confuse the state.
                item.items = listOf(tailItem ?: FeedItem("status"))
            } else {
                item.items = items
            }
        }

        // draw the multi-page items
        item.items?.let { items ->
            for (feedItem in items) {
                feedItem.parentGroup = this@StoryboardItemView.feedItem
                // A child spanning three pages, reached when the list already holds one entry,
                // adds entries 1, 2 and 3 with pageIndex 0, 1 and 2. That sets spanStart 1 and
                // spanEnd 3.
                if (feedItem.multiPageSpan > 0) {
                    var pageIndex = pageCounter
                    for (i in feedItem.multiPageSpan downTo 1) {
                        if (pageIndex == pageCounter) {
                            spanStart = carouselItems.size
                        }
                        spanEnd = carouselItems.size
                        carouselItems += StoryboardCarouselItem(feedItem, pageIndex++)
                    }
                } else {
                    carouselItems += StoryboardCarouselItem(feedItem, pageCounter)
                }
            }
        }

        // Weave in companion ads; an index of -3 appends the ad after all items
        if (item.flintAd != null) {
            item.flintAd?.companion_ads?.forEach {
                // Other negative indexes are skipped. Ads are inserted in list order, so each
                // insertion shifts the positions later ones land on.
                if (it.index >= 0 || it.index == -3) {
                    val companionItem = it.companion_ad
                    if (companionItem != null) {
                        val index = if (it.index >= 0) {
                            // Inserts before the page of the child at that index in the group. If
                            // that child has no entry, the count is the whole list, so the ad is
                            // appended.
                            countItemsBefore(it.index, carouselItems)
                        } else {
                            carouselItems.size
                        }

                        carouselItems.add(index, StoryboardCarouselItem(companionItem, pageCounter))
                    }
                }
            }
        }
        return carouselItems
    }

    /**
     * Counts entries before the first one whose item equals the child at index in feedItem.items,
     * which is the item passed to bindItem.
     */
    private fun countItemsBefore(index: Int, carouselItems: MutableList<StoryboardCarouselItem>): Int {
        val carouselItem = feedItem?.items?.get(index)
        return carouselItems.takeWhile { it.item != carouselItem }.size
    }

    /**
     * Exactly one of item and ad is set. A null item is what makes createView build an ad page.
     */
    internal class StoryboardCarouselItem {
        val item: FeedItem?
        val ad: Ad?
        val pageIndex: Int

        constructor(ad: Ad, pageIndex: Int) {
            this.item = null
            this.ad = ad
            this.pageIndex = pageIndex
        }

        constructor(item: FeedItem, pageIndex: Int) {
            this.item = item
            this.ad = null
            this.pageIndex = pageIndex
        }
    }

    /**
     * Returns visible unchanged. Page handling needs a current page. Showing the view starts the
     * timer, logs the current page as displayed, reactivates it and subscribes to seen-ad events.
     * Hiding logs the viewed metric and tears that down.
     */
    override fun test(visible: Boolean): Boolean {
        if ( currentPage >= 0){
            val newView = carouselView.getViewAt(currentPage)
            if (visible){
                viewStartTime = SystemClock.elapsedRealtime()
                activatePage(currentPage)
                if (newView is CarouselItemView) {
                    panningBackgroundImageView.animatePanToEnd()
                }
                if (newView is CarouselPage) {
                    newView.setCarouselPageActive(true)
                }

                impressionCount.set(0)
                metricsSubscription = FLAdManager.seenAds.events().doOnNext(
                        { ad ->
                            if (ad === feedItem?.flintAd) {
                                impressionCount.incrementAndGet()
                            }
                        })
                        .subscribe()
            } else if (feedItem != null) {
                val display = feedItem?.metricValues?.viewed
                if (display != null && viewStartTime > 0L) {
                    // Example: shown at 10000 ms and hidden at 13500 ms gives 3500 ms. Zero
                    // impressions are passed as null instead of 0.
                    val impressions = impressionCount.get()
                    FLAdManager.logAdMetricValues(display,
                            SystemClock.elapsedRealtime() - viewStartTime,
                            loggedItems.size,
                            if (impressions == 0) null else impressions,
                            false)
                }
                viewStartTime = -1L
                if (newView is CarouselItemView) {
                    panningBackgroundImageView.cancelPan()
                }
                if (newView is CarouselPage) {
                    newView.setCarouselPageActive(false)
                }

                metricsSubscription?.unsubscribe()
                metricsSubscription = null
                loggedItems.clear()
            }
        }

        if (visible) {
            adVerifier?.startSession()
            adVerifier?.recordImpression()
        } else {
            adVerifier?.finishSession()
            // A finished OMID session is replaced by a fresh one, so the next show can start a new
            // session.
            initVerification()

        }
        return visible
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Both subscriptions are bound to this view through ActivityBinder. A page flip starting
        // stops the background pan, and any item action resets the carousel adapter.
        ActivityBinder.bindView(FlipUtil.observeFlips()
                .filter { it.message == FlipUtil.Message.FLIP_STARTED }
                .subscribeOnMain()
                .doOnNext { panningBackgroundImageView.cancelPan() }, this)
                .subscribe()

        ActivityBinder.bindView(FlipboardManager.instance.user.itemActionBus.events(), this)
                .subscribe({ itemAction -> carouselView.resetAdapter(true) })
    }

    /**
     * Only an item's first page counts as a tap and display, so paging within a spanning item logs
     * once. An album logs each of its children instead of itself.
     */
    private fun activatePage(page: Int) {
        val pageIndex = carouselItems[page].pageIndex
        val item = carouselItems[page].item

        if (item != null && pageIndex == pageCounter) {
            sectionViewUsageTracker?.logItemTapped(section, item, "story_board")

            if (item.isAlbum) {
                item.items?.forEach{
                    logDisplay(it)
                }
            } else {
                logDisplay(item)
            }
        }
    }

    /**
     * The display metric is sent on every call. The item is added to loggedItems only once, so the
     * count reported on hide is of distinct items.
     */
    private fun logDisplay(item: FeedItem){
        val display = item.metricValues?.display
        if (display != null) {
            FLAdManager.logAdMetric(display, null, false, false)
            if (!loggedItems.contains(item)) {
                loggedItems.add(item)
            }
        }
    }

    private fun logImpression( page: Int){
        val ad = carouselItems[page].ad
        // An impression is only logged for ad pages that have an impressionValue and whose
        // impressionLogged flag is not set.
        if (ad != null && ad.impressionValue != null && !ad.impressionLogged) {
            FLAdManager.logImpression(ad.impressionValue,
                    FLAdManager.ImpressionEvent.IMPRESSION,
                    ad.impression_tracking_urls,
                    false, ad)
        }
    }

    /**
     * adVerifier is replaced only when the ad has verification scripts. Otherwise it keeps its
     * previous value, which may be null.
     */
    fun initVerification() {
        val ad = feedItem?.flintAd
        val verificationScripts = ad?.vendor_verification_scripts
        if (verificationScripts != null) {
            adVerifier = OmidAdSession.createAdSession(this, context, verificationScripts)
        }
    }
}
