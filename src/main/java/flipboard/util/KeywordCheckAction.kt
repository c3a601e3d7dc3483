/*
 * Rx action that checks each emitted feed item against an ad and throws IllegalArgumentException
 * when the item is unsafe, which fails the stream.
 */
package flipboard.util

import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import rx.functions.Action1

class KeywordCheckAction(private val ad: Ad, private val keys: BrandSafetyKeys) : Action1<Any> {
    override fun call(t1: Any) {
        checkItem(t1 as FeedItem)
    }

    fun checkItem(it: FeedItem) {
        require(BrandSafetyFilter.isItemBrandSafe(it, ad, keys)) {
            "Blacklisted string has been found"
        }
    }
}
