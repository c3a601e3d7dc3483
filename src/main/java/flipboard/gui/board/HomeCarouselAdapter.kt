/*
 * Feeds the home carousel ViewPager with the cover stories section at position 0, one page per
 * user section, and a board-creation page last. instantiateItem builds each page as a
 * SectionFeedView or as a SectionView pager inside a pull-to-refresh layout, chosen by a global
 * preference. It tags each root view with its BoardItem so that destroyItem and getItemPosition
 * can map a live view back to its page after setSections replaces the list. The adapter also
 * follows the pager's scrolling to drive the title strip, the scroll callback and the creator
 * page's transition. Work queued through whenReady waits for the first non-empty section list.
 */
package flipboard.gui.board

import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import flipboard.activities.FlipboardActivity
import flipboard.curatedpackage.SectionFeedView
import flipboard.gui.ToggleSwipeRefreshLayout
import flipboard.gui.bindDimen
import flipboard.gui.board.BoardItem.CreatorItem
import flipboard.gui.board.BoardItem.SectionItem
import flipboard.gui.section.SectionView
import flipboard.io.FavoritesRepository
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.TopicInfo
import flipboard.model.sectionTitleBus
import flipboard.resources.Resources2
import flipboard.service.FlipboardManager
import flipboard.service.Preferences
import flipboard.service.Section
import flipboard.toolbox.Util
import flipboard.toolbox.observeOnMain
import flipboard.util.CrashReporter
import flipboard.util.bind
import flipboard.util.bindActivity

import java.util.concurrent.TimeUnit

/**
 * onSectionOpenListener receives a section and a fraction that is 1.0 when that section's inner
 * pager rests on its first page. onScrollPositionChanged receives how far the scroll has gone past
 * the second-to-last page.
 */
internal class HomeCarouselAdapter constructor(val activity: FlipboardActivity, viewPager: ViewPager, private val slidingTitleLayout: SlidingTitleLayout, private val onScrollPositionChanged: (Float) -> Unit, private var onCreateBoardClickListener: (TopicInfo) -> Unit, val onSectionOpenListener: (Section, Float) -> Unit) : PagerAdapter(), ViewPager.OnPageChangeListener, SlidingTitleLayout.ElementProvider {
    var currentPosition: Int = 0
        private set
    /**
     * Setting a page also hands its flip pager to the activity; a non-SectionView value or null
     * clears it, because the safe cast yields null.
     */
    var selectedPage: BoardHost? = null
        set(value) {
            field = value
            activity.setFlipView((value as? SectionView)?.pager)
        }
    /**
     * Set when the creator page is instantiated and cleared in destroyItem, so onPageScrolled only
     * animates it while its view is alive.
     */
    var boardCreationPage: BoardCreator? = null
        private set

    /**
     * The page position paired with its saved state; instantiateItem uses it once, for the
     * matching position only.
     */
    private var pendingState: Pair<Int, Bundle?>? = null
    /**
     * Becomes true on the first non-empty setSections and is never reset.
     */
    private var sectionsLoaded = false

    /**
     * Read once at construction, so a change to the preference only affects adapters created
     * afterwards.
     */
    private val useScrollingCarousel: Boolean = Preferences.globalSharedPrefs.getBoolean("pref_key_scrolling_home_carousel", false)

    private var carouselPages: List<BoardItem> = emptyList()
    /**
     * Maps page positions to their live root views; it is emptied in setSections and refilled by
     * getItemPosition during notifyDataSetChanged.
     */
    private val instantiatedViews = SparseArray<View>()

    private val headerBottomMargin: Int by bindDimen(activity, Resources2.Dimen.home_carousel_header_bottom_margin)
    private val titleBarHeight: Int by bindDimen(activity, Resources2.Dimen.home_carousel_title_bar_height)

    /**
     * The creator page's position: with 3 user sections there are 5 pages, so lastIndex is 4.
     */
    val lastIndex: Int
        get() = count - 1

    fun isLastPosition(position: Int): Boolean = position == lastIndex

    init {
        slidingTitleLayout.setPager(viewPager)
        // Keeps two pages on each side of the current one instantiated.
        viewPager.offscreenPageLimit = 2
        viewPager.setOnPageChangeListener(this)

        // Ensures the adapter always has at least the cover stories and creator pages, so count is
        // 2 before any sections arrive.
        setSections(emptyList())

        // Only title events for carousel sections pass, debounced by 200 ms so that a burst of
        // renames rebuilds the title strip once, on the main thread.
        sectionTitleBus.events()
                .filter { sectionIds.contains(it.remoteid) }
                .debounce(200, TimeUnit.MILLISECONDS)
                .observeOnMain()
                .doOnNext { _ ->
                    slidingTitleLayout.setElements(this)
                }
                .bindActivity(activity)
                .subscribe()

        // take(1) ends the subscription after the single destroy event has refreshed every live
        // section page.
        activity.activityLifecycle()
                .filter(ActivityDestroyFilter.instance)
                .doOnNext { refreshPages() }
                .take(1)
                .subscribe()
    }

