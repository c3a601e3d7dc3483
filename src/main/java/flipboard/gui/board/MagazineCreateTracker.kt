/*
 * Submits a tap_create usage event in the magazine category carrying the given section id, target
 * id and navigation source, any of which may be null.
 */
package flipboard.gui.board

import flipboard.toolbox.usage.UsageEvent

object MagazineCreateTracker {
    fun trackCreate(sectionId: String?, targetId: String?, navFrom: String?) {
        val usage = UsageEvent.create(UsageEvent.EventAction.tap_create, UsageEvent.EventCategory.magazine)
        usage.set(UsageEvent.CommonEventData.section_id, sectionId)
        usage.set(UsageEvent.CommonEventData.target_id, targetId)
        usage.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usage.submit()
    }
}
