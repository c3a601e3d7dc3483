/*
 * Shows magazines as a two-column vertical grid of tiles in a RecyclerView. setMagazines wraps
 * each Magazine in a CommunityItem, replaces the shared items list and has the inner adapter
 * redraw. The adapter and its view holders read that list by position. Tapping a tile opens its
 * magazine, and tapping its options view opens an action menu for the matching user section.
 */
package flipboard.gui.section.component

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.ActionMenu
import flipboard.gui.GridItemDecoration
import flipboard.gui.MagazineTileView
import flipboard.gui.bind
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.NavigationHelper

class MagazineGridView(private val activity: FlipboardActivity) {

    val recyclerView = RecyclerView(activity)
    private val adapter = MagazineAdapter()
    /**
     * Read by the adapter on every bind; starts empty, so the grid shows nothing until
     * setMagazines is called.
     */
    private var items = listOf<CommunityItem>()

    init {
        recyclerView.layoutManager = GridLayoutManager(activity, 2, GridLayoutManager.VERTICAL, false)
        recyclerView.addItemDecoration(GridItemDecoration(recyclerView.context, 2))
        recyclerView.adapter = adapter
    }

    fun setMagazines(communities: List<Magazine>) {
        items = communities.map { CommunityItem(it) }
        // The whole list is replaced, so a full refresh is signalled rather than per-item changes.
        adapter.notifyDataSetChanged()
    }

    fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }

    private fun showOverflowMenu(groupItem: CommunityItem, view: View) {
        val actionMenu = ActionMenu(activity, view)
        val magazine = groupItem.magazine
        // Gets the user's section for this magazine, adding it if absent, so the menu actions have
        // a section to act on.
        val section = FlipboardManager.instance.user.getOrAddSection(magazine.remoteid, magazine.feedType, magazine.title, magazine.service, magazine.imageURL, false)
        SectionActions.addSectionActions(actionMenu, activity, section, UsageEvent.MethodEventData.overflow_menu, "profile", false)
        actionMenu.show()
    }

    private inner class MagazineAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MagazineViewHolder {
            return MagazineViewHolder(parent)
        }

        /**
         * The cast holds because onCreateViewHolder only ever creates MagazineViewHolder.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as MagazineViewHolder).bind(items[position], position)
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

    private inner class MagazineViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(MagazineTileView(parent.context)) {
        /**
         * Set in bind before any click can reach the listeners, which read it at click time, so a
         * recycled holder acts on its current item.
         */
        private lateinit var groupItem: CommunityItem
        private val tileView = itemView as MagazineTileView
        private val actionMenu: View by bind(R.id.magazine_tile_options)

        init {
            tileView.setOnClickListener {
                NavigationHelper.openMagazine(activity, groupItem.magazine, "profile")
            }
            actionMenu.setOnClickListener {
                showOverflowMenu(groupItem, actionMenu)
            }
        }

        /**
         * position % size keeps the colour index in range; with 3 colours, position 4 takes index
         * 1.
         */
        fun bind(groupItem: CommunityItem, position: Int) {
            this.groupItem = groupItem
            // placeholder colors cycle with the item position
            val color = SectionActions.tocTilePlaceholders[position % SectionActions.tocTilePlaceholders.size]
            tileView.bindGroupItem(groupItem, true, color)
        }
    }
}
