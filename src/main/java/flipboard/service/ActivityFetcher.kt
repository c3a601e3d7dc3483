package flipboard.service

import android.util.ArrayMap
import flipboard.gui.section.Group
import flipboard.json.Json
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.subscribeOnIo
import flipboard.util.Log
import rx.functions.Action0
import rx.functions.Action1
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * Fetches item activity over wifi only, caching results and skipping IDs already in flight.
 */
class ActivityFetcher {
    /**
     * The set of requested activity ID's.
     */
    private val pendingIds = ConcurrentHashMap<String, String>()

    /**
     * LRU cache (up to 1000 entries) of recently-fetched activity as JSON, keyed by item ID.
     */
    private val cache: MutableMap<String, String> = Collections.synchronizedMap(object : LinkedHashMap<String, String>(100, 1f, true) {
        // The map is in access order, so the eldest entry is the least recently used one and is
        // dropped once the cache passes 1000 entries.
        override fun removeEldestEntry(eldest: Map.Entry<String, String>): Boolean {
            return size > 1000
        }
    })

    /**
     * Fetches activity for the items of a pre-indexed map and applies it to them.
     */
    fun fetchActivityForItems(itemMap: Map<String, FeedItem>) {
        fetchActivity(itemMap.keys, ActivityApplier(itemMap))
    }

    /**
     * Fetches activity for a collection of IDs, and calls `onFetchSuccess()` when available.
     */
    fun fetchActivity(ids: Collection<String>, onFetchSuccess: (result: CommentaryResult) -> Unit) {
        // Skip IDs that are already pending, and synthetic ones that don't have a real ID.
        val filteredIds = ids
            .filter {
                // The synthetic check runs first so synthetic IDs are never claimed. putIfAbsent
                // claims each ID atomically, so two concurrent calls never both fetch it.
                !it.contains("synthetic") && pendingIds.putIfAbsent(it, it) == null
            }

        // Exit if empty
        val filteredSize = filteredIds.size
        log.d {
            "$filteredSize of ${ids.size} ids need fetching"
        }
        if (filteredIds.isEmpty()) {
            // The callback still runs with an empty list, so callers always get a result.
            onFetchSuccess(CommentaryResult().apply { items = emptyList() })
            return
        }

        // Exit if there's no internet available
        val networkManager = FlipboardManager.instance.networkManager
        if (!networkManager.isNetworkAvailable) {
            // The claims are released before returning, or these IDs would stay pending and never
            // be fetched again.
            pendingIds.keys.removeAll(filteredIds)
            log.d { "not fetching activity for $filteredSize items, no connection" }
            deliverCached(filteredIds, onFetchSuccess)
            return
        }

        // Exit if there's no wifi
        if (!networkManager.isWifi) {
            // The claims are released here as well, and only cached activity is served while on
            // cellular.
            pendingIds.keys.removeAll(filteredIds)
            log.d {
                "not fetching activity for $filteredSize items, no wifi"
            }
            deliverCached(filteredIds, onFetchSuccess)
            return
        }

        // Query the server for activity information
        log.d { "fetching activity for $filteredSize items" }
        val activity = FlipboardManager.instance.flapClient.client.getActivity(filteredIds).subscribeOnIo()
        // A null result is dropped and the callback is not called for it.
        activity.doOnNext(Action1<CommentaryResult> { result ->
            result?.let {
                cacheItems(it)
                onFetchSuccess(it)
            }
        }).doOnUnsubscribe(Action0 {
            // The claims are held one more second, so a repeat request right after the fetch is
            // skipped.
            FlipboardManager.instance.postDelayed(1000) {
                pendingIds.keys.removeAll(filteredIds)
            }
        }).subscribe(EmptySubscriber())
    }

    /**
     * Delivers the cached activity for the given IDs to the caller. An ID missing from the
     * cache gets an empty [CommentaryResult.Item] with a short `ttl`.
     */
    private fun deliverCached(ids: List<String>, cb: (CommentaryResult) -> Unit) {
        if (ids.isEmpty()) {
            return
        }
        var found = 0
        val itemList = mutableListOf<CommentaryResult.Item>()
        for (id in ids) {
            // A cached entry is served with a 60 second ttl. A missing one gets a 10 second
            // placeholder, so it is retried sooner. An entry that fails to parse is left out
            // entirely.
            val cachedItem = cache[id]
            var item: CommentaryResult.Item? = null
            if (cachedItem != null) {
                item = Json.fromJson(cachedItem, CommentaryResult.Item::class.java)
                if (item != null) {
                    item.ttl = 60L
                    found++
                }
            } else {
                item = CommentaryResult.Item.make()
                item.id = id
                item.ttl = 10L
            }
            if (item != null) {
                itemList.add(item)
            }
        }
        if (found > 0) {
            log.d { "found $found cached entries of ${ids.size}" }
        }
        val result = CommentaryResult()
        result.items = itemList
        cb(result)
    }

