/*
 * Rx filter keeping sections last updated more than 15 minutes (900,000 ms) ago.
 */
package flipboard.gui

import flipboard.service.Section
import rx.functions.Func1

object StaleSectionFilter : Func1<Section, Boolean> {
    override fun call(section: Section): Boolean {
        return (System.currentTimeMillis() - section.lastUpdateTime > 15 * 60 * 1000)
    }
}
