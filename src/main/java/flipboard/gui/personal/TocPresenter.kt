/*
 * Builds the grid of the user's followed sections shown inside a floater, with a search box, a
 * filter and sort sheet, drag to reorder and per-tile option menus. The full list in user order is
 * kept in sections, and updateDisplayList derives sectionListToDisplay from it using the current
 * category, search text and sort order. The result is pushed to TocAdapter through a DiffUtil
 * pass. User update events re-enter through setSections. When scrolling stops,
 * refreshVisibleSections asks FeedUpdater to reload stale sections near the screen. Reorders and
 * removals go to the user object, with positions shifted by one when the leading cover stories
 * entry is hidden.
 */
package flipboard.gui.personal

import android.annotation.SuppressLint
import android.support.v4.app.DialogFragment
import android.support.v7.util.DiffUtil
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.util.ArrayMap
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import com.jakewharton.rxbinding.widget.RxTextView
import com.nispok.snackbar.Snackbar
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FloaterContent
import flipboard.gui.ActionMenu
import flipboard.gui.TopSpacingDecoration
import flipboard.gui.GridItemDecoration
import flipboard.gui.bindColor
import flipboard.gui.bindDimen
import flipboard.gui.dialog.OptionDialogFragment
import flipboard.gui.dialog.DialogListenerAdapter
import flipboard.gui.drag.ItemDragCallback
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.component.SectionActions
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.service.UserSessionWithFlag
import flipboard.service.Preferences
import flipboard.service.FeedUpdater
import flipboard.toolbox.Format
import flipboard.toolbox.ColorUtils
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.getDrawableOrThrow
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet
import flipboard.util.Log
import flipboard.util.bind
import java.util.concurrent.TimeUnit
import kotlin.math.ceil
import rx.Observable

/**
 * keepFirstSection keeps the user's first section in the grid and pins it in place.
 * refreshInterval is handed straight to FeedUpdater. deferSizing makes the column count follow the
 * measured width.
 */
