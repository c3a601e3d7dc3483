/*
 * Orders sections by display title; a null title sorts before any non-null title.
 */
package flipboard.gui.personal

import flipboard.service.Section

import java.util.Comparator

class SectionComparator : Comparator<Section> {
    override fun compare(a: Section, b: Section): Int {
        return compareValues(a.displayTitle, b.displayTitle)
    }

}
