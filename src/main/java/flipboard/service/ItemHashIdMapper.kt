/*
 * Turns a FeedItem into the value sent for each held item during a refresh: its id followed by its
 * hash as an unsigned 32-bit number.
 */
package flipboard.service

import flipboard.model.FeedItem

internal object ItemHashIdMapper : (FeedItem) -> String {
    override fun invoke(item: FeedItem): String {
        // The mask makes a negative hash non-negative; for example, -1 becomes 4294967295.
        return item.id + (item.hashCode.toLong() and 0xffffffffL)
    }
}