    /**
     * Caches every item of the result as JSON.
     */
    private fun cacheItems(result: CommentaryResult) {
        result.items?.forEach {
            it.let {
                // Entries are keyed by the item's own id, which fetchActivity later looks up.
                cache[it.id] = Json.toJson(it)
            }
        }
    }

    /**
     * Applies a fetched result to the items of the `map`.
     */
    private class ActivityApplier(private val map: Map<String, FeedItem>) : (CommentaryResult) -> Unit {
        override fun invoke(p1: CommentaryResult) {
            applyActivity(p1)
        }

        /**
         * Applies activity in every item in the result to the items in the map.
         */
        private fun applyActivity(result: CommentaryResult) {
            result.items?.let { items ->
                log.d {
                    "result ${result.items}"
                }
                val now = System.currentTimeMillis()
                for (respItem in items) {
                    // ttl is in seconds, so a ttl of 60 gives an expiry of now + 60000 ms.
                    map[respItem.id]?.setActivity(respItem, now + respItem.ttl * 1000L)
                        ?: log.d {
                            "null item for ${respItem.id}"
                        }
                }
            } ?: log.d {
                "invalid result"
            }
        }
    }

    companion object {
        private val log = Log.getLog("activity")

        /**
         * For a collection of [FeedItem]s, indexes each primary item and cross-post that needs
         * activity fetching by its activity ID. If `expand` is true, the referred items and the
         * sub-items of the supplied items are indexed as well.
         *
         * @param items the items to index
         * @param expand whether or not to also index the referred items and sub-items.
         * @return a map of item-ids to items that need activity.
         */
        fun indexByActivityId(items0: List<FeedItem>, expand: Boolean): Map<String, FeedItem> {
            var items = items0
            if (items.isEmpty()) {
                return emptyMap()
            }
            if (expand) {
                // Add the current level items, then their referred items and sub-items.
                items = ArrayList<FeedItem>().apply {
                    addAll(items0)
                    // Referred items and sub-items are added after the originals, so on a shared
                    // activity ID the later item wins in the map.
                    addAll(items0.mapNotNull { it.refersTo })
                }.apply {
                    addAll(items0.flatMap {
                        it.items ?: emptyList<FeedItem>()
                    })
                }
            }
            val itemMap: MutableMap<String, FeedItem> = ArrayMap<String, FeedItem>()
            val now = System.currentTimeMillis()
            // Map each primary item to its ID.
            for (potentialTarget in items.map { it.primaryItem }) {
                if (potentialTarget.canFetchActivity() && potentialTarget.shouldFetchActivity(now)) {
                    potentialTarget.itemActivityId?.let {
                        // If two items share an activity ID, the last one mapped is kept.
                        itemMap[it] = potentialTarget
                    }
                }

                // Map each crossPost item to its ID.
                potentialTarget.crossPosts?.let {
                    for (item in it) {
                        if (item.canFetchActivity() && item.shouldFetchActivity(now)) {
                            item.itemActivityId?.let {
                                itemMap[it] = item
                            }
                        }
                    }
                }
            }
            return itemMap
        }

        /**
         * Prefetch activity for the items being viewed by the user.
         *
         * @param position the index of the group being viewed
         * @param groups the groups to search for items
         */
        fun prefetchAround(position: Int, groups: List<Group>) {
            // Search a range of ± 2 groups around the position for items that need activity.
            val prefetchStart = (position - 2).coerceAtLeast(0)
            // The range is clamped on both sides, for example position 10 with 30 groups searches
            // groups 8..12.
            var prefetchEnd = (position + 2).coerceAtMost(groups.size - 1)
            val prefetchArea = prefetchStart..prefetchEnd

            // Index the items before asking the activity fetcher to handle fetching and linking.
            val itemMap = indexByActivityId(prefetchArea.flatMap { groups[it].items }, true)
            if (itemMap.isEmpty()) {
                return
            }
            // Widen the range to 5 groups away to pick up anything else that still needs activity.
            prefetchEnd = (position + 5).coerceIn(prefetchEnd, groups.size - 1)
            val staleItemMap =
                indexByActivityId(((position - 5).coerceIn(0, prefetchStart)..prefetchEnd).flatMap { groups[it].items }, true)
            (itemMap + staleItemMap).let {
                FlipboardManager.instance.activityFetcher.fetchActivityForItems(it)
            }
        }
    }
}