    /**
     * These initializers run after the init block, so the setSections call there must pass an
     * empty list: that leaves sectionIds empty anyway and never reads pendingActions before it
     * exists.
     */
    private var sectionIds: List<String?> = emptyList()
    private var pendingActions: List<() -> Unit> = emptyList()

    /**
     * Runs the call at once if sections have loaded; otherwise it is queued until the first
     * non-empty setSections.
     */
    fun whenReady(call: () -> Unit) {
        if (sectionsLoaded) {
            call()
        } else {
            pendingActions += call
        }
    }

    fun setSections(sectionList: List<Section>) {
        HomeCarouselLogs.log {
            "[setFavorites] ${sectionList.map { it.displayTitle }}"
        }

        // viewType is set to the current list size, i.e. the page's position: with two sections
        // the cover is 0, the sections are 1 and 2, and the creator is 3.
        carouselPages = buildList(sectionList.size + 3) {
            // Create and add the cover stories page
            add(SectionItem(viewType = 0, section = FlipboardManager.instance.user.coverStoriesSection))
            // User sections
            for (section in sectionList) {
                add(SectionItem(viewType = size, section = section))
            }
            // Holds only the user sections' ids, not the cover stories section's, and gates the
            // title-bus events above.
            sectionIds = sectionList.map { it.remoteId }
            // Create and add last page - board creation
            add(CreatorItem(viewType = size))
        }

        HomeCarouselLogs.log {
            "               -> $carouselPages"
        }

        // Clearing the position map before notifyDataSetChanged matters: the pager then calls
        // getItemPosition for each live view, which records the views again at their new
        // positions.
        slidingTitleLayout.setElements(this)
        instantiatedViews.clear()
        notifyDataSetChanged()

        // An empty list, as from init, neither flushes the queue nor marks the adapter loaded. The
        // queue is captured in buffer before it is reset, so the deferred runWhenReady call still
        // sees the actions.
        if (sectionList.isNotEmpty()) {
            val buffer = pendingActions
            FlipboardManager.instance.runWhenReady {
                buffer.forEach { it() }
            }
            pendingActions = emptyList()
            sectionsLoaded = true
        }
    }

    fun setPendingState(pendingState: Pair<Int, Bundle?>?) {
        this.pendingState = pendingState
    }

    override fun getCount(): Int = carouselPages.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = carouselPages[position]
        val view: View

        when (item) {
            is CreatorItem -> {
                // The creator page's content is wrapped in a FrameLayout so that the tagged root
                // can be added to and removed from the pager.
                val creationPage = BoardCreator(activity, onCreateBoardClickListener)
                view = FrameLayout(container.context).apply {
                    // Tag the view with its page so getItemPosition and destroyItem can find it
                    tag = item
                    addView(creationPage.contentView)
                }
                container.addView(view)
                boardCreationPage = creationPage
            }
            is SectionItem -> {
                // A pending state is only consumed by the page it was saved for
                val state = pendingState?.takeIf { it.first == position }?.also { pendingState = null }
                // Example: a pending state of (3, bundle) is applied only when position 3 is
                // built, then cleared.
                if (useScrollingCarousel) {
                    val sectionFeedView = SectionFeedView(activity, item.section, "home_carousel", true).also {
                        it.onBind(state?.second)
                        item.holder = it
                    }
                    // Tag the view with its page so getItemPosition and destroyItem can find it
                    sectionFeedView.rootView.tag = item
                    container.addView(sectionFeedView.rootView)
                    view = sectionFeedView.rootView
                } else {
                    // Only the page under the pager's current position is created visible.
                    val sharedScroll = currentPosition == position
                    val sectionView = SectionView("home_carousel", true, item.section, showNav = false, pullToRefresh = false, showMenu = false, standalone = true, trackViews = true, visible = sharedScroll, getActivity = { activity }).also {
                        item.holder = it
                    }
                    val layout = ToggleSwipeRefreshLayout(container.context)
                    layout.tag = item
                    layout.addView(sectionView.pager)
                    // The refresh spinner starts just below the header margin plus the title bar,
                    // and travels a further pull-to-refresh offset.
                    val pullToRefreshThresholdY = headerBottomMargin + titleBarHeight
                    layout.setProgressViewOffset(false, pullToRefreshThresholdY, pullToRefreshThresholdY + activity.resources.getDimensionPixelOffset(Resources2.Dimen.home_carousel_pull_to_refresh_offset))
                    layout.setColorSchemeResources(Resources2.ColorRes.brand_red)
                    // A pull triggers a section refresh; the section's events then switch the
                    // spinner on and off, except for load-more events.
                    layout.setOnRefreshListener(SwipeRefreshListener(item, layout))
                    bind(item.section.changeSubject.events(), layout)
                            .filter(NotLoadMoreFilter.instance)
                            .observeOnMain()
                            .subscribe(RefreshingUpdater(layout))
                    view = layout
                    container.addView(layout)
                    // Only transitions that touch inner page 0 are reported. For example, with
                    // otherPage 0 and pos 0.3 the listener gets 0.7; after snapping, pos 0.9995 is
                    // reported as 1.0.
                    sectionView.pager.addFlipProgressListener { pos, otherPage, page ->
                        // Snap values close to either end to exactly 0 or 1
                        var pos = pos
                        pos = if (pos < 0.001) 0.0f else if (pos > 0.999) 1.0f else pos
                        when {
                            page == 0 -> onSectionOpenListener(item.section, pos)
                            otherPage == 0 -> onSectionOpenListener(item.section, 1.0f - pos)
                        }
                    }
                    // Returning to page 0 reports 1.0. Going deeper selects this view, while page
                    // 0 clears the selection and, through the setter, the activity's flip view.
                    sectionView.pager.addPageSelectedListener { page, open ->
                        if (!open && page == 0) {
                            onSectionOpenListener(item.section, 1.0f)
                        }
                        selectedPage = if (page > 0) sectionView else null
                    }
                    sectionView.pager.setBlockParentTouchesAfterFirstPage(true)
                    sectionView.attachAdapter(state?.second)
                }
            }
        }

