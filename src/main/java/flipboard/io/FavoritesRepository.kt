/*
 * Keeps the signed-in user's favorite sections in step with the server, using a versioned disk
 * cache from FavoritesCacheStore and an in-memory set of Section objects. fetchFavorites serves
 * the cached list when its version is at least the stored version. Otherwise it asks the server,
 * stores the list and its version, and maps the feed entries to Sections that join the in-memory
 * set. Add, remove and move requests each drop the cached list and then call fetchFavorites, so
 * the kept version forces a network reload. Loaded events go out on sectionUpdates, and a
 * subscriber set up at load refreshes user state when a loaded topic lacks a root topic.
 */
package flipboard.io

import flipboard.json.TypeReference
import flipboard.model.FeedSection
import flipboard.model.FlapObjectResult
import flipboard.model.TocSection
import flipboard.model.flapresponse.AddFavoritesResponse
import flipboard.model.flapresponse.FavoritesResponse
import flipboard.service.FlipboardManager
import flipboard.service.MaxFavoritesReachedException
import flipboard.service.Section
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.events.EventRelay
import flipboard.toolbox.events.LoggingSubscriber
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.RelativeTime
import rx.Observable
import rx.functions.Action1
import rx.functions.Func1
import java.util.ArrayList
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

object FavoritesRepository {

  /**
   * Grows as FeedToSectionMapper resolves sections, is emptied by clearFavorites and shrinks on a
   * successful removal; lookups and favoriteCount read it, so they see nothing before the first
   * fetch.
   */
  private var favoriteSections: Set<Section> = emptySet()

  @JvmField
  val sectionUpdates = EventRelay<FavoritesUpdate>()

  /**
   * Debounce means a burst of qualifying Loaded events within three seconds triggers a single
   * user-state refresh, from the last one.
   */
  init {
    // Refresh the user state when loaded favorites contain topics without a root topic
    sectionUpdates.events().filter(HasTopiclessSection).debounce(3, TimeUnit.SECONDS).doOnNext(ReloadOnUpdate).subscribe()
  }

  @JvmStatic
  fun fetchFavorites(): Observable<List<Section>> {
    // Set inside the network branch once a response arrives, even when its results are null; only
    // then is a Loaded event posted, so a pure cache hit publishes nothing.
    var fromCache = false
    return if (FlipboardManager.instance.user.isLoggedIn()) {
      Observable.fromCallable(FavoritesCacheLoader).subscribeOnIo().flatMap { version ->
        if (version?.value != null && version.version >= getFavoritesVersion()) {
          Observable.just(version.value)
        } else {
          // Network errors never reach the caller: CacheOnError returns the list loaded from
          // cache, or an empty one when nothing was cached.
          FlipboardManager.instance.flapClient.client.getFavorites(getFavoritesVersion(),
              RelativeTime.getLocalTimeSeconds())
              .doOnNext {
                if (it.results != null) {
                  FavoritesCacheStore.getPersister().put(FavoritesCacheStore.favoritesKey, FavoritesWithVersion(it.results, it.version))
                  setFavoritesVersion(it.version)
                }
                fromCache = true
              }.map(ResultsOrCache(version)).onErrorReturn(CacheOnError(version))
        }
      }.map(FeedToSectionMapper).doOnNext {
        // Every returned section is flagged topic-less, whether it came from the cache or the
        // server.
        for (s in it) {
          s.setTopicLess(true)
        }
        if (fromCache) {
          FavoritesRepository.sectionUpdates.post(FavoritesUpdate.Loaded(it))
        }
      }
    } else Observable.just(emptyList())
  }

  /**
   * Yields 0 when nothing is stored, for example after clearFavorites.
   */
  @JvmStatic
  fun getFavoritesVersion(): Int = FavoritesCacheStore.getPersister().get(FavoritesCacheStore.versionKey, Int::class.java) ?: 0

  @JvmStatic
  fun setFavoritesVersion(version: Int) {
    FavoritesCacheStore.getPersister().put(FavoritesCacheStore.versionKey, version)
  }

  /**
   * Clears every persisted entry, the version included, so the next fetch finds no cache and asks
   * for version 0.
   */
  @JvmStatic
  fun clearFavorites() {
    (FavoritesCacheStore.getPersister()).clear()
    favoriteSections = emptySet()
  }

  val favoriteCount: Int
    get() = favoriteSections.size

