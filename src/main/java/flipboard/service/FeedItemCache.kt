/*
 * Keeps feed items keyed by id in a map with weak keys; putting an item returns the one it
 * replaced.
 */
package flipboard.service

import flipboard.model.FeedItem
import java.util.WeakHashMap

object FeedItemCache {
    private val feedItemCache = WeakHashMap<String, FeedItem>(200)

    fun putFeedItem(item: FeedItem): FeedItem? {
        return feedItemCache.put(item.id, item)
    }

    fun getFeedItem(id: String): FeedItem? {
        return feedItemCache[id]
    }
}
