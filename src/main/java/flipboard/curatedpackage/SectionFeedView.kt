/*
 * Binds a section's items into a CuratedAdapter shown in a RecyclerView inside an
 * ActivePageWrapper, and keeps the list in step with the section's change events. A refresh fetch
 * clears the adapter, each update event adds one item, and the end of a fetch adds the trailing
 * rows. The host drives it through BoardHost: onBind fills the list and subscribes,
 * setLoadingState marks the page shown or hidden, and refresh drops the subscriptions and ads. Ads
 * are placed only while the page is shown, when scrolling stops. The loading flag, set by any
 * fetch, makes load-more wait for a running fetch.
 */
package flipboard.curatedpackage

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.ads.AdVisibilityFlags
import flipboard.gui.ActivePageWrapper
import flipboard.gui.board.BoardHost
import flipboard.gui.section.ActionMenus
import flipboard.gui.section.SectionItemOpener
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionViewTracker
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidItem
import flipboard.service.AdManager
import flipboard.service.ConfigAccessor
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.observeOnMain
import flipboard.util.ShareHelper
import flipboard.util.SocialHelper
import flipboard.util.bindToView
import rx.Subscription

/**
 * A section shown as a scrolling list of curated package rows (header, posts, section links,
 * statuses, group headers, ads), for the home carousel. Pulling down refreshes the section and
 * reaching the end of the list loads more.
 */