  @JvmStatic
  fun addFavorite(sectionToAdd: Section, from: String): Observable<List<Section>> {
    // The usage event is submitted before the request runs, so it is recorded even if the add
    // fails.
    logFavoriteEvent(sectionToAdd, UsageEvent.EventAction.favorite, from)
    return refreshFavoritesAfter(FlipboardManager.instance.flapClient.client.addFavorite(getFavoritesVersion(),
            sectionToAdd.remoteId, sectionToAdd.title, sectionToAdd.imageUrl))
  }

  @JvmStatic
  fun addFavorites(sectionsToAdd: List<Section>, from: String): Observable<List<Section>> {
    for (section in sectionsToAdd) {
      logFavoriteEvent(section, UsageEvent.EventAction.favorite, from)
    }
    return refreshFavoritesAfter(FlipboardManager.instance.flapClient.client.addFavorites(getFavoritesVersion(), sectionsToAdd.map { it.remoteId }))
  }

  private fun refreshFavoritesAfter(request: Observable<AddFavoritesResponse>): Observable<List<Section>> {
    // AddFavoritesHandler throws on an unsuccessful response, which ends the stream with that
    // error before RefreshAfterAdd can reload the list.
    return request.subscribeOnIo().doOnNext(AddFavoritesHandler).flatMap(RefreshAfterAdd)
  }

  private fun logFavoriteEvent(section: Section, action: UsageEvent.EventAction, s: String) {
    val event = UsageEvent.create(action,
            UsageEvent.EventCategory.section)
    event[UsageEvent.CommonEventData.section_id] = section.remoteId
    event[UsageEvent.CommonEventData.nav_from] = s
    event[UsageEvent.CommonEventData.type] = flipboard.usage.UsageEvents.sectionTypeName(section)
    // The ad id is recorded only when positive; the ad type and referring section are set
    // unconditionally.
    if (section.adId > 0) {
      event[UsageEvent.CommonEventData.ad_id] = section.adId
    }
    event[UsageEvent.CommonEventData.ad_type] = section.adType
    event[UsageEvent.CommonEventData.referring_section_id] = section.referringSectionId
    event.submit()
  }

  @JvmStatic
  fun removeFavorites(sectionsToRemove: Iterable<Section>, from: String): Observable<List<Section>> {
    for (section in sectionsToRemove) {
      logFavoriteEvent(section, UsageEvent.EventAction.unfavorite, from)
    }
    val request = FlipboardManager.instance.flapClient.client.removeFavorites(getFavoritesVersion(), sectionsToRemove.map { it.favoriteKey })
    return request.subscribeOnIo().doOnNext {
      // The in-memory set is trimmed only on success, yet the reload below runs after every
      // response, whatever its success flag.
      if (it.success) {
        favoriteSections -= sectionsToRemove
      }
    }.flatMap(RefreshAfterRemove)
  }

  @JvmStatic
  fun moveFavorite(fromIndex: Int, toIndex: Int): Observable<List<Section>> {
    val request = FlipboardManager.instance.flapClient.client.moveFavorite(getFavoritesVersion(), fromIndex, toIndex)
    // Indexes are passed to the server as given; the reordered list comes only from the reload.
    return request.subscribeOnIo().flatMap(RefreshAfterMove)
  }

  fun optOutCarousel(section: Section) {
    val request = FlipboardManager.instance.flapClient.client.optOutCarouselFavorite(listOf(section.favoriteKey))
    // Fire-and-forget: if the response carries results, CacheAndRefreshHandler caches and
    // republishes them.
    cacheFavorites(request.subscribeOnIo()).subscribe(EmptySubscriber())
  }


  fun syncFavorites() {
    // Logged-out users are skipped entirely, leaving the cache untouched.
    if (!FlipboardManager.instance.user.isLoggedIn()) {
      return
    } else {
      val request = FlipboardManager.instance.flapClient.client.getFavorites(getFavoritesVersion(), RelativeTime.getLocalTimeSeconds())
      cacheFavorites(request.subscribeOnIo()).subscribe(LoggingSubscriber())
    }
  }

  // Stores returned favorites and republishes the refreshed sections
  private fun cacheFavorites(request: Observable<FavoritesResponse>): Observable<FavoritesResponse> {
    return request.doOnNext(CacheAndRefreshHandler)
  }

  @JvmStatic
  fun findSectionById(sectionId: String): Section? {
    return favoriteSections.firstOrNull { it.matchesRemoteId(sectionId) }
  }

