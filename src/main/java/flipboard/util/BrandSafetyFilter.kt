/*
 * Decides whether feed items may appear next to an ad. It matches their texts against a
 * per-language keyword regex, then matches their source domain or URL against unsafe domains.
 * Results are cached by item id and ad, so the Rx actions can compute them ahead of time on the
 * computation scheduler and later synchronous checks only read the cache. The group helpers take
 * an ad and its keys from an item or from a group, and they treat anything that lacks them as
 * safe.
 */
package flipboard.util

import android.os.SystemClock
import com.google.firebase.perf.FirebasePerformance
import flipboard.gui.section.Group
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import flipboard.service.ConfigStore
import flipboard.service.FLAdManager
import flipboard.toolbox.subscribeOnComputation
import rx.Completable
import rx.Observable
import java.util.regex.Pattern

object BrandSafetyFilter {
    private val log = Log.getLog("brand safety")
    /**
     * Maps each item id to the results already computed for each ad. Entries are replaced with new
     * maps, not changed in place.
     */
    private val brandSafetyCache = hashMapOf<String, Map<Ad, Boolean>>()

    /**
     * Items with no id always count as unsafe, and that result is never cached.
     */
    fun isItemBrandSafe(item: FeedItem, ad: Ad, keys: BrandSafetyKeys): Boolean {
        val itemId = item.id ?: return false
        // Fast path without locking the item; the cache accessors lock the whole object instead.
        var res = getCachedResult(itemId, ad)

        if (res != null) {
            return res
        }

        // look again under the item lock so the same item is only checked once
        synchronized(item) {
            // A caller that waited on the lock finds the first caller's result here instead of
            // checking the item again.
            res = getCachedResult(itemId, ad) ?: checkBrandSafety(item, keys).also {
                putCachedResult(itemId, ad, it)
            }
        }
        return res!!
    }
    
    /**
     * The merged Completable fails once any item is unsafe, because KeywordCheckAction throws from
     * require.
     */
    fun checkItemsAsync(items: List<FeedItem>, ad: Ad, keys: BrandSafetyKeys): Completable {
        val list = ArrayList<Completable>(items.size)
        for (item in items) {
            list.add(
                Observable.just(item).subscribeOnComputation().doOnNext(KeywordCheckAction(ad, keys))
                    .toCompletable()
            )
        }
        return Completable.merge(list)
    }

    @Synchronized
    private fun putCachedResult(itemId: String, ad: Ad, value: Boolean) {
        // Copies the item's existing map with the new ad result added, keeping results for other
        // ads.
        brandSafetyCache[itemId] = brandSafetyCache[itemId]
            .orEmpty()
            .plus(ad to value)
    }

    @Synchronized
    private fun getCachedResult(itemId: String, ad: Ad): Boolean? = brandSafetyCache[itemId]?.get(ad)

    /**
     * Gathers topic titles, the titles of profile section links and the item's own text fields;
     * nulls are dropped and only the item's own fields are cut to 300 characters.
     */
    private fun collectCheckTexts(item: FeedItem) = item.run {
        relatedTopics
            .mapNotNull { it.title } +
                sectionLinks
                    .orEmpty()
                    .filter { it.feedType == "profile" }
                    .mapNotNull { it.title } +
                listOfNotNull(
                    title,
                    plainText,
                    strippedExcerptText,
                    sourceURL,
                    authorDisplayName,
                    captionText,
                )
                    .map { it.take(300) }
    }

