/*
 * Lets Rx streams of section events drop load-more events, so only events whose isLoadMore is
 * false pass through.
 */
package flipboard.gui.section

import flipboard.service.Section
import rx.functions.Func1

object NotLoadMoreFilter : Func1<Section.SectionEvent, Boolean> {
    override fun call(e: Section.SectionEvent): Boolean {
        return isNotLoadMore(e)
    }

    fun isNotLoadMore(e: Section.SectionEvent): Boolean {
        return !e.isLoadMore
    }
}
