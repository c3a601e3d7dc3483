/*
 * Fetches section feeds from the server as a stream of FeedItems and applies them to Section
 * objects. refreshSections refreshes several sections with one request, and loadMore fetches the
 * next page of one section. For a refresh, the IDs and hashes of items already held are sent, and
 * one shared stream is then split by each item's sectionID into one subscription per section. Both
 * paths drop unusable items, stop after a user-reset marker, collect userMetadata into an
 * UpdateResults that is applied on completion, and pass the rest to processItem. processItem fills
 * a SectionItemsUpdate until an end-of-stream item commits it to the section. The updating state
 * set on each section is cleared when its subscription unsubscribes.
 */
package flipboard.service

import flipboard.abtest.ExperimentManager
import flipboard.gui.section.AlbumGrouper
import flipboard.io.SectionDataCache
import flipboard.json.Json
import flipboard.model.FeedItem
import flipboard.toolbox.Observer
import flipboard.toolbox.HttpUtil
import flipboard.toolbox.containsText
import flipboard.toolbox.doOnFirst
import flipboard.toolbox.createObservable
import flipboard.toolbox.isNotNullOrEmpty
import flipboard.toolbox.subscribeOnComputation
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.CrashReporter
import flipboard.util.Log
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.HttpException
import rx.Emitter
import rx.Observable
import rx.functions.Action0
import rx.functions.Action1
import rx.functions.Func1
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * Updates sections from the server. Use [refreshSections] to refresh sections or [loadMore] to load
 * the next page of a section.
 */
object FeedUpdater {
    private val log: Log = Log.getLog("updateFeed")
    /**
     * Read from the config on every access, so a config change takes effect on the next request;
     * loadMoreItemCount below works the same way.
     */
    private val initialItemCount: Int
        get() = ConfigAccessor.getConfig().feedFetchInitialItemCount
    private val loadMoreItemCount: Int
        get() = ConfigAccessor.getConfig().feedFetchLoadMoreItemCount
    /**
     * Content type of the request body that lists the items already held during a refresh.
     */
    private val formMediaType = MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8")
    /**
     * Used only to tag log lines, so that the lines of concurrent requests can be told apart.
     */
    private var requestCounter = 1337L

    /**
     * Synchronized so that callers on different threads never get the same ID; the post-increment
     * returns the current value and then advances the counter by 1.
     */
    @Synchronized
    private fun nextRequestId() = requestCounter++

    private fun isNetworkError(e: Throwable): Boolean {
        // Errors matched here are reported to CrashReporter only when the config flag
        // logUpdateFeedFailuresCausedByNetworkErrors is set. HttpException is included, so
        // failures from error status codes count as network errors too.
        return e is HttpException || e is UnknownHostException || e is SocketException
                || e is SocketTimeoutException || e is SSLException
    }

    /**
     * Single-section form of refreshSections with no observer. It returns the same started-or-not
     * flag.
     */
    @JvmStatic
    @JvmOverloads
    fun refreshSection(section: Section, wasAutoRefresh: Boolean, limit: Int = -1, sectionsShown: List<Section>? = null, extraParams: Map<String, Any> = emptyMap(), countRefresh: Boolean = false): Boolean {
        return refreshSections(listOf(section), wasAutoRefresh, limit, sectionsShown, extraParams, countRefresh = countRefresh)
    }

