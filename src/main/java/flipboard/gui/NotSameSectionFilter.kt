/*
 * Rx filter keeping sections whose remote id differs from the given section's; null keeps all.
 */
package flipboard.gui

import flipboard.service.Section
import rx.functions.Func1

class NotSameSectionFilter(private val section: Section?) : Func1<Section, Boolean> {
    override fun call(other: Section): Boolean {
        return section == null || !other.isSameRemoteId(section)
    }
}
