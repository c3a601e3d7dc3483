/*
 * Handles a pull-to-refresh on a section. It first records a reload usage event tagged
 * "pull_down", then asks FeedUpdater to refresh the section. When a refresh does start, the
 * spinner stays on until RefreshStateConsumer sees the fetch end or fail.
 */
package flipboard.gui.section

import android.support.v4.widget.SwipeRefreshLayout
import flipboard.gui.ToggleSwipeRefreshLayout
import flipboard.service.FeedUpdater
import flipboard.service.Section
import flipboard.usage.UsageEvents

class SectionRefreshListener(
        private val section: Section,
        private val refreshLayout: ToggleSwipeRefreshLayout)
    : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        val event = UsageEvents.instance.createSectionEvent(flipboard.toolbox.usage.UsageEvent.EventCategory.section, flipboard.toolbox.usage.UsageEvent.EventAction.reload, section)
        event.set(flipboard.toolbox.usage.UsageEvent.CommonEventData.target_id, "pull_down")
        event.submit()

        if (!FeedUpdater.refreshSection(section, false)) {
            // no refresh was started, so stop showing the spinner right away
            refreshLayout.isRefreshing = false
        }
    }
}