        HomeCarouselLogs.log {
            "[instantiateItem] $item : NEW (added at $position)"
        }
        // The view itself is returned as the page key, which is why isViewFromObject compares
        // identities.
        instantiatedViews.put(position, view)
        return view
    }

    /**
     * The view's tag is the BoardItem set in instantiateItem, possibly older than the item now in
     * carouselPages.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        instantiatedViews.remove(position)
        val view = obj as View
        view.clearAnimation()
        container.removeView(view)
        val board = view.getTag()

        HomeCarouselLogs.log {
            "[destroyItem] $board : DESTROYED (was at $position)"
        }

        when (board) {
            is CreatorItem -> {
                boardCreationPage = null
            }
            is SectionItem -> {
                // If the destroyed page was selected, the listener gets a final 1.0 and the
                // selection, along with the activity's flip view, is cleared before the holder is
                // dropped.
                if (selectedPage === board.holder) {
                    onSectionOpenListener(board.section, 1.0f)
                    selectedPage = null
                }

                board.holder?.refresh()
                board.holder = null
            }
        }

        // Drops views still animating out of the container.
        container.clearDisappearingChildren()
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    /**
     * The pager calls this for each live view after notifyDataSetChanged. viewType holds the
     * view's last known position. For example, if sections [A, B] become [B, A], A's view had
     * viewType 1, is found at 2, and returns 2. A section no longer in the list returns
     * POSITION_NONE so the pager destroys it.
     */
    override fun getItemPosition(obj: Any): Int {
        val board = (obj as View).tag as BoardItem
        return when (board) {
            is CreatorItem -> {
                // The creator page always moves to the last index, whatever the section count.
                val newPosition = this.lastIndex
                instantiatedViews.put(newPosition, obj)

                if (board.viewType != newPosition) {
                    HomeCarouselLogs.log {
                        "[getItemPosition] $board : ${board.viewType} -> $newPosition"
                    }
                    board.viewType = newPosition
                    newPosition
                } else {
                    HomeCarouselLogs.log {
                        "[getItemPosition] $board : UNCHANGED"
                    }
                    PagerAdapter.POSITION_UNCHANGED
                }
            }
            is SectionItem -> {
                // Reporting is off here because a section missing from the new list is an expected
                // removal.
                val newPosition = this.findSectionPosition(board.section.remoteId, reportIfNotFound = false)
                if (newPosition == PagerAdapter.POSITION_NONE) {
                    HomeCarouselLogs.log {
                        "[getItemPosition] $board : REMOVED"
                    }
                    PagerAdapter.POSITION_NONE
                } else {
                    instantiatedViews.put(newPosition, obj)

                    // setSections created new SectionItem objects, so the live holder is copied
                    // over. Without this, refreshPages and getSelectedPageAt would not reach the
                    // existing view.
                    val adapterBoard = carouselPages[newPosition] as SectionItem
                    if (adapterBoard !== board) {
                        adapterBoard.holder = board.holder
                    }

                    if (board.viewType != newPosition) {
                        HomeCarouselLogs.log {
                            "[getItemPosition] $board : ${board.viewType} -> $newPosition"
                        }
                        board.viewType = newPosition
                        newPosition
                    } else {
                        HomeCarouselLogs.log {
                            "[getItemPosition] $board : UNCHANGED"
                        }
                        PagerAdapter.POSITION_UNCHANGED
                    }
                }
            }
        }
    }

    /**
     * Only the creator page is wide; it is excluded only when the topic locale matches.
     */
    override fun isWide(position: Int) = isLastPosition(position)

    override fun isExcluded(position: Int) = FlipboardManager.instance.isTopicLocaleMatch && isLastPosition(position)

    override fun getImage(position: Int): Image? {
        return when (val board = carouselPages[position]) {
            is SectionItem -> board.section.meta.mastheadLogoDark
            else -> null
        }
    }

    /**
     * Section titles are upper-cased, and an ellipsis stands in for a null display title.
     */
    override fun getTitle(position: Int): CharSequence {
        return when (val board = carouselPages[position]) {
            is CreatorItem -> FlipboardManager.instance.appContext.getString(if (FlipboardManager.instance.isTopicLocaleMatch) Resources2.StringRes.find_your_passion_title else Resources2.StringRes.find_your_passion_title_intl)
            is SectionItem -> board.section.displayTitle?.toUpperCase() ?: "…"
        }
    }

    fun getElementCount(): Int = count

    val feedItems: List<FeedItem>?
        get() = selectedPage?.getFeedItems()

    fun getSectionAt(position: Int): Section? {
        return (carouselPages[position] as? SectionItem)?.section
    }

    /**
     * A linear scan returns the first match, and the cover stories page at 0 can match too. A miss
     * returns POSITION_NONE and is reported unless reportIfNotFound is false.
     */
    fun findSectionPosition(sectionId: String, reportIfNotFound: Boolean = true): Int {
        carouselPages.forEachIndexed { i, page ->
            if (page is SectionItem && page.section.matchesRemoteId(sectionId)) {
                return i
            }
        }
        if (reportIfNotFound) {
            CrashReporter.reportException(
                    RuntimeException("Section not found in Home Carousel"),
                    "Looking for section: $sectionId,\nCurrent pages in adapter: $carouselPages,\nCurrent pages in model: ${FavoritesRepository.getUserData()}")
        }
        return PagerAdapter.POSITION_NONE
    }

    /**
     * getOrNull gives null for an out-of-range position instead of throwing, unlike getSectionAt.
     */
    fun getSelectedPageAt(position: Int): BoardHost? = (carouselPages.getOrNull(position) as? SectionItem)?.holder

    /**
     * Example with 4 pages (lastIndex 3): at position 1 with offset 0.5 the sum is 1.5, not past
     * 2, so the push is 0. At position 2 with offset 0.25 both the push and xOffset are 0.25,
     * reaching 1 on the creator page.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val correctionSwipingNewBoard = position + positionOffset
        val correctionPushingBoard = if (correctionSwipingNewBoard > lastIndex - 1.0f) {
            correctionSwipingNewBoard - (lastIndex - 1.0f)
        } else {
            0f
        }

        // Without a live creator page, the text scale defaults to 1.0 and the hint offset to 0.
        slidingTitleLayout.applyScrollOffset(
            correctionPushingBoard,
            boardCreationPage?.searchTextScale ?: 1.0f,
            boardCreationPage?.hintTextOffset ?: 0.0f
        )
        onScrollPositionChanged(correctionPushingBoard)

        val xOffset = Util.clamp(correctionSwipingNewBoard + 1.0f - lastIndex, 0.0f, 1.0f)
        boardCreationPage?.updateTransition(xOffset)
    }

    override fun onPageSelected(position: Int) {
        // instantiateItem reads this to decide which new SectionView starts visible.
        this.currentPosition = position
    }

    override fun onPageScrollStateChanged(state: Int) {
        // This space intentionally left blank
    }

    /**
     * This when, like those in getTitle and getItemPosition, has no else branch, so a new
     * BoardItem subtype needs a branch in each.
     */
    fun getPageType(position: Int) = when (carouselPages[position]) {
        is CreatorItem -> "home_carousel_board_creation"
        is SectionItem -> "home_carousel_section"
    }

    /**
     * Pages that are not instantiated have no holder and are skipped.
     */
    fun refreshPages() {
        carouselPages.forEach {
            if (it is SectionItem) {
                it.holder?.refresh()
            }
        }
    }
}
