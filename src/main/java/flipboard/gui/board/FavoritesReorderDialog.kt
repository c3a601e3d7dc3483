/*
 * Builds a bottom-sheet editor over the home favorites. Construction inflates the view, wires the
 * RecyclerView and ItemTouchHelper, and starts an IO fetch whose main-thread result feeds
 * updateFavorites, which rebuilds the shared favorites list with cover stories first. The adapter
 * reorders that list in memory as a drag passes over rows, and it saves the move through
 * FavoritesRepository.moveFavorite when the drag ends. Remove and delete actions rebuild the list
 * from the list the repository returns. Dismissing the sheet submits an edit_home event recording
 * whether any edit was started.
 */
package flipboard.gui.board

import android.support.design.widget.BottomSheetDialog
import android.support.v4.app.DialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.gui.ActionMenu
import flipboard.gui.dialog.ConfigurableDialogFragment
import flipboard.gui.dialog.DialogListenerAdapter
import flipboard.gui.dialog.OptionDialogFragment
import flipboard.gui.drag.ItemDragCallback
import flipboard.io.FavoritesRepository
import flipboard.resources.R
import flipboard.service.ConfigStore
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.events.LoggingSubscriber
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageLoader
import flipboard.util.bind
import flipboard.util.bindTo

/**
 * Bottom sheet for editing the home favorites: dragging to reorder, removing, and deleting boards.
 * The list loads from FavoritesRepository when the dialog is constructed, not when it is shown.
 */
class FavoritesReorderDialog(private val activity: FlipboardActivity, private val navMethod: UsageEvent.MethodEventData) {

    // Set once the user starts editing the list; it is never reset.
    private var reordering = false

