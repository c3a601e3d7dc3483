/*
 * Drives a swipe-refresh spinner from section events: a triggered fetch turns it on, and an ended
 * or failed fetch turns it off. Fetch starts, updates, null and any other event leave it
 * unchanged.
 */
package flipboard.gui.board

import flipboard.gui.ToggleSwipeRefreshLayout
import flipboard.service.Section
import flipboard.service.Section.SectionEvent.FetchError
import flipboard.service.Section.SectionEvent.FetchEnded
import flipboard.service.Section.SectionEvent.FetchStarted
import flipboard.service.Section.SectionEvent.FetchTriggered
import flipboard.service.Section.SectionEvent.UpdateEvent

import rx.functions.Action1

internal class RefreshingUpdater(private val layout: ToggleSwipeRefreshLayout) : Action1<Section.SectionEvent> {
    override fun call(e: Section.SectionEvent?) {
        when (e) {
            is FetchTriggered -> layout.isRefreshing = true
            is FetchStarted, is UpdateEvent -> {}
            is FetchEnded, is FetchError -> layout.isRefreshing = false
            else -> {}
        }
    }
}
