/*
 * A search list row with no fields, tagged view type 6.
 */
package flipboard.gui.search

internal class SocialFooterItem : SearchListItem(6)
