/*
 * Wraps one search result as an entry in the search list.
 */
package flipboard.gui.search

import flipboard.model.SearchResultItem

internal class TopicTagResultItem(val searchResultItem : SearchResultItem) : SearchListItem(0)
