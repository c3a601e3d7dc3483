/*
 * Decides when a feed may get its next ad, fetches and prepares that ad, and tracks the indices
 * where ads were placed. placeAds runs one request at a time. It builds either a synthetic DFP
 * redirect ad or an ad query, turns the ads into PlacedAd holders, waits for MRAID loading or
 * floater layout, then stores the result as pendingAd and passes it to the caller's tryToPlaceAd.
 * The caller confirms with placeAd, which files the holder under its index and clears pendingAd.
 * The companion functions read preference overrides and the last-seen time that gates persistent
 * video ads.
 */
package flipboard.service

import android.content.Context
import androidx.core.content.edit
import flipboard.abtest.RemoteConfigFlags
import flipboard.ads.AdSessionBase
import flipboard.ads.AdVisibilityFlags
import flipboard.gui.FloaterController
import flipboard.gui.MraidAdView
import flipboard.gui.PersistentVideoAdView
import flipboard.gui.board.AdViewCleaner
import flipboard.gui.section.item.ConstructedNativeAdView
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.toolbox.createObservable
import flipboard.toolbox.getStringPref
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.subscribeOnMain
import flipboard.toolbox.events.EmptySubscriber
import flipboard.util.CrashReporter
import flipboard.util.NativeAdHelper
import flipboard.util.ShareHelper
import java.util.TreeMap
import java.util.concurrent.TimeUnit
import rx.Emitter
import rx.Observable
import rx.Subscription
import rx.functions.Action0
import rx.functions.Action1
import rx.functions.Func1

/**
 * An adLimit of -1 means there is no cap on placed ads. When allowPersistentVideo is true, a
 * persistent video is only offered while placedAdCount is 0; when it is false, the count is not
 * checked.
 */