    /**
     * Returns true once the request has been issued, not once it succeeds. It returns false when
     * an automatic refresh meets on-demand data usage or no section passes isValidSection. A
     * negative limit means the configured initial item count.
     */
    @JvmStatic
    @JvmOverloads
    fun refreshSections(sectionsToUpdate: Collection<Section>, wasAutoRefresh: Boolean, limit: Int = -1, sectionsShown: List<Section>? = null, extraParams: Map<String, Any> = emptyMap(), observer: Observer<Section, Section.Message, Any>? = null, countRefresh: Boolean = false): Boolean {
        val requestId = nextRequestId()
        log.d("[$requestId] >> REFRESH BEGIN")

        // Only automatic refreshes are blocked here; a refresh the user asked for still runs in
        // on-demand mode.
        if (wasAutoRefresh && FlipboardManager.instance.networkManager.isOnDemand) {
            log.d("[$requestId] << REFRESH END (aborted, mobile data usage set to 'on-demand')")
            return false
        }

        // allSectionsValid is false here, so sections that already reached the end of their feed
        // are still refreshed.
        val sections = sectionsToUpdate.filter {
            isValidSection(requestId, it, allSectionsValid = false)
        }
        if (sections.isEmpty()) {
            log.d("[$requestId] << REFRESH END (no sections to refresh)")
            return false
        }

        // The map is keyed by localRemoteId, and associateBy keeps the last section for a
        // duplicate key. For example, two sections sharing one ID lead to only the second being
        // refreshed.
        val sectionsByRemoteId = sections.associateBy { it.localRemoteId }

        val remoteIds = sectionsByRemoteId.keys.joinToString(separator = ",")
        // A limit of 0 is kept as is: no existing items are sent, and the completion handler then
        // skips the timestamp and save.
        val itemLimit = if (limit < 0) initialItemCount else limit
        // Stays null when no list of shown sections is given.
        val sectionRemoteIdsShown = sectionsShown?.joinToString(separator = ",", transform = SectionRemoteIdMapper)
        // Shared by all sections of the request; an item whose ID appears in two sections keeps
        // the later section's object.
        val existingItemsById = mutableMapOf<String, FeedItem>()

        for (section in sectionsByRemoteId.values) {
            log.d("[$requestId]     [${section.displayTitle}] refreshing section, wasAutoRefresh: $wasAutoRefresh, limit: $itemLimit, remote ID: ${section.localRemoteId}")
            if (observer != null) {
                section.addObserver(observer)
            }

            // Both states are set before the request. setUpdatingState(false) is called again in
            // the per-section unsubscribe handler.
            section.setEmptyState(false)
            section.setUpdatingState(true)

            // Only the first itemLimit items that have an ID are sent. For example, with a limit
            // of 20 and 30 cached items, items 1 to 20 are sent.
            section.items
                    .filter { it.id != null }
                    .take(itemLimit)
                    .forEach { existingItemsById.put(it.id!!, it) }
        }

        // Builds a form body such as "item=<id><hash>&item=<id><hash>" from ItemHashIdMapper; the
        // body is empty when no items are held.
        val requestBody = if (existingItemsById.isNotEmpty()) {
            existingItemsById.values.joinToString(separator = "&item=", prefix = "item=", transform = ItemHashIdMapper)
                    .toByteArray(charset("UTF-8"))
        } else {
            byteArrayOf()
        }

        val existingItemIds = RequestBody.create(formMediaType, requestBody)

        // Receives the revision and user-ID findings from userMetadata items; processUserState
        // reads them once the shared stream completes.
        val userStateChanges = UpdateResults()
        // mapExisting must run before shouldProcessItem, because abbreviated items have a null
        // type and would otherwise be dropped. takeUntil passes the reset item on and then
        // completes the stream. Nothing is fetched until connect() is called.
        val refreshObservable = FlipboardManager.instance.flapClient.client
                .refreshFeeds(remoteIds, wasAutoRefresh, itemLimit, sectionRemoteIdsShown, extraParams, existingItemIds)
        // Shared by all sections of this request; connected once every section has subscribed
        val connectableObservable = refreshObservable
                .subscribeOnIo()
                .flatMap(RefreshResponseMapper)
                .map(Func1<FeedItem?, FeedItem?> { mapExisting(requestId, it, existingItemsById) })
                .filter(Func1<FeedItem?, Boolean> { shouldProcessItem(requestId, it) })
                .cast(FeedItem::class.java)
                .doOnSubscribe(Action0 {
                    // Runs when the shared stream is connected; it is paired with the decrement in
                    // doOnUnsubscribe, so the count covers the whole request.
                    if (countRefresh) {
                        FlipboardManager.instance.networkManager.backgroundRequests.incrementAndGet()
                    }
                })
                .takeUntil(Func1<FeedItem, Boolean> { handleResetUser(requestId, it) })
                .filter(Func1<FeedItem, Boolean> { !processUserMeta(requestId, it, userStateChanges) })
                .doOnCompleted(Action0 { processUserState(requestId, userStateChanges) })
                .doOnUnsubscribe(Action0 {
                    // Runs once per request, when the shared upstream ends or is unsubscribed,
                    // after the per-section streams have received its terminal event.
                    log.d("[$requestId] << REFRESH END (all section refreshes completed!)")
                    FlipboardManager.instance.user.onSectionsUpdated()
                    if (countRefresh) {
                        FlipboardManager.instance.networkManager.backgroundRequests.decrementAndGet()
                    }
                })
                .publish()

        // Every section subscribes before connect(), so none misses early items. updateId is the
        // localRemoteId key that the items' sectionID must match.
        for ((updateId, section) in sectionsByRemoteId) {
            // Captured before any update, so that the completion handler can compare the new item
            // list with the old one.
            val previousItems = section.items
            // Items collect here and replace the section's items only when an end-of-stream item
            // arrives. checkForOverlap starts as true for a refresh.
            val seenItems = SectionItemsUpdate(ArrayList<FeedItem>(itemLimit), true)
            connectableObservable
                    .filter(Func1<FeedItem, Boolean> { it.sectionID == updateId })
                    .doOnSubscribe(Action0 {
                        log.d("[$requestId]     [${section.displayTitle}] FETCH_TRIGGERED")
                        section.changeSubject.post(Section.SectionEvent.FetchTriggered(false))
                    })
                    .doOnFirst {
                        log.d("[$requestId]     [${section.displayTitle}] FETCH_STARTED")
                        // The end-of-feed flag is reset only once this section actually receives
                        // an item.
                        section.setEndOfFeedReached(false)
                        section.changeSubject.post(Section.SectionEvent.FetchStarted(false))
                    }
                    .doOnNext { item -> processItem(requestId, item, section, false, seenItems) }
                    .doOnCompleted(Action0 {
                        // Skipped for a limit of 0, where no items were requested.
                        if (itemLimit > 0) {
                            section.setLastUpdateTime(System.currentTimeMillis())
                            section.saveChanges()
                            // Fires when the new list is a prefix of the old one. For example, old
                            // [a,b,c] and new [a,b] give take(2) = [a,b], so NoNewItems is posted.
                            // This happens only for refreshes the user started.
                            if (!wasAutoRefresh && section.items == previousItems.take(section.items.size)) {
                                Section.sectionEventsBus.post(Section.GlobalEvent.NoNewItems(section))
                            }
                        }
                    })
                    .doOnError(Action1<Throwable> { e ->
                        val networkManager = FlipboardManager.instance.networkManager
                        // When the network should not be used, the failure is only logged and is
                        // never sent to CrashReporter.
                        if (!networkManager.shouldUseNetwork) {
                            log.d("[$requestId]     [${section.displayTitle}] NETWORK UNAVAILABLE (connected=${FlipboardManager.instance.networkManager.isNetworkAvailable}, paused=${FlipboardManager.instance.networkManager.isPausedNow})")
                        } else {
                            log.d(e, "[$requestId]     [${section.displayTitle}] EXCEPTION")
                            // Non-network errors are always reported; network errors are reported
                            // only when the config flag is set.
                            if (ConfigAccessor.getConfig().logUpdateFeedFailuresCausedByNetworkErrors || !isNetworkError(e)) {
                                CrashReporter.reportException(IllegalStateException("Feed refresh failed", e),
                                        "wasAutoRefresh=$wasAutoRefresh\nlimit=$itemLimit\nsectionId=${section.remoteId}\nupdateId=$updateId\nsectionUpdateIds=$remoteIds")
                            }
                        }
                        // The true flag marks a refresh; loadMore sends false.
                        section.notifyObservers(Section.Message.EXCEPTION, e)
                        section.notifyObservers(Section.Message.END_UPDATE, true)
                        section.changeSubject.post(Section.SectionEvent.FetchError(false, e))
                        // Marks the update as ended, so the unsubscribe handler does not send
                        // END_UPDATE again.
                        seenItems.isEnded = true
                    })
                    .doOnUnsubscribe(Action0 {
                        // Runs after completion or an error, so the updating state is cleared on
                        // every outcome.
                        section.finishUpdate()
                        section.setUpdatingState(false)
                        // Only when neither an end-of-stream item nor an error has already sent
                        // the end notifications.
                        if (!seenItems.isEnded) {
                            section.notifyObservers(Section.Message.END_UPDATE, true)
                            section.changeSubject.post(Section.SectionEvent.FetchEnded(false))
                            seenItems.isEnded = true
                        }
                    })
                    .subscribe(EmptySubscriber())
        }
        // Starts the HTTP request and feeds every per-section subscription from that one response.
        connectableObservable.connect()

        return true
    }

