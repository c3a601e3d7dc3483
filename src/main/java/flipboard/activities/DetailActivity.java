/*
 * Shows one feed item full screen as a web article, image, video, flipmag, subscription roadblock,
 * or a loading view while a section is fetched, and records how it was read. onCreate picks the
 * page content from the intent extras and the section's items. It then either sets that content as
 * the sole content view (single view mode) or wraps it in a FlippingContainer whose flip events
 * drive flip counting, ad placement and page-landed reporting. The FLAdManager is created lazily
 * in refreshAds on computation threads under adLockObject, while unregisterReceivers inserts ad
 * pages on the UI thread. Time spent, flip count and last-page state accumulate across pause and
 * resume, and recordItemViewed logs and resets them from onDestroy.
 */
package flipboard.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import flipboard.app.flipping.FlipUtil;
import flipboard.app.flipping.FlippingContainer;
import flipboard.app.flipping.PageContent;
import flipboard.app.flipping.ViewPageContent;
import flipboard.gui.FLWebView;
import flipboard.gui.FlipConfigFactory;
import flipboard.gui.RoadBlock;
import flipboard.gui.SocialBarTablet;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.item.FlipmagDetailView;
import flipboard.gui.item.GalleryImageItemView;
import flipboard.gui.item.SimplePostItemList;
import flipboard.gui.item.VideoDetailView;
import flipboard.gui.item.WebDetailView;
import flipboard.gui.section.LoadingNoContentView;
import flipboard.gui.section.SectionCoverUtils;
import flipboard.gui.section.SectionKey;
import flipboard.gui.section.SectionViewTracker;
import flipboard.gui.section.item.AdItemView;
import flipboard.gui.section.item.VideoAdItemView;
import flipboard.json.Json;
import flipboard.model.Ad;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.resources.Resources2;
import flipboard.service.FLAdManager;
import flipboard.service.FeedItemPreloader;
import flipboard.service.FeedUpdater;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.terms.TermsOfUse;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.Observer;
import flipboard.toolbox.events.EmptySubscriber;
import flipboard.toolbox.events.LifecycleBindings;
import flipboard.toolbox.events.LoggingSubscriber;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.UsageEvents;
import flipboard.util.ArticleWebViewClient;
import flipboard.util.CrashFlusher;
import flipboard.util.CrashReporter;
import flipboard.util.ImageSaver;
import flipboard.util.Log;
import flipboard.util.MeteringHelper;
import flipboard.util.MeteringView;
import flipboard.util.NavigationHelper;
import flipboard.util.NetworkCache;
import flipboard.util.ShareHelper;
import flipboard.util.SocialHelper;
import flipboard.util.VideoLauncher;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.jvm.functions.Function1;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Two item references coexist: currentItem keeps whatever super.onCreate left in it and drives
 * metering and the toolbar, while currentItem2 is looked up here by id in the section and drives
 * display, ads, saving state and logging.
 */
public class DetailActivity extends SectionItemActivity {
    /**
     * Logs page counts and indexes each time a flip in the container finishes.
     */
    private final static Log detailLog = Log.getLog("detail-tab");

    /**
     * Holds the most recently created web detail view, if any; back handling, touch dispatch, the
     * briefing overscroll listener and onDestroy all read it.
     */
    private WebDetailView webDetailView;
    /**
     * The page content chosen in onCreate. In flip mode this is the inner page, not the container,
     * which is why handleSwipe can test it for FlipmagDetailView.
     */
    private PageContent detailView;
    /**
     * Accumulates elapsed realtime from each onResume stamp to the next onPause; recordItemViewed
     * logs it and resets it to zero.
     */
    private long timeSpentMillis;
    private long resumedTimeMillis;
    /**
     * Null in single view mode; refreshAds, getCurrentPageView, onSaveInstanceState and onPause
     * test it before use.
     */
    FlippingContainer flipView2;
    FeedItem currentItem2;
    /**
     * True while onCreate or the section observer is waiting for a section load to produce the
     * requested item; cleared when a load ends without a retry.
     */
    boolean fetchNewSection;
    LoadingNoContentView sectionView;
    String navFrom;
    private boolean openedFromBriefing;

    /**
     * When true the chosen content is the whole content view, with no flip container, no ads and
     * no tablet pinch gesture.
     */
    private boolean isSingleViewMode;
    FLAdManager adManager;
    /**
     * Serializes creating and resetting adManager, since refreshAds runs on computation threads
     * started from both onCreate and onResume.
     */
    private final Object adLockObject = new Object();
    /**
     * Reports the flip container's size to the ad manager; it stays 0 by 0 when there is no
     * container.
     */
    private final FLAdManager.SizeProvider adSizeProvider = new FLAdManager.SizeProvider() {
        @Override
        public Point getViewportSize() {
            Point size = new Point();
            if (flipView2 != null) {
                size.set(flipView2.getWidth(), flipView2.getHeight());
            }
            return size;
        }
    };
    /**
     * Maps flipmag page index to the ad placed on that page. SparseArray keeps keys sorted, so
     * keyAt(size - 1) is the highest page holding an ad.
     */
    SparseArray<Ad> adsByPage = new SparseArray<>();
    private boolean meteringActive;
    private boolean meteringRoadblock;
    /**
     * Becomes true once the flipmag settles on its last page and stays true until recordItemViewed
     * logs it as success and clears it.
     */
    boolean reachedLastPage = false;
    private boolean launchedBySStream;
    private String flipboardButtonTitle;
    private Section originSection;
    String imageUrl;
    /**
     * Finger distance when a two-finger gesture started; 0 means no pinch is being tracked.
     */
    private double pinchStartDistance;
    private int maxPointerCount;
    private float touchStartY;
    private float topSwipeThreshold;
    private float bottomSwipeThreshold;
    private boolean isFlipmag;

    /**
     * Starts from the launching intent, is refreshed from the ad manager after each page landing,
     * and is handed back in finish so ad spacing continues across screens.
     */
    int pagesSinceLastAd;
    /**
     * Counts pages seen including the first: each completed flip adds one and recordItemViewed
     * resets it to 1.
     */
    int flipCount = 1;
    /**
     * Set once the related-stories page is appended; after that an ad asset is only inserted at a
     * page index inside the flipmag's own page count.
     */
    boolean hasInsertedSectionPage;
    /**
     * Makes finish use a fade-out transition; also set by the pinch-to-close gesture.
     */
    private boolean isImageDetail;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // If the superclass already finished the activity, nothing else is set up.
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        Bundle extras = getIntent().getExtras();
        // With no section and at most one extra there is nothing to look up or display, so the
        // activity closes at once.
        if (section == null && (extras == null || extras.size() <= 1)) {
            Log.MAIN.debug("exiting, no section present");
            finish();
            return;
        }

        setBottomSheetEnabled(true);
        // The field's initial false is the default, so a missing extra leaves it false.
        openedFromBriefing = getIntent().getBooleanExtra("opened_from_briefing", openedFromBriefing);
        // Swipe thresholds are converted from dp so the same physical distance closes the page on
        // any screen density.
        topSwipeThreshold = DisplayUtil.dpToPixels(this, 14.0F);
        bottomSwipeThreshold = DisplayUtil.dpToPixels(this, 120.0F);

