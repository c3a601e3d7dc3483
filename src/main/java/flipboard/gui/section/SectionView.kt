/*
 * Hosts one section's feed inside a FlipView and links paging, usage logging, menu actions and
 * item clicks to a SectionPaginator and a SectionViewAdapter. The constructor builds the view tree
 * and its page listeners. attachAdapter must run next: it creates the adapter, restores saved
 * state, adds the over-flip pages and opens the event subscriptions. setLoadingState then switches
 * usage tracking as the host shows or hides the view. The usageStarted, loadRequested and
 * currentNavFrom fields make each logged enter pair with one logged view. refresh undoes the
 * listeners and subscriptions that attachAdapter added.
 */
package flipboard.gui.section

import android.content.Intent
import android.database.DataSetObserver
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import com.jakewharton.rxbinding.view.RxView
import com.trello.rxlifecycle.android.ActivityEvent
import flipboard.activities.FlipboardActivity
import flipboard.activities.SettingsDensityActivity
import flipboard.flip.FlipView
import flipboard.flip.ViewTreeHelper
import flipboard.gui.board.BoardActions2
import flipboard.gui.board.BoardHost
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.showMembersSheet
import flipboard.gui.community.CommunityJoinPrompts
import flipboard.io.FavoritesRepository
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.resources.Resources2
import flipboard.service.ActivityFetcher
import flipboard.service.AlertDialogs
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionSync
import flipboard.service.User
import flipboard.service.FeedUpdater.loadMore
import flipboard.service.FeedUpdater.refreshSection
import flipboard.toolbox.AppStateHelper
import flipboard.toolbox.getColor
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageEvents
import flipboard.util.ActivityBinder
import flipboard.util.CrashReporter
import flipboard.util.NavigationHelper
import flipboard.util.SocialHelper
import flipboard.util.showSnackbar
import java.util.concurrent.atomic.AtomicBoolean
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

/**
 * The constructor throws IllegalStateException if getActivity returns null, so the activity must
 * exist when this is built. The standalone parameter is accepted but not stored.
 */
