/*
 * Deferred task that loads the next page of a section; FeedUpdater schedules it when a refresh
 * leaves a section empty.
 */
package flipboard.service

internal class SectionRefreshAction(private val section: Section) : Function0<Unit> {
    override fun invoke() {
        FeedUpdater.loadMore(section)
    }
}