        // getInt yields 0 when the extra is absent, so ad spacing then starts fresh.
        pagesSinceLastAd = extras.getInt("pages_since_last_ad");
        boolean openedFromWidget = extras.getBoolean("extra_opened_from_widget", false);
        // A widget launch is treated as an external launch, which later makes the section load its
        // items and the toolbar show its non-internal header.
        launchedByFlipboard &= !openedFromWidget;
        if (currentItem != null) {
            // Metering counts this item only when its content service equals the section's. The
            // roadblock also applies when the report-bug flag is on and a config service exists
            // for the item's service, so with matching services both flags follow
            // getMeteringEnabled.
            boolean serviceMatches = currentItem.getContentService() != null && currentItem.getContentService().equals(section.getContentService2());
            meteringActive = currentItem.getMeteringEnabled() && serviceMatches;
            meteringRoadblock = currentItem.getMeteringEnabled() && (serviceMatches || (FlipboardManager.getInstance().getReportBugEnabled() && FlipboardManager.getInstance().hasConfigService(currentItem.getContentService())));
        }

        String currentItemId;
        // A restored activity prefers the id it saved itself over the launching intent's id;
        // onSaveInstanceState writes that id only in flip mode.
        if (savedInstanceState != null && savedInstanceState.containsKey("extra_current_item")){
            currentItemId = savedInstanceState.getString("extra_current_item");
        }else {
            currentItemId = extras.getString("extra_current_item");
        }
        if (this.section != null) {
            currentItem2 = this.section.findItemById(currentItemId);
            currentItem2 = FeedItemPreloader.resolveActivityItem(currentItem2);

            // If the section no longer has the item, the JSON written by onSaveInstanceState is
            // parsed and added back as a cover item so later lookups by id find it.
            if (currentItem2 == null && savedInstanceState != null) {
                String json = savedInstanceState.getString("state_item_json");
                if (json != null) {
                    currentItem2 = Json.fromJson(json, FeedItem.class);
                    if (this.section != null && currentItem2 != null) {
                        this.section.addCoverItems(Collections.singletonList(currentItem2));
                    }
                }
            }
            // An external launch cannot assume the section's items are loaded, so loading is
            // requested here; widget taps are logged first with the resolved item, which may be
            // null.
            if (!launchedByFlipboard) {
                if (openedFromWidget) {
                    UsageEvents.logWidgetTap(getIntent(), this.section.getRemoteId(), currentItemId, currentItem2);
                }
                this.section.ensureItemsLoaded();
            }
        }

        navFrom = extras.getString("flipboard_nav_from");

        FeedItem item = currentItem2;
        // A placeholder item carrying the requested id lets read marking and enter logging run
        // when the real item is not found. A referring ad is attached only for a positive id,
        // since getInt returns 0 when the extra is missing.
        if (item == null) {
            item = new FeedItem("synthetic-client-unknown-item-type");
            item.setId(currentItemId);

            int adId = extras.getInt("extra_referring_ad_id");
            if (adId > 0) {
                Ad ad = new Ad();
                ad.ad_id = adId;
                ad.ad_type = extras.getString("extra_referring_ad_type");
                item.setAdHolder(new FLAdManager.PlacedAd(ad));
            }
        }
        markItemRead(null, item, section);

        logItemEntered(item, section, navFrom);

