/*
 * Decides when and where ads appear in a paged feed, for a whole section or for one feed item. As
 * the reader lands on pages it counts pages and items since the last ad, reports ads that were
 * passed over, and asks for the next ad, either from Flint through AdService.adQuery2 or from DFP
 * through NativeAdHelper.requestAds with a placeholder ad. Fetched ads become pendingAd or
 * unseenAd and go to the callback; nextAdToPlace, onAdPlaced and onAdRestored then record them by
 * page in AdPageIndex. These fields are shared between UI calls and request callbacks and are
 * partly guarded by locking on the manager. reinitialize must run before page events, because
 * adPages is only created there. Static helpers log impressions, metrics and clicks and route ad
 * clicks.
 */
package flipboard.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import flipboard.abtest.RemoteConfigFlags;
import flipboard.activities.FlipboardActivity;
import flipboard.ads.AdVisibilityFlags;
import flipboard.gui.FloaterView;
import flipboard.gui.dialog.DialogListenerAdapter;
import flipboard.gui.dialog.OptionDialogFragment;
import flipboard.gui.section.FranchisePageInfo;
import flipboard.gui.section.SectionLauncher;
import flipboard.model.Ad;
import flipboard.model.AdHints;
import flipboard.model.AdUnit;
import flipboard.model.BrandSafetyKeys;
import flipboard.model.DfpAdSize;
import flipboard.model.FeedItem;
import flipboard.model.FlintObject;
import flipboard.model.Vast;
import flipboard.resources.Resources2;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.Format;
import flipboard.toolbox.Util;
import flipboard.toolbox.events.EmptySubscriber;
import flipboard.toolbox.events.EventRelay;
import flipboard.util.ImageLoader;
import flipboard.util.CrashReporter;
import flipboard.util.Log;
import flipboard.util.NativeAdHelper;
import flipboard.util.NavigationHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

import kotlin.jvm.functions.Function1;
import rx.Observable;
import rx.Subscription;

/**
 * Requests, paces, places and logs ads for a section or for a single feed item.
 */
public class FLAdManager {
    public static final Log log = Log.getLog("admanager");
    /**
     * Receives an ad whenever a metric is sent with adSeen set and the ad is non-null, and on
     * every logAdClick call with a non-null ad.
     */
    public static final EventRelay<Ad> seenAds = new EventRelay<>();

    /**
     * Kind of impression reported for an ad.
     */
    public enum ImpressionEvent {
        /**
         * Ad was shown.
         */
        IMPRESSION("impression"),
        /**
         * Ad was passed without landing on it.
         */
        SKIPPED("skipped"),
        /**
         * Ad was requested but not placed.
         */
        UNPLACED("unplaced");

        /**
         * String sent to the server as the impression event type, both in Flint ad queries and in
         * adImpression2 calls.
         */
        public final String key;

        ImpressionEvent(String key) {
            this.key = key;
        }
    }

    /**
     * Cached once per process by the first reinitialize call; null means not read yet. When true,
     * every manager turns ads off.
     */
    private static Boolean touchExplorationEnabled;

    /**
     * An ad together with the asset chosen for it and the views it was placed into. A null asset
     * marks a native ad. Only non-native Flint ads get an asset in requestFlintAd, and AdPageIndex
     * uses that null to pick its key.
     */
    public static class PlacedAd {
        public final Ad ad;
        public Ad.Asset asset;
        public FloaterView<? extends View> adContainer;
        public View adView;
        public BrandSafetyKeys brandSafetyKeys;

        public PlacedAd(Ad ad, Ad.Asset asset) {
            this.ad = ad;
            this.asset = asset;
        }
        public PlacedAd(Ad ad) {
            this.ad = ad;
        }

        /**
         * Replaces any earlier asset with the best one for the given size. It passes true as the
         * third argument, while the Flint request path passes false.
         */
        public void chooseAsset(int width, int height) {
            asset = ad.getBestAssetToDisplay(width, height, true);
        }
    }

    /**
     * Pacing used by getAdPacing2 when the remote config has no pacing list for the placement.
     */
    private int defaultPacing = 7;

    private final String sectionId;
    /**
     * Null for managers built by forSection. When set, it adds a partner ID and a service account
     * to Flint queries and makes the placement "article".
     */
    private final FeedItem feedItem;
    private final AdVisibilityFlags adConfig;
    private SizeProvider sizeProvider;
    /**
     * Gets each ad that should be shown: native and non-native Flint results, and every DFP
     * result, including no-ad results.
     */
    private Function1<PlacedAd, Object> adCallback;

    /**
     * A native or DFP ad given to the callback but not landed on yet. While it is set,
     * onPageLanded issues no new request and requestDfpAd refuses to run.
     */
    public Ad unseenAd;

    /**
     * Set only in reinitialize. Until that runs it is false, so page events, discards and
     * placement all return early.
     */
    private boolean adsEnabled;

    /**
     * Fetched ad waiting to be placed. It is set by Flint non-native results and by every DFP
     * result, and cleared by placement, discarding or expiry.
     */
    volatile PlacedAd pendingAd;

    private boolean adsPaused = false;

    /**
     * Pages counted since the last ad. isAdReady and nextAdToPlace compare it with the pending
     * ad's min_pages_before_shown.
     */
    private volatile int pagesShown;

    private volatile int itemsShownSinceLastAd;
    /**
     * Highest page index already counted, or -1 if none. Paging back to earlier pages therefore
     * never increases the counters.
     */
    private volatile int lastPageIndexShown;

    /**
     * Page the reader was last on, -1 after reinitialize. It is the start of the range scanned for
     * skipped ads.
     */
    private volatile int currentPageIndex;
    /**
     * Most recent ad received or placed. Its page decides when the reader has moved past it and a
     * new request is due.
     */
    volatile Ad lastAd;
    /**
     * Subscription of the request in flight, or null. requestFlintAd and requestDfpAd refuse to
     * start while it is set, and each request's doOnUnsubscribe sets it back to null.
     */
    volatile Subscription adRequest;
    private AdPageIndex adPages;
    /**
     * Number of DFP results delivered, no-ad results included. It picks the entry in the pacing
     * list.
     */
    private int totalAdsServed;


