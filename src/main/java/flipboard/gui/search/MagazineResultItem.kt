package flipboard.gui.search

import flipboard.model.SearchResultItem

/**
 * View type 11, a magazine result row.
 */
internal class MagazineResultItem(val searchResultItem: SearchResultItem) : SearchListItem(11)
