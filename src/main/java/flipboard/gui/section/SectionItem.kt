/*
 * Base of every section-list row; viewType decides which view holder renders it.
 */
package flipboard.gui.section

internal abstract class SectionItem(val viewType: Int)
