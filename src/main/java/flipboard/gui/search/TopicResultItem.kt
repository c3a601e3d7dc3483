/*
 * Wraps one SearchResultItem as a search list row of view type 2.
 */
package flipboard.gui.search

import flipboard.model.SearchResultItem

internal class TopicResultItem(val searchResultItem: SearchResultItem) : SearchListItem(2)