class AdManager(
        val briefing: Boolean,
        private val adLimit: Int = -1,
        private val adQueryConfig: AdVisibilityFlags,
        private val allowPersistentVideo: Boolean = false
) {
    /**
     * Holds ad holders keyed by feed index. Sorting lets lastEntry give the highest placed index
     * and lets head and tail views split around a visible position. removeWebViewAdsBefore
     * replaces the whole map.
     */
    private var placedAds = TreeMap<Int, FLAdManager.PlacedAd>()
    /**
     * Counts every placeAd call since the last reset. It is not lowered when ads are discarded or
     * removed, and it drives both adLimit and the pacing lookup.
     */
    private var placedAdCount = 0
    /**
     * Holds an ad handed to tryToPlaceAd but not yet confirmed by placeAd; the next placeAds call
     * offers it again instead of querying.
     */
    private var pendingAd: FLAdManager.PlacedAd? = null
    private val adFlags = HashMap<Ad, BooleanArray>()
    /**
     * Non-null while a request stream is running, so only one request is in flight at a time.
     */
    private var subscription: Subscription? = null
    /**
     * Turned off while a persistent video floater is being shown; enablePlacement or reset turns
     * it back on.
     */
    private var canPlaceAd: Boolean = true
    /**
     * Returns a live view of placedAds, so it reflects later placements and discards, but not the
     * new map that removeWebViewAdsBefore swaps in. TreeMap throws IllegalArgumentException if
     * startIndex is greater than endIndex.
     */
    fun getAdsInRange(startIndex: Int, startInclusive: Boolean, endIndex: Int, endInclusive: Boolean): Map<Int, FLAdManager.PlacedAd> = placedAds.subMap(startIndex, startInclusive, endIndex, endInclusive)

    fun getLastPlacedAdIndex(): Int {
        // Returns -1 when nothing has been placed, so the hasPlacedAfter check stays false for any
        // lowerIndex of 0 or more.
        return placedAds.lastEntry()?.key ?: -1
    }

    private fun isAdLimitReached(): Boolean {
        // With adLimit 3, the request after the third placement is refused because placedAdCount
        // has reached 3.
        return adLimit != -1 && placedAdCount >= adLimit
    }

    fun placeAds(
            context: Context,
            section: Section,
            adQueryFeedId: String,
            feedSectionPageIndex: Int,
            numberOfPages: Int,
            lowerIndex: Int,
            preventVideoToShow: Boolean,
            floaterCoordinator: FloaterController,
            tryToPlaceAd: (FLAdManager.PlacedAd) -> Unit
    ) {
        // All four gates must pass: placement not blocked by a floater, no request already
        // running, no ad already placed beyond lowerIndex, and the limit not reached. If any
        // fails, the call does nothing.
        val hasSubscription = subscription != null
        val hasPlacedAfter = getLastPlacedAdIndex() > lowerIndex
        if (canPlaceAd && !hasSubscription && !hasPlacedAfter && !isAdLimitReached()) {

            //reuse pending (unseen/unplaced) ad if any before querying for ad
            if (pendingAd != null) {
                // The pending ad is offered again without a new request, and it stays pending
                // until placeAd is called.
                tryToPlaceAd(pendingAd!!)
                return
            }
            //request an ad from adQuery
            val dfpRedirectFromVariant = FlipboardManager.instance.preferences.getBoolean("pref_key_enable_dfp_direct_request_experiment", false)
            // In DFP-only mode no network query is made here; a single native dfp_redirect ad is
            // built and handed to NativeAdHelper.
            val requestAdsObservable = if (RemoteConfigFlags.enableAdQueryFromDfpOnly()) {
                val adPacingList = ConfigAccessor.getConfig().adPacing["feed"]
                // Pacing is chosen by how many ads have been placed. With adPacing [3, 5, 8], the
                // first ad uses 3, the second 5, and the third and every later one 8. With no feed
                // entry the gap is 7.
                val numberOfItemsBeforeShown = if (adPacingList == null) {
                    7
                } else {
                    if (placedAdCount < adPacingList.size) {
                        adPacingList[placedAdCount]
                    } else {
                        // repeat the last one
                        adPacingList[adPacingList.size - 1]
                    }
                }

                val ad = Ad().apply {
                    ad_type = "native"
                    sub_type = "dfp_redirect"
                    item = FeedItem().apply { type = "dfp-redirect" }
                    min_items_before_shown = numberOfItemsBeforeShown
                    // The same number serves as both the item gap and the page gap.
                    min_pages_before_shown = numberOfItemsBeforeShown
                }
                Observable.just(listOf(ad))
            } else {
                // The query runs on the IO scheduler. AdsValidator turns an empty result into an
                // error, which ends the stream with no ad, and AdsExtractor then pulls out the ad
                // list.
                AdService.adQuery2(
                        adQueryFeedId, null, null, 0, null, null, null, null, null, null, null,
                        briefing, true
                ).subscribeOnIo()
                        .doOnNext(AdsValidator)
                        .map(AdsExtractor)
            }
            // doOnUnsubscribe nulls this field when the stream completes, errors or is
            // unsubscribed by release, which lets a later placeAds call start a new request.
            subscription = requestAdsObservable
                    // turn the requested ads into ad holders
                    .flatMap(Func1 { ads ->
                        NativeAdHelper.requestAds(ads, feedSectionPageIndex, numberOfPages, briefing, canShowPersistentVideoAd(), isDfpPersistentVideoEnabled(), adQueryConfig, section)
                    })
                    // wait for MRAID ads to finish loading
                    .flatMap(Func1 { tuple ->
                        val ad = tuple.ad
                        // Only valid standard MRAID ads wait here. Their view is created and
                        // loaded on the main thread, and the holder is emitted only after
                        // onMraidViewLoaded fires.
                        if (ad.ad_type == "standard" && ad.item != null && ad.item.isMraidAd && ad.isValid) {
                            createObservable<FLAdManager.PlacedAd>(Emitter.BackpressureMode.BUFFER) { emitter ->
                                val mraidView = MraidAdView(context)
                                mraidView.onMraidViewLoaded = {
                                    emitter.onNext(tuple)
                                    emitter.onCompleted()
                                }
                                mraidView.setAd(ad.item)
                                // The view is attached to the holder before loading finishes, so
                                // the caller receives the same view that is already loading.
                                tuple.adView = mraidView
                            }.subscribeOnMain()
                                    .timeout(ConfigStore.getConfig().briefingMraidAdsTimeoutSeconds, TimeUnit.SECONDS)
                                    .doOnError(Action1<Throwable> {
                                        // Runs when loading fails or exceeds
                                        // briefingMraidAdsTimeoutSeconds. The ad is logged as
                                        // UNPLACED and reported, and the error then ends the whole
                                        // request stream.
                                        logImpression(ad, ad.impression_tracking_urls, FLAdManager.ImpressionEvent.UNPLACED)
                                        CrashReporter.reportException(it)
                                    })
                        } else {
                            Observable.just(tuple)
                        }
                   })
                    .observeOnMain()
                    // show persistent video ads in the floater
                    .flatMap(Func1 { tuple ->
                        val dfpUnifiedNativeAd = tuple.ad.item.dfpUnifiedNativeAd
                        val refersTo = tuple.ad.item.refersTo
                        // A regular persistent video needs the video ad type, the feature enabled,
                        // the caller not suppressing video, and no floater already on screen.
                        val shouldPlace = tuple.ad.ad_type == "video" && isPersistentVideoEnabled() && !preventVideoToShow && !floaterCoordinator.hasFloater()
                        // The DFP variant is only taken when the regular case fails, and it also
                        // needs the unified native ad and refersTo to be present.
                        val shouldPlaceDFPVideo = !shouldPlace && tuple.ad.isDfpVideoAd && dfpUnifiedNativeAd != null && refersTo != null && isDfpPersistentVideoEnabled() && !preventVideoToShow && !floaterCoordinator.hasFloater()
                        if (shouldPlace) {
                            // Blocks further placeAds calls while the floater is up; re-enabling
                            // is left to enablePlacement or reset.
                            canPlaceAd = false
                            createObservable<FLAdManager.PlacedAd>(Emitter.BackpressureMode.BUFFER) { emitter ->
                                val persistentVideoAdView = PersistentVideoAdView(context)
                                val ad = tuple.ad
                                persistentVideoAdView.bindAd(this@AdManager, section, ad, true)
                                tuple.adContainer = persistentVideoAdView
                                // if already laid out, no need to listen for layout events
                                if (persistentVideoAdView.isLaidOut && !persistentVideoAdView.isLayoutRequested) {
                                    emitter.onNext(tuple)
                                    emitter.onCompleted()
                                } else {
                                    // If the view has not been laid out yet, emission waits for
                                    // its first layout pass. The listener removes itself, so the
                                    // holder is emitted once.
                                    persistentVideoAdView.addOnLayoutChangeListener(object : android.view.View.OnLayoutChangeListener {
                                        override fun onLayoutChange(v: android.view.View, left: Int, top: Int, right: Int,
                                                                    bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                                            v.removeOnLayoutChangeListener(this)
                                            emitter.onNext(tuple)
                                            emitter.onCompleted()
                                        }
                                    })
                                }
                                // The floater is installed after the emission wiring, so a layout
                                // pass it triggers is caught by the listener.
                                floaterCoordinator.setFloater(persistentVideoAdView)
                            }
                        } else if (shouldPlaceDFPVideo && refersTo != null) {
                            canPlaceAd = false
                            createObservable<FLAdManager.PlacedAd>(Emitter.BackpressureMode.BUFFER) { emitter ->
                                val video = ConstructedNativeAdView.create(context)
                                video.createNativeAdContainer().setNativeAd(dfpUnifiedNativeAd)
                                video.setItem(tuple.ad.item)
                                video.setOnClickListener {
                                    // Clicks are logged against the refersTo item rather than the
                                    // wrapping ad.
                                    FLAdManager.logAdClick(refersTo.clickValue, refersTo.clickTrackingUrls, refersTo.flintAd, true)
                                }
                                // The impression and the last-seen time are recorded when the
                                // video session begins, and only if the ad's impression has not
                                // been logged yet. markPersistentVideoSeen restarts the frequency
                                // cap that canShowPersistentVideoAd reads.
                                video.onSessionBegun = {
                                    if (tuple.ad.impressionLogged == false) {
                                        markPersistentVideoSeen()
                                        refersTo.flintAd?.let { ad ->
                                            logImpression(ad, ad.impression_tracking_urls, FLAdManager.ImpressionEvent.IMPRESSION)
                                        }
                                    }
                                }
                                val floater = video.asFloater()
                                tuple.adContainer = floater
                                // if already laid out, no need to listen for layout events
                                if (floater.view.isLaidOut && !floater.view.isLayoutRequested) {
                                    emitter.onNext(tuple)
                                    emitter.onCompleted()
                                } else {
                                    floater.view.addOnLayoutChangeListener(object : android.view.View.OnLayoutChangeListener {
                                        override fun onLayoutChange(v: android.view.View, left: Int, top: Int, right: Int,
                                                                    bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                                            v.removeOnLayoutChangeListener(this)
                                            emitter.onNext(tuple)
                                            emitter.onCompleted()
                                        }
                                    })
                                }
                                floaterCoordinator.apply {
                                    setFloater(floater)
                                    // Hiding the DFP floater re-enables placement, undoing the
                                    // canPlaceAd = false set above.
                                    onHidden = {
                                         enablePlacement()
                                    }
                                }
                            }
                        } else {
                            // All other ads pass through unchanged.
                            Observable.just(tuple)
                        }
                    })
                    // keep the ad pending until it is placed
                    .doOnNext(Action1<FLAdManager.PlacedAd> {
                        // The holder becomes pending before the callback, so if tryToPlaceAd does
                        // not end in placeAd, the holder is reused on the next placeAds call.
                        pendingAd = it
                        tryToPlaceAd(it)
                    })
                    .doOnUnsubscribe(Action0 { subscription = null })
                    .subscribe(EmptySubscriber())
        }
    }

    /**
     * Confirms a placement made through tryToPlaceAd. It stores the holder at forIndex (replacing
     * any ad already there), counts it toward adLimit and pacing, and clears pendingAd.
     */
    fun placeAd(forIndex: Int, tuple: FLAdManager.PlacedAd) {
        placedAds[forIndex] = tuple
        placedAdCount++
        pendingAd = null
    }

    /**
     * Must run on the UI thread. Drops the pending ad and every ad placed after
     * firstIndexAfterBottomVisibleIndex, releasing their views. For example, ads at 3, 10 and 17
     * with argument 10 remove only 17 and return {17}.
     */
    fun discardUnseenAds(firstIndexAfterBottomVisibleIndex: Int): Set<Int> {
        ShareHelper.assertUiThread("AdManager:discardUnseenAds")
        val indices = mutableSetOf<Int>()
        val unviewedAds = mutableListOf<FLAdManager.PlacedAd>()
        pendingAd?.let { unviewedAds += it }
        pendingAd = null
        val placeholderTail = placedAds.tailMap(firstIndexAfterBottomVisibleIndex, false)

        // Get unviewed ads and clear placeholder tail
        for ((index, ad) in placeholderTail) {
            indices += index
            unviewedAds += ad
            AdViewCleaner.releaseAdView(ad)
        }
        // tailMap is a view, so clearing it removes those entries from placedAds; placedAdCount is
        // left unchanged.
        placeholderTail.clear()
        // logImpression skips ads whose impression was already logged, so only unseen ones are
        // reported as UNPLACED.
        for (ad in unviewedAds) {
            // Log an unplaced impression for the ad
            logImpression(ad.ad, ad.ad.impression_tracking_urls, FLAdManager.ImpressionEvent.UNPLACED)
        }
        return indices
    }

    /**
     * Removes web-view ads above the visible area, shifts later keys down by one per removal, and
     * returns the removed indices as they were before shifting. For example, with ads at 2, 5 and
     * 9, firstVisibleIndex 7, and 2 and 5 both web-view ads, 9 ends up at 7 and {2, 5} is
     * returned.
     */
    fun removeWebViewAdsBefore(firstVisibleIndex: Int): Set<Int> {
        val lastPlacedAdIndex = getLastPlacedAdIndex()

        if (lastPlacedAdIndex < 0) return setOf()
        // Remove from the placholder head --
        // only want indices that don't need place holders anymore
        val adsToRemove = placedAds.headMap(firstVisibleIndex.coerceAtMost(lastPlacedAdIndex))
                .filterValues { it.ad.item.isAdWithWebView }
        // Shortcut out of here if we aren't clearing anything
        if (adsToRemove.isEmpty()) return setOf()

        // Each removal shifts every later key down by one, so the keys of adsToRemove, which come
        // from the original map, are removed from the highest down. With ads at 2 and 5, removing
        // 5 first leaves 2 in place for the next pass.
        for (adPlaceholderIndex in adsToRemove.keys.sortedDescending()) {
            // Shift every later ad down by one
            val updatedAds = TreeMap<Int, FLAdManager.PlacedAd>()

            for ((index, ad) in placedAds) {
                when {
                    index > adPlaceholderIndex -> updatedAds[index - 1] = ad
                    index < adPlaceholderIndex -> updatedAds[index] = ad
                    // else it equals placeholderIndex we don't want it.
                }
            }
            // placedAds is replaced rather than edited, so views taken earlier from getAdsInRange
            // keep showing the old map.
            placedAds = updatedAds
        }
        return adsToRemove.keys
    }

    /**
     * Only web-view ads have their views released before the map is cleared. pendingAd and any
     * running request are left untouched; release also unsubscribes.
     */
    fun reset() {
        placedAdCount = 0
        placedAds.filter {
            it.value.ad.item.isAdWithWebView
        }.forEach {
            AdViewCleaner.releaseAdView(it.value)
        }
        placedAds.clear()
        adFlags.clear()
        canPlaceAd = true
    }

    fun release() {
        reset()
        // Unsubscribing fires doOnUnsubscribe, which nulls subscription.
        subscription?.unsubscribe()
    }

    /**
     * Every check must hold. The cap comes from a string preference, where -1 or unset means use
     * showPersistentVideoTimeoutSeconds, and a non-numeric value makes toInt throw.
     */
    private fun canShowPersistentVideoAd(): Boolean {
        val overridePersistentVideoAdFrequencyCapValue = (Preferences.globalSharedPrefs.getStringPref("override_persistent_video_ad_frequency_cap") ?: "-1").toInt()
        val timeoutSeconds = if (overridePersistentVideoAdFrequencyCapValue == -1) ConfigStore.getConfig().showPersistentVideoTimeoutSeconds.toLong() else overridePersistentVideoAdFrequencyCapValue.toLong()
        // With allowPersistentVideo true, this turns false once any ad is placed; with it false,
        // the count is ignored.
        val isAdShownFirstTime = !(allowPersistentVideo && (placedAdCount != 0))
        // True only when no placed ad is a regular video while that feature is on, or a DFP video
        // while that feature is on. && binds tighter than ||, so the two pairs are tested
        // separately.
        val isPersistentVideoAdShowing = placedAds.values.firstOrNull { isPersistentVideoEnabled() && it.ad.ad_type == "video" || isDfpPersistentVideoEnabled() && it.ad.isDfpVideoAd } == null
        val lastSeenMillis = Preferences.globalSharedPrefs.getLong("last_persistent_video_ad_seen", 0)
        val nowMillis = System.currentTimeMillis()
        // With a 600 second cap and a video seen at time T, another is allowed only after T +
        // 600000 ms. With no recorded time, the default of 0 makes the check pass.
        val hasBeenAwhile = (nowMillis - lastSeenMillis > timeoutSeconds * 1000)
        return isAdShownFirstTime && isPersistentVideoAdShowing && hasBeenAwhile
    }

    /**
     * log an impression for this [ad] if it hasn't yet been logged.
     */
    fun logImpression(ad: Ad, trackingUrls: List<String>?, event: FLAdManager.ImpressionEvent, adSession: AdSessionBase? = null) {
        if (!ad.impressionLogged) {
            FLAdManager.logImpression(ad.impressionValue, event, trackingUrls, briefing, ad)

            // The session impression is posted through FlipboardManager instead of being recorded
            // inline; a null adSession makes it a no-op.
            FlipboardManager.instance.post {
                adSession?.recordImpression()
            }
        }
    }

    /**
     * Each ad gets one five-slot array, created all false on first request and kept until reset,
     * and callers change it in place. Lookup uses Ad's equals and hashCode.
     */
    fun getAdFlags(ad: Ad) = adFlags.getOrPut(ad, { booleanArrayOf(false, false, false, false, false) })

    /**
     * Called from the DFP floater's onHidden to lift the block that is set when a persistent video
     * is shown.
     */
    fun enablePlacement() {
        canPlaceAd = true
    }

    companion object {
        /**
         * The override string preference decides first: 1 forces on, 2 forces off, and 0, unset or
         * any other number falls back to the remote flag.
         */
        fun isPersistentVideoEnabled(): Boolean {
            val overridePersistentVideoAdValue = (Preferences.globalSharedPrefs.getStringPref("override_enable_persistent_video_ad") ?: "0").toInt()
            val showVideoAdsValue = when (overridePersistentVideoAdValue) {
                1 -> true
                2 -> false
                else -> null
            }
            return showVideoAdsValue ?: RemoteConfigFlags.showPersistentVideoAds()
        }

        /**
         * Uses the same override scheme as isPersistentVideoEnabled, falling back to
         * enableBriefingDfpPersistentVideoAds from the config.
         */
        fun isDfpPersistentVideoEnabled(): Boolean {
            val overrideDfpPersistentVideoAdValue = (Preferences.globalSharedPrefs.getStringPref("override_enable_dfp_persistent_video_ad") ?: "0").toInt()
            val showDfpVideoAdsValue = when (overrideDfpPersistentVideoAdValue) {
                1 -> true
                2 -> false
                else -> null
            }
            return showDfpVideoAdsValue ?: ConfigAccessor.getConfig().enableBriefingDfpPersistentVideoAds
        }

        /**
         * Stores the current time, which canShowPersistentVideoAd compares against its frequency
         * cap.
         */
        fun markPersistentVideoSeen() {
            val prefs = Preferences.globalSharedPrefs
            prefs.edit {
                putLong("last_persistent_video_ad_seen", System.currentTimeMillis())
            }
        }

        /**
         * With the time removed, canShowPersistentVideoAd reads 0, so its time check passes.
         */
        fun clearPersistentVideoSeen() {
            val prefs = Preferences.globalSharedPrefs
            prefs.edit {
                remove("last_persistent_video_ad_seen")
            }
        }

        /**
         * A persistent video ad started before its impression was logged: the time it was seen is
         * recorded, as the floater path in requestAds does.
         */
        fun release() {
            markPersistentVideoSeen()
        }
    }
}
