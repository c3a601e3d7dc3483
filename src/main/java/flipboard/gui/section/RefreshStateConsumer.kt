/*
 * Drives a pull-to-refresh spinner from section events. A triggered fetch shows the spinner and an
 * ended or failed fetch hides it. Fetch-started and update events leave it as it is, and so does
 * any other event.
 */
package flipboard.gui.section

import flipboard.gui.ToggleSwipeRefreshLayout
import flipboard.service.Section

class RefreshStateConsumer(private val refreshLayout: ToggleSwipeRefreshLayout)
    : rx.functions.Action1<Section.SectionEvent> {
    override fun call(e: Section.SectionEvent) {
        updateRefreshing(e)
    }

    fun updateRefreshing(e: Section.SectionEvent) {
        if (e is Section.SectionEvent.FetchTriggered) {
            refreshLayout.isRefreshing = true
        } else if (e is Section.SectionEvent.FetchStarted || e is Section.SectionEvent.UpdateEvent) {
            // do nothing
        } else if (e is Section.SectionEvent.FetchEnded
                || e is Section.SectionEvent.FetchError) {
            refreshLayout.isRefreshing = false
        }
    }
}
