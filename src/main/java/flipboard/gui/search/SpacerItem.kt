/*
 * A search list row with no fields, tagged view type 8.
 */
package flipboard.gui.search

internal class SpacerItem : SearchListItem(8)