    /**
     * Keywords are checked before domains, and the first hit returns false after logging and
     * stopping the trace.
     */
    private fun checkBrandSafety(item: FeedItem, brandSafetyKeys: BrandSafetyKeys): Boolean {
        val perfTracker = if (ConfigStore.getConfig().enableBrandSafetyPerformanceTracking)
            FirebasePerformance.startTrace("checkIsBrandSafe")
        else
            null
        val start = SystemClock.elapsedRealtime()
        // Only the first entry of a comma-separated list is used, so "de,en" picks "de"; with no
        // language the check uses "en".
        val lang = item.language?.split(",")?.first() ?: "en"
        val regex = brandSafetyKeys.getRegexForLanguage(lang)

        for (str in collectCheckTexts(item)) {
            // When the language has no regex, no text counts as a keyword match, so only the
            // domain check can fail the item.
            val match = if (regex != null) matchKeyword(str, regex) else DefaultConfig()
            if (match is BrandSafetyMatch) {
                // return false as soon as one brand-unsafe string is found
                log.d { "Brand unsafe keyword:  \"${match.keyword}\" in item, type \"${item.type}\" title or id \"${item.title ?: item.id}\"" }
                log.d { "checkIsBrandSafe took ${SystemClock.elapsedRealtime() - start} ms for item, type \"${item.type}\" title or id \"${item.title ?: item.id}\"" }
                perfTracker?.incrementMetric("item_unsafe_content", 1L)
                perfTracker?.stop()
                return false
            }
        }
        for (unsafeDomain in brandSafetyKeys.domains) {
            // A plain case-insensitive substring test, so an unsafe domain also matches inside a
            // longer host or anywhere in the URL.
            for (host in listOfNotNull(item.sourceDomain, item.sourceURL)) {
                if (host.contains(unsafeDomain, ignoreCase = true)) {
                    log.d { "Brand unsafe domain: $unsafeDomain in item ${item.title}" }
                    log.d { "checkIsBrandSafe took ${SystemClock.elapsedRealtime() - start} ms for item, type \"${item.type}\" title or id \"${item.title ?: item.id}\"" }
                    perfTracker?.incrementMetric("item_unsafe_domain", 1L)
                    perfTracker?.stop()
                    return false
                }
            }
        }

        log.d { "checkIsBrandSafe took ${SystemClock.elapsedRealtime() - start} ms for item, type \"${item.type}\" title or id \"${item.title ?: item.id}\"" }
        perfTracker?.incrementMetric("item_safe", 1L)
        perfTracker?.stop()
        return true
    }

    private fun matchKeyword(candidate: String, regex: Pattern): BrandSafetyResult {
        val matcher = regex.matcher(candidate)
        return when {
            matcher.find() -> {
                // Reports only the first matched text.
                BrandSafetyMatch(matcher.group())
            }
            else -> DefaultConfig()
        }
    }

    /**
     * Checks every item of the group against this item's ad; true when there is no group, no ad or
     * no keys.
     */
    fun isGroupBrandSafe(item: FeedItem, group: Group?): Boolean {
        group ?: return true
        val ad = item.flintAd ?: return true
        val brandSafetyKeys = item.adHolder?.brandSafetyKeys
                ?: return true
        return group.items.all { isItemBrandSafe(it, ad, brandSafetyKeys) }
    }

    /**
     * The first group item that carries an ad supplies the ad and its keys, and the given item is
     * checked against them.
     */
    fun isBrandSafeForGroupAd(item: FeedItem, group: Group?): Boolean {
        group ?: return true
        val ad = group.items.firstOrNull { it.flintAd != null } ?: return true
        val itemFlintAd = ad.flintAd
                ?: return true
        val brandSafetyKeys = ad.adHolder?.brandSafetyKeys ?: return true
        return isItemBrandSafe(item, itemFlintAd, brandSafetyKeys)
    }

    /**
     * Fire-and-forget: the checks only fill the cache, and nothing runs when the ad has no keys.
     */
    fun checkItemsAgainstAd(itemsToCheck: List<FeedItem>, adHolder: FLAdManager.PlacedAd) {
        val brandSafetyKeys = adHolder.brandSafetyKeys ?: return
        val list = java.util.ArrayList<Completable>(itemsToCheck.size)
        for (item in itemsToCheck) {
            list.add(
                Observable.just(item).subscribeOnComputation()
                    .doOnNext(AdKeywordCheckAction(adHolder, brandSafetyKeys)).toCompletable()
            )
        }
        Completable.merge(list).subscribe()
    }
}
