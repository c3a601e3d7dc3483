/*
 * Rx predicate that passes section events other than load-more ones, shared through one companion
 * instance.
 */
package flipboard.gui.board

import flipboard.service.Section

import rx.functions.Func1

internal class NotLoadMoreFilter : Func1<Section.SectionEvent, Boolean> {
    override fun call(e: Section.SectionEvent?) = !e!!.isLoadMore

    companion object {
        val instance = NotLoadMoreFilter()
    }
}
