/*
 * A search list row with no data of its own, tagged with view type 10.
 */
package flipboard.gui.search

internal class LoadingItem : SearchListItem(10)