class TocPresenter(
    private val flipboardActivity: FlipboardActivity,
    showHeader: Boolean,
    private val isBriefingFlag: Boolean,
    private val overflowAction: ((View) -> Unit)? = null,
    private val headerToggleAction: ((Boolean) -> Unit)? = null,
    deferSizing: Boolean = false,
    private val keepFirstSection: Boolean = false,
    private val refreshInterval: Int = 3
) : FloaterContent {

    /**
     * True only when the displayed list is the same list as sections, in the same order, so
     * adapter positions map one to one onto sections. Dragging and "move to top" rely on this.
     */
    private var isUnfiltered = false

    /**
     * Vertical translation of the filter bar, kept between -filterBarHeight and 0.
     */
    private var scrollOffset: Float = 0.toFloat()
    private val filterBarHeight by flipboardActivity.bindDimen(R.dimen.toc_filter_bar_height)
    private val grayMedium by flipboardActivity.bindColor(R.color.gray_medium)
    private val brandRed by flipboardActivity.bindColor(R.color.brand_red)

    @SuppressLint("InflateParams")
    private val contentView = LayoutInflater.from(flipboardActivity).inflate(when {
        showHeader -> R.layout.toc_with_header
        else -> R.layout.toc
    }, null)

    private val filterBarContainer = contentView.findViewById<View>(R.id.toc_filter_bar_container)
    private val searchBar = contentView.findViewById(R.id.toc_search_bar) as EditText
    private val filterButton = contentView.findViewById(R.id.toc_filter_button) as FLChameleonImageView
    private val recyclerView = contentView.findViewById(R.id.toc_recyclerview) as RecyclerView
    private val frameLayout = contentView.findViewById(R.id.toc_frame_layout) as FrameLayout
    private val adapter = TocAdapter()
    /**
     * Starts with two columns; the deferSizing path in init may change the span count after
     * layout.
     */
    private val layoutManager = GridLayoutManager(flipboardActivity, 2, GridLayoutManager.VERTICAL, false)

    /**
     * The user's sections in their own order, minus a leading cover stories entry unless
     * keepFirstSection is set. Drag moves are mirrored here so that later rebuilds keep the new
     * order.
     */
    private val sections = ArrayList<Section>()
    /**
     * The list the adapter actually renders. It is rebuilt only by updateDisplayList, apart from
     * the in-place swaps during a drag.
     */
    private val sectionListToDisplay = ArrayList<Section>()
    /**
     * The current filter state, written back at the end of each updateDisplayList call. The action
     * sheet reads it to mark the selected choice and to keep the other settings when one changes.
     */
    private var filterCategory: FilterCategory = FilterCategory.ALL
    private var searchText: CharSequence = ""
    private var sortOrder: SortOrder = SortOrder.USER_DEFINED
    /**
     * Passed as the usage source when a section is opened or unfollowed from a tile.
     */
    private val usageSource: String = when {
        isBriefingFlag -> "briefing_toc"
        else -> ""
    }
    private val log = Log.getLog("")

    init {
        if (showHeader) {
            val refreshButton = contentView.findViewById<View>(R.id.toc_refresh_button)
            when {
                // The refresh button is hidden only in briefing mode when the user's Flipboard
                // account is absent, which matches the early return in refreshVisibleSections.
                !isBriefingFlag || !FlipboardManager.instance.user.isFlipboardAccountAbsent -> refreshButton.setOnClickListener {
                    refresh()
                }
                else -> refreshButton.visibility = View.GONE
            }
            if (overflowAction != null) {
                val overflowButton = contentView.findViewById<View>(R.id.toc_overflow_button)
                overflowButton.visibility = View.VISIBLE
                overflowButton.setOnClickListener {
                    overflowAction.invoke(it)
                }
            }
        }

        val searchIcon = flipboardActivity.getDrawableOrThrow(R.drawable.search)
        searchIcon.colorFilter = ColorUtils.colorFilterFromResource(flipboardActivity, R.color.gray_medium)
        searchIcon.setBounds(0, 0, searchIcon.intrinsicWidth, searchIcon.intrinsicHeight)
        searchBar.setCompoundDrawables(searchIcon, null, null, null)
        // Each burst of typing waits 500 ms of quiet, then the list is rebuilt on the main thread
        // with the new text. The current category and sort order are kept, and the list scrolls
        // back to the top.
        RxTextView.textChanges(searchBar)
                .debounce(500L, TimeUnit.MILLISECONDS)
                .observeOnMain()
                .doOnNext { textInput -> updateDisplayList(filterCategory, textInput, sortOrder, true) }.subscribe()
        // Returning false leaves the touch to the EditText itself; this only adds an explicit
        // focus request on press.
        searchBar.setOnTouchListener { v, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                searchBar.requestFocus()
            }
            false
        }
        // In briefing mode the filter button is removed, so category and sort stay at ALL and
        // USER_DEFINED unless the search box changes them.
        if (isBriefingFlag) {
            filterButton.visibility = View.GONE
        } else {
            filterButton.setOnClickListener {
                // Each entry changes exactly one setting and passes the other two through
                // unchanged. The tick is shown on whichever value is current when the sheet opens.
                ActionSheet.create(flipboardActivity).apply {
                    addActionFromResources(R.string.sort_toc_tiles_by_my_order,
                            showSelectedIcon = sortOrder == SortOrder.USER_DEFINED) {
                        updateDisplayList(filterCategory, searchText, SortOrder.USER_DEFINED, true)
                    }
                    addActionFromResources(R.string.sort_toc_tiles_alphabetical,
                            showSelectedIcon = sortOrder == SortOrder.ALPHABETICAL) {
                        updateDisplayList(filterCategory, searchText, SortOrder.ALPHABETICAL, true)
                    }
                    addDivider()
                    addActionFromResources(R.string.all_tiles,
                            showSelectedIcon = filterCategory == FilterCategory.ALL) {
                        updateDisplayList(FilterCategory.ALL, searchText, sortOrder, true)
                    }
                    addActionFromResources(R.string.sort_toc_tiles_by_just_people,
                            showSelectedIcon = filterCategory == FilterCategory.PROFILES) {
                        updateDisplayList(FilterCategory.PROFILES, searchText, sortOrder, true)
                    }
                    addActionFromResources(R.string.sort_toc_tiles_by_just_magazines,
                            showSelectedIcon = filterCategory == FilterCategory.MAGAZINES) {
                        updateDisplayList(FilterCategory.MAGAZINES, searchText, sortOrder, true)
                    }
                    addActionFromResources(R.string.sort_toc_tiles_by_social_sources,
                            showSelectedIcon = filterCategory == FilterCategory.SOCIAL_SOURCES) {
                        updateDisplayList(FilterCategory.SOCIAL_SOURCES, searchText, sortOrder, true)
                    }
                    show()
                }
            }
        }

        recyclerView.layoutManager = layoutManager
        // The adapter doubles as the drag listener, so drag callbacks land in TocAdapter's
        // onItemDragOver, onItemMoved and isItemDraggable.
        ItemTouchHelper(ItemDragCallback(adapter, layoutManager, true)).attachToRecyclerView(recyclerView)
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private var previousState: Int = 0
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Stale sections are only checked once scrolling settles, not on every frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    refreshVisibleSections()
                }
                // The keyboard is hidden only on the transition out of idle, so a fling that
                // changes state again does not repeat the call.
                if (previousState == RecyclerView.SCROLL_STATE_IDLE && newState != RecyclerView.SCROLL_STATE_IDLE) {
                    DisplayUtil.hideSoftKeyboard(flipboardActivity)
                }
                previousState = newState
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // A zero delta arrives when the list is laid out without the user scrolling, for
                // example after the data changes. This makes sure newly visible sections are
                // checked then too.
                if (dx == 0 && dy == 0) {
                    refreshVisibleSections()
                }
                // The bar moves with the content and is clamped. With a 100 px bar: offset 0 and
                // dy 30 give -30; a further dy 90 gives -120, clamped to -100; then dy -40 gives
                // -60, so the bar slides back in.
                scrollOffset = (scrollOffset - dy).coerceIn(-filterBarHeight.toFloat(), 0f)
                filterBarContainer.translationY = scrollOffset
            }
        })

        // The first fill uses the user's current sections without forcing rebinds. Scroll position
        // is left as is.
        val sectionsList = FlipboardManager.instance.user.sections
        setSections(sectionsList, false)
        contentView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
                // The cast below holds because the filter admits only UserSessionWithFlag.
                // throttleLast keeps at most one rebuild per 300 ms window, using the newest event
                // in that window.
                User.updateBus.events().filter(SectionsChangedFilter)
                        .bind(view)
                        .throttleLast(300, TimeUnit.MILLISECONDS)
                        .observeOnMain()
                        .doOnNext { event ->
                            val sectionsList = (event as UserSessionWithFlag).user.sections
                            setSections(sectionsList, event.forceRefresh)
                            // Checks staleness right after the list changes, with forceUpdate
                            // false even when the event asked for forced rebinding.
                            refreshVisibleSections(false)
                        }.subscribe()
            }

            override fun onViewDetachedFromWindow(view: View) {}
        })

        if (deferSizing) {
            // Posting waits until the RecyclerView has a width. The span count is ceil(width /
            // tile size), never below 2. For example, 1080 px with a 400 px tile gives ceil(2.7) =
            // 3 columns, and a width of 0 gives 0, raised to 2. Both decorations reuse that span
            // count.
            recyclerView.post {
                val cellSize = flipboardActivity.resources.getDimensionPixelSize(R.dimen.toc_tile_maximum_size)
                layoutManager.setSpanCount(ceil(recyclerView.width.toFloat() / cellSize).toInt().coerceAtLeast(2))
                recyclerView.addItemDecoration(TopSpacingDecoration(layoutManager.spanCount, filterBarHeight))
                recyclerView.addItemDecoration(GridItemDecoration(flipboardActivity, layoutManager.spanCount))
            }
        } else {
            // These hard-coded 2s match the span count the layout manager was created with.
            recyclerView.addItemDecoration(TopSpacingDecoration(2, filterBarHeight))
            recyclerView.addItemDecoration(GridItemDecoration(flipboardActivity, 2))
        }
    }

    override val view: View
        get() = contentView

    override fun setCaption(caption: String?) {
        // Every entry logs a usage event with the caption as its nav_from value.
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.toc)
        event.set(UsageEvent.CommonEventData.type, "all")
        event.set(UsageEvent.CommonEventData.nav_from, caption)
        event.submit()

        // In briefing mode, a rearrange hint is shown once, one second after entry, as a
        // six-second snackbar. The preference is written only when the timer actually fires, so an
        // entry that ends sooner leaves the hint pending for next time.
        if (isBriefingFlag && !Preferences.globalSharedPrefs.getBoolean("has_show_rearrange_hint", false)) {
            Observable.timer(1, TimeUnit.SECONDS)
                    .observeOnMain()
                    .doOnNext {
                        Snackbar.with(flipboardActivity)
                                .text(R.string.toc_rearrange_hint)
                                .duration(6000L)
                                .swipeToDismiss(true)
                                .show(frameLayout)
                        val editor = Preferences.globalSharedPrefs.edit()
                        editor.putBoolean("has_show_rearrange_hint", true)
                        editor.apply()
                    }
                    .bind(frameLayout).subscribe()
        }
    }

    override fun onDismiss() {}

    fun scrollToTop() {
        recyclerView.smoothScrollToPosition(0)
    }

    private fun setSections(sections: List<Section>, forceUpdate: Boolean) {
        // Works on a copy so the caller's list is never modified. Only a cover stories section in
        // first position is dropped, and only when keepFirstSection is false.
        val tempList = sections.toList().toMutableList()
        val firstItem = tempList.firstOrNull()
        if (!keepFirstSection && firstItem != null && firstItem.isCoverStories) {
            tempList.removeAt(0)
        }
        this.sections.clear()
        this.sections.addAll(tempList)
        // Rebuilds with the existing filter settings and without resetting scroll, so updates from
        // the user bus do not jump the list.
        updateDisplayList(filterCategory, searchText, sortOrder, false, forceUpdate)
    }

    private fun updateDisplayList(
        filterCategory: FilterCategory,
        searchText: CharSequence,
        sortOrder: SortOrder,
        resetScroll: Boolean,
        forceUpdate: Boolean = false
    ) {
        // The old contents must be copied before clearing, because DiffUtil compares the old list
        // with the new one after the refill.
        val oldSectionList = sectionListToDisplay.toList() // save a defensive copy for DiffUtil
        sectionListToDisplay.clear()

        // Fast path: with no category, a blank search and user order, the display list is sections
        // itself. A search made only of whitespace counts as blank here.
        if (filterCategory == FilterCategory.ALL && searchText.isBlank() && sortOrder == SortOrder.USER_DEFINED) {
            sectionListToDisplay.addAll(sections)
            isUnfiltered = true
        } else {
            // The sequence applies category, then title match, then an optional alphabetical sort.
            // Kotlin's sortedWith is stable, so sections with equal titles keep user order.
            var filteredSections = sections.asSequence()
            if (filterCategory != FilterCategory.ALL) {
                filteredSections = filteredSections.filter {
                    filterCategory == it.categoryOf();
                }
            }
            if (!searchText.isBlank()) {
                filteredSections = filteredSections.filter(SectionTitleFilter(searchText))
            }
            if (sortOrder == SortOrder.ALPHABETICAL) {
                filteredSections = filteredSections.sortedWith(SectionComparator())
            }
            sectionListToDisplay.addAll(filteredSections)
            isUnfiltered = false
        }

        // With forceUpdate, every matched row is reported as changed, so even unchanged tiles get
        // rebound.
        DiffUtil.calculateDiff(DiffCallback(oldSectionList, sectionListToDisplay, forceUpdate)).dispatchUpdatesTo(adapter)
        // Filter and search changes pass true here, so the new result starts at the top with the
        // bar fully shown.
        if (resetScroll) {
            recyclerView.scrollToPosition(0)
            scrollOffset = 0f
            filterBarContainer.translationY = 0f
        }

        this.filterCategory = filterCategory
        this.searchText = searchText
        this.sortOrder = sortOrder
        // Only a non-default category or sort order tints the button red; search text alone leaves
        // it gray.
        filterButton.setDefaultColor(when {
            filterCategory != FilterCategory.ALL -> brandRed
            sortOrder != SortOrder.USER_DEFINED -> brandRed
            else -> grayMedium
        })
    }

    enum class FilterCategory {
        ALL,
        PROFILES,
        MAGAZINES,
        SOCIAL_SOURCES
    }

    enum class SortOrder {
        USER_DEFINED,
        ALPHABETICAL
    }

    /**
     * The order of checks matters. Any section whose service is not "flipboard" is SOCIAL_SOURCES,
     * even if it is a profile. Only Flipboard sections are split into PROFILES and MAGAZINES.
     */
    private fun Section.categoryOf() = when {
        serviceName != "flipboard" -> FilterCategory.SOCIAL_SOURCES
        isProfile -> FilterCategory.PROFILES
        else -> FilterCategory.MAGAZINES
    }

    fun refresh() {
        // Setting every section's update time to 0 makes the 10-minute test in
        // refreshVisibleSections treat all of them as stale. Only the visible window is then
        // actually reloaded.
        FlipboardManager.instance.allSections.forEach {
            it.setLastUpdateTime(0L)
        }
        refreshVisibleSections(forceUpdate = true)
    }

    /**
     * Refresh the sections that are currently visible in order to make sure that they are up to date.
     * We check the timestamps of [Section.getLastUpdateTime] and only refresh ones that have been updated more than
     * 10 minutes ago, or that are in the empty state.
     */
    private fun refreshVisibleSections(forceUpdate: Boolean = false) {
        // Uses the global briefing flag, not this presenter's isBriefingFlag, together with the
        // missing account.
        if (FlipboardManager.instance.inBriefing && FlipboardManager.instance.user.isFlipboardAccountAbsent) {
            return
        }

        val firstIndex = layoutManager.findFirstVisibleItemPosition()
        val lastIndex = layoutManager.findLastVisibleItemPosition()
        // When no row is visible, both finder methods return RecyclerView.NO_POSITION (-1). That
        // gives a total of 1, and the loop below then starts at index 0. For an empty list, j
        // becomes -1 and the range is empty.
        val totalVisibleItems = 1 + (lastIndex - firstIndex)
        log { "Visible indices: [$firstIndex, $lastIndex] | total: $totalVisibleItems" }

        if (totalVisibleItems == 0) {
            return // nothing to refresh
        }
        val items: List<Section> = ArrayList(sectionListToDisplay)
        // The window reaches two items past each visible edge, clamped to the list. For example,
        // with rows 5 to 10 visible in a list of 12, i is 3 and j is 11.
        val i = Math.max(0, firstIndex - 2)
        val j = Math.min(lastIndex + 2, items.size - 1)
        log { "Attempting to refresh sections at indices: $i -> $j" }
        // Keyed by position; only the values are handed on to FeedUpdater.
        val sectionsToUpdate = ArrayMap<Int, Section>(j - i + 1)
        val now = System.currentTimeMillis()
        for (ii in i..j) {
            val section = items[ii]
            val lastUpdate = now - section.lastUpdateTime
            // 600000 ms is 10 minutes. A section updated 4 minutes ago and not in the empty state
            // is skipped. An empty-state section is reloaded however recent it is.
            if (lastUpdate <= 600000L && !section.isEmptyState) {
                log { "Skipping $ii : ${section.displayTitle} (updated ${lastUpdate / 1000f / 60f} minutes ago)" }
            } else {
                log { "Refreshing $ii : ${section.displayTitle}" }
                sectionsToUpdate.put(ii, section)
            }
        }

        if (sectionsToUpdate.isNotEmpty()) {
            // A forced refresh passes false as the second argument, and a normal one passes true.
            FeedUpdater.refreshSections(sectionsToUpdate.values, !forceUpdate, refreshInterval)
        }
    }

    private inner class TocAdapter : RecyclerView.Adapter<TocAdapter.TocViewHolder>(), ItemDragCallback.DragListener {
        override fun onCreateViewHolder(parent: ViewGroup, position: Int) = TocViewHolder(parent)

        override fun onBindViewHolder(holder: TocViewHolder, position: Int) {
            holder.bind(position)
        }

        override fun getItemCount() = sectionListToDisplay.size

        override fun onItemDragOver(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder) {
            // Both lists are swapped at the same indices, which is correct only because
            // isItemDraggable allows drags solely while isUnfiltered holds. notifyItemMoved
            // animates the swap without another diff.
            val fromPosition = draggedViewHolder.adapterPosition
            val toPosition = hoverOverViewHolder.adapterPosition
            sections.add(toPosition, sections.removeAt(fromPosition))
            sectionListToDisplay.add(toPosition, sectionListToDisplay.removeAt(fromPosition))
            notifyItemMoved(fromPosition, toPosition)
        }

        override fun onItemMoved(start: Int, draggedItemViewHolder: RecyclerView.ViewHolder, end: Int, dropPositionViewHolder: RecyclerView.ViewHolder) {
            // Called once a drag is dropped, with the first and last positions. A drop back on the
            // same spot saves nothing.
            if (start == end) {
                return
            }
            // The user's list still contains the leading entry that setSections hides when
            // keepFirstSection is false, so positions are shifted by one. For example, adapter 2
            // to 0 becomes user index 3 to 1.
            val resolvedStart = if (keepFirstSection) start else start + 1
            val resolvedEnd = if (keepFirstSection) end else end + 1
            FlipboardManager.instance.user.moveSection(resolvedStart, resolvedEnd, false)
        }

        override fun isItemDraggable(viewHolder: RecyclerView.ViewHolder): Boolean {
            // Any filter, search or alphabetical sort disables dragging. With keepFirstSection,
            // the tile at position 0 also stays put.
            return isUnfiltered && (!keepFirstSection || viewHolder.adapterPosition > 0)
        }

        override fun onItemSwiped(actionState: Int) {
            // Reports true while a drag or swipe is in progress and false when the touch helper
            // returns to idle.
            headerToggleAction?.invoke(actionState != ItemTouchHelper.ACTION_STATE_IDLE)
        }

        inner class TocViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.toc_grid_tile, parent, false)) {

            /**
             * With a single entry, position % size is always 0, so every tile gets the same
             * placeholder.
             */
            private val placeholderResIds = intArrayOf(R.drawable.light_gray_box)

            val tile: TocGridTile = itemView as TocGridTile
            private val optionsButton: View = tile.findViewById(R.id.toc_grid_tile_options)

            init {
                // Set once per holder. It reads tile.section at click time, so a recycled holder
                // opens whichever section it currently shows.
                tile.setOnClickListener {
                    val section = tile.section
                    section?.let {
                        SectionLauncher.forSection(it).openSection(flipboardActivity, usageSource)
                    }
                }
            }

            fun bind(position: Int) {
                // Holders are recycled, so the previous image is cleared before the new section is
                // bound.
                tile.imageView.reset()
                tile.placeholderResId = placeholderResIds[position % placeholderResIds.size]
                val section = sectionListToDisplay[position]
                tile.section = section
                // Re-set on every bind so the menu acts on this position's section, not the one
                // from an earlier bind.
                optionsButton.setOnClickListener {
                    showOptionsMenu(section, it)
                }
                // The cover stories tile never shows an options button.
                optionsButton.visibility = if (section.isCoverStories) View.GONE else View.VISIBLE
            }

            fun showOptionsMenu(section: Section, anchor: View) {
                val menu = ActionMenu(flipboardActivity, anchor)
                // "Top" is user index 1. With keepFirstSection, adapter 0 is the pinned first
                // section and adapter 1 is already at the top, so the item appears from 2.
                // Otherwise it appears from 1. For example, without keepFirstSection, adapter 3
                // becomes user index 4 and moves to 1.
                val showMoveToTop = adapterPosition >= if (keepFirstSection) 2 else 1
                // Offered only in the unfiltered view, where adapter positions map directly onto
                // the user's order.
                if (isUnfiltered && showMoveToTop) {
                    menu.addItem(R.string.action_sheet_move_to_top) {
                        val resolvedFrom = if (keepFirstSection) adapterPosition else adapterPosition + 1
                        FlipboardManager.instance.user.moveSection(resolvedFrom, 1, false)
                    }
                }

                // Briefing tiles get only "move to top" and unfollow, not the general section
                // actions.
                if (!isBriefingFlag) {
                    SectionActions.addSectionActions(
                        menu,
                        flipboardActivity,
                        section,
                        UsageEvent.MethodEventData.overflow_menu,
                        "",
                        false
                    )
                }

                // Counts sections as held here, after any cover stories entry was dropped. For
                // example, with keepFirstSection and 2 sections, canRemove is false; without it, 1
                // section gives false.
                val canRemove = sections.size > if (keepFirstSection) 2 else 1
                menu.addItem(R.string.unfollow_button, canRemove) {
                    // Unfollowing waits for a confirmation dialog, and only its positive button
                    // calls removeSectionAndUnfollow.
                    val optionDialog = OptionDialogFragment().apply {
                        setTitleRes(R.string.remove_subscription_alert_title)
                        setMessage(Format.format(flipboardActivity.getString(R.string.remove_subscription_alert_message), section.displayTitle))
                        setPositiveTextRes(R.string.unfollow_button)
                        setNegativeTextRes(R.string.cancel_button)
                        setListener(object : DialogListenerAdapter() {
                            override fun onPositiveClick(dialog: DialogFragment) {
                                FlipboardManager.instance.user.removeSectionAndUnfollow(section, true, usageSource, null, null)
                            }
                        })
                    }
                    optionDialog.showInActivity(flipboardActivity, "unfollow_confirmation")
                }
                menu.show()
            }
        }
    }

    private class DiffCallback(private val oldList: List<Section>, private val newList: List<Section>, private val forceUpdate: Boolean) : DiffUtil.Callback() {
        override fun getOldListSize() = oldList.size

        override fun getNewListSize() = newList.size

        /**
         * Identity is the remote id. getOrNull returns null out of range, and two sections with
         * null ids compare as the same item.
         */
        override fun areItemsTheSame(i: Int, j: Int) = oldList.getOrNull(i)?.remoteId == newList.getOrNull(j)?.remoteId

        override fun areContentsTheSame(i: Int, j: Int): Boolean {
            // forceUpdate marks every matched item as changed, which makes the adapter rebind it
            // without moving it.
            return !forceUpdate && areItemsTheSame(i, j)
        }
    }
}
