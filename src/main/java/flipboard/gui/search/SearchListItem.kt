/*
 * Base of each search list row, holding the viewType that each subclass fixes.
 */
package flipboard.gui.search

internal sealed class SearchListItem(val viewType: Int)
