/*
 * Wraps one SearchResultItem as a search list row of view type 1.
 */
package flipboard.gui.search

import flipboard.model.SearchResultItem

internal class StoryResultItem(val searchResultItem: SearchResultItem) : SearchListItem(1)
