/*
 * Category block row with title, more-results text, show-more flag and optional subtitle; view
 * type 3.
 */
package flipboard.gui.search

internal class SearchSectionItem(val category: String, val title: String, val moreResult: String, val showMore: Boolean, val subtitle: String? = null) : SearchListItem(3)