  @JvmStatic
  fun containsSection(section: Section): Boolean {
    return favoriteSections.any { it.isSameRemoteId(section) }
  }

  @JvmStatic
  fun getUserData(): Map<String, Any>? {
    // Returns every entry in the persister, favorites list and version alike.
    return (FavoritesCacheStore.getPersister()).all
  }

  /**
   * Events carried by sectionUpdates; this object posts only Loaded.
   */
  sealed class FavoritesUpdate {
    class Loaded(val sectionList: List<Section>) : FavoritesUpdate()
    class RemoteAdded(val remoteId: String) : FavoritesUpdate()
    class RemoteRemoved(val remoteId: String) : FavoritesUpdate()
  }

  /**
   * Only the list entry is removed; the stored version stays, so fetchFavorites finds no cache and
   * must call the server.
   */
  private fun reloadFavorites(): Observable<List<Section>> {
    (FavoritesCacheStore.getPersister()).remove(FavoritesCacheStore.favoritesKey)
    return fetchFavorites()
  }

  private object HasTopiclessSection : Func1<FavoritesUpdate, Boolean> {

    override fun call(update: FavoritesUpdate): Boolean {
      return isTopiclessUpdate(update)
    }

    /**
     * True only for a Loaded update holding at least one topic section whose metadata lacks a root
     * topic; any other update kind gives false.
     */
    fun isTopiclessUpdate(update: FavoritesUpdate): Boolean {
      if (update is FavoritesUpdate.Loaded) {
        for (section in update.sectionList) {
          if (section.isTopic && section.meta.rootTopic == null) {
            return true
          }
        }
      }
      return false
    }
  }


  private object CacheAndRefreshHandler : Action1<FavoritesResponse> {

    override fun call(response: FavoritesResponse) {
      cacheResponse(response)
    }
    private object PublishSections : Action1<List<Section>> {



      override fun call(sections: List<Section>) {
        publishSections(sections)
      }

      fun publishSections(sections: List<Section>) {
        FavoritesRepository.sectionUpdates.post(FavoritesRepository.FavoritesUpdate.Loaded(sections))
      }
    }

    /**
     * After storing, the stored version equals the cached one, so the fetchFavorites call serves
     * the fresh cache and PublishSections posts it as Loaded. A response with null results changes
     * nothing.
     */
    fun cacheResponse(response: FavoritesResponse) {
      if (response.results != null) {
        FavoritesCacheStore.getPersister().put(FavoritesCacheStore.favoritesKey, FavoritesWithVersion(response.results, response.version))
        FavoritesRepository.setFavoritesVersion(response.version)
        fetchFavorites().doOnNext(PublishSections).subscribe(EmptySubscriber<Any>())
        return
      }
      return
    }
  }
 private object AddFavoritesHandler : Action1<AddFavoritesResponse> {

   override fun call(response: AddFavoritesResponse) {
     handleAddResponse(response)
   }

   fun handleAddResponse(response: AddFavoritesResponse) {
     // On failure the server may return its current favorites, and these are cached first so local
     // state matches before the error is thrown. A reached limit yields
     // MaxFavoritesReachedException; any other failure yields IllegalStateException.
     if (!response.success) {
       val favorites = response.favorites
       if (favorites != null) {
         FavoritesCacheStore.getPersister().put(FavoritesCacheStore.favoritesKey, FavoritesWithVersion(favorites.results, favorites.version))
         FavoritesRepository.setFavoritesVersion(favorites.version)
       }
       if (response.maxReached) {
         throw MaxFavoritesReachedException()
       } else {
         throw IllegalStateException()
       }
     }
     return
   }
 }
private object RefreshAfterAdd : Func1<AddFavoritesResponse, Observable<List<Section>>> {

  override fun call(response: AddFavoritesResponse): Observable<List<Section>> {
    return refresh(response)
  }

  /**
   * The response body is ignored; the reload alone supplies the new list.
   */
  fun refresh(response: AddFavoritesResponse): Observable<List<Section>> {
    return FavoritesRepository.reloadFavorites()
  }
}
private object FavoritesCacheLoader : Callable<FavoritesWithVersion?> {

  override fun call(): FavoritesWithVersion? {
    return loadCachedFavorites()
  }