    /**
     * Checks run in order and the first match decides. allSectionsValid is true only for loadMore,
     * where a section at the end of its feed is skipped and its empty state cleared. A section is
     * also skipped when its service requires a login that the user has no account for.
     */
    private fun isValidSection(requestId: Long, section: Section, allSectionsValid: Boolean): Boolean {
        return when {
            section.isSynthetic() -> {
                log.d("[$requestId]     [${section.displayTitle}] skipping section (section is synthetically created on the client; it should never be updated)")
                false
            }
            section.isUpdating() -> {
                log.d("[$requestId]     [${section.displayTitle}] skipping section (another update request for this section is already in progress)")
                false
            }
            allSectionsValid && section.isEndOfFeedReached() -> {
                log.d("[$requestId]     [${section.displayTitle}] skipping section (trying to load more items, but already reached end of feed)")
                section.setEmptyState(false)
                false
            }
            FlipboardManager.instance.requiresLogin(section.remoteId) && !FlipboardManager.instance.user.hasAccountForService(section.remoteId) -> {
                log.d("[$requestId]     [${section.displayTitle}] skipping section (not logged in to section's service account)")
                false
            }
            else -> true
        }
    }

    /**
     * Loads the next page of one section, appending to its existing items. It returns without a
     * request, only logging, when the page key is null or blank, a refresh is required, or the
     * section fails isValidSection.
     */
    @JvmStatic
    @JvmOverloads
    fun loadMore(section: Section, pageKey: String? = section.pageKey, extraParams: Map<String, Any> = emptyMap()) {
        val requestId = nextRequestId()

        log.d("[$requestId] >> LOAD-MORE BEGIN")

        if (pageKey.isNullOrBlank()) {
            log.d("[$requestId] << LOAD-MORE END (aborted, pageKey is null or blank)")
            return
        }

        // isRefreshRequired is set by an end-of-stream item with the "refresh" action in
        // processItem.
        if (section.isRefreshRequired()) {
            log.d("[$requestId] << LOAD-MORE END (aborted, section refresh is required by server)")
            return
        }

        val validSection = isValidSection(requestId, section, allSectionsValid = true)
        if (!validSection) {
            log.d("[$requestId] << LOAD-MORE END (no sections to load more)")
            return
        }

        log.d("[$requestId]     [${section.displayTitle}] loading more for section, pageKey: $pageKey, remote ID: ${section.localRemoteId}")

        section.setEmptyState(false)
        section.setUpdatingState(true)

        // Read once, so that the request and any crash report use the same count.
        val requestCount = loadMoreItemCount
        // The encoded key is both sent and included in crash reports.
        val encodedPageKey = HttpUtil.encode(pageKey)

        val userStateChanges = UpdateResults()
        // Seeded with the section's current items and with checkForOverlap false. The committed
        // list is therefore the old items followed by the new ones.
        val seenItems = SectionItemsUpdate(section.items.toMutableList(), false)

        // There is no mapExisting step because no existing IDs are sent. Unlike a refresh, the
        // first item does not reset the end-of-feed flag.
        FlipboardManager.instance.flapClient.client
                .loadMoreForFeed(section.localRemoteId, requestCount, encodedPageKey, extraParams)
                .subscribeOnIo()
                .flatMap(LoadMoreResponseMapper)
                .filter(Func1<FeedItem?, Boolean> { shouldProcessItem(requestId, it) })
                .takeUntil(Func1<FeedItem, Boolean> { handleResetUser(requestId, it) })
                .filter(Func1<FeedItem, Boolean> { !processUserMeta(requestId, it, userStateChanges) })
                .doOnSubscribe(Action0 {
                    log.d("[$requestId]     [${section.displayTitle}] FETCH_TRIGGERED")
                    section.changeSubject.post(Section.SectionEvent.FetchTriggered(true))
                })
                .doOnFirst {
                    log.d("[$requestId]     [${section.displayTitle}] FETCH_STARTED")
                    section.changeSubject.post(Section.SectionEvent.FetchStarted(true))
                }
                .doOnNext { item -> processItem(requestId, item, section, true, seenItems) }
                .doOnCompleted(Action0 { processUserState(requestId, userStateChanges) })
                .doOnError(Action1<Throwable> { e ->
                    val networkManager = FlipboardManager.instance.networkManager
                    if (!networkManager.shouldUseNetwork) {
                        log.d("[$requestId]     [${section.displayTitle}] NETWORK UNAVAILABLE (connected=${FlipboardManager.instance.networkManager.isNetworkAvailable}, paused=${FlipboardManager.instance.networkManager.isPausedNow})")
                    } else {
                        log.d(e, "[$requestId]     [${section.displayTitle}] EXCEPTION")
                        if (ConfigAccessor.getConfig().logUpdateFeedFailuresCausedByNetworkErrors || !isNetworkError(e)) {
                            CrashReporter.reportException(IllegalStateException("Feed load-more failed", e),
                                    "limit=$requestCount\npageKey=$encodedPageKey\nsectionId=${section.remoteId}")
                        }
                    }
                    section.notifyObservers(Section.Message.EXCEPTION, e)
                    section.notifyObservers(Section.Message.END_UPDATE, false)
                    section.changeSubject.post(Section.SectionEvent.FetchError(true, e))
                    seenItems.isEnded = true
                })
                .doOnUnsubscribe(Action0 {
                    section.finishUpdate()
                    section.setUpdatingState(false)
                    // The user is notified after every load-more, while a refresh notifies once
                    // for all its sections.
                    FlipboardManager.instance.user.onSectionsUpdated()
                    log.d("[$requestId] << LOAD-MORE END (section load-more completed!)")
                    if (!seenItems.isEnded) {
                        section.notifyObservers(Section.Message.END_UPDATE, false)
                        section.changeSubject.post(Section.SectionEvent.FetchEnded(true))
                        seenItems.isEnded = true
                    }
                })
                .subscribe(EmptySubscriber())
    }