    private FLAdManager(String sectionId, FeedItem feedItem, AdVisibilityFlags adConfig, SizeProvider provider,
                        Function1<PlacedAd, Object> callback) {
        this.sectionId = sectionId;
        this.feedItem = feedItem;
        this.adConfig = adConfig;
        this.sizeProvider = provider;
        this.adCallback = callback;
    }

    public static FLAdManager forSection(String sectionId, SizeProvider sizeProvider, Function1<PlacedAd, Object> callback) {
        // Section managers pass three true visibility flags and no feed item.
        AdVisibilityFlags adVisibilityFlags = new AdVisibilityFlags(true, true, true);
        return new FLAdManager(sectionId, null, adVisibilityFlags, sizeProvider, callback);
    }

    public static FLAdManager forFeedItem(String sectionId, FeedItem feedItem, SizeProvider sizeProvider,
            Function1<PlacedAd, Object> callback) {
        // Feed-item managers pass visibility flags false, false, true and keep the item, which
        // changes the query parameters and the placement name.
        AdVisibilityFlags adVisibilityFlags = new AdVisibilityFlags(false, false, true);
        return new FLAdManager(sectionId, feedItem, adVisibilityFlags, sizeProvider, callback);
    }

    /**
     * Resets the pacing state and, when ads are enabled, requests a first ad.
     *
     * @param pageIndex cover story page used
     * @param pagesShown number of pages the user viewed to reach the current page.
     * @param itemsShown number of items the user viewed to reach the current page.
     * @param excludedCategories categories to exclude (i.e. ad category exclusions).
     */
    public void reinitialize(int pageIndex, int pagesShown, int itemsShown, List<String> excludedCategories) {
        // Runs while adsEnabled still holds its old value, so a pending ad from the previous run
        // is logged as UNPLACED and not replaced. On the first call adsEnabled is false and
        // nothing happens.
        reset();
        log.debug("Reinit ad manager");
        pendingAd = null;
        unseenAd = null;
        this.pagesShown = pagesShown;
        this.itemsShownSinceLastAd = itemsShown;
        // -1 makes sure the first landed page always counts.
        this.lastPageIndexShown = -1;
        lastAd = null;
        adRequest = null;
        currentPageIndex = -1;
        totalAdsServed = 0;
        // A fresh index forgets ads placed before, so they are never reported as skipped again.
        adPages = new AdPageIndex();
        // Ads run only if the "enable_ads" preference is true (the default) and touch exploration
        // is off. For example, with the preference true and touch exploration on, adsEnabled
        // becomes false and no request is made.
        adsEnabled = FlipboardManager.getInstance().getPreferences().getBoolean("enable_ads", true);
        if (touchExplorationEnabled == null) {
            touchExplorationEnabled = ((AccessibilityManager) FlipboardManager.getInstance().getAppContext().getSystemService(Context.ACCESSIBILITY_SERVICE)).isTouchExplorationEnabled();
        }
        adsEnabled &= !touchExplorationEnabled;
        if (adsEnabled) {
            // Passes reset true, which reaches the query as true (otherwise null). There is no
            // landed ad, so no impression is attached.
            maybeRequestAd(true, pageIndex, null, pagesShown, null, excludedCategories, false);
        }
    }

    public int getPagesShown() {
        return pagesShown;
    }

    public int getItemsShownSinceLastAd() {
        return itemsShownSinceLastAd;
    }

    public int getLastPageIndexShown() {
        return lastPageIndexShown;
    }

