/*
 * A row with a title and an expanded flag, view type 5.
 */
package flipboard.gui.search

internal class SocialHeaderItem(val title: String, val expanded: Boolean) : SearchListItem(5)