class SectionFeedView(
        private val activity: FlipboardActivity,
        private val section: Section,
        private val navFrom: String,
        showPackageActions: Boolean
) : BoardHost {

    /**
     * Taps on the rows of single items.
     */
    interface ItemActions {
        fun onItemClick(item: ValidItem<FeedItem>, view: View)
        fun onOverflowClick(item: FeedItem?, button: View, itemView: View)
        fun onClickLink(sectionLink: ValidSectionLink)
        fun onAudioClick(item: AudioItem<FeedItem>)
        fun onUrlClick(url: String?)
    }

    /**
     * Answers the taps of every row, and loads more when a row near the end is shown.
     */
    inner class ActionHandler : ItemActions, PackageAdapter.ItemActions {
        override fun onItemClick(item: ValidItem<FeedItem>, view: View) {
            // Opens the item at index 0 within this section, and each item tap adds one to the
            // tracker's tap count.
            SectionItemOpener.openItemFromFeed(item, section, 0, activity, false, view, navFrom)
            usageTracker.tapCount += 1
        }

        override fun onOverflowClick(item: FeedItem?, button: View, itemView: View) {
            if (item != null) {
                // A null item ignores the tap.
                ActionMenus.showOverflowMenu(activity, button, item, section, itemView)
            }
        }

        override fun onClickLink(sectionLink: ValidSectionLink) {
            SectionLauncher.forValidSectionLink(sectionLink).openSection(activity, navFrom)
        }

        /**
         * Group links open the same way as the links in single rows.
         */
        override fun onSectionLinkClick(sectionLink: ValidSectionLink) = onClickLink(sectionLink)

        override fun onAudioClick(item: AudioItem<FeedItem>) {
            FlipboardManager.instance.mediaPlaybackBridge.play(item, section)
        }

        override fun onUrlClick(url: String?) {
            if (url != null) {
                ShareHelper.openUrl(activity, url, section.remoteId)
            }
        }

        override fun onFlipClick() {
            // The package's flip action invites to this whole section rather than to one item.
            SocialHelper.inviteToSection(activity, section, navFrom)
        }

        override fun onShareClick() {
            SocialHelper.shareInviteLink(activity, section, navFrom)
        }

        /**
         * Called on each bind near the end of the list; only one load runs at a time, and none
         * once the section has no further page.
         */
        fun onFollowClick() {
            // loading is set here and cleared by the FetchEnded or FetchError event, so after an
            // error load-more can run again.
            if (!loading && section.pageKey != null) {
                loading = true
                FeedUpdater.loadMore(section)
            }
        }
    }

    private val wrapper = ActivePageWrapper(activity)
    val rootView: View = wrapper
    private val layoutManager = LinearLayoutManager(activity)
    /**
     * Each view has its own ad manager, which is released in refresh.
     */
    private val adManager = AdManager(false, adQueryConfig = AdVisibilityFlags())
    private val actionHandler = ActionHandler()
    /**
     * One handler serves both the item and the package callbacks; the feed config may be null.
     */
    private val adapter = CuratedAdapter(layoutManager, adManager, section, actionHandler,
            ActivityAdEventHandler(activity, adManager), feedConfigFor(section), showPackageActions)
    private val usageTracker = SectionViewTracker()
    /**
     * Filled in onBind and emptied in refresh.
     */
    private val subscriptions = mutableListOf<Subscription>()
    private var loading = false
    /**
     * Whether the page is the one shown; it gates ad placement and decides which usage event is
     * logged.
     */
    private var visible = false

    init {
        wrapper.recyclerView.layoutManager = layoutManager
        wrapper.recyclerView.adapter = adapter
        wrapper.init()
        wrapper.swipeRefreshLayout.setOnRefreshListener {
            // A pull re-fetches the section; the spinner is then turned off by the fetch's end or
            // error event.
            FeedUpdater.refreshSection(section, false)
        }
        wrapper.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Ads are placed only once scrolling settles, from the range visible at that
                    // moment.
                    placeAds()
                }
            }
        })
    }

    /**
     * Fills the list from the section and follows its updates; [state] is what [getExtras] saved.
     */
    fun onBind(state: Bundle?) {
        // The adapter starts empty so a second bind does not duplicate items; items with no valid
        // form are skipped.
        adapter.reset()
        section.items.forEach { item -> item.toValidItem()?.let { adapter.addItem(it, section) } }
        adapter.updateTrailingItems()

        subscriptions += section.changeSubject.events()
                .observeOnMain()
                .bindToView(rootView)
                .subscribe { event ->
                    when (event) {
                        is Section.SectionEvent.FetchTriggered -> {
                            // Set for refreshes and load-more alike, so onFollowClick starts
                            // nothing while any fetch runs.
                            loading = true
                            if (!event.isLoadMore) {
                                // Only a refresh shows the pull spinner; load-more leaves it as it
                                // is.
                                wrapper.swipeRefreshLayout.isRefreshing = true
                            }
                        }
                        is Section.SectionEvent.FetchStarted -> {
                            // A refresh starts over; load-more appends to what is there
                            if (!event.isLoadMore) adapter.reset()
                        }
                        is Section.SectionEvent.UpdateEvent -> {
                            // Items are appended in the order their events arrive, and invalid
                            // ones are dropped.
                            event.item.toValidItem()?.let { adapter.addItem(it, section) }
                        }
                        is Section.SectionEvent.FetchEnded, is Section.SectionEvent.FetchError -> {
                            loading = false
                            wrapper.swipeRefreshLayout.isRefreshing = false
                            // Trailing rows are updated only after a fetch ends, not after an
                            // error.
                            if (event is Section.SectionEvent.FetchEnded) adapter.updateTrailingItems()
                        }
                    }
                }

        // An empty section is fetched at once; its items arrive through the subscription above,
        // which is why that subscription is made first.
        if (section.items.isEmpty()) {
            FeedUpdater.refreshSection(section, false)
        }
        // A saved position restores the scroll; a null state leaves the list at the top.
        state?.getInt(KEY_POSITION, 0)?.let { layoutManager.scrollToPosition(it) }
    }

    private fun placeAds() {
        val first = layoutManager.findFirstVisibleItemPosition()
        val last = layoutManager.findLastVisibleItemPosition()
        // The positions are -1 when nothing is laid out, so a hidden page or an empty list places
        // no ads.
        if (!visible || first < 0 || last < 0) return
        // Each placed ad is handed to the adapter together with the first and last visible
        // positions.
        adManager.placeAds(activity, section, section.remoteId, 0, 1, last, false, wrapper.floatingViewCoordinator) {
            adapter.placeAd(it, first, last)
        }
    }

    override fun setLoadingState(refresh: Boolean, clear: Boolean) {
        // refresh: whether the page is now the one shown; clear: whether usage goes unlogged
        if (visible != refresh) {
            visible = refresh
            wrapper.test(refresh)
            if (!clear) {
                // Becoming shown logs an enter and becoming hidden logs a view.
                if (refresh) usageTracker.logEnter(section, navFrom) else usageTracker.logView(section, navFrom)
            }
            // A page that has just been shown places ads at once instead of waiting for a scroll
            // to stop.
            if (refresh) placeAds()
        }
    }

    override fun getExtras(): Bundle? = Bundle().apply {
        // The -1 returned when nothing is laid out becomes 0, so a restore scrolls to the top.
        putInt(KEY_POSITION, layoutManager.findFirstVisibleItemPosition().coerceAtLeast(0))
    }

    /**
     * Tears the page down: its subscriptions and the ads it holds.
     */
    override fun refresh() {
        subscriptions.forEach { it.unsubscribe() }
        subscriptions.clear()
        adManager.release()
        // A page that is still shown when torn down logs its view here, since setLoadingState will
        // not run for it.
        if (visible) {
            visible = false
            usageTracker.logView(section, navFrom)
        }
    }

    override fun onBoardShown() {
        wrapper.recyclerView.smoothScrollToPosition(0)
    }

    /**
     * True when the first visible row is the first one, or when nothing is laid out (-1).
     */
    override fun isEmpty2(): Boolean = layoutManager.findFirstVisibleItemPosition() <= 0

    /**
     * Rows that are not ValidItemPackageItem, or whose legacy item is not a FeedItem, are left
     * out.
     */
    override fun getFeedItems(): List<FeedItem>? = adapter.visibleItems
            .mapNotNull { (it as? ValidItemPackageItem<*>)?.item?.legacyItem as? FeedItem }

    companion object {
        private const val KEY_POSITION = "section_feed_position"

        /**
         * The feed config the app settings give for this section, if any.
         */
        private fun feedConfigFor(section: Section) =
                ConfigAccessor.getConfig().nGLFeedConfigs?.firstOrNull { section.remoteId in it.remoteIds }
    }
}