    /**
     * Called when the viewer lands on a page, with or without an ad. Pages at or before the last page index
     * shown don't increase pagesShown or itemsShownSinceLastAd.
     *
     * @param pageIndex i.e., the page number
     * @param landedOnAd the ad on the landed page, or null.
     * @param itemsShown the number of items shown since the last notification.
     * @param categoryExclusions Pages categories that are excluded.
     */
    public void onPageLanded(int pageIndex, Ad landedOnAd, int itemsShown, List<String> categoryExclusions) {
        if (!adsEnabled) {
            return;
        }
        // Each placed ad whose key lies strictly between the old and new page keys is logged as
        // SKIPPED. For example, moving from page 3 to page 6 scans keys 7 to 11. logImpressionAt
        // does nothing for ads whose impression is already logged.
        Collection<PlacedAd> placedAds = adPages.getAdsBetween(currentPageIndex, pageIndex);
        for (PlacedAd placedAd : placedAds) {
            logImpression(placedAd.ad.getImpressionValue(), ImpressionEvent.SKIPPED, placedAd.ad.impression_tracking_urls,
                          false, placedAd.ad);
        }
        boolean isDfpDirectTarget = true;
        boolean requestAd = false;

        // -1 means "use pagesShown when the request is made". The skipped-past branch sets it to 0
        // instead.
        int numberOfPagesShown = -1;
        // The counters change under the same lock that the request callbacks take. This makes the
        // checks of pendingAd, adRequest, lastAd and unseenAd, and the counter resets, one atomic
        // step.
        synchronized (this) {
            currentPageIndex = pageIndex;
            if (landedOnAd != null) {
                // Landing on the unseen ad clears it. That lifts the block on further requests.
                if (landedOnAd == unseenAd) {
                    unseenAd = null;
                    log.debug("landed on ad, making it no longer unseen: %s", landedOnAd);
                }
                // Landing on an ad when nothing is pending or in flight, and some ad has been
                // received before, restarts the count at zero with this page as the last one
                // shown. A new request follows.
                if (pendingAd == null && adRequest == null && lastAd != null && unseenAd == null) {
                    log.info("last ad with query %s, lastAdPageIndex=%s", pageIndex, lastAd.getPage());
                    this.pagesShown = 0;
                    this.itemsShownSinceLastAd = 0;
                    this.lastPageIndexShown = pageIndex;
                    requestAd = true;
                }
            } else {
                // Only forward progress counts. For example, with lastPageIndexShown 5, landing on
                // 4 changes nothing, while landing on 7 adds one page and the given items and
                // records 7.
                if (lastPageIndexShown < 0 || pageIndex > lastPageIndexShown) {
                    this.pagesShown++;
                    this.itemsShownSinceLastAd += itemsShown;
                    this.lastPageIndexShown = pageIndex;
                }
                // The reader has reached or passed the last ad's page with nothing pending. The
                // counters restart with this page counted as 1, and the request reports 0 pages,
                // which requestFlintAd sends as null.
                if (pendingAd == null && adRequest == null && lastAd != null && pageIndex >= lastAd.getPage() && unseenAd == null) {
                    log.info("issuing new query because we skipped past last ad %s", pageIndex);
                    requestAd = true;
                    numberOfPagesShown = 0;
                    this.pagesShown = 1;
                    this.itemsShownSinceLastAd = itemsShown;
                    this.lastPageIndexShown = pageIndex;
                }
            }
        }

        log.info("landed on page page=%s landedOnAd=%s pagesShown=%s lastPageIndexShown=%s itemsShownSinceLastAd=%s unseenNativeAd=%s",
                 pageIndex, landedOnAd != null, pagesShown, lastPageIndexShown, itemsShownSinceLastAd, unseenAd);
        ImpressionEvent impressionEvent = ImpressionEvent.IMPRESSION;

        Vast flintVideo = null;
        boolean isAMP = false;
        boolean isMRAID = false;
        // Only ads with an item are inspected. A "dfp_redirect" sub type turns off DFP pretagging
        // for the request. An ad with VAST, or with either mraid flag, gets no impression logged
        // by this method.
        if (landedOnAd != null && landedOnAd.item != null) {
            isDfpDirectTarget = !"dfp_redirect".equals(landedOnAd.sub_type);
            flintVideo = landedOnAd.item.getVAST();
            isAMP = landedOnAd.item.isMraidAd();
            isMRAID = landedOnAd.item.isMraidAdx();
        }
        if (requestAd) {
            if (numberOfPagesShown < 0) {
                numberOfPagesShown = pagesShown;
            }
            // With no plain landed ad, the request carries no impression. Otherwise the landed
            // ad's impression goes along with the query, and logAdEvent records the analytics
            // event, because logImpressionAt is not called on this path.
            if (landedOnAd == null || flintVideo != null || isAMP || isMRAID) {
                maybeRequestAd(false, pageIndex, null, numberOfPagesShown, impressionEvent, categoryExclusions, false);
            } else {
                maybeRequestAd(false, pageIndex, landedOnAd, numberOfPagesShown, impressionEvent, categoryExclusions, isDfpDirectTarget);
                logAdEvent(landedOnAd, impressionEvent);
            }
        } else if (landedOnAd != null && flintVideo == null && !isAMP && !isMRAID) {
            // With no request to carry it, a plain landed ad is logged directly. This is a no-op
            // if its impression was already logged.
            logImpression(landedOnAd.getImpressionValue(), impressionEvent, landedOnAd.impression_tracking_urls, false, landedOnAd);
        }
    }

    /**
     * Sends requests to DFP when DFP is enabled and the remote flag allows DFP-only queries. In
     * that case the landed ad's impression is not sent with the request. Otherwise it goes to
     * Flint.
     */
    private synchronized void maybeRequestAd(boolean reset, int currentPageIndex, Ad landedOnAd, int pagesShown,
                                             ImpressionEvent impressionEvent, List<String> categoryExclusions, boolean requestDfp) {
        FlipboardManager.getInstance().getPreferences().getBoolean("pref_key_enable_dfp_direct_request_experiment", false);
        boolean enableQueryFromDfpDirect = RemoteConfigFlags.INSTANCE.enableAdQueryFromDfpOnly();
        if (FlipboardManager.getInstance().isDfpEnabled() && enableQueryFromDfpDirect) {
            requestDfpAd();
        } else {
            String valueToLog = null;
            ImpressionEvent impression = null;
            List<String> trackingUrls = null;
            // Marks the landed ad as logged before the request, so a later logImpression for the
            // same ad sends nothing twice.
            if (landedOnAd != null && !landedOnAd.impressionLogged) {
                valueToLog = landedOnAd.getImpressionValue();
                trackingUrls = landedOnAd.impression_tracking_urls;
                impression = impressionEvent;
                landedOnAd.impressionLogged = true;
            }
            requestFlintAd(reset, currentPageIndex, valueToLog, pagesShown, impression, trackingUrls, categoryExclusions, requestDfp);
        }
    }

