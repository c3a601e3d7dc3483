/*
 * Holds one page of feed items, with flags for further pages and cache origin.
 */
package flipboard.service

import flipboard.model.FeedItem

internal class FeedItemResult(resultItems: List<FeedItem>, var hasMore: Boolean, var fromCache: Boolean = false) {
    val items = resultItems
}
