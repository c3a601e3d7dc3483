/*
 * Rx action that runs the brand safety check for each emitted feed item against the placed ad,
 * ignoring the returned result while the check fills the cache.
 */
package flipboard.util

import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import flipboard.service.FLAdManager
import rx.functions.Action1

class AdKeywordCheckAction(private val adHolder: FLAdManager.PlacedAd, private val keys: BrandSafetyKeys) :
    Action1<Any> {
    override fun call(t1: Any) {
        checkItem(t1 as FeedItem)
    }

    fun checkItem(it: FeedItem) {
        BrandSafetyFilter.isItemBrandSafe(it, adHolder.ad, keys)
    }
}
