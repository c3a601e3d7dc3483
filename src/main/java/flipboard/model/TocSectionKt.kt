/*
 * One shared relay; each TocSection posts itself here when its title changes.
 */
@file:JvmName("TocSectionKt")

package flipboard.model

import flipboard.toolbox.events.EventRelay

val sectionTitleBus = EventRelay<TocSection>()