    /**
     * Wraps an iterator over FeedItems read from the response stream in an Observable. BUFFER mode
     * queues items when the subscriber lags behind. The Observable is subscribed on the
     * computation scheduler, while the HTTP call itself runs on IO.
     */
    internal fun parseResponse(responseBody: ResponseBody): Observable<FeedItem> {
        val iterator = Json.lineIterator(responseBody.byteStream(), FeedItem::class.java)
        val jsonItemEmitter = JsonItemEmitter(iterator)
        return createObservable(Emitter.BackpressureMode.BUFFER, jsonItemEmitter).subscribeOnComputation()
    }

    /**
     * Drops nulls, typeless items and sidebar groups with no child list. A sidebar group with an
     * empty list still passes.
     */
    private fun shouldProcessItem(requestId: Long, item: FeedItem?): Boolean {
        when {
            item == null -> {
                log.d("[$requestId]     skipping item (item is null)")
                return false
            }
            // During a refresh, an abbreviated item that mapExisting could not match keeps its
            // null type and is dropped here.
            item.type == null -> {
                log.d("[$requestId]     skipping item (item has no type, may be the end-of-stream item)")
                return false
            }
            item.isSidebar && item.sidebarType == "group" && item.items == null -> {
                log.d("[$requestId]     skipping item (item is a sidebar group, but has no child items)")
                return false
            }
            else -> return true
        }
    }

