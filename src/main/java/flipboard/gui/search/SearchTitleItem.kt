/*
 * Wraps a single title string as an entry in the search list.
 */
package flipboard.gui.search

internal class SearchTitleItem(val title : String) : SearchListItem(7)
