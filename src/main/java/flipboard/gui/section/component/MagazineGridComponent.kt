/*
 * Shows magazines, contributor magazines and boards in a two-column RecyclerView grid, with
 * full-width title rows between the groups. setData or setMagazines rebuild the shared items list
 * that the inner adapter reads by position. Tile taps go to the listener, and the options button
 * opens an ActionMenu built for that row. While the view is attached, message bus events for
 * removed or changed boards update the matching rows. When the grid is draggable, magazines the
 * user owns can be reordered, and each move is sent with moveMagazine.
 */
package flipboard.gui.section.component

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.gui.ActionMenu
import flipboard.gui.GridItemDecoration
import flipboard.gui.MagazineTileView
import flipboard.gui.bindView
import flipboard.gui.board.BoardActions
import flipboard.gui.board.BoardActions2
import flipboard.gui.drag.ItemDragCallback
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.resources.Resources2
import flipboard.resources.Resources2.Id
import flipboard.resources.Resources2.Layout2
import flipboard.resources.Resources2.StringRes
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.Format
import flipboard.toolbox.events.LoggingSubscriber
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityBinder

/**
 * onCountChanged receives the board count after a board row is removed, and may be null.
 */
class MagazineGridComponent(
    private val magazineRecyclerView: RecyclerView,
    draggable: Boolean,
    private val isWide: Boolean,
    private val onCountChanged: ((count: Int) -> Unit)?
) {
    /**
     * The adapter reads items directly, so an index in items is always the adapter position.
     */
    private val adapter = MagazineGridAdapter()
    private val items = mutableListOf<CommunityRow>()
    /**
     * Resolved from the recycler view at construction and used for menus, strings and the layout
     * manager.
     */
    private val activity = ActivityBinder.getActivity(magazineRecyclerView)
    /** True if the the items in the grid are a full set of magazines; false if they are just a subset */
    private var hasFullData = false
    var listener: SelectionListener? = null
    /**
     * Set from boardList.size only when setData gets a non-empty board list; each board removal
     * lowers it by one.
     */
    private var boardCount = 0

    init {
        val layoutManager = GridLayoutManager(activity, 2, GridLayoutManager.VERTICAL, false)
        magazineRecyclerView.layoutManager = layoutManager
        magazineRecyclerView.addItemDecoration(GridItemDecoration(magazineRecyclerView.context, 2))
        magazineRecyclerView.adapter = adapter
        // View type 0, which the adapter binds as a title row, spans both columns and tiles take
        // one. For example [Title, Mag, Mag] gives a full-width header and then a row of two
        // tiles.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (adapter.getItemViewType(position) == 0) 2 else 1
            }
        }
        magazineRecyclerView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewDetachedFromWindow(view: View?) { }

            // The subscription is made on each attach and bound to the recycler view through
            // ActivityBinder, then handled on the main thread.
            override fun onViewAttachedToWindow(v: View) {
                ActivityBinder.bind(FlipboardManager.instance.user.messageBus.eventsFor(User.Message.BOARD_REMOVED,
                        User.Message.BOARDS_CHANGED), magazineRecyclerView)
                        .observeOnMain().doOnNext { e ->
                            when (e.message) {
                                User.Message.BOARD_REMOVED -> removeBoardItem(e.section)
                                User.Message.BOARDS_CHANGED -> refreshBoardItem(e.section)
                                else -> { }
                            }
                        }.subscribe()
            }
        })
        if (draggable) {
            val callback = ItemDragCallback(adapter, layoutManager, true)
            ItemTouchHelper(callback).attachToRecyclerView(magazineRecyclerView)
        }
    }

    /**
     * Finds the TocRow whose remoteid matches the section. A null section, a null remoteId or no
     * match leaves the grid and count unchanged.
     */
    private fun removeBoardItem(section: Section?) {
        section?.remoteId?.let { remoteId ->
            items.firstOrNull { (it as? CommunityRow.TocRow)?.boardInfo?.remoteid == remoteId }?.let { tocRow ->
                items.remove(tocRow)
                adapter.notifyDataSetChanged()
                // The coerceAtLeast floor keeps the count at 0 if a board is removed when
                // boardCount is already 0, instead of going to -1.
                boardCount = (boardCount - 1).coerceAtLeast(0)
                onCountChanged?.invoke(boardCount)
            }
        }
    }

    /**
     * Fetches fresh board info on the IO thread and swaps in a new TocRow on the main thread. A
     * board no longer in the grid is ignored.
     */
    private fun refreshBoardItem(section: Section) {
        FlipboardManager.instance.flapClient.client.getBoardInfo(section.boardId)
                .subscribeOnIo().observeOnMain()
                .doOnNext { response ->
                    val boardSection = response.results.first()
                    val tocRow: CommunityRow? = items.firstOrNull {
                        (it as? CommunityRow.TocRow)?.boardInfo?.remoteid == section.remoteId }
                    // The index is -1 when no row matches, but it is only used inside the let that
                    // runs when a row exists.
                    val index = items.indexOf(tocRow)
                    tocRow?.let {
                        items[index] = CommunityRow.TocRow(boardSection)
                        adapter.notifyDataSetChanged()
                    }
                }.subscribe(LoggingSubscriber())
    }

    /** Replace the full set of data, including contributor mags */
    fun setData(magazineList: List<Magazine>, contributorMagazineList: List<Magazine>, boardList: List<TocSection>) {
        // Full data enables move-to-top and dragging through canMoveToTop.
        hasFullData = true
        items.clear()
        magazineList.forEach {
            items.add(CommunityRow.MagazineRow(it))
        }
        // A title row is added only if rows already precede it. For example, no own magazines, 2
        // contributor and 3 boards gives [Mag, Mag, Title, Toc, Toc, Toc], with boardCount 3.
        if (contributorMagazineList.isNotEmpty()) {
            if (items.size > 0) {
                val string = FlipboardManager.instance.resources.getString(Resources2.StringRes.contributor_magazines_title)
                items.add(CommunityRow.TitleRow(string))
            }
            contributorMagazineList.forEach {
                items.add(CommunityRow.MagazineRow(it))
            }
        }
        if (boardList.isNotEmpty()) {
            boardCount = boardList.size
            if (items.size > 0) {
                val string = FlipboardManager.instance.resources.getString(Resources2.StringRes.smart_magazines_title)
                items.add(CommunityRow.TitleRow(string))
            }
            boardList.forEach {
                items.add(CommunityRow.TocRow(it))
            }
        }
        adapter.notifyDataSetChanged()
    }

    /** Replace the current set of magazines */
    fun setMagazines(list: List<Magazine>?) {
        // A subset disables reordering. A null list leaves the grid empty. boardCount is not
        // touched here.
        hasFullData = false
        items.clear()
        list?.forEach {
            items.add(CommunityRow.MagazineRow(it))
        }
        adapter.notifyDataSetChanged()
    }

    fun scrollToTop() {
        magazineRecyclerView.scrollToPosition(0)
    }

    /**
     * Checks both magazine and board rows. With no match, the scroll position stays as it is.
     */
    fun scrollToRemoteId(remoteId: String) {
        // scroll to the first item with the given remoteId
        for (i in items.indices) {
            val item = items[i]
            if (item is CommunityRow.MagazineRow && item.magazine.remoteid == remoteId) {
                magazineRecyclerView.scrollToPosition(i)
                break
            } else if (item is CommunityRow.TocRow && item.boardInfo.remoteid == remoteId) {
                magazineRecyclerView.scrollToPosition(i)
                break
            }
        }
    }

    private fun notifyItemSelected(item: CommunityRow) {
        when (item) {
            is CommunityRow.MagazineRow, is CommunityRow.TocRow -> listener?.onItemSelected(item)
            is CommunityRow.TitleRow -> {}
        }
    }

    /**
     * The position argument is not used here; move-to-top looks up the item's current index
     * instead.
     */
    private fun showItemMenu(item: CommunityRow, position: Int, anchorView: View) {
        val menu = ActionMenu(activity, anchorView)
        when (item) {
            is CommunityRow.MagazineRow -> {
                val magazine = item.magazine
                val currentPosition = items.indexOf(item)
                // Offered only for owned magazines with full data that are not already first.
                if (canMoveToTop(item) && currentPosition > 0) {
                    menu.addItem(StringRes.action_sheet_move_to_top) {
                        // For example, currentPosition 3 moves that row to 0 and shifts rows 0 to
                        // 2 down by one. The null after-target sent to the server places it first.
                        items.add(0, items.removeAt(currentPosition))
                        adapter.notifyItemMoved(currentPosition, 0)
                        FlipboardManager.instance.flapClient.client.moveMagazine(magazine.magazineTarget, null)
                                .subscribeOnIo().subscribe(LoggingSubscriber())
                    }
                }
                val section = FlipboardManager.instance.user.getOrAddSection(magazine.remoteid, magazine.feedType,
                        magazine.title, magazine.service, magazine.imageURL, false)
                // The edit entry appears only when the current user is the magazine's author.
                if (FlipboardManager.instance.user.uid == magazine.author.userid) {
                    val bottomSheetTitle = Format.format(activity.getString(StringRes.action_sheet_edit_section_format), magazine.title)
                    menu.addTitledItem(bottomSheetTitle) {
                        BoardActions2.showMagazineActionSheet(activity, section, magazine,
                                UsageEvent.MethodEventData.overflow_menu, "profile")
                    }
                }
                SectionActions.addSectionActions(menu, activity, section, UsageEvent.MethodEventData.overflow_menu,
                        "profile", false)
            }
            is CommunityRow.TocRow -> {
                val tocSection = item.boardInfo
                // Boards with a null boardId add no entries here.
                if (tocSection.boardId != null) {
                    // An existing user section is reused. Otherwise a new Section is built from
                    // the TocSection and its feed type is set to board.
                    val section = FlipboardManager.instance.user.findSection(tocSection.remoteid)
                            ?: Section(tocSection).apply {
                                this.tocSection.feedType = Section.TYPE_BOARD
                            }
                    // Boards without a root topic get the edit-options sheet. Boards with one get
                    // the personalize sheet.
                    if (tocSection.rootTopic == null) {
                        val bottomSheetTitle = Format.format(activity.getString(StringRes.action_sheet_edit_section_format), tocSection.title)
                        menu.addTitledItem(bottomSheetTitle) {
                            BoardActions.showSectionOptions(activity, section,
                                    UsageEvent.MethodEventData.overflow_menu, "profile")
                        }
                    } else {
                        // board with a root topic
                        menu.addItem(StringRes.magazine_menu_personalize) {
                            BoardActions.showSectionBottomSheet(activity, section,
                                    UsageEvent.MethodEventData.overflow_menu, "profile")
                        }
                    }
                    SectionActions.addSectionActions(menu, activity, section, UsageEvent.MethodEventData.overflow_menu,
                            "profile")
                }
            }
            is CommunityRow.TitleRow -> {}
        }
        menu.show()
    }

    /** True if the given item can be moved to the top. Only true if the current user owns it */
    private fun canMoveToTop(item: CommunityRow): Boolean {
        // The checks run left to right, so a subset (hasFullData false) rules out every row before
        // the author is compared.
        return hasFullData && item is CommunityRow.MagazineRow
                && item.magazine.author.userid == FlipboardManager.instance.user.uid
    }

    private inner class MagazineGridAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ItemDragCallback.DragListener {

        /**
         * Only rows canMoveToTop accepts can start a drag, which means only owned magazines with
         * full data.
         */
        override fun isItemDraggable(viewHolder: RecyclerView.ViewHolder): Boolean {
            return canMoveToTop(items[viewHolder.adapterPosition])
        }

        /**
         * Runs on each hover, moving the row one target at a time. For example, dragging from 4
         * over 2 inserts the row at 2 and shifts the rows that were at 2 and 3 down to 3 and 4.
         */
        override fun onItemDragOver(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder) {
            val oldPos = draggedViewHolder.adapterPosition
            val newPos = hoverOverViewHolder.adapterPosition
            items.add(newPos, items.removeAt(oldPos))
            notifyItemMoved(oldPos, newPos)
        }

        /**
         * Runs after the drop, when items already holds the final order. The row just before
         * newPos is the anchor sent as the after-target, and newPos 0 sends null to put it first.
         * Both casts expect the moved row and its predecessor to be magazine rows.
         */
        override fun onItemMoved(oldPos: Int, draggedItemViewHolder: RecyclerView.ViewHolder, newPos: Int, dropPositionViewHolder: RecyclerView.ViewHolder) {
            val magazineTarget = (items[draggedItemViewHolder.adapterPosition] as CommunityRow.MagazineRow).magazine.magazineTarget
            val afterMagazineTarget = if (newPos == 0) null else (items[newPos - 1] as CommunityRow.MagazineRow).magazine.magazineTarget
            FlipboardManager.instance.flapClient.client.moveMagazine(magazineTarget, afterMagazineTarget)
                    .subscribeOnIo().subscribe(LoggingSubscriber())
        }

        override fun onItemSwiped(position: Int) { }

        override fun getItemViewType(position: Int): Int {
            // kind picks the view type: 0 makes a header and every other value makes a tile.
            return items[position].kind
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                0 -> HeaderViewHolder(parent)
                else -> TileViewHolder(parent)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is TileViewHolder) {
                holder.bind(items[position], position)
            } else if (holder is HeaderViewHolder) {
                // Only rows of kind 0 reach a HeaderViewHolder, so this cast expects kind 0 to be
                // a TitleRow.
                holder.bindHeader(items[position] as CommunityRow.TitleRow)
            }
        }

        override fun getItemCount(): Int = items.size

        private inner class HeaderViewHolder(parent: ViewGroup) :
                RecyclerView.ViewHolder(LayoutInflater.from(parent.context)
                        .inflate(Layout2.magazine_grid_header, parent, false)) {

            private val headerTextView: TextView by bindView(Id.magazine_grid_header_text)

            fun bindHeader(headerRow: CommunityRow.TitleRow) {
                headerTextView.text = headerRow.title
            }
        }

        private inner class TileViewHolder(parent: ViewGroup) :
                RecyclerView.ViewHolder(MagazineTileView(parent.context)) {

            private val magazineTile: MagazineTileView
            private lateinit var item: CommunityRow
            /**
             * This is the position at bind time and can be stale after a move. The move-to-top
             * action looks up the item's current index instead.
             */
            private var position = 0
            private val actionMenu: View by bindView(Id.magazine_tile_options)

            /**
             * The click listeners are set once per holder and read item and position as they were
             * at the latest bind, so a recycled holder acts on its current row.
             */
            init {
                magazineTile = itemView as MagazineTileView
                magazineTile.setOnClickListener { notifyItemSelected(item) }
                actionMenu.setOnClickListener { showItemMenu(item, position, actionMenu) }
            }

            fun bind(magazineGridItem: CommunityRow, position: Int) {
                this.item = magazineGridItem
                this.position = position
                // Placeholders cycle by position. With n placeholders, position 6 uses index 6 mod
                // n.
                val placeholder = SectionActions.tocTilePlaceholders.let { it[position % it.size] }
                magazineTile.bindGridItem(magazineGridItem, hasFullData, isWide, placeholder)
            }
        }
    }

    /**
     * Receives taps on magazine and board rows only. Title rows never reach it.
     */
    interface SelectionListener {
        fun onItemSelected(item: CommunityRow)
    }
}