    /**
     * Returns true for a resetUser marker; takeUntil emits that item and then completes, so any
     * later items are ignored. The reset is triggered while the check runs.
     */
    private fun handleResetUser(requestId: Long, item: FeedItem): Boolean {
        return (item.type.containsText("meta") && item.action == "resetUser").also {
            if (it) {
                log.d("[$requestId]     resetting user")
                FlipboardManager.instance.onUserResetByFlap()
            }
        }
    }

    /**
     * A discovered revision takes precedence: when both a revision and a new user ID were found,
     * only checkRevision runs. A revision of 0 means none was found.
     */
    private fun processUserState(requestId: Long, responseMeta: UpdateResults) {
        when {
            responseMeta.discoveredNewRevision != 0 -> {
                log.d("[$requestId]     checking for new user state revision")
                FlipboardManager.instance.user.checkRevision(responseMeta.discoveredNewRevision)
            }
            responseMeta.foundNewUserId && FlipboardManager.instance.user.needsUserStateUpdate() -> {
                log.d("[$requestId]     updating to new user ID in user state")
                FlipboardManager.instance.user.syncState(null as User.StateUpdate?)
            }
        }
    }

    /**
     * Returns true for every userMetadata item, even one with no user, so the filter removes such
     * items from the stream. A user who already has a UID gets revision and service updates;
     * otherwise a positive server user ID is adopted. Experiments are saved in both cases.
     */
    private fun processUserMeta(requestId: Long, item: FeedItem, responseMeta: UpdateResults): Boolean {
        if (item.isType("userMetadata")) {
            log.d("[$requestId]     processing user meta data")
            item.user?.let { user ->
                if (FlipboardManager.instance.user.hasUid()) {
                    user.stateRevisions?.user?.let {
                        responseMeta.discoveredNewRevision = it.toInt()
                        log.d("[$requestId]     processing user meta data - discovered new user state revision")
                    }
                    FlipboardManager.instance.user.updateServices(user.myServices, user.myReadLaterServices)
                } else if (user.userid > 0) {
                    log.d("[$requestId]     processing user meta data - found new user ID: ${user.userid}")
                    FlipboardManager.instance.user.setUid("${user.userid}")
                    responseMeta.foundNewUserId = true
                }
                ExperimentManager.saveServerExperiments(user.experiments)
            }
            return true
        }
        return false
    }

