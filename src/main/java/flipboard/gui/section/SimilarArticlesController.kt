/*
 * After a remotely configured delay, fetches stories related to a feed item's more-stories section
 * and inserts one after the paginator's current page. insertSimilarArticle builds one Rx chain.
 * getSimilarArticles loads the response on the IO scheduler and turns it into the child lists of
 * non-empty groups. FirstEligibleItem picks a candidate or a placeholder, and NotEmptyFilter drops
 * the placeholder. A new call unsubscribes the previous chain.
 */
package flipboard.gui.section

import flipboard.abtest.RemoteConfigFlags
import flipboard.json.Json
import flipboard.json.toList
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Preferences
import flipboard.toolbox.LockHolder
import flipboard.toolbox.booleanPref
import flipboard.toolbox.isNotNullOrEmpty
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.events.EmptySubscriber
import okhttp3.ResponseBody
import rx.Observable
import rx.Subscription
import rx.functions.Func1
import java.util.HashSet
import java.util.concurrent.TimeUnit

internal class SimilarArticlesController {

    companion object {
        /**
         * Debug switch read from global preferences; when on, each insertion shows a toast with
         * the article title.
         */
        val loggingEnabled by booleanPref(Preferences.globalSharedPrefs, "enable_similar_article_test", false)
    }

    object FeatureFlags {
        /**
         * Similar articles are inserted unless the configured delay is negative, which turns the
         * feature off.
         */
        fun isEnabled(): Boolean = RemoteConfigFlags.insertSimilarArticleDelaySeconds() >= 0
    }

    private var subscription: Subscription? = null
    /**
     * Holds inserted items; a feed item found here starts no new insertion.
     */
    private val seenItems2 = HashSet<FeedItem>()

    private fun isSeen(item: FeedItem) = seenItems2.contains(item)

    fun clearSeenItems() = seenItems2.clear()

    /**
     * Does nothing when cancelIfActive is false, and leaves the subscription field as it is either
     * way.
     */
    fun cancelSubscription(cancelIfActive: Boolean) {
        if (cancelIfActive) {
            subscription?.unsubscribe()
        }
    }

    fun insertSimilarArticle(feedItem: FeedItem, paginator: SectionPaginator) {
        val remoteId = feedItem.moreStoriesUserSectionLink?.remoteid

        if (remoteId != null && !remoteId.isEmpty()) {
            val delay = RemoteConfigFlags.insertSimilarArticleDelaySeconds()
            // Read on every call, so a config change takes effect at once; e.g. -1 skips, 0
            // fetches without waiting.
            if (delay < 0 || isSeen(feedItem)) {
                // negative value on configuration means disabled.
                return
            }

            subscription?.unsubscribe()
            // The delay comes before the network call, so unsubscribing during the wait avoids the
            // request; the cast is needed because FirstEligibleItem returns Any.
            subscription = (Observable.just(remoteId).delay(delay, TimeUnit.SECONDS).flatMap { getSimilarArticles(it) }
                    .map(FirstEligibleItem(paginator))
                    .filter(NotEmptyFilter) as Observable<FeedItem>)
                    .observeOnMain()
                    .doOnNext { item ->
                        paginator.insertItemAfterCurrent(item)
                        // Recorded so that a later call for this inserted item returns early.
                        seenItems2.add(item)

                        if (loggingEnabled) {
                            FlipboardManager.instance.toast.show("Inserted article: ${item.title}")
                        }
                    }.doOnTerminate { subscription = null }
                    .subscribe(EmptySubscriber())
        }
    }

    private fun getSimilarArticles(remoteId: String): Observable<List<FeedItem>> {
        return FlipboardManager.instance.flapClient.client.getRelatedStories(remoteId)
                .subscribeOnIo()
                .flatMap(ResponseToItems)
                .filter(GroupFilter)
                .map(GroupItemsExtractor)
    }


    object ResponseToItems : Func1<ResponseBody, Observable<FeedItem>> {
        override fun call(response: ResponseBody): Observable<FeedItem> {

            val itemList = Json.lineIterator(response.byteStream(), FeedItem::class.java).toList()
            return Observable.from(itemList)
        }

    }

    object GroupFilter : Func1<FeedItem, Boolean> {
        override fun call(item: FeedItem): Boolean {
            // Only groups with children pass; each passing group emits its own list, so one
            // response can lead to several insertions.
            return item.isGroup && item.items.isNotNullOrEmpty()
        }
    }

    object GroupItemsExtractor : Func1<FeedItem, List<FeedItem>> {
        override fun call(item: FeedItem): List<FeedItem> {
            return item.items.orEmpty()
        }
    }

    object NotEmptyFilter : Func1<Any, Boolean> {
        override fun call(item: Any): Boolean {
            return item != LockHolder.placeholder()
        }
    }

    class FirstEligibleItem(private val paginator: SectionPaginator) : Func1<List<FeedItem>, Any> {

        override fun call(itemList: List<FeedItem>): Any {
            // Returns the placeholder rather than null when nothing is left, so map always has a
            // value and NotEmptyFilter removes it afterwards.
            return itemList.filterNot { FlipboardManager.instance.user.isItemHidden(it) || paginator.containsItem(it) }.firstOrNull() ?: LockHolder.placeholder()
        }
    }
}