    /**
     * Inflated once with no parent, so show() hands this same view to each new BottomSheetDialog.
     */
    private val contentView = LayoutInflater.from(activity)
            .inflate(R.layout.favorites_reorder_view, null)
    private val countView = contentView.findViewById<TextView>(R.id.favorites_reorder_count)
    private val recyclerView = contentView.findViewById<RecyclerView>(R.id.favorites_reorder_recycler_view)
    /**
     * Backing list for the adapter: index 0 is the cover stories section added by updateFavorites,
     * followed by the repository's list in order, so adapter positions are indices here.
     */
    private val favorites = mutableListOf<Section>()
    private val adapter = ReorderAdapter()
    /**
     * Assigned in init once the adapter and layout manager exist; each row's drag handle calls
     * startDrag on it.
     */
    private val itemTouchHelper: ItemTouchHelper
    init {
        recyclerView.adapter = adapter
        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        // The fetch runs on an IO thread and delivers on the main thread, where updateFavorites
        // may touch the adapter and count view; on error only the trace is printed and the list
        // stays empty.
        FavoritesRepository.fetchFavorites()
                .subscribeOnIo()
                .observeOnMain()
                .subscribe(object : LoggingSubscriber<List<Section>>() {
                    override fun onNext(t: List<Section>) {
                        updateFavorites(t)
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                    }
                })

        // The adapter is passed in as the ItemDragCallback.DragListener it implements, tying drag
        // handling to the favorites list.
        val itemDragCallback = ItemDragCallback(adapter, layoutManager, false)
        itemTouchHelper = ItemTouchHelper(itemDragCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    /**
     * Each call builds a new BottomSheetDialog; on dismiss the event gets success 1 if a drag or
     * remove tap set reordering, else 0, with navMethod as the target id.
     */
    fun show() {
        val bottomSheetDialog = BottomSheetDialog(activity)
        bottomSheetDialog.setContentView(contentView)
        bottomSheetDialog.setOnDismissListener {
            val usageEvent = UsageEvent.create(UsageEvent.EventAction.edit_home,
                    UsageEvent.EventCategory.section)
            usageEvent.set(UsageEvent.CommonEventData.success, if (reordering) 1 else 0)
            usageEvent.set(UsageEvent.CommonEventData.target_id, navMethod)
            usageEvent.submit()
        }
        bottomSheetDialog.show()
    }

    /**
     * Replaces the whole list and refreshes the adapter fully. The count skips dynamic feeds and
     * the prepended cover stories: five fetched sections with one dynamic feed and a
     * maxFavoritesCount of 10 pass 4 and 10 to the x_of_y format.
     */
    private fun updateFavorites(newFavorites: List<Section>) {
        favorites.clear()
        favorites.add(FlipboardManager.instance.user.coverStoriesSection)
        favorites.addAll(newFavorites)
        adapter.notifyDataSetChanged()

        val countFormat = activity.getString(R.string.x_of_y)
        val itemCount = newFavorites.count { !it.meta2.dynamicFeed }
        val maxItems = ConfigStore.getConfig().maxFavoritesCount
        countView.text = Format.format(countFormat, itemCount, maxItems)
    }

    inner class ReorderAdapter : RecyclerView.Adapter<ReorderAdapter.SectionViewHolder>(), ItemDragCallback.DragListener {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionViewHolder {
            return SectionViewHolder(parent)
        }

        override fun onBindViewHolder(holder: SectionViewHolder, position: Int) {
            holder.bind(favorites[position])
        }

        override fun getItemCount(): Int {
            return favorites.size
        }

        /**
         * Draggability comes from the holder's last bind, so cover stories and dynamic-feed rows
         * cannot be dragged.
         */
        override fun isItemDraggable(viewHolder: RecyclerView.ViewHolder): Boolean {
            return (viewHolder as SectionViewHolder).isReorderable()
        }

        /**
         * Moves one row per step of a drag: dragging from 3 over 1 removes the item at 3 and
         * inserts it at 1, shifting the old rows 1 and 2 down by one. Only the in-memory list and
         * adapter change here; nothing is saved until onItemMoved.
         */
        override fun onItemDragOver(draggedViewHolder: RecyclerView.ViewHolder, targetViewHolder: RecyclerView.ViewHolder) {
            val fromPosition = draggedViewHolder.adapterPosition
            val toPosition = targetViewHolder.adapterPosition
            val item = favorites.removeAt(fromPosition)
            favorites.add(toPosition, item)
            notifyItemMoved(fromPosition, toPosition)
        }

        override fun onItemSwiped(position: Int) {
        }

        /**
         * Saves a finished move. Repository indices count only rows that are neither dynamic feeds
         * nor cover stories: with [cover, A dynamic, B, C, D], positions 2 and 4 map to 0 and 2 in
         * [B, C, D]. A row outside that filter gives indexOf -1.
         */
        override fun onItemMoved(fromPosition: Int, fromViewHolder: RecyclerView.ViewHolder?,
                                 toPosition: Int, toViewHolder: RecyclerView.ViewHolder?) {
            // The progress dialog covers the save; doOnUnsubscribe below dismisses it once the
            // subscription ends.
            val progressDialog = ConfigurableDialogFragment()
            progressDialog.setMessageRes(R.string.reordering_process)
            progressDialog.showInActivity(activity, "reordering")
            reordering = true
            // The cache's positions skip dynamic feeds and cover stories.
            val removableItems = favorites.filter { !it.meta2.dynamicFeed && !it.isCoverStories }
            FavoritesRepository.moveFavorite(removableItems.indexOf(favorites[fromPosition]), removableItems.indexOf(favorites[toPosition]))
                    .subscribeOnIo()
                    .observeOnMain()
                    .doOnUnsubscribe { progressDialog.dismiss() }
                    .bindTo(activity)
                    .subscribe(object : EmptySubscriber<List<Section>>() {
                        override fun onError(e: Throwable) {
                            e.printStackTrace()
                            val errorDialog = OptionDialogFragment()
                            errorDialog.setTitleRes(R.string.compose_upload_failed_title)
                            errorDialog.setMessageRes(R.string.please_try_again_later)
                            errorDialog.showInActivity(activity, "error")
                        }
                    })
        }

        /**
         * Rows are ReorderItemView instances built in code, full width and
         * favorites_reorder_item_height tall; reorderable starts true and is reset on every bind.
         */
        inner class SectionViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(ReorderItemView(parent.context)) {
            private val reorderItemView = itemView as ReorderItemView
            private var reorderable = false

            fun isReorderable() : Boolean {
                return reorderable
            }

            init {
                val height = itemView.context.resources.getDimensionPixelOffset(R.dimen.favorites_reorder_item_height)
                itemView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
                reorderable = true
            }

            /**
             * Cover stories and dynamic feeds get neither the remove button nor the drag handle
             * and are marked not reorderable; the title icon shows only for boards that have a
             * root topic.
             */
            fun bind(section: Section) {
                reorderable = !section.isCoverStories && !section.meta2.dynamicFeed
                reorderItemView.removeButton.visibility = if (reorderable) View.VISIBLE else View.GONE
                reorderItemView.reorderHandleView.visibility = if (reorderable) View.VISIBLE else View.GONE
                reorderItemView.titleIconView.visibility = if (section.isBoard && !section.isBoardWithoutRootTopic) View.VISIBLE else View.GONE
                reorderItemView.titleTextView.text = section.getDisplayTitle()

                // Uses the TOC item's available image when there is one, otherwise the config's
                // default magazine image.
                section.tocItem?.availableImage?.also {
                    ImageLoader.with(activity).load(it).fit().into(reorderItemView.itemImageView)
                } ?: run {
                    ImageLoader.with(activity).load(ConfigStore.getConfig().defaultMagazineImageURLString).fit().into(reorderItemView.itemImageView)
                }

                // Any tap counts as an edit for the dismiss event, whatever the user picks next.
                // Boards with a root topic get a menu to remove from home or delete the section,
                // whose callback rebuilds the list; other rows go straight to the removal dialog.
                reorderItemView.removeButton.setOnClickListener { v ->
                    reordering = true
                    if (section.isBoard && !section.isBoardWithoutRootTopic) {
                        val menu = ActionMenu(activity, v)
                        menu.addTitledItem(activity.getString(R.string.action_sheet_remove_from_home)) {
                            showRemoveDialog(section)
                        }
                        menu.addTitledItem(activity.getString(R.string.action_sheet_delete_section)) {
                            BoardActions.confirmDeleteSection(section, activity, section.getBoardIdOrRemote(), navMethod, "edit_home") { newFavoritesList -> updateFavorites(newFavoritesList) }
                        }
                        menu.show()
                    } else {
                        showRemoveDialog(section)
                    }
                }

                // A press on the handle starts the drag at once, without a long press; returning
                // false leaves the event unconsumed.
                reorderItemView.reorderHandleView.setOnTouchListener { view, motionEvent ->
                    if (motionEvent.actionMasked == MotionEvent.ACTION_DOWN) {
                        itemTouchHelper.startDrag(this)
                    }
                    return@setOnTouchListener false
                }
            }

            private fun showRemoveDialog(section: Section) {
                val removeDialog = OptionDialogFragment()

                removeDialog.setTitle(itemView.bind().resources.getString(R.string.action_sheet_remove_from_home))
                removeDialog.setPositiveTextRes(R.string.remove_button)
                removeDialog.setNegativeTextRes(R.string.cancel_button)
                removeDialog.setListener(object : DialogListenerAdapter() {
                    override fun onPositiveClick(dialog: DialogFragment) {
                        // Removes with source "carousel". On success it logs remove_from_home with
                        // 1 and rebuilds the list from the returned favorites; on failure it logs
                        // with 0. Both handlers sit in doOnNext and doOnError, so the
                        // EmptySubscriber only ends the chain.
                        FavoritesRepository.removeFavorites(listOf(section), "carousel")
                                .subscribeOnIo()
                                .observeOnMain()
                                .bindTo(itemView.bind())
                                .doOnNext {
                                    BoardActions2.logSectionEdit(section, UsageEvent.EventDataType.remove_from_home, navMethod, "edit_home", 1)
                                    updateFavorites(it)
                                }
                                .doOnError { BoardActions2.logSectionEdit(section, UsageEvent.EventDataType.remove_from_home, navMethod, "edit_home", 0) }
                                .subscribe(EmptySubscriber())
                    }
                })
                removeDialog.showInActivity(itemView.bind(), "remove_from_home")
            }
        }
    }
}
