/*
 * Handles a pull-to-refresh on a carousel section page. It first submits a section reload usage
 * event targeted pull_down, then asks for the section to refresh. When refreshSection returns
 * false the spinner stops at once; otherwise it stays on until section events turn it off.
 */
package flipboard.gui.board

import android.support.v4.widget.SwipeRefreshLayout

import flipboard.gui.ToggleSwipeRefreshLayout
import flipboard.gui.board.BoardItem.SectionItem
import flipboard.service.FeedUpdater.refreshSection
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageEvents

internal class SwipeRefreshListener(private val item: SectionItem, private val layout: ToggleSwipeRefreshLayout) : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        val event = UsageEvents.instance.createSectionEvent(
                UsageEvent.EventCategory.section,
                UsageEvent.EventAction.reload,
                item.section)
        event.set(UsageEvent.CommonEventData.target_id, "pull_down")
        event.submit()
        if (!refreshSection(item.section, false)) {
            layout.isRefreshing = false
        }
    }
}