        PageContent pageContent;
        MeteringHelper.AccessType accessType = MeteringHelper.getAccessType(this, currentItem);
        // Items under metering whose access type is NONE get a roadblock page instead of the
        // article; the logo, subscribe and sign-in buttons each act on the item's service name.
        if (meteringRoadblock && accessType == MeteringHelper.AccessType.NONE) {
            final RoadBlock roadBlock = (RoadBlock) View.inflate(this, Resources2.Layout2.nyt_roadblock, null);
            final String serviceName = currentItem.getContentService();
            roadBlock.setService(serviceName);
            roadBlock.setLogoClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSignInFailure(serviceName);
                }
            });
            roadBlock.setSubscribeClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // true asks openLoginOrSubscribe to try the service's subscribe link first and
                    // mark the subscribe exit path.
                    openLoginOrSubscribe(roadBlock, serviceName, true);
                }
            });
            roadBlock.setSignInClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLoginOrSubscribe(roadBlock, serviceName, false);
                }
            });
            pageContent = new ViewPageContent(roadBlock);
            isSingleViewMode = true;
        } else {
            if (extras.getBoolean("section_fetch_new", false)) {
                fetchNewSection = true;
            }

            launchedBySStream = extras.getBoolean("extra_launched_by_sstream", false);
            // When launched from a stream, the origin section backs the toolbar or social-bar back
            // button. An id the user does not have yet becomes a new pending section, and without
            // an id the current section is used.
            if (launchedBySStream) {
                flipboardButtonTitle = extras.getString("extra_flipboard_button_title");
                String originSectionId = getIntent().getStringExtra("extra_origin_section_id");
                if (originSectionId != null) {
                    originSection = flipboardManager.getUser().findSection(originSectionId);
                    if (originSection == null) {
                        originSection = new Section(originSectionId, null, null, null, null, false);
                        flipboardManager.getUser().addPendingSection(originSection);
                    }
                } else {
                    originSection = section;
                }
            }

            // Both extras lead to createDetailViewFromExtras, which checks the image URL first,
            // then inline HTML, then the URL to open, so HTML wins over the open URL when both are
            // present.
            if (extras.containsKey("detail_image_url")) {
                pageContent = createDetailViewFromExtras(extras);
                isSingleViewMode = true;
            } else if (extras.containsKey("detail_open_url")) {
                pageContent = createDetailViewFromExtras(extras);
                isSingleViewMode = true;
            } else {
                // No item yet but a fetch was requested: a loading view is shown and the section
                // observer replaces it with the item's view once the item arrives.
                if (currentItem == null && fetchNewSection) {
                    if (section != null) {
                        pageContent = loadSectionDetailView();
                        isSingleViewMode = true;
                    } else {
                        CrashReporter.reportException(new IllegalStateException("Section null from sstream"), null);
                        fetchNewSection = false;
                        pageContent = null;
                    }
                } else if (currentItem2 != null) {
                    pageContent = createDetailViewForItem(currentItem2);
                    MeteringHelper.recordItemRead(this, currentItem2);
                    // isFlipmag is set inside createDetailViewForItem, so only flipmags go into
                    // the flip container; images, videos and web pages stand alone.
                    isSingleViewMode = !isFlipmag;
                } else {
                    pageContent = null;
                }
            }
        }

        // Nothing to show and no load pending: the failure is reported with the section, item id
        // and extras, then a widget launch navigates back while any other launch just finishes.
        if (pageContent == null && !fetchNewSection) {
            Log.MAIN.debug("exiting, can't find a fitting detailview");
            CrashReporter.reportException(new IllegalStateException("can't find a fitting detailview"), "section is " + section + ", item id is " + this.currentItemId + ", extras: " + extras);
            if (openedFromWidget) {
                navigateBack();
            } else {
                finish();
            }
            return;
        } else if (isSingleViewMode) {
            detailView = pageContent;
            if (detailView != null) {
                setContentView(detailView.getView());
            }
        } else {
            // The container never locks flips, keeps 4 textures, reuses the inherited cancel
            // distance and does nothing when idle.
            flipView2 = new FlippingContainer(this, FlipConfigFactory.instance.createFlipConfig()) {
                @Override
                protected boolean isFlipLocked() {
                    return false;
                }

                @Override
                protected int getDesiredNumberOfTextures() {
                    return 4;
                }

                @Override
                protected int getCancelDistance() {
                    return cancelDistance;
                }

                @Override
                protected void onIdle() {
                }
            };
            flipView2.setShouldHaveFlipToRefresh(false);
            // Only this container's events count: each flip about to complete bumps flipCount, and
            // each finished flip logs the page count and index.
            FlipUtil.observeFlips().filter(new Func1<FlipUtil.FlipEvent, Boolean>() {
                @Override
                public Boolean call(FlipUtil.FlipEvent flipEvent) {
                    return flipEvent.view == flipView2 && (flipEvent.message == FlipUtil.Message.FLIP_WILL_COMPLETE || flipEvent.message == FlipUtil.Message.FLIP_FINISHED);
                }
            }).compose(LifecycleBindings.bindUntilActivityDestroy(this)).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Action1<FlipUtil.FlipEvent>() {
                @Override
                public void call(FlipUtil.FlipEvent flipEvent) {
                    if (flipEvent.message == FlipUtil.Message.FLIP_WILL_COMPLETE) {
                        flipCount++;
                    } else if (flipEvent.message == FlipUtil.Message.FLIP_FINISHED) {
                        detailLog.debug("Number of pages: %d, current index: %d", flipView2.getNumberOfPages(), flipView2.getCurrentViewIndex());
                    }
                }
            }).subscribe();

            flipView2.addFlippablePage(pageContent, null);
            // The wrapper is not a FlipmagDetailView, so showDetailView simply sets the container
            // as the content view.
            showDetailView(new ViewPageContent(flipView2));

            // The related-stories page is fetched only when the report-bug flag is on;
            // insertRelatedItemsPage casts the current child to FlipmagDetailView.
            if (FlipboardManager.getInstance().getReportBugEnabled()) {
                insertRelatedItemsPage();
            }

            setContentView(flipView2);
            detailView = pageContent;
        }

        // Ads run only in flip mode for a known item. The first refresh discards any existing ad
        // state and runs off the main thread.
        if (currentItem != null && flipView2 != null) {
            final int currentIndex = flipView2.getCurrentViewIndex();
            Observable.just((Object)null).compose(LifecycleBindings.bindUntilActivityDestroy(this)).observeOn(Schedulers.computation()).doOnNext(new Action1<Object>() {
                @Override
                public void call(Object o) {
                    refreshAds(currentIndex, true);
                }
            }).subscribe();

            // On the computation thread, idle and will-complete events create the ad manager if
            // needed. Idle events on a flipmag then record the last-page state and report the
            // landed page; only idle events continue to the main thread to try inserting an ad
            // page.
            FlipUtil.observeFlips().filter(new Func1<FlipUtil.FlipEvent, Boolean>() {
                @Override
                public Boolean call(FlipUtil.FlipEvent flipEvent) {
                    return flipEvent.view == flipView2 && (flipEvent.message == FlipUtil.Message.FLIPS_IDLE || flipEvent.message == FlipUtil.Message.FLIP_WILL_COMPLETE);
                }
            }).compose(LifecycleBindings.bindUntilActivityDestroy(this)).observeOn(Schedulers.computation()).map(new Func1<FlipUtil.FlipEvent, FlipUtil.FlipEvent>() {
                @Override
                public FlipUtil.FlipEvent call(FlipUtil.FlipEvent flipEvent) {
                    if (flipEvent.page != null) {
                        View child = flipEvent.page.getChild();
                        if (child instanceof FlipmagDetailView) {
                            final FlipmagDetailView flipmagDetailView = (FlipmagDetailView) child;

                            if (adManager == null) {
                                refreshAds(currentIndex, false);
                            }

                            if (flipEvent.message == FlipUtil.Message.FLIPS_IDLE) {
                                final int currentPage = flipmagDetailView.getCurrentPage();
                                // The flag is sticky: with 8 pages, settling on page index 7 sets
                                // it, and flipping back does not clear it.
                                reachedLastPage = reachedLastPage || (currentPage == (flipmagDetailView.getPageCount() - 1));
                                if (adManager != null) {
                                    final Ad pageAd = adsByPage.get(currentPage);
                                    adManager.onPageLanded(currentPage, pageAd, 0, FeedItemPreloader.getTopicRemoteIds(currentItem2));
                                    pagesSinceLastAd = adManager.getPagesShown();
                                }
                            }
                        }
                    }
                    return flipEvent;
                }
            }).filter(new Func1<FlipUtil.FlipEvent, Boolean>() {
                @Override
                public Boolean call(FlipUtil.FlipEvent flipEvent) {
                    return flipEvent.message == FlipUtil.Message.FLIPS_IDLE;
                }
            }).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Action1<FlipUtil.FlipEvent>() {
                @Override
                public void call(FlipUtil.FlipEvent flipEvent) {
                    unregisterReceivers();
                }
            }).subscribe();
        }

        CrashFlusher.incrementDetailViews();
        TermsOfUse.showTermsDialog(this, "detail");

        // The comment or flip UI is posted to the main handler so it opens after onCreate has
        // finished building the content view.
        String targetAction = extras.getString("extra_target_action");
        if ("extra_target_comment".equals(targetAction)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    SocialHelper.openComments(currentItem2, section, DetailActivity.this, navFrom, false);
                }
            });
        }
        else if ("extra_target_flip".equals(targetAction)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    SocialHelper.showFlipUi(DetailActivity.this, getContentView(), section, currentItem2, navFrom, null);
                }
            });
        }
    }

    @Override
    public List<FeedItem> getFeedItems() {
        // Always a one-element list; it holds null when no item was resolved, which singletonList
        // allows.
        return Collections.singletonList(currentItem2);
    }

    /**
     * Tries to place the next ad (or an unseen video ad) as a page into the current flipmag.
     */
    void unregisterReceivers() {
        // Ad pages are views added to the flipmag, so this must run on the UI thread; it also
        // bails out while any flip animation is running.
        ShareHelper.assertUiThread("tryInsertAdPage");

        if (flipView2.getRunningFlips() != 0) {
            return;
        }

        View child = flipView2.getCurrentView().getChild();
        if (child instanceof FlipmagDetailView) {
            final FlipmagDetailView flipmagDetailView = (FlipmagDetailView) child;
            final int currentPage = flipmagDetailView.getCurrentPage();

            // The manager picks the next ad for the current page; its target page comes from the
            // ad itself, not from this method.
            final FLAdManager.PlacedAd holder = adManager.nextAdToPlace(currentPage, null, FeedItemPreloader.getTopicRemoteIds(currentItem2));
            if (holder != null) {
                final int pageIndex = holder.ad.getPage();
                // Ads with an asset are downloaded first and the page is added only once the
                // download completes; a null result from the cache is turned into an error so the
                // ad is discarded instead.
                if (holder.asset != null) {
                    int pageCount = flipmagDetailView.getPageCount();
                    if (!hasInsertedSectionPage || pageIndex < pageCount) {
                        final String url = holder.asset.url;
                        // With no URL the chain is a single null item, which completes straight
                        // away and adds the page without downloading.
                        Observable downloadAdAsset = url != null ?
                                NetworkCache.fetchBytes(url).observeOn(AndroidSchedulers.mainThread()).compose(LifecycleBindings.bindUntilActivityDestroy(this)).doOnNext(new Action1<Pair<byte[], String>>() {
                                    @Override
                                    public void call(Pair<byte[], String> pair) {
                                        // a missing result counts as a failed download
                                        if (pair == null) {
                                            throw new RuntimeException("unsuccessful download of ad");
                                        }
                                    }
                                }) : Observable.just((Object) null);
                        downloadAdAsset.subscribe(new LoggingSubscriber<Pair<byte[], String>>() {
                            @Override
                            public void onCompleted() {
                                // The ad is recorded for its page before the view is added, so a
                                // later page landing on that index reports this ad.
                                adsByPage.put(pageIndex, holder.ad);
                                AdItemView adView = (AdItemView) View.inflate(DetailActivity.this, Resources2.Layout2.item_ad, null);
                                adView.bindAd(section, holder);
                                adView.setVideoInfo(holder.ad);
                                adView.bindItem(section, currentItem2);
                                flipmagDetailView.addAdPage(pageIndex, adView);
                            }

                            @Override
                            public void onError(Throwable e) {
                                FLAdManager.log.errorThrowable(e);
                                // The failed ad is handed back to the manager so it is not left
                                // pending at that page.
                                adManager.discardUnplacedAd(pageIndex, true, null);
                            }
                        });
                    }
                } else if (holder.ad.item != null && holder.ad.item.isMraidAdxFullBleed()) {
                    adsByPage.put(pageIndex, holder.ad);
                    flipmagDetailView.addAdPage(pageIndex, holder.adView);
                }
            } else {
                // If no ad, maybe we can insert a video ad
                Ad unseenAd = adManager.unseenAd;
                if (unseenAd != null) {
                    // The highest page already holding an ad, or 0 when none has been placed.
                    int nextAdPage = adsByPage.size() > 0 ? adsByPage.keyAt(adsByPage.size() - 1) : 0;
                    int currentPage1 = flipmagDetailView.getCurrentPage() + 1;
                    // Example: last ad on page 4, min_pages_before_shown 3, current page 5 gives
                    // currentPage1 6 and min 7, which is more than 6, so nothing is inserted. At
                    // current page 8, currentPage1 is 9 and min is 9, so the video ad goes on page
                    // 9 if the flipmag has more than 9 pages.
                    int min = Math.max(nextAdPage + unseenAd.min_pages_before_shown, currentPage1);
                    if (min < flipmagDetailView.getPageCount() && min <= currentPage1) {
                        if (unseenAd.item != null && unseenAd.item.isVideoAd()) {
                            adsByPage.put(min, unseenAd);
                            VideoAdItemView videoAdItemView = (VideoAdItemView) LayoutInflater.from(this).inflate(Resources2.Layout2.item_video_ad, flipmagDetailView, false);
                            videoAdItemView.setItem(section, unseenAd.item);
                            flipmagDetailView.addAdPage(min, videoAdItemView);
                            // Clearing the unseen ad keeps the same video ad from being inserted
                            // twice.
                            adManager.unseenAd = null;
                        }
                    }
                }
            }
        }
    }

    private void insertRelatedItemsPage() {
        View child = flipView2.getCurrentView().getChild();
        // Assumes the current page is a flipmag; the fetch is tied to that flipmag's page-load
        // observable.
        FlipmagDetailView flipmagDV = (FlipmagDetailView) child;
        FlipboardManager.getInstance().getFlapClient().fetchRelatedStories(currentItem2, flipmagDV.getPageLoadObservable()).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Action1<FeedItem>() {
            @Override
            public void call(FeedItem item) {
                List<FeedItem> relatedItems = item.getItems();

                // At most 5 items are shown: the best cover candidate among the related items
                // first, then posts that have a title and are not hidden by the user, skipping the
                // cover.
                int numRelatedTopicsLeft = 5;
                List<FeedItem> itemsToDisplay = new ArrayList<>();
                User user = FlipboardManager.getInstance().getUser();
                FeedItem coverItem = SectionCoverUtils.pickBestCoverItem(relatedItems, 20);
                if (coverItem != null) {
                    numRelatedTopicsLeft--;
                    itemsToDisplay.add(coverItem);
                }
                for (FeedItem relatedItem : relatedItems) {
                    if (numRelatedTopicsLeft <= 0) {
                        break;
                    }
                    if (relatedItem == coverItem) {
                        continue;
                    }
                    if (relatedItem.isPost()
                            && !TextUtils.isEmpty(relatedItem.getTitle())
                            && !user.isItemHidden(relatedItem)) {
                        numRelatedTopicsLeft--;
                        itemsToDisplay.add(relatedItem);
                    }
                }
                // Fewer than 3 picks, for example a cover plus one post, adds no page. Otherwise
                // the list is appended after the flipmag, counted as a bridge page, and later ad
                // assets are limited to the flipmag's own pages.
                if (itemsToDisplay.size() >= 3) {
                    SimplePostItemList simplePostItemList = SimplePostItemList.create(DetailActivity.this, item.getTitle(), itemsToDisplay, section, currentItem2, navFrom);
                    flipView2.addFlippableView(simplePostItemList, null);
                    View child = flipView2.getCurrentView().getChild();
                    if (child instanceof FlipmagDetailView) {
                        ((FlipmagDetailView) child).incrementBridgePageCount();
                    }
                    hasInsertedSectionPage = true;
                }
            }
        }).compose(LifecycleBindings.bindUntilActivityDestroy(this)).subscribe(new EmptySubscriber<FeedItem>());
    }

    private PageContent createDetailViewFromExtras(Bundle extras) {
        FrameLayout detailView = null;
        if (extras.containsKey("detail_image_url")) {
            // Images turn off the superclass's interaction handling and close on a single tap.
            interactionEnabled = false;
            imageUrl = extras.getString("detail_image_url");
            final GalleryImageItemView giv = new GalleryImageItemView(this, imageUrl, null);
            giv.setOnSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {

                @Override
                public void onSingleTapConfirmed() {
                    finish();
                }
            });
            isImageDetail = true;
            detailView = giv;
        } else if (extras.containsKey("flipmag_show_html")) {
            webDetailView = new WebDetailView(this, createWebListener(this));
            webDetailView.loadHtml(extras.getString("flipmag_show_html"));
            detailView = webDetailView;
        } else if (extras.containsKey("detail_open_url")) {
            webDetailView = new WebDetailView(this, createWebListener(this));
            webDetailView.loadUrlWithOverview(extras.getString("detail_open_url"), extras.getBoolean("use_wide_viewport", true));
            detailView = webDetailView;
        }

        return new ViewPageContent(detailView);
    }

    /**
     * Web page changes refresh the toolbar's web actions, and a dismissal rebinds the social bar
     * or toolbar through setupBottomBar.
     */
    private ArticleWebViewClient.PageListener createWebListener(final DetailActivity activity) {
        return new ArticleWebViewClient.PageListener() {

            @Override
            public void onUrlChanged() {
                FLToolbar toolbar = (FLToolbar) activity.findViewById(Resources2.Id.toolbar);
                toolbar.setupWebActions(activity.webDetailView, "detail");
            }

            @Override
            public void onDismissed() {
                setupBottomBar(activity.webDetailView, activity.currentItem2, activity);
            }
        };
    }

    private PageContent loadSectionDetailView() {
        // The observer is added before refreshSection runs so the END_UPDATE of this load is not
        // missed.
        section.addObserver(new Observer<Section, Section.Message, Object>() {
            // Kept on the observer instance, which is re-added on retry, so the count spans all
            // reloads.
            int retryCount;

            @Override
            public void onChanged(Section target, Section.Message arg, final Object value) {
                switch (arg) {
                    case END_UPDATE:
                        retryCount++;
                        // Removed first so each update is handled once; a retry below adds the
                        // same observer back.
                        section.removeObserver(this);
                        fetchNewSection = false;
                        if (section.hasItems()) {
                            currentItem = section.findItemById(currentItemId);
                            currentItem = FeedItemPreloader.resolveActivityItem(currentItem);
                            if (currentItem != null) {
                                currentItem2 = currentItem;
                                // The activity may finish between the update and the posted
                                // runnable, so finishing is checked both before posting and inside
                                // it.
                                if (isFinishing()) {
                                    return;
                                }
                                flipboardManager.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isFinishing()) {
                                            return;
                                        }
                                        // Album items are opened through openItemDetail and this
                                        // activity closes; any other item replaces the loading
                                        // view and reapplies the orientation, which depends on
                                        // isFlipmag.
                                        if (currentItem.isAlbum()) {
                                            SocialHelper.openItemDetail(currentItem, DetailActivity.this, navFrom);
                                            finish();
                                        } else {
                                            PageContent v = createDetailViewForItem(currentItem);
                                            updateOrientation();
                                            showDetailView(v);
                                        }
                                    }
                                });
                            }
                        } else {
                            Log.MAIN.warn("Section has no items in detailview");
                        }
                        if (currentItem == null) {
                            // Items arrived but not the wanted one: more are loaded, up to 40
                            // attempts and while the feed has more, each loadMore posted with a 50
                            // delay. Otherwise the loading indicator is hidden, leaving the
                            // no-content view.
                            if (section.hasItems() && retryCount < 40 && !section.isEndOfFeedReached()) {
                                // If we got some items but not the one we're looking for, retry to fetch a few times
                                fetchNewSection = true;
                                section.addObserver(this);
                                flipboardManager.postDelayed(50, new Runnable() {
                                    @Override
                                    public void run() {
                                        FeedUpdater.loadMore(section);
                                    }
                                });
                                return;
                            } else {
                                Log.MAIN.warn("DetailView is null after section load, showing no-content view instead");
                                if (isFinishing()) {
                                    return;
                                }
                                flipboardManager.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (sectionView != null) {
                                            sectionView.hideLoading();
                                        }
                                    }
                                });
                            }
                        }
                        break;
                    case IN_PROGRESS:
                        flipboardManager.post(new Runnable() {
                            @Override
                            public void run() {
                                // The value counts as updating only when it is Boolean.TRUE; null
                                // or any other value is ignored.
                                boolean updating = Boolean.TRUE.equals(value);
                                if (sectionView != null && updating) {
                                    sectionView.reportPageboxDisplay();
                                }
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        });

        FeedUpdater.refreshSection(section, false);

        sectionView = new LoadingNoContentView(this, section, navFrom, false);
        sectionView.reportPageboxDisplay();

        return new ViewPageContent(sectionView);

    }

    void showDetailView(PageContent detailView) {
        // A flipmag is wrapped in a new flip container, and the recursive call with the
        // container's wrapper takes the else branch to set it as content.
        if (detailView instanceof FlipmagDetailView) {
            flipView2 = new FlippingContainer(this, FlipConfigFactory.instance.createFlipConfig()) {
                @Override
                protected boolean isFlipLocked() {
                    return false;
                }

                @Override
                protected int getDesiredNumberOfTextures() {
                    return 4;
                }

                @Override
                protected int getCancelDistance() {
                    return cancelDistance;
                }

                @Override
                protected void onIdle() {
                }
            };

            // Only flips about to complete are counted here; errors from the flip stream are
            // swallowed by the empty onError.
            FlipUtil.observeFlips().filter(new Func1<FlipUtil.FlipEvent, Boolean>() {
                @Override
                public Boolean call(FlipUtil.FlipEvent flipEvent) {
                    return flipEvent.view == flipView2 && (flipEvent.message == FlipUtil.Message.FLIP_WILL_COMPLETE);
                }
            }).compose(LifecycleBindings.bindUntilActivityDestroy(this)).doOnNext(new Action1<FlipUtil.FlipEvent>() {
                @Override
                public void call(FlipUtil.FlipEvent flipEvent) {
                    flipCount++;
                }
            }).subscribe(new LoggingSubscriber<FlipUtil.FlipEvent>() {
                @Override
                public void onError(Throwable error) {
                }
            });
            flipView2.setShouldHaveFlipToRefresh(false);

            flipView2.addFlippablePage(detailView, null);
            showDetailView(new ViewPageContent(flipView2));
            setContentView(flipView2);
        } else {
            setContentView(detailView.getView());
        }
    }

    private void markItemRead(View currentView, FeedItem item, Section currentSection) {
        // Only readable items not yet read are marked; the view argument is not used.
        if (item != null && item.getCanRead() && !item.isRead()) {
            FlipboardManager.getInstance().markItemRead(currentSection, item);
            FlipboardManager.getInstance().markItemRead(currentSection, (FeedItem) null);
        }
    }

    public static void logItemEntered(FeedItem currentItem, Section section, String navFrom) {
        if (currentItem != null) {
            // The enter event carries the item's topic tag as target_id, if any, and is followed
            // by a Firebase view_item event with the id, source and, when present, title and type.
            UsageEvent event = UsageEvents.createItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.enter, section, currentItem, null);
            if (currentItem.isPost()) {
                event.set(UsageEvent.CommonEventData.method, UsageEvents.getVideoCaptionStyle(currentItem));
            }
            FeedSectionLink link = currentItem.getTopicSectionLink();
            String sectionId = link != null ? link.topicTag : null;
            event.set(UsageEvent.CommonEventData.target_id, sectionId).set(UsageEvent.CommonEventData.nav_from, navFrom).submit(true);

            Bundle bundle = new Bundle();
            bundle.putString("item_id", currentItem.getId());
            bundle.putString("source", navFrom);
            if (currentItem.getTitle() != null) {
                bundle.putString("item_name", currentItem.getTitle());
            }
            if (currentItem.getType() != null) {
                bundle.putString("content_type", currentItem.getType());
            }
            FlipboardManager.getInstance().getFirebaseAnalytics().logEvent("view_item", bundle);
        }
    }

    public static void logItemViewed(FeedItem currentItem, Section section, boolean reachedLastPage, int flipCount, int totalPages, long timeSpent, String navFrom) {
        if (currentItem != null) {
            UsageEvent event = UsageEvents.createItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.viewed, section, currentItem, null);
            if (currentItem.isPost()) {
                event.set(UsageEvent.CommonEventData.method, UsageEvents.getVideoCaptionStyle(currentItem));
            }
            // success is set only when the flipmag's last page was reached; time_spent and
            // page_num are added only when positive.
            if (reachedLastPage) {
                event.set(UsageEvent.CommonEventData.success, 1);
            }
            event.set(UsageEvent.CommonEventData.flip_count, flipCount).set(UsageEvent.CommonEventData.nav_from, navFrom);
            if (timeSpent > 0) {
                event.set(UsageEvent.CommonEventData.time_spent, timeSpent);
            }
            if (totalPages > 0) {
                event.set(UsageEvent.CommonEventData.page_num, totalPages);
            }
            event.submit(true);
        }
    }

    private void recordItemViewed(FeedItem currentItem, View currentView) {
        if (currentItem != null) {
            final int totalPages;
            // The page count comes from a flipmag view only; other views log 0, which
            // logItemViewed then omits.
            if (currentView instanceof FlipmagDetailView) {
                final FlipmagDetailView flipmagDetailView = (FlipmagDetailView) currentView;
                totalPages = flipmagDetailView.getPageCount();
            } else {
                totalPages = 0;
            }

            long timeSpentMs = timeSpentMillis;
            // 12 hours is 43,200,000 ms; larger or negative totals are reported and logged as 0,
            // which logItemViewed leaves out of the event.
            if (timeSpentMs > 1000 * 60 * 60 * 12 || timeSpentMs < 0) {
                // Times above 12 hours or below zero are reported and not logged
                CrashReporter.reportException(new IllegalStateException("time_spent on item_viewed event is too high/low to be accurate"), "time_spent=" + timeSpentMs);
                timeSpentMs = 0;
            }

            logItemViewed(currentItem, section, reachedLastPage, flipCount, totalPages, timeSpentMs, navFrom);

            // Counters restart so a later call measures a fresh viewing from now.
            reachedLastPage = false;
            flipCount = 1;
            timeSpentMillis = 0;
            resumedTimeMillis = SystemClock.elapsedRealtime();
        }
    }

    public static void setupBottomBar(View currentView, FeedItem currentItem2, final DetailActivity detailActivity) {
        // A layout with a social bar binds it to the item, preferring an album parent. Commenting
        // and similar actions are allowed unless the activity was opened from a briefing or
        // openedFromSeneca is set.
        if (currentItem2 != null && currentItem2.getId() != null && currentView.findViewById(Resources2.Id.social_bar) != null) {
            final SocialBarTablet socialBar = (SocialBarTablet) currentView.findViewById(Resources2.Id.social_bar);
            socialBar.setVisibility(View.VISIBLE);

            FeedItem parentItem = detailActivity.section.findAlbumItemForChild(currentItem2.getId());
            boolean openedFromBriefing = detailActivity.getIntent().getBooleanExtra("opened_from_briefing", false);

            socialBar.bind((parentItem != null && parentItem.isAlbum()) ? parentItem : currentItem2, detailActivity.section,
                    !openedFromBriefing && !detailActivity.openedFromSeneca);

            if (detailActivity.launchedBySStream && detailActivity.originSection != null) {
                socialBar.bindBackButton(detailActivity.originSection, detailActivity.navFrom, detailActivity.flipboardButtonTitle);
            }
        } else if (currentView.findViewById(Resources2.Id.toolbar) != null) {
            final FLToolbar toolbar = (FLToolbar) currentView.findViewById(Resources2.Id.toolbar);
            Menu menu = toolbar.getMenu();
            if (detailActivity.currentItem != null) {
                setupToolbar(toolbar, detailActivity);
            } else {
                if (detailActivity.imageUrl != null) {
                    menu.add(Menu.NONE, FLToolbar.MENU_ITEM_SAVE_IMAGE, 0, Resources2.StringRes.save_image_to_device);
                    toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            int id = menuItem.getItemId();
                            if (id == FLToolbar.MENU_ITEM_SAVE_IMAGE) {
                                // ImageSaver works on feed items, so the bare URL is wrapped in a
                                // placeholder item whose image and source point at it.
                                FeedItem feedItem = new FeedItem("synthetic-client-unknown-item-type");
                                feedItem.setImage(new Image(null, null, detailActivity.imageUrl, null, null, 0, 0, null, null, null, true));
                                feedItem.setSourceURL(detailActivity.imageUrl);
                                ImageSaver.requestPermissionAndSave(detailActivity, feedItem, detailActivity.section);
                                return true;
                            }
                            return false;
                        }
                    });
                }
            }
            // nav_from reaches the header only when openedFromSeneca is set.
            String navFrom = detailActivity.openedFromSeneca ? detailActivity.navFrom : null;
            toolbar.setHeader(true, !detailActivity.launchedByFlipboard, navFrom);
            if (detailActivity.launchedBySStream && detailActivity.originSection != null) {
                toolbar.setHomeButton(detailActivity.originSection, detailActivity.navFrom, detailActivity.flipboardButtonTitle);
            }
        }
    }

    /**
     * Reply availability comes from the item's primary item. The method always returns true and
     * tints icons even when there is no item.
     */
    private static boolean setupToolbar(FLToolbar toolbar, DetailActivity detailActivity) {
        if (detailActivity.currentItem != null) {
            FeedItem rootItem = detailActivity.currentItem.getPrimaryItem();
            boolean openedFromBriefing = detailActivity.getIntent().getBooleanExtra("opened_from_briefing", false);
            toolbar.setFeedItemMenu(detailActivity.section, detailActivity.currentItem, true, rootItem.getCanReply(), detailActivity.currentItem, "detail", !openedFromBriefing && !detailActivity.openedFromSeneca);
        }
        toolbar.tintMenuIcons();
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The id is saved only in flip mode; the JSON is saved whenever an item exists so onCreate
        // can rebuild it if the section loses it.
        if (flipView2 != null && currentItem2 != null && currentItem2.getId() != null) {
            outState.putString("extra_current_item", currentItem2.getId());
        }
        if (currentItem2 != null) {
            outState.putString("state_item_json", Json.toJson(currentItem2));
        }
    }

    PageContent createDetailViewForItem(FeedItem currentItem2) {
        if (currentItem2 == null) {
            return null;
        }

        PageContent pageContent;
        MeteringHelper.AccessType accessType = MeteringHelper.getAccessType(this, currentItem2);
        // A flipmag needs a source magazine URL and access other than NONE; a NONE item with that
        // URL falls through to the image, video or web views.
        if (currentItem2.getSourceMagazineURL() != null && accessType != MeteringHelper.AccessType.NONE) {
            String magazineId;
            if (section != null) {
                magazineId = section.getPartnerId2();
            } else {
                magazineId = null;
            }

            pageContent = new FlipmagDetailView(this, currentItem2, magazineId);
            isFlipmag = true;
        } else if (currentItem2.isImage()) {
            interactionEnabled = false;
            final GalleryImageItemView giv = new GalleryImageItemView(this, section, currentItem2);
            giv.setOnSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {

                @Override
                public void onSingleTapConfirmed() {
                    finish();
                }
            });
            pageContent = new ViewPageContent(giv);
            isImageDetail = true;
        } else if (currentItem2.isVideo()) {
            VideoDetailView videoView = (VideoDetailView) View.inflate(this, Resources2.Layout2.detail_item_video, null);
            videoView.setItem(currentItem2);
            pageContent = new ViewPageContent(videoView);
        } else if (currentItem2.isAMP()) {
            // AMP and plain items both get a web view bound to the item.
            webDetailView = new WebDetailView(this, currentItem2, createWebListener(this));
            pageContent = new ViewPageContent(webDetailView);
        } else {
            webDetailView = new WebDetailView(this, currentItem2, createWebListener(this));
            pageContent = new ViewPageContent(webDetailView);
        }

        // Five clamped vertical overscrolls in a row close the page; any unclamped one resets the
        // count. scrollY 0 means the top edge, so the page slides out downward.
        if (openedFromBriefing && webDetailView != null) {
            // Five consecutive vertical overscrolls close the activity
            webDetailView.getWebView().scrollListener = new FLWebView.OnOverScrollListener() {
                private int consecutiveOverScrolls = 0;

                @Override
                public void onOverScrolled2(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
                    if (clampedY) {
                        consecutiveOverScrolls++;
                        if (consecutiveOverScrolls >= 5) {
                            finishWithTransition(scrollY == 0);
                        }
                    } else {
                        consecutiveOverScrolls = 0;
                    }
                }
            };
        }

        return pageContent;
    }

    private void finishWithTransition(boolean fromTop) {
        finish();
        // fromTop slides the page out to the bottom, otherwise to the top; the transition is
        // applied right after finish, as Android requires.
        if (fromTop) {
            overridePendingTransition(Resources2.Anim.stay, Resources2.Anim.slide_out_to_bottom);
        } else {
            overridePendingTransition(Resources2.Anim.stay, Resources2.Anim.slide_out_to_top);
        }
    }

    private View getCurrentPageView() {
        // Returns null when there is no container or the current index is past the last page.
        if (flipView2 != null && flipView2.getCurrentViewIndex() < flipView2.getNumberOfPages()) {
            return flipView2.getChildViewAt(flipView2.getCurrentViewIndex());
        } else {
            return null;
        }
    }

    void openLoginOrSubscribe(MeteringView view, String serviceName, boolean subscribe) {
        String extraSource = view.getViewType().toString();
        boolean isHandled = false;
        ConfigService service;
        // Subscribing first tries the service's subscribe link through the URL handler. If that is
        // not handled, or when signing in, the login screen opens with the exit path recorded and
        // this activity closes.
        if (subscribe && (service = FlipboardManager.getInstance().findService(serviceName)) != null && !TextUtils.isEmpty(service.subscribeWebLink)) {
            Uri uri = Uri.parse(service.subscribeWebLink);
            isHandled = FlipboardUrlHandler.handleUrl(this, uri, extraSource, null);
        }
        if (!isHandled) {
            Intent intent = new Intent(this, ServiceLoginActivity.class);
            intent.putExtra("service", serviceName);
            intent.putExtra("extra_nav_from", extraSource);
            if (subscribe) {
                intent.putExtra("subscribe", true);
                view.setExitPath(MeteringHelper.ExitPath.subscribe);
            } else {
                view.setExitPath(MeteringHelper.ExitPath.signIn);
            }
            intent.putExtra("extra_usage_login_opened_from", extraSource);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Fullscreen is applied again because configuration changes can restore system bars.
        applyFullscreen();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Ad state is reset before the view is logged; the logged view is the container's current
        // page, or null when there is none.
        if (adManager != null) {
            adManager.reset();
        }

        View currentView = null;
        if (flipView2 != null) {
            final int currentIndex = flipView2.getCurrentViewIndex();
            if (flipView2.getNumberOfPages() > currentIndex) {
                currentView = flipView2.getChildViewAt(currentIndex);
            }
        }
        recordItemViewed(currentItem2, currentView);

        if (webDetailView != null && webDetailView.getWebView() != null) {
            // Loading about:blank stops any page content still running in the web view.
            webDetailView.getWebView().loadUrl("about:blank");
        }
    }

    @Override
    public void finish() {
        Intent ret = new Intent();
        if (section != null) {
            // Section view time is the stored active time plus the time since the last resume,
            // when resumeTime is set.
            long timeMs = activeTime;
            if (resumeTime > 0) {
                timeMs += (System.currentTimeMillis() - resumeTime);
            }
            SectionViewTracker.events.post(new SectionKey(section.getRemoteId(), timeMs));
        }
        // Result code 3 returns the ad spacing so the caller can keep counting pages since the
        // last ad.
        ret.putExtra("pages_since_last_ad", pagesSinceLastAd);
        setResult(3, ret);
        super.finish();
        if (isImageDetail) {
            overridePendingTransition(0, Resources2.Anim.fade_out);
        }
    }

    @Override
    protected String getAmlUrl() {
        // The article URL is used when the item has one; otherwise the superclass decides.
        if (currentItem2 != null && currentItem2.getArticle() != null && currentItem2.getArticle().url != null) {
            return currentItem2.getArticle().url;
        } else {
            return super.getAmlUrl();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Tablet pinch-to-close applies only in flip mode; maxPointerCount tracks the most fingers
        // seen since the gesture went down.
        if (FlipboardManager.getInstance().isTablet() && !isSingleViewMode) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                maxPointerCount = ev.getPointerCount();
            } else {
                maxPointerCount = Math.max(ev.getPointerCount(), maxPointerCount);
            }
            int action = ev.getAction();
            if (ev.getPointerCount() == 2) {
                float x1 = Math.abs(ev.getX(0) - ev.getX(1));
                float y1 = Math.abs(ev.getY(0) - ev.getY(1));
                double distance = Math.sqrt(Math.pow(x1, 2) + Math.pow(y1, 2));

                ViewGroup rootView = (ViewGroup) getRootView();
                if (rootView == null || rootView.getChildCount() == 0) {
                    return false;
                }

                View child = rootView.getChildAt(0);
                if (pinchStartDistance > 0) {
                    // The page shrinks with the pinch but is capped at scale 1, so spreading the
                    // fingers never enlarges it.
                    float scale = Math.min(1.0f, (float) (distance / pinchStartDistance));
                    child.setScaleX(scale);
                    child.setScaleY(scale);
                }

                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_2_DOWN) {
                    pinchStartDistance = distance;
                }

                // On release, a pinch closes the page if the distance is at most 1.1 times the
                // start and exactly two fingers were used. Example: start 400 px, release at 300
                // px closes it; releasing at 450 px is above 440 and does not.
                if (action == MotionEvent.ACTION_UP || (action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP) {
                    final double TOLERANCE = 1.1;
                    if (pinchStartDistance > 0 && distance <= pinchStartDistance * TOLERANCE) {
                        // If there aren't more than two touch input events, we cannot talk about "pinch"
                        if (maxPointerCount == 2) {
                            if (launchedByFlipboard) {
                                //Hide this activity's content after a pinch gesture
                                isImageDetail = true;
                                finish();
                            } else {
                                navigateBack();
                            }
                            return true;
                        }
                    }
                    pinchStartDistance = 0d;
                }
            }
        } else if (webDetailView != null) {
            // Outside the pinch mode, superclass interaction stays enabled only while the web view
            // is not scrolled horizontally or more than one finger is down.
            interactionEnabled = webDetailView.getWebView() == null || webDetailView.getWebView().getScrollX() == 0 || ev.getPointerCount() > 1;
        }

        handleSwipe(ev);

        try {
            // Exceptions from the view hierarchy's touch handling are logged and the event treated
            // as unhandled.
            return super.dispatchTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Log.MAIN.errorThrowable(e);
            return false;
        }
    }

    private void handleSwipe(MotionEvent ev) {
        // In a briefing flipmag, dragging down more than 14 dp on the first page or up more than
        // 120 dp on the last page closes the activity.
        if (openedFromBriefing && isFlipmag && detailView instanceof FlipmagDetailView) {
            final FlipmagDetailView flipmagDetailView = (FlipmagDetailView) detailView;
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                touchStartY = ev.getY();
            } else if (flipmagDetailView.getCurrentPage() == 0 && ev.getY() - touchStartY > topSwipeThreshold) {
                finishWithTransition(true);
            } else if (flipmagDetailView.getCurrentPage() == flipmagDetailView.getPageCount() - 1 && touchStartY - ev.getY() > bottomSwipeThreshold) {
                finishWithTransition(false);
            }
        }
    }

    @Override
    public void startActivity(Intent intent) {
        if (intent.getAction() != null) {
            if (intent.getAction().equals(Intent.ACTION_VIEW) && intent.getCategories() != null && intent.getCategories().contains(Intent.CATEGORY_BROWSABLE) && intent.getDataString() != null && intent.getDataString().contains("flipmag://")) {
                return;
            }
        }

        super.startActivity(intent);
    }

    @Override
    protected void updateOrientation() {
        if (isFlipmag) {
            // Flipmags use the superclass's orientation except on one manufacturer and model pair,
            // which is forced to portrait; other content follows the user's setting.
            if (Build.MANUFACTURER.toLowerCase().contains("amazon") && Build.MODEL.toLowerCase().equals("kftt")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                super.updateOrientation();
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    public void onCloseCornerPressed(View view) {
        navigateBack();
    }

    public void onDetailImageClicked(View view) {
        // Taps are ignored while a touch or remote touch is active; images open a new detail
        // screen with request code 101 and videos go to the video launcher.
        if (FlipboardManager.getInstance().isTouchActive() || FlipboardManager.getInstance().isRemoteTouch()) {
            return;
        }

        if (view.getTag() instanceof FeedItem){
            FeedItem feedItem = (FeedItem) view.getTag();
            if (feedItem.isImage()) {
                startActivityForResult(NavigationHelper.createDetailIntent(this, feedItem.getId(), section.getRemoteId(), true, "detail"), 101);
            } else if (feedItem.isVideo()) {
                VideoLauncher.launchVideoItem(this, section.getRemoteId(), null, feedItem, null, "detail", false);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        timeSpentMillis += (SystemClock.elapsedRealtime() - resumedTimeMillis);
        // Time spent is accumulated first. With metering on, leaving while a roadblock page is
        // current closes the activity.
        if (flipView2 != null && flipView2.getNumberOfPages() > 0 && (meteringActive || meteringRoadblock) &&
                flipView2.getChildViewAt(flipView2.getCurrentViewIndex()) instanceof RoadBlock) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumedTimeMillis = SystemClock.elapsedRealtime();
        // refreshAds returns early without a container, so 0 is only a placeholder index there.
        final int currentIndex = flipView2 != null ? flipView2.getCurrentViewIndex() : 0;

        // Resuming refreshes ads off the main thread without discarding the existing manager.
        Observable.just((Object)null).compose(LifecycleBindings.bindUntilActivityDestroy(this)).observeOn(Schedulers.computation()).doOnNext(new Action1<Object>() {
            @Override
            public void call(Object o) {
                refreshAds(currentIndex, false);
            }
        }).subscribe();
    }

    @Override
    public void onBackPressed() {
        // Pass to WebView if it can go back
        // Check both current view, or in case of web pages in flipmags, we have to handle those
        if (isSingleViewMode && detailView != null && detailView.getView() instanceof WebDetailView) {
            if (((WebDetailView) detailView.getView()).goBack()) {
                return;
            }
        } else if (getCurrentPageView() instanceof WebDetailView && ((WebDetailView) getCurrentPageView()).goBack()) {
            return;
        }

        // Remove the fragment of the last back stack entry, if there is one
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry backStackEntry = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1);
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(backStackEntry.getName());
            if (fragment != null) {
                // The fragment is removed explicitly before the back stack pops.
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                getSupportFragmentManager().popBackStack();
                return;
            }
        }

        super.onBackPressed();
    }

    public void onSignInFailure(String service) {
    }

    @Override
    public String getScreenName() {
        return "item";
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        // Trackball events are consumed and ignored.
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return true;
    }

    /**
     * Refreshes the ad manager, may also recreate the ads to display.
     *  @param currentIndex  The current position in the flip view
     *                      to start looking for ads positions.
     * @param resetAndRecreate Remove current ad resources and recreate state from scratch.
     */
    void refreshAds(int currentIndex, boolean resetAndRecreate) {
        if (currentItem2 == null || flipView2 == null) {
            return;
        }

        boolean isRecreated = false;
        if (adManager != null) {
            if (resetAndRecreate) {
                // A recreation replaces the manager inside the lock so no other refresh sees a
                // reset manager.
                synchronized (adLockObject) {
                    adManager.reset();
                    adManager = FLAdManager.forFeedItem(
                            section.getRemoteId(), currentItem2, adSizeProvider, adReceivedCallback
                    );
                    isRecreated = true;
                }
            }
        } else {
            // The null check is repeated inside the lock so two threads that both saw null create
            // only one manager.
            synchronized (adLockObject) {
                if (adManager == null) {
                    adManager = FLAdManager.forFeedItem(
                            section.getRemoteId(), currentItem2, adSizeProvider, adReceivedCallback
                    );
                    isRecreated = true;
                }
            }
        }


        // Only a fresh manager is reinitialized, starting at the given index and carrying the
        // current ad spacing.
        if (isRecreated) {
            adManager.reinitialize(currentIndex, pagesSinceLastAd, 0, FeedItemPreloader.getTopicRemoteIds(currentItem2));
        }

        // When a flipmag is showing, its current page is reported as landed and the spacing is
        // read back.
        View child = flipView2.getCurrentView().getChild();
        if (child instanceof FlipmagDetailView) {
            final FlipmagDetailView flipmagDetailView = (FlipmagDetailView) child;
            final int currentPage = flipmagDetailView.getCurrentPage();
            final Ad pageAd = adsByPage.get(currentPage);
            adManager.onPageLanded(currentPage, pageAd, 0, FeedItemPreloader.getTopicRemoteIds(currentItem2));
            pagesSinceLastAd = adManager.getPagesShown();
        }
    }

    private Function1<FLAdManager.PlacedAd, Object> adReceivedCallback = new Function1<FLAdManager.PlacedAd, Object>() {
        @Override
        public Object invoke(FLAdManager.PlacedAd adHolder) {
            // Each received ad triggers another insertion attempt, deferred through
            // FlipboardManager.post rather than run inline.
            FLAdManager.log.debug("AD_RECEIVED callback with offset %s", adHolder.ad.min_pages_before_shown);
            FlipboardManager.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    unregisterReceivers();
                }
            });
            return null;
        }
    };
}