class SectionView(private val originalNavFrom: String,
                  private val showTitle: Boolean,
                  private val section: Section,
                  private val showNav: Boolean,
                  private val pullToRefresh: Boolean,
                  private val showMenu: Boolean,
                  standalone: Boolean,
                  private val trackViews: Boolean=false,
                  private var visible: Boolean,
                  private val getActivity: () -> FlipboardActivity?) : Toolbar.OnMenuItemClickListener, View.OnClickListener, BoardHost {

    /**
     * Stays null until attachAdapter finds an activity; the members that read it fall back to
     * doing nothing or returning null.
     */
    private var pagerAdapter: SectionViewAdapter? = null
    /**
     * True between startUsage and stopUsage; the app foreground/background handling acts only
     * while it is set.
     */
    private var usageStarted = false
    private val subscriptions = mutableListOf<Subscription>()
    /**
     * Alternates between an enter log and a view log: requestLoad flips it false to true and logs
     * an enter, requestLoadFrom flips it true to false and logs a view, so a repeated call in the
     * same state logs nothing.
     */
    private val loadRequested = AtomicBoolean(false)

    private val usageTracker = SectionViewTracker()
    private val adTracker = SimilarArticlesController()
    /**
     * Source reported with the next enter and view logs; requestLoadFrom replaces it once a view
     * has been logged.
     */
    private var currentNavFrom = originalNavFrom
    /**
     * Its callback pushes the paginator's groups into the adapter, and does nothing while the
     * adapter is still null.
     */
    private val presenter = SectionPaginator(section, { pagerAdapter?.groups = it }, originalNavFrom)
    private val scrubber: SectionScrubber?
    val rootView: View
    val pager: FlipView

    /**
     * Kept as a field so that refresh can remove the same listener instance that the constructor
     * added.
     */
    private val stateListener: (FlipView.FlipState) -> Unit = this::onFlipStateChanged

    /**
     * Only the IDLE state counts as a landing, so pages passed during a flip are not reported to
     * the paginator.
     */
    private fun onFlipStateChanged(state: FlipView.FlipState) {
        if(state == FlipView.FlipState.IDLE){
            presenter.onPageLanded(pager.getCurrentPageIndex())
        }
    }

    init {
        val activity = getActivity() ?: throw IllegalStateException("Activity must not be null when creating SectionViewPresenter")

        val flipView: FlipView
        // The stable performance test build inflates a layout with a scrubber. Any other build
        // uses a bare FlipView as the root and leaves the scrubber null.
        if (FlipboardManager.instance.isStablePerfTestBuild) {
            val layout = View.inflate(activity, Resources2.Layout.section_with_scrubber, null)
            rootView = layout
            flipView = layout.findViewById(Resources2.Id.section_view_flipview) as FlipView
            scrubber = layout.findViewById(Resources2.Id.section_view_scrubber) as SectionScrubber
            // Keeps the scrubber and the pager in step both ways: a page change moves the
            // scrubber, and a scrub position flips the pager without animation.
            flipView.addPageSelectedListener { currentPage, hasLeft ->
                scrubber?.setPosition(currentPage)
            }
            scrubber.setScrubberListener(object : SectionScrubber.ScrubberListener {
                override fun onScrubStopped() {
                }

                override fun onScrubPositionChanged(position: Int) {
                    flipView.flipToPage(position, false)
                }

            })

            scrubber.setLeftLabelClick(View.OnClickListener { flipView.flipToPage(0, true) })
            // Flips to the last page, index count minus one. Before an adapter is attached this
            // does nothing.
            scrubber.setRightLabelClick(View.OnClickListener { pagerAdapter?.let { flipView.flipToPage(it.getCount() - 1, true) } })
        } else {
            rootView = FlipView(activity)
            scrubber = null
            flipView = rootView as FlipView
        }
        // Only for tracked favorites sections: the first click on the pager while the favorite
        // cover is first stops the startup trace, and take(1) ends the stream after that one
        // click.
        if (trackViews && section.isFavorites()) {
            //track favorite cover first launch
            RxView.clicks(flipView).filter { presenter.isFavoriteCoverFirst() }.subscribeOn(AndroidSchedulers.mainThread()).take(1)
                    .doOnEach {
                        HomeCarouselActivity.stopTrace { trace ->
                            trace.putAttribute("content_source", presenter.getNavigationSource())
                            trace.putAttribute("ui_type", "Bottom Nav")
                            trace.putAttribute("favorite_count", FavoritesRepository.favoriteCount.toString())
                        }
                    }.subscribe()
        }
        // Keeps two pages on each side of the current one built off screen.
        flipView.offscreenPageLimit = 2
        pager = flipView

        pager.addFlipStateListener(stateListener)
        // Each page selection updates the paginator, counts a flip and prefetches around the page.
        // When landing on page 1 in a section whose items include a section cover, it shows the
        // group magazine prompt.
        pager.addPageSelectedListener { page, hasLeft ->
            presenter.setCurrentPage(page)
            usageTracker.flipCount += 1
            ActivityFetcher.prefetchAround(page, presenter.getGroups())
            if(page == 1){
                if(section.getItems().any { it.isSectionCover }){
                    showGroupMagazinePrompt(ActivityBinder.findActivity(flipView), section)
                }
            }

        }


    }


    /**
     * Sends the pager's size to the paginator after every global layout. It is a field so refresh
     * can unregister it.
     */
    private val layoutListener: ViewTreeObserver.OnGlobalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        presenter.setViewportSize(pager.width, pager.height)
    }

    /**
     * Enabling and usage switch only when visibility actually changes; with suppressUsage the
     * views still toggle but usage logging is left alone. The end-of-feed flag is assigned on
     * every call, even when visibility is unchanged.
     */
    override fun setLoadingState(isVisible: Boolean, suppressUsage: Boolean) {
        if (visible != isVisible) {
            visible = isVisible
            ViewTreeHelper.setEnabledRecursively(rootView, isVisible)
            if (!suppressUsage) {
                if (isVisible) startUsage() else stopUsage()
            }
        }
        usageTracker.hasReachedEndOfFeed = isVisible
    }

    /**
     * Does nothing when no activity is available. The paginator state is restored before the
     * adapter is set on the pager, and the saved page index is applied only after that. For
     * example, a saved index of 5 with an adapter count of 3 is reported and the pager stays on
     * its default page.
     */
    fun attachAdapter(bundle: Bundle?) {
        val titleListener = View.OnClickListener { openSectionSwitcher() }
        val activity = getActivity()
        if (activity != null) {
            val adapter = SectionViewAdapter(activity,
                    section, this,
                    this,
                    titleListener,
                    { usageTracker.flipCount += 1 },
                    currentNavFrom,
                    showTitle, showNav, showMenu, usageTracker,
                    trackViews, { presenter.addItemViewHolder(it) })
            pagerAdapter = adapter
            // Adds a breadcrumb only when a saved paginator bundle exists, which pairs with the
            // save breadcrumb in getExtras.
            presenter.restoreState(bundle?.getBundle("paginator").also{
                if(it != null){
                    FlipboardManager.instance.crashInfo.breadcrumbs.add("restore_state_for_${section.remoteId}")
                }
            })
            pager.setAdapter(adapter)
            if (bundle != null) {
                val position = bundle.getInt("section_page_index")
                if (adapter.getCount() > position && position >= 0) {
                    pager.setCurrentPageIndex(position)
                } else {
                    CrashReporter.reportException(IllegalStateException("Restored page index doesn't exist"), "Index was " + position + ", but adapter size was " + adapter.getCount())
                }
            }
            // Over-flipping before the first page shows the refresh page. Dragging past 0.9 marks
            // it as ready, and releasing past 0.9 refreshes the section.
            if (pullToRefresh) {
                val refreshPage = LayoutInflater.from(activity).inflate(Resources2.Layout.pull_to_refresh, pager, false) as PullToRefreshPage
                pager.setOverFlipStart(refreshPage, object : FlipView.OverFlipListener {
                    override fun onOverFlipDrag(amount: Float) {
                        refreshPage.setWillRefresh(amount > 0.9f)
                    }

                    override fun onOverFlipRelease(amount: Float) {
                        if (amount > 0.9f) refreshSection(section, false)
                    }

                })
            }
            // When the configured load-more style is "disabled", the end of the feed gets an
            // over-flip page: releasing past 0.9 loads more and, if the paginator already has a
            // next page, flips to it. Any other style gets a plain grey end view with no listener.
            if (FlipboardManager.instance.configService.loadMoreStyle == "disabled") {
                val loadMorePage = LayoutInflater.from(activity).inflate(Resources2.Layout.pull_to_load_more, pager, false) as PullToRefreshPage
                loadMorePage.stateNotOverFlipTextId = Resources2.StringRes.flip_up_to_load_more
                loadMorePage.stateOverFlipTextId = Resources2.StringRes.release_to_load_more
                pager.setOverFlipEnd(loadMorePage, object : FlipView.OverFlipListener {
                    override fun onOverFlipRelease(amount: Float) {
                        if (amount > 0.9f) {
                            loadMore(section)
                            if(presenter.hasNextPage()) {
                                pager.flipToPage(pager.getCurrentPageIndex() + 1, true)
                            }
                        }
                    }

                    override fun onOverFlipDrag(amount: Float) {
                        loadMorePage.setWillRefresh(amount > 0.9f)
                    }

                })
            } else {
                val endView = View(activity)
                endView.setBackgroundColor(getColor(activity, Resources2.ColorRes.header_grey))
                pager.setOverFlipEnd(endView, null)
            }

            // Sets the scrubber's page count now and again on every adapter change, so it follows
            // the pages loaded later.
            scrubber?.setNumberOfPages(adapter.getCount())

            adapter.registerDataSetObserver(object : DataSetObserver() {
                override fun onChanged() {
                    scrubber?.setNumberOfPages(adapter.getCount())
                }
            })


            pager.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener)

            // Section changes are taken on the main thread and bound to the activity; only invites
            // are acted on.
            val sectionBus = section.sectionChangedObservable.observeOn(AndroidSchedulers.mainThread())
            subscriptions.add(ActivityBinder.bindToActivity(sectionBus, activity).subscribe { sectionChange ->
                when (sectionChange) {
                    is Section.SectionChange.Invite ->{
                        handleInvite(activity, section, sectionChange.invite)
                    }
                    else -> {}
                }
            })
            // Going to the background logs a view with "background" as the next source, and
            // returning to the foreground logs an enter with that source. Both happen only while
            // usage is started.
            subscriptions.add(AppStateHelper.events.observeOnMain().doOnNext {
                event ->
                if (usageStarted) {
                    if (event is AppStateHelper.AppStateEvent.Foreground) {
                        requestLoad()
                    } else if (event is AppStateHelper.AppStateEvent.Background) {
                        requestLoadFrom("background")
                    }
                }
            }.subscribe())
            // A view that is visible at attach time starts usage here; otherwise it waits for
            // setLoadingState.
            if (visible) {
                startUsage()
                ViewTreeHelper.setEnabledRecursively(rootView, visible)
            }
            // Pauses and resumes the usage tracker with the activity's lifecycle.
            subscriptions.add(activity.lifecycle()
                    .doOnNext { event ->
                        when (event) {
                            ActivityEvent.PAUSE -> usageTracker.pause()
                            ActivityEvent.RESUME -> usageTracker.resume()
                            else -> {
                            }
                        }
                    }
                    .subscribe())
            // Adds the time of sub-activity events for this section, matched by remote id, to the
            // tracker.
            subscriptions.add(SectionViewTracker.events.events()
                    .filter { event ->
                        event.sectionId == section.remoteId
                    }
                    .doOnNext { event ->
                        usageTracker.subActivitiesTime += event.timestamp
                    }.subscribe())

            // When a group section is removed from the user, its item is dropped from the
            // paginator by remote id.
            subscriptions.add(FlipboardManager.instance.user.messageBus.events()
                    .doOnNext { message ->
                        if (message.message == User.Message.SECTION_REMOVED) {
                            if (message.section.isGroup()) {
                                message.section.remoteId?.let {
                                    presenter.removeItemById(it)
                                }
                            }
                        }
                    }.subscribe())

            // Shows the up-to-date snackbar only for the NoNewItems event of this section; the
            // stream is bound to the root view.
            subscriptions.add(ActivityBinder.bindToView(Section.sectionEventsBus.events(), rootView)
                    .filter { it is Section.GlobalEvent.NoNewItems }
                    .doOnNext {
                        if (section == it.section) {
                            showSnackbar(rootView, activity, Resources2.StringRes.your_feed_is_up_to_date, -1)
                        }
                    }.subscribe())

        }
    }

    /**
     * Returns early for sections that hide the switcher. Community groups get the members sheet
     * instead of the section switcher.
     */
    private fun openSectionSwitcher() {
        if (section.hideSectionSwitcher()) return
        val activity = getActivity()
        if (activity != null) {
            if (section.isCommunityGroup()) {
                showMembersSheet(activity, section, "fast_section_switcher")
            } else {
                val sectionSwitcher = SectionSwitcher(activity, section)
                sectionSwitcher.show()
            }
        }
    }

    /**
     * Returns without acting while edition mode is enabled, or when the tag is missing, is a
     * section cover, or cannot become a valid item. After the item opens, it may insert similar
     * articles, counts a tap and logs an ad click if the item's parent group carries a flint ad.
     */
    override fun onClick(view: View) {
        if (FlipboardManager.instance.enableEdition() ) return
        val item = view.tag as FeedItem?
        if (item == null || item.isSectionCover) {
            log.warn("View had a null tag or item is section cover, can't handle click")
            return
        }

        val activity = getActivity()
        if (activity == null) {
            return
        }
        val validItem = item.toValidItem() ?: return
        SectionItemOpener.openItemFromFeed(validItem, section, 0, activity, false, view, "layout")
        adTracker.insertSimilarArticle(item, presenter)
        usageTracker.tapCount += 1
        val group = item.parentGroup
        if (group != null) {
            val flintAd = group.flintAd
            if (flintAd != null) {
                FLAdManager.logAdClick(flintAd)
            }
        }
    }

    /**
     * Marks the paginator as entered and logs an enter unless one is already pending.
     */
    private fun startUsage() {
        UsageEvents.setNglEnabled(false)
        usageStarted = true
        presenter.setEntered(true)
        requestLoad()
    }

    /**
     * compareAndSet keeps the enter log to once per pending view, even if both visibility and
     * foreground events arrive.
     */
    private fun requestLoad() {
        if (loadRequested.compareAndSet(false, true)) {
            usageTracker.logEnter(section, currentNavFrom)
        }

    }

    /**
     * Logs the pending view and resets the next source to the original navigation source.
     */
    private fun stopUsage() {
        presenter.setEntered(false)
        usageStarted = false
        requestLoadFrom(originalNavFrom)
    }

    /**
     * Example: an enter logged with "home" followed by a move to the background logs a view with
     * "home", then sets the source to "background" for the next enter. When nothing is pending,
     * the source is left as it is.
     */
    private fun requestLoadFrom(navFrom: String) {
        if (loadRequested.compareAndSet(true, false)) {
            usageTracker.logView(section, currentNavFrom)
            currentNavFrom = navFrom
        }
    }

    /**
     * Returns false only for unknown ids. For a known id it returns true even when no activity is
     * available, because control falls through to the final return.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        if (item.itemId == Resources2.Id.section_to_top) {
            pager.flipToPage(0, true)
            return true
        } else if (item.itemId == Resources2.Id.section_flip_into) {
            val activity = getActivity()
            if (activity != null) {
                SocialHelper.inviteToSection(activity, section, "layout")
                return true
            }
        } else if (item.itemId == Resources2.Id.menu_flip_compose) {
            // The tap event is submitted before the activity check, so it is logged even when no
            // composer opens.
            UsageEvents.createMagazineTapEvent(section.feedType, "flip_compose").submit()
            val activity = getActivity()
            if (activity != null) {
                // In community groups, posting is gated in order: non-members get the join prompt,
                // private profiles the make-public alert, and an unconfirmed flipboard email the
                // confirmation alert. Without a flipboard account the composer opens anyway.
                if (section.isCommunityGroup()) {
                    val user = FlipboardManager.instance.user
                    val flipboardAccount = user.getAccountForService("flipboard")
                    val flipboard = flipboardAccount?.getUserService()
                    if (!section.meta.isMember()) {
                        CommunityJoinPrompts.showJoinPrompt(activity, section, "flip_compose")
                        return true
                    } else if (user.privateProfile) {
                        AlertDialogs.showMakeProfilePublicAlert(activity, "post")
                        return true
                    } else if (flipboard != null) {
                        val confirmed = flipboard.confirmedEmail
                        if (!confirmed) {
                            AlertDialogs.showEmailConfirmationAlert(
                                    activity,
                                    section.remoteId,
                                    section.getDisplayTitle(),
                                    flipboard.email,
                                    "post",
                                    "flip_compose"
                            )
                            return true
                        }
                    }
                }
                NavigationHelper.openComposer(activity, section.meta
                                .getProfileSectionLink(), section.remoteId)
                return true
            }
        } else if (item.itemId == Resources2.Id.section_open_search) {
            val activity = getActivity()
            if (activity != null) {
                flipboard.home.SearchFragment().showInActivity(activity, "search")
                return true
            }
        } else if (item.itemId == Resources2.Id.section_edit_magazine) {
            val activity = getActivity()
            if (activity != null) {
                BoardActions2.showSectionActionSheet(activity, section, UsageEvent.MethodEventData.overflow_menu, "layout")
                return true
            }
        } else if (item.itemId == Resources2.Id.section_sync_offline) {
            val activity = getActivity()
            if (activity != null) {
                val singleList = listOf(section)
                SectionSync(activity, singleList).start()
                val event = UsageEvents.createSectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.tap_fetch_for_offline, section)
                event.submit()
                return true
            }
        } else if(item.itemId == Resources2.Id.section_remove_self_as_contributor){
            val activity = getActivity()
            if (activity != null) {
                removeSelfFromContributors(activity, section)
            }
        }
        else if (item.itemId == Resources2.Id.section_block_user_toggle) {
            val activity = getActivity()
            if (activity != null) {
                SocialHelper.blockSection(section, activity)
                return true
            }
        } else if (item.itemId == Resources2.Id.section_report_user) {
            val activity = getActivity()
            if (activity != null) {
                section.getUserId()?.let { user -> SocialHelper.ReportActions.confirmReportUser(activity, user, section.meta.getAuthorUsername(), section) }
            }
        } else if (item.itemId == Resources2.Id.section_mute_user) {
            val activity = getActivity()
            if (activity != null) {
                val link = section.meta.getProfileSectionLink()
                if (link != null) {
                    SocialHelper.muteProfile(activity, link)
                }
            }
        } else if (item.itemId == Resources2.Id.section_share_section) {
            val activity = getActivity()
            if (activity != null) {
                SocialHelper.shareInviteLink(activity, section, "layout")
            }
        } else if (item.itemId == Resources2.Id.section_item_prominence_override) {
            val activity = getActivity()
            if (activity != null) {
                val intent = Intent(activity, SettingsDensityActivity::class.java)
                intent.putExtra("extra_section_id", section.remoteId)
                activity.startActivity(intent)
                return true
            }
        } else {
            return false
        }
        return true
    }

    /**
     * Returns null unless the paginator is entered. The keys used here are the ones attachAdapter
     * reads back when it restores state.
     */
    override fun getExtras(): Bundle? {
        FlipboardManager.instance.crashInfo.breadcrumbs.add("save_state_for_${section.remoteId}")
        var state : Bundle? = null
        if(presenter.isEntered()) {
            state = Bundle()
            state.putBundle("paginator", presenter.saveState())
            state.putInt("section_page_index", pager.getCurrentPageIndex())
        }
        return state
    }

    /**
     * Reverses attachAdapter: destroys the paginator, removes the layout and flip-state listeners,
     * unsubscribes and clears the listed subscriptions, and logs the pending view if usage was
     * running.
     */
    override fun refresh() {
        presenter.destroy()
        pager.getViewTreeObserver()?.removeOnGlobalLayoutListener(layoutListener)
        pager.removeFlipStateListener(stateListener)
        for (subscription in subscriptions) {
            subscription.unsubscribe()
        }
        subscriptions.clear()
        if (usageStarted) stopUsage()
    }

    /**
     * Returns to the first page with animation each time the board is shown.
     */
    override fun onBoardShown() {
        pager.flipToPage(0, true)
    }

    /**
     * True when the current page index is 0 or below.
     */
    override fun isEmpty2(): Boolean {
        return pager.getCurrentPageIndex() <= 0
    }
        /**
         * Returns the items of the group on the current page, or null when there is no adapter or
         * the index has no group.
         */
        override fun getFeedItems(): List<FeedItem>? {
        val adapter = pagerAdapter
        if (adapter != null) {
            return adapter.groups.getOrNull(pager.getCurrentPageIndex())?.items
        }
        return null
    }

    fun onResume() {
    }




}
