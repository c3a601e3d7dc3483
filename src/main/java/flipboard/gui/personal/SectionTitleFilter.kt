/*
 * Keeps a section when its display title contains the query, ignoring case; null titles never
 * match.
 */
package flipboard.gui.personal

import flipboard.service.Section

internal class SectionTitleFilter(private val query: CharSequence) : (Section) -> Boolean {
    override fun invoke(section: Section) = section.displayTitle?.contains(query, ignoreCase = true) ?: false
}