    /**
     * Handles three kinds of item: meta items (invites, end-of-stream, section metadata), sidebar
     * items, and content items. countRefresh is false when called from refreshSections and true
     * when called from loadMore.
     */
    private fun processItem(requestId: Long, item: FeedItem, section: Section, countRefresh: Boolean, seenItems: SectionItemsUpdate) {
        if (item.type.containsText("meta")) {
            item.invite?.let { invite ->
                if (invite.inviteToken != null && invite.magazineTarget != null) {
                    log.d("[$requestId]     [${section.displayTitle}] processing magazine contributor invite")
                    UsageEvent.create(UsageEvent.EventAction.receive_contributor_invite, UsageEvent.EventCategory.general)
                            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                            .set(UsageEvent.CommonEventData.magazine_id, invite.magazineTarget)
                            .submit()
                    section.notifyObservers(Section.Message.ACCEPT_INVITE, invite)
                    section.setPendingAction(Section.PendingAction.ContributorInvite(invite))
                }
            }
            // The end-of-stream item closes this section's update. What it commits depends on its
            // action.
            if (item.EOS) {
                if (countRefresh) {
                    // Don't unhide section on countRefresh
                } else {
                    section.isRefreshRequired = false
                }
                // With the "relogin" or "refresh" action, the collected items are not applied. An
                // unknown action changes nothing either.
                item.action?.let {
                    when (it) {
                        "relogin" -> {
                            section.clearItems()
                            section.notifyObservers(Section.Message.RELOGIN, item.service)
                            section.setRequiresRelogin(true)
                        }
                        "refresh" -> section.isRefreshRequired = true
                    }
                } ?: run {
                    // With no action, the collected items are committed. A refresh replaces the
                    // list with the streamed items, and a load-more stores the old items followed
                    // by the new ones.
                    section.meta.noItemsText = item.noItemsText
                    section.setItems(seenItems.items)
                    // Any noItemStatus other than -1 marks the end of the feed, as does
                    // neverLoadMore.
                    if (item.neverLoadMore || item.noItemStatus != -1) {
                        section.setEndOfFeedReached(true)
                        if (!section.isEmpty()) {
                            // The footer is cleared only when there are items to show.
                            section.setFooterItem(null)
                        }
                    }
                    if (!countRefresh) {
                        section.setRefreshed(true)
                    }
                    section.saveChanges()
                    // When a refresh leaves a section empty but able to load more, a loadMore is
                    // scheduled 100 ms later.
                    if (!countRefresh && section.canLoadMore() && section.isEmpty()) {
                        FlipboardManager.instance.postDelayed(100, SectionRefreshAction(section))
                    }
                }
                // The unsubscribe handler later calls finishUpdate and setUpdatingState again, but
                // it skips the end notifications because isEnded is set here.
                section.finishUpdate()
                section.setUpdatingState(false)
                log.d("[$requestId]     [${section.displayTitle}] FETCH_ENDED (EOF = ${section.isEndOfFeedReached()})")
                section.changeSubject.post(Section.SectionEvent.FetchEnded(countRefresh))
                section.notifyObservers(Section.Message.END_UPDATE, !countRefresh)
                seenItems.isEnded = true
            } else {
                // A meta item that is not end-of-stream and carries a section updates the
                // section's metadata.
                item.section?.let { feedSection ->
                    val tocSection = section.tocSection
                    // Compares against the table-of-contents remote ID before SectionMetaUpdater
                    // is handed to syncState; a different ID drops the cached items.
                    if (tocSection.remoteid != feedSection.remoteid) {
                        SectionDataCache.clearItems(section)
                    }
                    FlipboardManager.instance.user.syncState(SectionMetaUpdater(feedSection, tocSection, section))
                    val meta = section.meta
                    meta.mastheadLogoLight = feedSection.mastheadLogoLight
                    meta.mastheadLogoDark = feedSection.mastheadLogoDark
                    meta.numbered = feedSection.enumerated
                    meta.topicImage = feedSection.brick
                    meta.magazineContributorsCanInviteOthers = feedSection.magazineContributorsCanInviteOthers
                    meta.contentService = feedSection.contentService
                    meta.partnerId = feedSection.partnerId
                    meta.ecommerceCheckoutURL = feedSection.ecommerceCheckoutURL
                    meta.campaignTarget = feedSection.campaignTarget
                    meta.authorDisplayName = feedSection.authorDisplayName
                    meta.authorUsername = feedSection.authorUsername
                    meta.authorImage = feedSection.authorImage
                    meta.magazineTarget = feedSection.magazineTarget
                    // Only the visibility is kept when the server omits it; the other fields are
                    // overwritten even with null values.
                    feedSection.magazineVisibility?.let {
                        meta.magazineVisibility = it
                    }
                    meta.canAddToFlipboard = feedSection.canAddToFlipboard
                    meta.isMember = feedSection.isMember
                    meta.authorDescription = feedSection.authorDescription
                    meta.joinTarget = feedSection.joinTarget
                    meta.reason = feedSection.reason
                    meta.sponsoredAuthor = feedSection.sponsoredAuthor
                    meta.adHints = feedSection.adhints
                    section.setNoContentDisplayStyle(feedSection.noContentDisplayStyle)
                    section.saveChanges()
                }
            }
        } else if (item.isSidebar) {
            log.d("[$requestId]     [${section.displayTitle}] SIDEBAR_ITEM (type: ${item.sidebarType}, group ID: ${item.groupId})")
            // Sidebar items are kept apart from the items collected in seenItems.
            section.addSidebarItem(item)
        } else {
            normalizeItem(item)

            // Prefetch URLs are computed before the item is added, for every content item.
            item.urlsToPrepareForMinimalOffline = FeedItemPreloader.getUrlsToPrefetch(item, false)

            // Items are appended in the order they arrive, after any items used to seed the list.
            seenItems.items.add(item)
            if (log.enabled) {
                val size = seenItems.items.size
                // "(abbrev.)" marks an item the section already held; it is computed only when
                // logging is enabled.
                log.d("[$requestId]     [${section.displayTitle}] ITEM #$size: <${item.type}> ${item.id}${if (section.items.contains(item)) " (abbrev.)" else ""}")
                if (item.items.isNotNullOrEmpty()) {
                    item.items?.forEachIndexed { index, childItem ->
                        log.d("[$requestId]     [${section.displayTitle}] ITEM #$size-${index + 1}: <${childItem.type}> ${childItem.id}")
                    }
                }
            }
            section.changeSubject.post(Section.SectionEvent.UpdateEvent(countRefresh, item))
            // Stays true while every item so far is already in the section, turns false at the
            // first new item, and is not checked again after that.
            if (seenItems.checkForOverlap) {
                seenItems.checkForOverlap = !section.containsItem(item)
            }
        }
    }