  /**
   * Any read failure, including a list that holds a null entry, is logged and turned into null,
   * which makes fetchFavorites go to the server.
   */
  fun loadCachedFavorites(): FavoritesWithVersion? {
    val type = FavoritesCacheType().type
    var cached: FavoritesWithVersion?
    try {
      cached = FavoritesCacheStore.getPersister().get(FavoritesCacheStore.favoritesKey, type) as FavoritesWithVersion?
      val value = cached?.value
      if (value != null) {
        for (feedSection in value) {
          if (feedSection == null) {
            throw NullPointerException()
          }
        }
      }
    } catch (e: Exception) {
      e.printStackTrace()
      cached = null
    }

    return cached
  }

  private class FavoritesCacheType : TypeReference<FavoritesWithVersion>(){

  }
}
private class ResultsOrCache(private val fallback: FavoritesWithVersion?) : Func1<FavoritesResponse, List<FeedSection>> {

  override fun call(response: FavoritesResponse): List<FeedSection> {
    return mergeResults(response)
  }

  /**
   * Server results win; when the server sends none, the list loaded from cache before the request
   * is used, or else an empty list.
   */
  fun mergeResults(response: FavoritesResponse): List<FeedSection> {
    val results = response.results
    return if (results != null) {
      results
    } else {
      fallback?.value ?: emptyList()
    }
  }
}private class CacheOnError(private val fallback: FavoritesWithVersion?) : Func1<Throwable, List<FeedSection>> {



  override fun call(error: Throwable): List<FeedSection> {
    return fallbackToCache(error)
  }

  fun fallbackToCache(error: Throwable): List<FeedSection> {
    return fallback?.value ?: emptyList()
  }
}
private object FeedToSectionMapper : Func1<List<FeedSection>, List<Section>> {

  override fun call(feedSections: List<FeedSection>): List<Section> {
    return toSections(feedSections)
  }

  /**
   * Each feed entry resolves to a Section in this order: the user's own sections, then the
   * in-memory favorites matched by remote id, then a new Section built from the entry's fields.
   * The output keeps the input order.
   */
  fun toSections(feedSections: List<FeedSection>): List<Section> {
    var section: Section?

    val list = ArrayList<Section>(feedSections.size)
    for (feedSection in feedSections) {
      section = FlipboardManager.instance.user.findSection(feedSection.remoteid)
      if (section == null) {
        section = favoriteSections.firstOrNull { it.remoteId == feedSection.remoteid }
      }
      if (section == null) {
        val metaData = TocSection(feedSection.remoteid)
        metaData._private = feedSection._private
        metaData.service = feedSection.service
        metaData.title = feedSection.title
        metaData.description = feedSection.description
        metaData.image = feedSection.image
        metaData.feedType = feedSection.feedType
        metaData.boardId = feedSection.boardId
        val subsections = feedSection.subsections ?: emptyList()
        metaData.subsections = subsections
        section = Section(metaData)
      }
      // The remote id is reset from the section's own TocSection, and the masthead and
      // dynamic-feed flags are refreshed from the feed entry, even for reused sections.
      section.setRemoteId((section.tocSection).remoteid)
      // Every resolved section joins the in-memory set that lookups and favoriteCount read.
      favoriteSections += (section)
      val sectionMetaData = section.meta
      sectionMetaData.setMastheadLogoDark(feedSection.mastheadLogoDark)
      sectionMetaData.setDynamicFeed(feedSection.dynamicFeed)
      list.add(section)
    }

    return list
  }

}
private object RefreshAfterRemove : Func1<FlapObjectResult<Any>, Observable<List<Section>>> {

  override fun call(result: FlapObjectResult<Any>): Observable<List<Section>> {
    return refresh(result)
  }

  fun refresh(result: FlapObjectResult<Any>): Observable<List<Section>> {
    return FavoritesRepository.reloadFavorites()
  }
}
private object ReloadOnUpdate : Action1<FavoritesUpdate> {

  override fun call(update: FavoritesUpdate) {
    reloadAfterUpdate(update)
  }

  fun reloadAfterUpdate(update: FavoritesUpdate) {
    // Subscribes on the IO scheduler and discards the result; the update itself is not inspected.
    FlipboardManager.instance.flapClient.refreshUserState().subscribeOnIo().subscribe(EmptySubscriber())
    return
  }
}
private object RefreshAfterMove : Func1<FlapObjectResult<Any>, Observable<List<Section>>> {

  override fun call(result: FlapObjectResult<Any>): Observable<List<Section>> {
    return refresh(result)
  }

  fun refresh(result: FlapObjectResult<Any>): Observable<List<Section>> {
    return FavoritesRepository.reloadFavorites()
  }
}
}
