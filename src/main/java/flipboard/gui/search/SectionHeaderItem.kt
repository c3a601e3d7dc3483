/*
 * Header row holding a category and its title, view type 4.
 */
package flipboard.gui.search

internal class SectionHeaderItem(val category: String, val title: String) : SearchListItem(4)
