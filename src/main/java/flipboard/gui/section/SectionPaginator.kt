package flipboard.gui.section

import android.os.Bundle
import flipboard.gui.StaleSectionFilter
import flipboard.gui.board.AdViewCleaner
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.observeOnMain
import rx.Subscription

/**
 * Cuts a section's items into pages ([Group]s) for the flip view and hands every new page list to
 * [onGroupsChanged]. Pages follow the section's fetches: new items become new pages at the end, a
 * refresh or a new viewport size lays out all pages again, and landing near the last page loads
 * more.
 */
internal class SectionPaginator(
        private val section: Section,
        private val onGroupsChanged: (List<Group>) -> Unit,
        private val navFrom: String
) {
    private var groups: List<Group> = emptyList()
    /**
     * Items already on a page; appendPages skips them, and only rebuild empties the set.
     */
    private val placedItems = HashSet<FeedItem>()
    private var viewportWidth = 0
    private var viewportHeight = 0
    private var currentPage = 0
    private var entered = false
    private var fetching = false
    /**
     * Events are handled on the main thread; the subscription lasts until destroy().
     */
    private val subscription: Subscription = section.changeSubject.events()
            .observeOnMain()
            .subscribe { event ->
                when (event) {
                    is Section.SectionEvent.FetchTriggered -> {
                        fetching = true
                        // The loading page shows only when no page exists yet, so a fetch keeps
                        // the current pages in view.
                        if (groups.isEmpty()) publish(listOf(SectionPageBuilder.loadingGroup()))
                    }
                    // A refresh replaces the section's items, so the pages are laid out anew
                    is Section.SectionEvent.FetchStarted -> if (!event.isLoadMore) rebuild()
                    is Section.SectionEvent.UpdateEvent -> appendPages()
                    is Section.SectionEvent.FetchEnded, is Section.SectionEvent.FetchError -> {
                        fetching = false
                        appendPages()
                    }
                }
            }

    fun getGroups(): List<Group> = groups

    fun getNavigationSource(): String = navFrom

    fun isEntered(): Boolean = entered

    /**
     * Entering the section refreshes it when it is stale, as the visible page refreshes itself.
     */
    fun setEntered(entered: Boolean) {
        this.entered = entered
        if (entered && StaleSectionFilter.call(section)) {
            FeedUpdater.refreshSection(section, true)
        }
    }

    fun isFavoriteCoverFirst(): Boolean = groups.firstOrNull()?.type == Group.Type.FAVORITE_COVER

    fun setCurrentPage(page: Int) {
        currentPage = page
    }

    fun hasNextPage(): Boolean = currentPage < groups.size - 1

    /**
     * Landing on one of the last two pages asks for the next items of the section.
     */
    fun onPageLanded(page: Int) {
        currentPage = page
        // With 10 pages, landing on page 8 or 9 loads more. Setting fetching here stops a second
        // call before the fetch events arrive.
        if (page >= groups.size - 2 && !fetching && !section.isEndOfFeedReached && section.pageKey != null) {
            fetching = true
            FeedUpdater.loadMore(section)
        }
    }

    /**
     * Lays the pages out again when the pager gets a new size.
     */
    fun setViewportSize(width: Int, height: Int) {
        // A zero size, or the size already held, lays nothing out again.
        if (width > 0 && height > 0 && (width != viewportWidth || height != viewportHeight)) {
            viewportWidth = width
            viewportHeight = height
            rebuild()
        }
    }

    fun containsItem(item: FeedItem): Boolean =
            groups.any { group -> group.items.any { it == item || (item.id != null && it.id == item.id) } }

    /**
     * Puts a page holding only [item] right after the current page.
     */
    fun insertItemAfterCurrent(item: FeedItem) {
        if (groups.isEmpty()) return
        // Capped at the list size so a current page past the end inserts at the end; page 7 of 5
        // pages inserts at 5.
        val index = (currentPage + 1).coerceAtMost(groups.size)
        // Marked placed so appendPages does not give the item a second page.
        placedItems.add(item)
        publish(groups.toMutableList().apply { add(index, SectionPageBuilder.itemGroup(section, item)) })
    }

    /**
     * Drops the pages that hold the item with [id].
     */
    fun removeItemById(id: String) {
        val remaining = groups.filterNot { group -> group.items.any { it.id == id } }
        if (remaining.size != groups.size) {
            // Removing the last page leaves a no-content page instead of an empty list.
            publish(remaining.ifEmpty { listOf(SectionPageBuilder.noContentGroup()) })
        }
    }

    /**
     * Called when the pager destroyed the page of [group]; an ad page lets go of its ad view.
     */
    fun addItemViewHolder(group: Group) {
        group.ad?.let { AdViewCleaner.releaseAdView(it) }
    }

    fun saveState(): Bundle = Bundle().apply { putInt(KEY_CURRENT_PAGE, currentPage) }

    fun restoreState(state: Bundle?) {
        if (state != null) {
            currentPage = state.getInt(KEY_CURRENT_PAGE, 0)
        }
    }

    fun destroy() {
        subscription.unsubscribe()
    }

    /**
     * Lays out every item of the section from the first page on.
     */
    private fun rebuild() {
        placedItems.clear()
        groups = emptyList()
        appendPages()
    }

    /**
     * Turns the items that are on no page yet into pages after the existing ones.
     */
    private fun appendPages() {
        // Without a size no page can be laid out; setViewportSize lays out everything once it has
        // one.
        if (viewportWidth <= 0 || viewportHeight <= 0) return
        // Placeholder pages are dropped here and added again below only if still needed.
        val pages = groups.filter { it.type != Group.Type.LOADING && it.type != Group.Type.NO_CONTENT }.toMutableList()
        val user = FlipboardManager.instance.user
        // Hidden items are not marked placed, so they are checked again on every pass.
        val remaining = section.items.filter { it !in placedItems && !user.isItemHidden(it) }.toMutableList()
        val pageboxes = ArrayList<SidebarGroup>()
        while (remaining.isNotEmpty()) {
            val item = remaining.first()
            if (item.isGroup && !item.items.isNullOrEmpty()) {
                // a franchise: its items make pages of their own
                pages += SectionPageBuilder.buildGroups(section, item, pages, viewportWidth, viewportHeight)
                placedItems.add(item)
                remaining.removeAt(0)
            } else {
                val (group, used) = SectionPageBuilder.buildGroup(section, remaining, pages, pageboxes, viewportWidth, viewportHeight, false)
                if (group == null || used.isEmpty()) {
                    // an item no template takes is left out, so the loop always moves on
                    placedItems.add(item)
                    remaining.removeAt(0)
                } else {
                    pages += group
                    placedItems.addAll(used)
                    // used may hold items past the first, so they are removed by value.
                    remaining.removeAll(used)
                }
            }
        }
        // Each page's position is the count of items on earlier pages; pages of 3, 2 and 4 items
        // get 0, 3 and 5.
        var position = 0
        for (page in pages) {
            page.position = position
            position += page.items.size
        }
        when {
            pages.isEmpty() -> pages += if (fetching) SectionPageBuilder.loadingGroup() else SectionPageBuilder.noContentGroup()
            fetching -> pages += SectionPageBuilder.loadingGroup()
        }
        publish(pages)
    }

    private fun publish(newGroups: List<Group>) {
        // Set before the callback so getGroups already returns the new list.
        groups = newGroups
        onGroupsChanged(newGroups)
    }

    companion object {
        private const val KEY_CURRENT_PAGE = "current_page"
    }
}