    private synchronized void requestFlintAd(boolean reset, int currentPageIndex, final String valueToLog, final int pagesShown,
                                             final ImpressionEvent impressionEvent, List<String> trackingUrls, List<String> categoryExclusions, boolean requestDfp) {
        // Only one request may be in flight. A second call reports an exception and returns
        // without querying.
        if (adRequest != null) {
            RuntimeException ae = new RuntimeException("Tried to get an ad when there was already a request in progress");
            ae.printStackTrace();
            CrashReporter.reportException(ae, null);
            return;
        }

        log.info("Requesting ad from Flint");

        final String partnerID = feedItem != null ? feedItem.getPartnerID() : null;
        final String service = feedItem != null ? FlipboardManager.getInstance().getUser().getServiceAccountId(feedItem.getService()) : null;
        final Section section = FlipboardManager.getInstance().getUser().findSection(sectionId);
        String rootTopic = null;
        // A root topic is sent only for board sections that have one.
        if (section != null && section.isBoard() && !section.isBoardWithoutRootTopic()){
            rootTopic = section.getMeta2().getRootTopic();
        }
        // The dimensions are held in a final array so the anonymous callbacks can read them.
        // getAdDimensions returns them in dp.
        final int targetDimen[] = new int[2];
        final boolean isNewImpression = valueToLog != null || impressionEvent != null;

        Pair<Integer, Integer> pair = getAdDimensions();
        targetDimen[0] = pair.first;
        targetDimen[1] = pair.second;

        final String sectionId = this.sectionId;
        // Impression fields are null unless a value or event was given. A page count of 0 is sent
        // as null.
        final String logImpressionValue = isNewImpression ? valueToLog : null;
        final String logImpressionEvent = isNewImpression && impressionEvent != null ? impressionEvent.key : null;
        final Long logImpressionTime = isNewImpression ? System.currentTimeMillis() : null;
        final Integer pagesShownForImpression = pagesShown > 0 ? pagesShown : null;
        adRequest = AdService.adQuery2(sectionId, partnerID, categoryExclusions, currentPageIndex, logImpressionValue, logImpressionEvent, logImpressionTime,
                              pagesShownForImpression, service, rootTopic, reset ? true : null, false, false)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .doOnNext(new rx.functions.Action1<FlintObject>() {
                    @Override
                    public void call(FlintObject o) {
                        // check validation...
                        if (o.ads == null || o.ads.isEmpty()) {
                            throw new RuntimeException("No ad key in result object:");
                        }
                    }
                })
                .flatMap(new rx.functions.Func1<FlintObject, Observable<PlacedAd>>() {
                    @Override
                    public Observable<PlacedAd> call(FlintObject flintObject) {
                        // Only the first ad is adjusted here, but the whole list goes to
                        // NativeAdHelper.requestAds. For a native ad, a min_items_before_shown of
                        // 0 falls back to min_pages_before_shown, and a blank excerpt takes the
                        // subtitle, which is then cleared.
                        Ad ad = flintObject.ads.get(0);
                        if (ad.isNative()) {
                            if (ad.min_items_before_shown == 0) {
                                ad.min_items_before_shown = ad.min_pages_before_shown;
                            }

                            // use the subtitle as excerpt when the excerpt is blank
                            if (ad.item != null) {
                                FeedItem adItem = ad.item;
                                if (Util.isBlank(adItem.getExcerptText())) {
                                    adItem.setExcerptText(adItem.getSubtitle());
                                    adItem.setSubtitle(null);
                                }
                                ad.item.getStrippedExcerptText();
                            }
                        }


                        return NativeAdHelper.requestAds(flintObject.ads, targetDimen[0], targetDimen[1],
                                                         false, true, false, adConfig, section, feedItem);
                    }
                })
                .doOnUnsubscribe(new rx.functions.Action0() {
                    @Override
                    public void call() {
                        // Runs when the subscription ends or is cancelled by discardUnplacedAd.
                        // This reopens the single-request slot.
                        adRequest = null;
                    }
                })
                .subscribe(new EmptySubscriber<PlacedAd>() {
                    @Override
                    public void onNext(PlacedAd placedAd) {
                        // A result is accepted only when no ad is pending. Non-native ads get an
                        // asset sized to the viewport and become pendingAd, falling back to screen
                        // size when a viewport dimension is 0. Native ads are not stored as
                        // pending here.
                        boolean shouldPlaceAd = false;
                        Ad.Asset asset = null;
                        synchronized (FLAdManager.this) {
                            if (placedAd.ad != null && pendingAd == null) {
                                shouldPlaceAd = true;
                                placedAd.ad.setTime(System.currentTimeMillis());
                                if (!placedAd.ad.isNative()) {
                                    Point newViewport = sizeProvider.getViewportSize();
                                    if (newViewport.x == 0 || newViewport.y == 0) {
                                        newViewport.set(DisplayUtil.screenWidth(), DisplayUtil.screenHeight());
                                    }
                                    placedAd.asset = placedAd.ad.getBestAssetToDisplay(newViewport.x, newViewport.y, false);
                                    pendingAd = placedAd;
                                    asset = placedAd.asset;
                                }
                            }
                        }
                        log.info("Got an Ad from Flint request: ad type=" + placedAd.ad.ad_type + ", min_pages_before_shown="
                                 + placedAd.ad.min_pages_before_shown);
                        if (shouldPlaceAd) {
                            // An accepted native ad is used only when no other native ad is still
                            // unseen. It then becomes both lastAd and unseenAd. Otherwise it is
                            // reported as UNPLACED.
                            if (placedAd.ad.isNative()) {
                                if (unseenAd == null) {
                                    lastAd = placedAd.ad;
                                    unseenAd = placedAd.ad;
                                    adCallback.invoke(placedAd);
                                } else {
                                    logImpression(placedAd.ad.getImpressionValue(), ImpressionEvent.UNPLACED,
                                                  placedAd.ad.impression_tracking_urls, false, placedAd.ad);
                                }
                            } else {
                                adCallback.invoke(placedAd);
                            }
                        } else if (placedAd.ad != null) {
                            logImpression(placedAd.ad.getImpressionValue(), ImpressionEvent.UNPLACED, placedAd.ad.impression_tracking_urls,
                                          false, placedAd.ad);
                        }
                        // asset is set only for accepted non-native ads, so only their image is
                        // fetched ahead of time.
                        if (asset != null) {
                            ImageLoader.with(FlipboardManager.getInstance().getAppContext()).load(asset.url).prefetch();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        log.error("QUERY FAIL %s", e.getMessage());
                    }
                });
        // The landed ad's tracking URLs fire as soon as the request starts, whatever its result.
        if (impressionEvent == ImpressionEvent.IMPRESSION && trackingUrls != null && !trackingUrls.isEmpty()) {
            trackUrls(trackingUrls);
        }
        // Pretagging needs an attached impression that is not UNPLACED, a known section, and a
        // landed ad that is not a DFP redirect. Hints come from the feed item when there is one,
        // else from the section metadata.
        if (valueToLog != null && impressionEvent != ImpressionEvent.UNPLACED && section != null && requestDfp) {
            preTagAd(impressionEvent, feedItem != null ? feedItem.getAdhints() : section.getMeta2().getAdHints(),
                     NativeAdHelper.buildBannerSizes(targetDimen[0], targetDimen[1], adConfig, false), null);
        }
    }

    private synchronized void requestDfpAd() {
        // Refuses when a request is in flight or an ad is still unseen. It reports the attempt as
        // an exception.
        if (adRequest != null || this.unseenAd != null) {
            RuntimeException ae = new RuntimeException("Tried to get an ad when there was already a request in progress or there is an unseen ads");
            ae.printStackTrace();
            CrashReporter.reportException(ae, null);
            return;
        }
        log.info("Requesting Ad from DFP");

        final Section section = FlipboardManager.getInstance().getUser().findSection(sectionId);

        final int targetDimen[] = new int[2];

        Pair<Integer, Integer> pair = getAdDimensions();
        targetDimen[0] = pair.first;
        targetDimen[1] = pair.second;

        // a single native "dfp_redirect" placeholder ad for the DFP request
        final List<Ad> ads = new ArrayList<>();
        // A single native "dfp_redirect" placeholder stands for the whole DFP request. Its local
        // FeedItem shadows the field, which is why this.feedItem is passed explicitly below.
        Ad ad = new Ad();
        ad.ad_type = "native";
        ad.sub_type = "dfp_redirect";
        FeedItem feedItem = new FeedItem();
        feedItem.setType("dfp-redirect");
        ad.item = feedItem;
        ads.add(ad);

        // observeOn moves the doOnNext work and the callback to the main thread, while the request
        // itself runs on the io scheduler.
        adRequest = NativeAdHelper.requestAds(ads, targetDimen[0], targetDimen[1], false,
                                              true, false, adConfig, section, this.feedItem)
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(rx.schedulers.Schedulers.io())
                .doOnNext(new rx.functions.Action1<PlacedAd>() {
                    @Override
                    public void call(PlacedAd placedAd) {
                        // Pacing replaces both minimum thresholds sent with the ad. It is computed
                        // before totalAdsServed goes up, so the first DFP ad uses entry 0.
                        int pacing = getAdPacing2(section);
                        placedAd.ad.min_items_before_shown = pacing;
                        placedAd.ad.min_pages_before_shown = pacing;
                        log.info("Got an Ad from DFP request: ad type=" + placedAd.ad.ad_type + " ad pacing in "
                                 + getPlacementName(sectionId) + ", total ads served=" + totalAdsServed + ", min_pages_before_shown=" + pacing);

                        // A no-ad result still becomes pending and goes to the callback, but it
                        // does not become lastAd or unseenAd, so it does not block the next
                        // request.
                        if (placedAd.ad.isNoAd()) {
                            pendingAd = placedAd;
                        } else {
                            lastAd = placedAd.ad;
                            pendingAd = placedAd;
                            unseenAd = placedAd.ad;
                        }

                        totalAdsServed++;
                        adCallback.invoke(placedAd);
                    }
                })
                .doOnUnsubscribe(new rx.functions.Action0() {
                    @Override
                    public void call() {
                        adRequest = null;
                    }
                })
                .subscribe(new EmptySubscriber<PlacedAd>());
    }

    private String getPlacementName(String sectionId) {
        // The cover stories section id gives "homefeed". Any other id gives "article" when a feed
        // item is set, else "feed".
        String placement = "feed";
        if ("auth/flipboard/coverstories".equals(sectionId)) {
            placement = "homefeed";
        } else if (feedItem != null) {
            placement = "article";
        }
        return placement;
    }

    /**
     * Takes the pacing list for the placement and indexes it by totalAdsServed, repeating the last
     * entry once the count passes the end. For example, with [3, 5, 8], served counts 0, 1 and 5
     * give 3, 5 and 8. With no list for the placement the result is 7.
     */
    public int getAdPacing2(Section section) {
        String placement = getPlacementName(section != null ? section.getRemoteId() : sectionId);
        List<Integer> adPacing = ConfigAccessor.getConfig().getAdPacing().get(placement);
        if (adPacing == null) {
            return defaultPacing;
        } else {
            return adPacing.get(totalAdsServed < adPacing.size() ? totalAdsServed : adPacing.size() - 1);
        }
    }

    /**
     * The action bar height is removed before converting to dp. For example, a 1080 by 1920 px
     * viewport with a 168 px action bar at density 3 gives 360 by 584.
     */
    private Pair<Integer, Integer> getAdDimensions() {
        Point viewport = sizeProvider.getViewportSize();
        Context context = FlipboardManager.getInstance().getAppContext();
        int actionBarHeight = FlipboardManager.getInstance().getResources()
                        .getDimensionPixelSize(Resources2.Dimen.action_bar_height);
        int width = DisplayUtil.pxToDp(viewport.x, context);
        int height = DisplayUtil.pxToDp(viewport.y - actionBarHeight, context);
        return new Pair<>(width, height);
    }

    /**
     * Stamps the impression with the current time.
     */
    public static void logImpression(String value, ImpressionEvent impressionEvent, List<String> trackingUrls,
                                     boolean hasAssetOnScreen, Ad ad) {
        logImpressionAt(value, System.currentTimeMillis(), impressionEvent, trackingUrls, hasAssetOnScreen, ad);
    }

    /**
     * A null value or an already logged ad sends nothing. The flag is set before sending, so each
     * ad reports at most one of IMPRESSION, SKIPPED or UNPLACED through here. ad must be non-null,
     * because the first check reads it.
     */
    private static void logImpressionAt(String value, long time, ImpressionEvent impressionEvent, List<String> trackingUrls, boolean hasAssetOnScreen, Ad ad) {
        if (value == null || ad.impressionLogged) {
            return;
        }
        ad.impressionLogged = true;
        AdService.adImpression2(value, impressionEvent != null ? impressionEvent.key : null, time, hasAssetOnScreen)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .subscribe(new EmptySubscriber<FlintObject>() {
                    @Override
                    public void onError(Throwable e) {
                        log.error("IMPRESSION FAIL %s", e.getMessage());
                    }
                });
        // Third-party tracking URLs fire only for real impressions, not for skipped or unplaced
        // ads.
        if (impressionEvent == ImpressionEvent.IMPRESSION && trackingUrls != null && !trackingUrls.isEmpty()) {
            trackUrls(trackingUrls);
        }
        if (ad != null) {
            preTagAd(impressionEvent, ad.getPretaggingAdHints(), ad.getPretaggingAdSizes(), ad.getPretaggingCategoryExclusionValues());
        }
        logAdEvent(ad, impressionEvent);
    }

    /**
     * impressionEvent must be non-null, since a switch on a null enum throws NullPointerException.
     * ad must also be non-null.
     */
    private static void logAdEvent(Ad ad, ImpressionEvent impressionEvent) {
        String event = null;
        switch (impressionEvent) {
            case IMPRESSION:
                event = "see_ad";
                break;
            case SKIPPED:
                event = "skipped_ad";
                break;
            case UNPLACED:
                event = "unplaced_ad";
                break;
        }
        Bundle params = new Bundle();
        params.putString("content_type", ad.ad_type);
        FlipboardManager.getInstance().getFirebaseAnalytics().logEvent(event, params);
    }

    public static void preTagAd(ImpressionEvent impressionEvent, AdHints adHints, List<DfpAdSize> sizes, final List<String> categoryExclusions) {
        // Pretagging needs DFP enabled plus the config flag for the current context, briefing or
        // not.
        final boolean preTaggingEnabled = FlipboardManager.getInstance().isDfpEnabled() && (FlipboardManager.getInstance().getInBriefing() ?
                                                                                 ConfigAccessor.getConfig().getEnableBriefingDFPPreTaggingPhase2c() :
                                                                                 ConfigAccessor.getConfig().getEnableDFPPreTaggingPhase2c());
        if (impressionEvent != null && impressionEvent != ImpressionEvent.UNPLACED && preTaggingEnabled && adHints != null) {
            // Each non-null unit of type "dfp" with a unit id is pretagged in a task posted
            // through FlipboardManager.post, not inline.
            for (final AdUnit unit : adHints.getUnits()) {
                if (unit != null && "dfp".equals(unit.getType()) && unit.getUnit_id() != null) {
                    FlipboardManager.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            NativeAdHelper.preTagDfpAds(unit.getUnit_id(), unit.getKvs(), sizes, categoryExclusions);
                        }
                    });
                }
            }
        }
    }

    public static void logAdMetric(String adMetrics, Ad ad, boolean addAdSeen, boolean isVideo) {
        // Reference time 0 marks a metric with no separate event time.
        logAdMetricWithFlag(adMetrics, ad, addAdSeen, null, isVideo);
    }

    public static void logAdMetricWithFlag(String adMetrics, Ad ad, boolean addAdSeen, Boolean flag, boolean isVideo) {
        sendAdMetric(adMetrics, System.currentTimeMillis(), 0, null, ad, addAdSeen, null, flag, isVideo);
    }

    public static void logAdMetricAt(String adMetrics, long metricsEventTime, Ad ad, boolean addAdSeen, Boolean flag, boolean isVideo) {
        // The given event time becomes the reference time, and the current time is sent alongside
        // it.
        sendAdMetric(adMetrics, System.currentTimeMillis(), metricsEventTime, null, ad, addAdSeen, null, flag, isVideo);
    }

    /**
     * An empty metric value sends nothing and posts nothing to seenAds. A non-null flag is sent as
     * 1 or 0.
     */
    private static void sendAdMetric(String adMetricsValue, long now, long referenceTime, Integer firstValue, Ad ad,
                                     boolean adSeen, Integer second, Boolean flag, boolean isVideo) {
        if (!TextUtils.isEmpty(adMetricsValue)) {
            log.info("logging ad metric: " + adMetricsValue);
            Integer val = flag == null ? null : flag ? 1 : 0;
            AdService.adMetric2(adMetricsValue, referenceTime, now, firstValue, second, val, isVideo)
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .subscribe(new EmptySubscriber<FlintObject>() {
                        @Override
                        public void onError(Throwable e) {
                            log.error("IMPRESSION FAIL %s", e.getMessage());
                        }
                    });
            if (adSeen && ad != null) {
                seenAds.post(ad);
            }
        }
    }

    /**
     * No ad is passed, so this never posts to seenAds.
     */
    public static void logAdMetricValues(String adMetricsValue, long metricEventTime, Integer firstValue, Integer second, boolean isVideo) {
        sendAdMetric(adMetricsValue, System.currentTimeMillis(), metricEventTime, firstValue, null, false, second, null, isVideo);
    }

    /**
     * urls must be non-null. Empty entries are skipped, and each remaining URL is fetched as the
     * current user.
     */
    public static void trackUrls(List<String> urls) {
        for (String trackingUrl : urls) {
            if (!TextUtils.isEmpty(trackingUrl)) {
                FlipboardManager.getInstance().getFlap().fetchRaw(FlipboardManager.getInstance().getUser(), trackingUrl);
            }
        }
    }

    /** Logs a click on the ad itself, with its own click value and tracking urls. */
    public static void logAdClick(Ad ad) {
        logAdClick(ad.click_value, ad.click_tracking_urls, ad, false);
    }

    /**
     * An empty click value skips only the server call. Tracking URLs, the seenAds post and the
     * "click_ad" analytics event still happen, and the event has no content type when ad is null.
     */
    public static void logAdClick(String adMetrics, List<String> trackingUrls, Ad ad, boolean isVideo) {
        if (!TextUtils.isEmpty(adMetrics)) {
            log.info("logging ad click: " + adMetrics);
            AdService.adClick2(adMetrics, System.currentTimeMillis(), isVideo)
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .subscribe(new EmptySubscriber<FlintObject>() {
                        @Override
                        public void onError(Throwable e) {
                            log.warn("ad click request failed with error: %s", e.getMessage());
                        }
                    });
        }
        if (trackingUrls != null && !trackingUrls.isEmpty()) {
            trackUrls(trackingUrls);
        }
        if (ad != null) {
            seenAds.post(ad);
        }
        Bundle params = new Bundle();
        if (ad != null) {
            params.putString("content_type", ad.ad_type);
        }
        FlipboardManager.getInstance().getFirebaseAnalytics().logEvent("click_ad", params);
    }

    /**
     * handle an ad click with this method.
     */
    public static void handleAdClick(FlipboardActivity activity, Section section, final Ad ad, String clickUrl) {
        // ad must be non-null, because its deeplink flag is read.
        if (clickUrl == null) {
            return;
        }
        // Deeplink ads and "market:" URLs open in an external ACTION_VIEW activity. Other
        // "flipboard:" URLs are routed by host. Any other URL opens the ad detail screen.
        if ((ad.deeplink_clicks || clickUrl.startsWith("market:")) == false) {
            if (clickUrl.startsWith("flipboard:")) {
                Uri uri = Uri.parse(clickUrl);
                String urlData = uri.getLastPathSegment();
                if ("showSection".equalsIgnoreCase(uri.getHost())) {
                    if (TextUtils.isEmpty(urlData) == false) {
                        String title = uri.getQueryParameter("title");
                        String coverUrl = uri.getQueryParameter("imageURL");
                        String fromNav = uri.getQueryParameter("referrer");
                        if (TextUtils.isEmpty(fromNav)) {
                            fromNav = "advertisement";
                        }
                        SectionLauncher.forSectionId(urlData, null, title, "flipboard", coverUrl, ad, section)
                                .openSection(activity, fromNav);
                    }
                } else if ("addsection".equalsIgnoreCase(uri.getHost())) {
                    if (TextUtils.isEmpty(urlData) == false) {
                        OptionDialogFragment dialogFragment = new OptionDialogFragment();
                        dialogFragment.setTitle(activity.getString(Resources2.StringRes.add_section_title));
                        String title = uri.getQueryParameter("title");
                        if (TextUtils.isEmpty(title)) {
                            dialogFragment.setMessage(activity.getString(Resources2.StringRes.add_section_msg));
                        } else {
                            dialogFragment.setMessage(Format.format(activity.getString(Resources2.StringRes.add_section_msg_format), title));
                        }
                        dialogFragment.setPositiveTextRes(Resources2.StringRes.social_button_follow);
                        dialogFragment.setNegativeTextRes(Resources2.StringRes.cancel_button);
                        // The section is added only after the reader confirms the follow dialog.
                        dialogFragment.setListener(new DialogListenerAdapter() {
                            @Override
                            public void onPositiveClick(android.support.v4.app.DialogFragment dialog) {
                                FlipboardUrlHandler.addSection(activity, uri);
                            }
                        });
                        dialogFragment.showInActivity(activity, "ad_follow_section");
                    }
                } else if (FlipboardUrlHandler.handleUrl(activity, uri, "advertisement", null) == false) {
                    NavigationHelper.openAdDetail(activity, clickUrl, ad, section);
                }
            } else {
                NavigationHelper.openAdDetail(activity, clickUrl, ad, section);
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
            if (section != null) {
                intent.putExtra("extra_origin_section_id", section.getRemoteId());
            }
            intent.putExtra("flipboard_nav_from", "advertisement");
            activity.startActivity(intent);
        }
    }

    /**
     * Do we have an ad to show?
     *
     * @return true if the pending ad has expired or enough pages have been shown to place it.
     */
    public boolean isAdReady() {
        if (!adsEnabled) {
            return false;
        }
        // The volatile field is read once, so the expiry and pacing checks see the same ad.
        PlacedAd pending = pendingAd;
        if (pending != null) {
            long now = System.currentTimeMillis();
            return pending.ad.isExpired(now) || pagesShown >= pending.ad.min_pages_before_shown;
        } else {
            return false;
        }
    }


    /**
     *
     * @param currentPageIndex landed page
     * @param franchiseInfo franchise info associated with the landed page
     * @param excludedCategories excluded categories
     * @return the ad to place, or null
     */
    public synchronized PlacedAd nextAdToPlace(int currentPageIndex, FranchisePageInfo franchiseInfo, List<String> excludedCategories) {
        if (!adsEnabled || adsPaused) {
            return null;
        }
        log.debug("next ad %s, currentPageIndex=%s", pendingAd != null, currentPageIndex);
        if (isAdReady()) {
            PlacedAd pending = pendingAd;
            // With franchise info, ads go only on the franchise's last page. For example, page 2
            // of 3 qualifies, because 2 equals 3 - 1.
            boolean lastPageInFranchise = (franchiseInfo == null
                    || franchiseInfo.pageInFranchise == franchiseInfo.totalPagesInFranchise - 1);
            Ad adToRequest = null;

            // place the pending ad on the last page
            if (pending != null && lastPageInFranchise) {
                Ad pendingNativeAd = pending.ad;
                long now = System.currentTimeMillis();
                // An expired ad is dropped and a replacement is requested. Its impression is
                // attached to that request as UNPLACED.
                if (pendingNativeAd.isExpired(now)) {
                    pendingAd = null;
                    log.info("nextAdToPlace: discarding expired ad, %s ms ago", now - pendingNativeAd.getTime());
                    // replace the expired ad
                    adToRequest = pendingNativeAd;
                } else {
                    // The ad goes after the furthest page seen. For example, currentPageIndex 4
                    // with lastPageIndexShown 6 gives page 7. It is placed only if enough pages
                    // were counted and its page is not beyond that slot.
                    int nextPage = Math.max(currentPageIndex, lastPageIndexShown) + 1;
                    if (pagesShown >= pendingNativeAd.min_pages_before_shown && pendingNativeAd.getPage() <= nextPage) {
                        log.info("next ad at %s at %s, lastPageIndexShown=%s pagesShownSinceLastAd=%s itemsShownSinceLastAd=%s",
                                 nextPage, currentPageIndex, lastPageIndexShown, pagesShown, itemsShownSinceLastAd);
                        pendingNativeAd.setPage(nextPage);

                        // With brand safety keys, placement pauses and the ad stays pending and
                        // unindexed. It is still returned to the caller.
                        if (pending.brandSafetyKeys != null) {
                            // pause ad placement while the ad carries brand safety keys
                            setAdsPaused(true);
                        } else {
                            pendingAd = null;

                            lastAd = pendingNativeAd;
                            adPages.addAd(nextPage, pending);
                        }
                        return pending;
                    }
                }
            }
            if (adToRequest != null) {
                log.debug("No unplaced ad, trying to get a new one");
                maybeRequestAd(false, currentPageIndex, adToRequest, pagesShown, ImpressionEvent.UNPLACED, excludedCategories, false);
            }
        }
        return null;
    }

    /**
     * Indexes the ad at the page already set on it, by nextAdToPlace or by the server.
     */
    public void onAdPlaced(PlacedAd placedAd) {
        pendingAd = null;
        lastAd = placedAd.ad;
        adPages.addAd(lastAd.getPage(), placedAd);
    }

    /**
     * Re-registers an ad that was already placed.
     */
    public void onAdRestored(PlacedAd placedAd) {
        // Unlike onAdPlaced, this leaves pendingAd untouched.
        lastAd = placedAd.ad;
        adPages.addAd(lastAd.getPage(), placedAd);
    }

    /**
     * While paused, nextAdToPlace returns null. Only another call here can resume placement.
     */
    public synchronized void setAdsPaused(boolean adsPaused) {
        this.adsPaused = adsPaused;
    }

    public static boolean isFrequencyCapDisabled() {
        return FlipboardManager.getInstance().getPreferences().getBoolean("disable_ad_frequency_cap", false);
    }

    /**
     * Throw away the current ad, if any, and possibly replace.
     *
     * @param pageIndex the currently active page.
     * @param replace flag that indicates if we should attempt to replace the unplaced ad.
     * @param excludedCategories Excluded page categories.
     */
    public void discardUnplacedAd(int pageIndex, boolean replace, List<String> excludedCategories) {
        if (!adsEnabled) {
            return;
        }
        // When replacing, the page index must be non-negative, because it is sent with the new
        // request.
        assert (replace)? pageIndex >= 0 : true;
        PlacedAd ad = null;
        boolean isAdRequested = false;
        synchronized (this) {
            // A pending ad is taken out under the lock. Otherwise an in-flight request is
            // cancelled, which runs its doOnUnsubscribe and nulls adRequest, so the replacement
            // below passes the single-request guard.
            if (pendingAd != null) {
                ad = pendingAd;
                pendingAd = null;
            } else if (adRequest != null) {
                isAdRequested = true;
                adRequest.unsubscribe();
            }
        }
        if (ad != null) {
            log.debug("Discarding unplaced ad, replacing: " + replace);
            // Replacing sends the discarded ad's impression with the new query as UNPLACED.
            // Otherwise it is logged as UNPLACED at once.
            if (replace) {
                maybeRequestAd(false, pageIndex, ad.ad, pagesShown, ImpressionEvent.UNPLACED, excludedCategories, false);
            } else {
                logImpression(ad.ad.getImpressionValue(), ImpressionEvent.UNPLACED, ad.ad.impression_tracking_urls, false, ad.ad);
            }
        } else if (replace && isAdRequested) {
            log.info("discarding in progress ad");
            maybeRequestAd(false, pageIndex, null, pagesShown, ImpressionEvent.UNPLACED, excludedCategories, false);
        } else {
            log.debug("no ad to discard");
        }
    }

    public void reset() {
        // Page -1 is allowed because no replacement is requested.
        discardUnplacedAd(-1, false, null);
    }

    /**
     * Keys are twice the page index: 2p - 1 for native ads (null asset) and 2p for ads with an
     * asset. For example, page 5 gives native key 9 and asset key 10, so both kinds can sit on one
     * page. A second ad of the same kind on a page replaces the first.
     */
    static class AdPageIndex {
        private TreeMap<Integer, PlacedAd> pages = new TreeMap<Integer,PlacedAd>();

        public void addAd(int position, PlacedAd ad) {
            if (ad.asset == null) {
                pages.put(position * 2 - 1, ad);
            } else {
                pages.put(position * 2, ad);
            }
        }
        public Collection<PlacedAd> getAdsBetween(int oldPosition, int newPosition) {
            NavigableMap<Integer, PlacedAd> ads;
            // Both bounds are exclusive. Moving forward includes a native ad on the new page (key
            // 2n - 1) but no asset ad on either end page. Equal positions give an empty range. The
            // result is a view backed by the map.
            if (newPosition > oldPosition) {
                ads = pages.subMap(oldPosition * 2, false, newPosition * 2, false);
                log.debug("forward adPages %s => %s(current, %s): %s", oldPosition, newPosition, false, ads.keySet());
            } else {
                ads = pages.subMap(newPosition * 2, false, oldPosition * 2, false);
                log.debug("backward adPages %s(current,%s) <= %s: %s", newPosition, false, oldPosition, ads.keySet());
            }
            return ads.values();
        }
    }

    /**
     * Returns the viewport in pixels. A zero dimension makes the Flint path fall back to screen
     * size.
     */
    public interface SizeProvider {
        Point getViewportSize();
    }
}
