package flipboard.gui

import flipboard.service.FeedUpdater
import flipboard.service.Section
import rx.functions.Action1

object SectionsUpdater : Action1<List<Section>> {
    override fun call(s: List<Section>) {
        // Passes true as the second argument to refreshSections.
        FeedUpdater.refreshSections(s, true)
    }
}