    /**
     * Public and recursive. Groups and albums with a child list lose their null children, get
     * album grouping when they are storyboards, and then have each child normalized. A group with
     * a null list falls through to the leaf branch.
     */
    fun normalizeItem(item: FeedItem) {
        val itemsList = item.items?.filterNotNull()
        if (itemsList != null && (item.isGroup || item.isAlbum)) {
            item.items = itemsList
            if (item.isStoryBoard) {
                AlbumGrouper.groupAlbums(item)
            }
            // Recurses over the list as AlbumGrouper left it, not over the filtered copy.
            item.items?.forEach { child ->
                normalizeItem(child)
            }
        } else {
            // Clear blank excerpts
            if (item.excerptText?.isBlank() == true) {
                item.excerptText = null
            }

            // Compute the derived texts up front
            item.plainText
            item.strippedExcerptText
        }
    }

    /**
     * An item counts as abbreviated when it has an ID but no type. The matched existing object is
     * changed in place to take the incoming sectionID. Without a match the abbreviated item is
     * returned and later dropped by shouldProcessItem.
     */
    private fun mapExisting(requestId: Long, item: FeedItem?, existingItemsById: Map<String, FeedItem>): FeedItem? {
        val id = item?.id
        return if (item != null && id != null && item.type == null) {
            // Abbreviated item with only an ID; use the matching existing item instead
            existingItemsById[id]?.apply {
                sectionID = item.sectionID
            } ?: run {
                log.d("[$requestId]     couldn't find existing item match for abbreviated item ($id)")
                item
            }
        } else {
            item
        }
    }
}
