/*
 * Shows a paginated web magazine inside a WebView and presents it to a page-flipping container as
 * a series of flat pages, with ad views inserted between them. The constructor picks a tablet or
 * phone layout, resolves the magazine URL and prepares the WebView. The first layout starts the
 * load and fills the shared WindowData, which the page script reads back as JSON through the
 * JavaScript interface. The script signals progress by navigating to special URLs that
 * FlipmagWebViewClient interprets, and those signals trigger content size queries through the
 * bridge. The page count comes from content size divided by web view size plus the number of ad
 * views, and drawPage renders any page by shifting the canvas across the web view.
 */
package flipboard.gui.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import flipboard.activities.DetailActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.ImagePopupActivity;
import flipboard.app.flipping.LazyPageView;
import flipboard.app.flipping.PageContent;
import flipboard.gui.FLBusyView;
import flipboard.gui.FLWebView;
import flipboard.gui.ItemContainerView;
import flipboard.gui.SocialBarTablet;
import flipboard.json.Json;
import flipboard.json.JsonBean;
import flipboard.model.FeedItem;
import flipboard.model.ValidClickableItem;
import flipboard.model.ValidItem;
import flipboard.model.ValidItemConverterKt;
import flipboard.resources.Resources2;
import flipboard.service.Account;
import flipboard.service.FeedItemPreloader;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.Util;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.FlipmagLoadTracker;
import flipboard.util.ArticleWebViewClient;
import flipboard.util.Log;
import flipboard.util.MeteringHelper;
import flipboard.util.NavigationHelper;
import flipboard.util.ShareHelper;
import flipboard.util.VideoLauncher;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.flipboard.util.ResultCallback;
import rx.Observable;
import rx.subjects.ReplaySubject;

/**
 * Also serves as the view switcher for the pager: child 0 holds the magazine layout, and ad views
 * added by addAdPage follow it.
 */
public class FlipmagDetailView extends ItemContainerView implements PageContent {
    public static final Log logger = Log.getLog("flipmag");
    /**
     * One instance is handed to FLBridge, which serializes it on every script request, so values
     * set later in loadFlipmagPage still reach the page.
     */
    private final WindowData windowData = new WindowData();
    public final FlipboardManager flipboardManager = FlipboardManager.getInstance();
    private FLWebView webView;
    private int nextViewIndex;
    /**
     * Once a non-legacy width arrives, later legacy widths are ignored; the height flag below
     * works the same way.
     */
    private boolean contentWidthSet;
    private boolean contentHeightSet;
    protected float density = 1.0f;
    /**
     * Web view size in density-independent units, rounded up; it is only logged here.
     */
    private float scaledWebWidth;
    private float scaledWebHeight;
    /**
     * Pixel sizes. The content sizes stay 0 until the bridge reports, so getPageCount rounds 0/0
     * (NaN) or 0/w to 0 pages.
     */
    private float webViewHeight = 0.0f;
    private float webViewWidth = 0.0f;
    private float contentHeight = 0.0f;
    private float contentWidth = 0.0f;
    /**
     * Ensures articleViewIsVisible is reported as true for at most one load.
     */
    private boolean articleViewShown = false;
    /**
     * Pager page index, counting ad pages.
     */
    private int currentPage;
    /**
     * Replays the buffered value and the completion, so a subscriber that arrives after pagination
     * has finished still sees both; the serialized wrapper allows emission from any thread.
     */
    rx.subjects.SerializedSubject<Boolean, Boolean> pageLoadSubject = ReplaySubject.<Boolean>createWithSize(2).toSerialized();
    /**
     * Created only in setupWebView, so it stays null for items that never get a web view.
     */
    FlipmagBridgeApi bridge;
    /**
     * Maps a pager page index to the single ad view shown at that index.
     */
    private SparseArray<View> adViews = new SparseArray<>();
    protected FeedItem item;
    private String originalUrl;
    //Used for storing social bar styles for detecting whether to show the social bar or not
    protected Map<Integer,String> socialBarStyles;
    /**
     * On a tablet this is the social bar, cast to SocialBarTablet when drawn; on a phone it is the
     * toolbar.
     */
    private View socialBar;
    /**
     * Only found in the tablet layout; it stays null on phones.
     */
    private View closeCorner;

    /**
     * True until hideLoadingIndicator runs; until then, link navigations are swallowed instead of
     * opening an article.
     */
    protected boolean interactionEnabled;
    private FLBusyView loadingSpinner;
    private View loadingIndicatorWithText;

    /**
     * The load waits until onLayout because loadFlipmagPage needs the measured web view size.
     */
    private String pendingUrl;

    /**
     * Ad views that implement this are told whether they are the page currently shown.
     */
    public interface CurrentPageListener {
        void setIsCurrentPage(boolean isCurrentPage);
    }

    /**
     * An explicit flipmagUrl overrides the item's source magazine URL and has each "%26" turned
     * back into "&", so "a%26b" becomes "a&b". In that case the type stays empty, so the status
     * check below cannot skip it.
     */
    private FlipmagDetailView(DetailActivity parentActivity, FeedItem item, String flipmagUrl, String originalUrl) {
        super(parentActivity);
        this.item = item;
        this.originalUrl = originalUrl;
        String type = "";
        String url = null;
        socialBarStyles = new ArrayMap<>();

        // The tablet layout has a close corner and a separate social bar, while the phone layout
        // uses its toolbar as the social bar.
        if (FlipboardManager.getInstance().isTablet()) {
            inflate(parentActivity, Resources2.Layout2.detail_item_flipmag_tablet, this);
            socialBar = findViewById(Resources2.Id.social_bar);
            closeCorner = findViewById(Resources2.Id.close_corner);
        } else {
            inflate(parentActivity, Resources2.Layout2.detail_item_flipmag, this);
            socialBar = findViewById(Resources2.Id.toolbar);
        }
        DetailActivity.setupBottomBar(this, item, parentActivity);

        loadingSpinner = (FLBusyView) findViewById(Resources2.Id.loading_indicator_spinner);
        loadingIndicatorWithText = findViewById(Resources2.Id.loading_indicator_with_text);

        // The loader is shown only when this page is currently visible.
        if (isVisibleInPager()) {
            showLoadingIndicator();
        }
        interactionEnabled = true;

        if (flipmagUrl != null) {
            url = flipmagUrl.replaceAll("%26", "&");
        } else {
            type = item.getType();
            url = item.getSourceMagazineURL();
        }
        // The resolved URL is mapped to its magazine form before it is used.
        url = FeedItemPreloader.toFlipmagUrl(url);

        density = getResources().getDisplayMetrics().density;

        // Status items, and items without a URL, get no web view, so webView, bridge and
        // pendingUrl remain null.
        if (!"status".equals(type) && url != null) {
            setupWebView();
            pendingUrl = url;
        }
    }

    /**
     * Loads the item's own source magazine URL.
     */
    public FlipmagDetailView(DetailActivity parentActivity, FeedItem item, String originalUrl) {
        this(parentActivity, item, null, originalUrl);
    }


    /**
     * Configures the web view as a non-zooming, script-enabled page, installs the JavaScript
     * interface and the URL-handling client, and creates the bridge used to call into the page.
     */
    private void setupWebView() {
        webView = (FLWebView) findViewById(Resources2.Id.web_preview);
        // The listener set further down replaces this one, because a View keeps only a single
        // touch listener.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return interactionEnabled;
            }

            ;
        });
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setPadding(0, 0, 0, 0);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setHapticFeedbackEnabled(false);
        // Consuming every long click keeps the web view's own long-press handling from running.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Consume all long clicks
                return true;
            }
        });
        WebSettings settings = webView.getSettings();
        // Zoom and the wide viewport are off, so the page lays out at the view's own width, which
        // pagination relies on.
        settings.setPluginState(WebSettings.PluginState.OFF);
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(false);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Appends the Android release, the SDK level in parentheses, the manufacturer and the
        // model, separated by slashes, to the default user agent.
        settings.setUserAgentString(settings.getUserAgentString() + "/" + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")/" + Build.MANUFACTURER + "/" + Build.MODEL);
        FLBridge jsBridge = new FLBridge(windowData);
        // Exposes FLBridge to page script under the name FLBridgeAndroid.
        webView.addJavascriptInterface(jsBridge, "FLBridgeAndroid");
        webView.setWebViewClient(new FlipmagWebViewClient(getContext()));
        // The referrer is set only when the item converts to a clickable item.
        ValidItem<FeedItem> validItem = ValidItemConverterKt.toValidItem(item);
        if (validItem instanceof ValidClickableItem) {
            webView.referrerItem = (ValidClickableItem) validItem;
        }

        // Move events are consumed, so dragging never scrolls the web view, while other actions
        // such as taps still reach it; paging is done by scrollTo and drawPage.
        webView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });

        // Wraps the web view so the view can call into the page script.
        bridge = new FlipmagBridge(webView);
    }

    /**
     * Runs once, from the first onLayout with a pending URL. loadUrl returns before the page runs,
     * and the rest of the method records sizes and fills windowData for the script to read.
     */
    private void loadFlipmagPage(String flipmagUrl) {
        webView.loadUrl(flipmagUrl);
        // Converts pixels to dp and rounds up; for example, 1080 px at density 2.75 gives 392.73,
        // which becomes 393.
        scaledWebWidth = (float) Math.ceil(webView.getWidth() / density);
        scaledWebHeight = (float) Math.ceil(webView.getHeight() / density);
        webViewHeight = webView.getHeight();
        webViewWidth = webView.getWidth();
        logger.debug("FlipmagDetailView density %f, w %f, h %f, -> w %f, h %f = %f", density, webView.getWidth(), webView.getHeight(), scaledWebWidth, scaledWebHeight, webViewHeight);
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // The social bar has been laid out by now, so its height is real.
        int socialBarHeight = socialBar.getHeight();
        logger.debug("socialBarHeight %s", socialBarHeight);

        //Getting display sizes and navigation bar heights
        Activity activity = (Activity) getContext();

        int deviceWidth = DisplayUtil.getDisplayWidth(activity);
        int deviceHeight = DisplayUtil.getDisplayHeight(activity);
        int deviceStatusBarHeight = DisplayUtil.getStatusBarHeight(getContext());
        float portraitNavBarHeight = DisplayUtil.getNavigationBarHeight(activity, 1);
        float landscapeNavBarHeight = DisplayUtil.getNavigationBarHeight(activity, 2);

        logger.debug("display: width: %s , length: %s", deviceWidth, deviceHeight);
        logger.debug("status bar height: %s", deviceStatusBarHeight);
        logger.debug("nav bar height: port: %s , land: %s", portraitNavBarHeight, landscapeNavBarHeight);


        float portraitWidth;
        float portraitLength;
        float landscapeWidth;
        float landscapeLength;

        // The current orientation uses the web view size, the other one is derived from the display size.
        if (isPortrait) {
            portraitWidth = webView.getWidth();
            portraitLength = webView.getHeight();
            landscapeWidth = deviceHeight ;
            landscapeLength = deviceWidth - deviceStatusBarHeight - landscapeNavBarHeight;
        } else {
            portraitWidth = deviceWidth;
            portraitLength = deviceHeight - deviceStatusBarHeight - portraitNavBarHeight;
            landscapeWidth = webView.getWidth() ;
            landscapeLength = webView.getHeight() ;

        }

        logger.debug("page sizes: port: %s x %s , land: %s x %s", portraitWidth, portraitLength, landscapeWidth, landscapeLength);


        // Page sizes are sent to the script in dp; at density 3, 882 px becomes 294.
        float portSizeWidth = portraitWidth / density;
        float portSizeLength = portraitLength / density;
        float landSizeWidth = landscapeWidth / density;
        float landSizeLength = landscapeLength / density;

        PageSizes pageSizes = new PageSizes(new Size(portSizeWidth, portSizeLength), new Size(landSizeWidth, landSizeLength));
        logger.debug("page sizes (modified): %s", pageSizes);
        windowData.flipboardPageSizes = pageSizes;
        // Orientation is sent as 0 for portrait and 90 for landscape.
        windowData.flipboardOrientation = isPortrait ? 0 : 90;
        windowData.flipboardMagazine = true;
        windowData.flipboardCloseAction = true;
        windowData.flipboardSignalTapToClose = true;
        windowData.flipboardNeedsPageReady = true;
        windowData.flipboardBridgeEnabled = true;
        windowData.flipboardShowImageEnabled = true;
        windowData.flipboardNativeFlip = true;
        windowData.flipboardUsageEnabled = true;
        windowData.flipboardUseClickEventsInsteadOfTaps = true;
        windowData.flipboardAndroidAllowMultipleImageParams = true;
        windowData.flipboardNativeAdManagerEnabled = true;
        // The bar height is sent in dp, so the script can leave room for it.
        windowData.flipboardSocialBarHeight = socialBarHeight / density;

        // Metering data is sent only when the helper returns a footer.
        MeteringHelper.MeteringFooter mf = MeteringHelper.getMeteringFooter(getContext(), item);
        if (mf != null) {
            windowData.flipboardMagazineData = mf;
        }

        // Set FT eid
        if (item.getArticle() != null && item.getArticle().partnerID != null && item.getArticle().partnerID.equals("ft")) {
            Account ftAccount = FlipboardManager.getInstance().getUser().getAccountForService("ft");
            if (ftAccount != null) {
                String eid = ftAccount.getUserId();
                windowData.flipboardFtEid = (eid != null && eid.length() > 0) ? eid : null;
            }
        }

        // Only the first load that happens while the page is visible reports the article as
        // visible.
        if (isVisibleInPager() && !articleViewShown) {
            articleViewShown = true;
            windowData.articleViewIsVisible = true;
        } else {
            windowData.articleViewIsVisible = false;
        }

        // An empty subscription status is normalised to null.
        String edition = getServiceSubscriptionStatus();
        windowData.flipboardServiceSubscriptionStatus = (edition != null && edition.length() > 0) ? edition : null;

        // End-of-article HTML is set only when it is non-empty.
        String hl = getEndOfArticleHtml();
        if (hl != null && hl.length() > 0) {
            windowData.flipboardEndOfArticleHTML = hl;
        }
    }

    /**
     * Rx.
     *
     * @return an Observable that returns true when the page first loads, then completes
     */
    public Observable<Boolean> getPageLoadObservable() {
        // Emits true when the pagination-did-finish message arrives, then completes.
        return this.pageLoadSubject.asObservable();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Every child, including ad views added later, fills the whole view. The pending load runs
        // on the first layout and is then cleared, so later layouts do not reload.
        super.onLayout(changed, l, t, r, b);
        for (int i = getChildCount(); --i >= 0; ) {
            getChildAt(i).layout(0, 0, r - l, b - t);
        }
        if (pendingUrl != null) {
            loadFlipmagPage(pendingUrl);
            pendingUrl = null;
        }
    }

    private void showLoadingIndicator() {
        // Must run on the UI thread. Tablets use the indicator with text and phones use the
        // spinner.
        ShareHelper.assertUiThread("FlipmagDetailViewTablet:showLoadingIndicator");
        View loading = FlipboardManager.getInstance().isTablet() ? loadingIndicatorWithText : loadingSpinner;
        if (loading != null) {
            if (loading.getVisibility() != View.VISIBLE) {
                if (isVisibleInPager()) {
                    Animation anim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
                    loading.startAnimation(anim);
                }
                loading.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Can be called from web view callbacks, so the work is posted to the UI thread. The view is
     * set to GONE only after the fade-out finishes, or at once when the page is not visible.
     */
    void hideLoadingIndicator() {
        final View loading = FlipboardManager.getInstance().isTablet() ? loadingIndicatorWithText : loadingSpinner;
        if (loading != null) {
            if (loading.getVisibility() == View.VISIBLE) {
                this.flipboardManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int duration;
                        if (isVisibleInPager()) {
                            Animation anim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
                            loading.startAnimation(anim);
                            // The delay equals the animation length; it is 0 when hidden, so GONE
                            // is posted without a wait.
                            duration = (int) anim.getDuration();
                        } else {
                            duration = 0;
                        }
                        flipboardManager.postDelayed(duration, new Runnable() {
                            @Override
                            public void run() {
                                loading.setVisibility(View.GONE);
                            }
                        });
                    }
                });
            }
        }
        // This runs even when no indicator was shown. After it, tapped links open as separate
        // article details.
        this.interactionEnabled = false;
    }

    /**
     * Puts an ad at pager index beforePage, replacing and removing any ad already there; each
     * distinct index adds one page to getPageCount.
     */
    public void addAdPage(int beforePage, View adView) {
        ShareHelper.assertUiThread("FlipmagDetailView:addAdPage");
        if (adViews.get(beforePage) != null) {
            removeView(adViews.get(beforePage));
            adViews.remove(beforePage);
        }
        addView(adView);
        adViews.put(beforePage, adView);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (webView != null) {
            webView.onResume();
        }
    }

    /**
     * Counts ads at indexes strictly below the given one; with ads at 2 and 5, index 6 gives 2,
     * which maps to magazine page 4.
     */
    private int countAdPagesBefore(int currentPageIndex) {
        int adsBefore = 0;
        for (int i = 0, n = adViews.size(); i < n; i++) {
            if (adViews.keyAt(i) < currentPageIndex) {
                adsBefore++;
            }
        }
        return adsBefore;
    }

    @Override
    public void drawPage(Canvas canvas, int pageIndex) {
        View adView = adViews.get(pageIndex);
        if (adView != null) {
            adView.draw(canvas);
        } else {
            canvas.save();
            pageIndex -= countAdPagesBefore(pageIndex);
            if (FlipboardManager.getInstance().isTablet()) {
                canvas.translate(-webViewWidth * pageIndex, 0);
            } else {
                socialBar.draw(canvas);
                // The clip limits drawing to one page height below the social bar; with
                // webViewHeight 1600, page 3 is shifted up by 4800.
                canvas.clipRect(0, socialBar.getHeight(), canvas.getWidth(), socialBar.getHeight() + webViewHeight);
                canvas.translate(0, -webViewHeight * pageIndex);
            }
            webView.draw(canvas);
            canvas.restore();

            //UI elements present in tablet version only
            if (FlipboardManager.getInstance().isTablet() && !(socialBarStyles.containsKey(pageIndex) && socialBarStyles.get(pageIndex).equals("hidden"))) {
                //The Social Bar
                if (socialBar != null) {
                    // Page 0 draws the bar without toolbar mode and later pages draw it with
                    // toolbar mode, matching setCurrentPage.
                    boolean showToolbar = pageIndex > 0;
                    canvas.save();
                    // Moves the bar to the bottom edge of the canvas.
                    canvas.translate(0, canvas.getHeight() - socialBar.getHeight());
                    ((SocialBarTablet) socialBar).drawWithToolbarMode(canvas, showToolbar);
                    canvas.restore();
                }

                //The Close Button
                if (closeCorner != null) {
                    closeCorner.draw(canvas);
                }
            }
        }
    }

    @Override
    public int getPageCount() {
        int columnCount;
        if (FlipboardManager.getInstance().isTablet()) {
            columnCount = Math.round(contentWidth / webViewWidth);
        } else {
            columnCount = Math.round(contentHeight / webViewHeight);
        }

        return columnCount + adViews.size();
    }


    @Override
    public void setNextViewIndex(int nextViewIndex) {
        this.nextViewIndex = nextViewIndex;
    }

    public int getNextViewIndex() {
        return nextViewIndex;
    }

    /**
     * Converts the script's CSS width to pixels by multiplying by density and rounding up; 1200 at
     * density 2.625 gives 3150. Zero and negative values are ignored. A legacy value is used until
     * a non-legacy one arrives, which then wins regardless of arrival order.
     */
    public void setContentWidth(int contentWidth, boolean legacy) {
        if (legacy && this.contentWidthSet) {
            return;
        }
        if (contentWidth > 0) {
            this.contentWidth = (int) Math.ceil((float) contentWidth * this.density);
            if (!legacy) {
                this.contentWidthSet = true;
            }
        }
    }

    /**
     * Height counterpart of setContentWidth, with the same units and precedence between legacy and
     * non-legacy values.
     */
    public void setContentHeight(int contentHeight, boolean legacy) {
        if (legacy && this.contentHeightSet) {
            return;
        }
        if (contentHeight > 0) {
            this.contentHeight = (int) Math.ceil((float) contentHeight * this.density);
            if (!legacy) {
                this.contentHeightSet = true;
            }
        }
    }

    /**
     * Starts four script queries whose results may return in any order; the Set flags in the
     * setters decide which value is kept. It is called on page finish, when pagination finishes
     * and on page count updates.
     */
    void updateContentSizes() {

        bridge.getScrollWidth(new ResultCallback<Integer>() {
            @Override
            public void onResult(Integer result) {
                logger.debug("FLBridge contentWidth: %s", result);
                setContentWidth(result, false);
            }
        });
        bridge.getScrollWidthLegacy(new ResultCallback<Integer>() {
            @Override
            public void onResult(Integer result) {
                logger.debug("FLBridge contentWidth: %s (legacy)", result);
                setContentWidth(result, true);
            }
        });
        bridge.getScrollHeight(new ResultCallback<Integer>() {
            @Override
            public void onResult(Integer result) {
                logger.debug("FLBridge contentHeight: %s", result);
                setContentHeight(result, false);
            }
        });
        bridge.getScrollHeightLegacy(new ResultCallback<Integer>() {
            @Override
            public void onResult(Integer result) {
                logger.debug("FLBridge contentHeight: %s (legacy)", result);
                setContentHeight(result, true);
            }
        });
    }

    /**
     * Opens the image in a detail screen with a fade; this is also the fallback when no usable
     * clientRect is given.
     */
    void openDetailImage(String srcUrl) {
        FlipboardActivity activity = (FlipboardActivity) this.getContext();
        Intent intent = NavigationHelper.createDetailIntent(activity, null, item.getSectionID(), false, "detail");
        intent.putExtra("detail_image_url", srcUrl);
        getContext().startActivity(intent);
        activity.overridePendingTransition(Resources2.Anim.fade_in, Resources2.Anim.fade_out);
    }

    /**
     * The content service's subscription HTML takes priority over the item's own end-of-article
     * HTML; the result is null when neither is available.
     */
    private String getEndOfArticleHtml() {
        if (item != null) {
            if (!Util.isEmpty(item.getContentService())) {
                return FlipboardManager.getInstance().getUser().getSubscriptionHtml(item.getContentService());
            }
            if (!Util.isEmpty(item.getEndOfArticleHTML())) {
                return item.getEndOfArticleHTML();
            }
        }
        return null;
    }

    /**
     * Returns null when the item has no content service.
     */
    private String getServiceSubscriptionStatus() {
        if (item != null && item.getContentService() != null) {
            return FlipboardManager.getInstance().getUser().getSubscriptionState(item.getContentService());
        }
        return null;
    }

    /**
     * Serialized to JSON as portrait and landscape objects, each with a width and height in dp.
     */
    public static class PageSizes extends JsonBean {
        public final Size portrait;
        public final Size landscape;

        PageSizes(Size portrait, Size landscape) {
            this.portrait = portrait;
            this.landscape = landscape;
        }

        ;
    }

    public static class Size extends JsonBean {

        public final float width;
        public final float height;

        Size(float width, float height) {
            this.width = width;
            this.height = height;
        }

        ;
    }

    /**
     * Sent whole as JSON to the page script. Boxed fields stay null until loadFlipmagPage sets
     * them, and the primitive bar height defaults to 0.
     */
    public static class WindowData extends JsonBean {
        Integer flipboardOrientation;
        PageSizes flipboardPageSizes;
        Boolean flipboardMagazine;
        Boolean flipboardCloseAction;
        Boolean flipboardSignalTapToClose;
        Boolean flipboardNeedsPageReady;
        Boolean flipboardBridgeEnabled;
        Boolean flipboardShowImageEnabled;
        Boolean flipboardNativeFlip;
        Boolean flipboardUsageEnabled;
        Boolean flipboardUseClickEventsInsteadOfTaps;
        Boolean flipboardAndroidAllowMultipleImageParams;
        Boolean flipboardNativeAdManagerEnabled;
        MeteringHelper.MeteringFooter flipboardMagazineData;
        Boolean articleViewIsVisible;
        String flipboardFtEid;
        String flipboardServiceSubscriptionStatus;
        String flipboardEndOfArticleHTML;
        float flipboardSocialBarHeight;
    }

    @Override
    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        View adView = adViews.get(currentPage);
        for (int i = 0, n = adViews.size(); i < n; i++) {
            View adAtIndex = adViews.valueAt(i);
            if (adAtIndex instanceof FlipmagDetailView.CurrentPageListener) {
                ((FlipmagDetailView.CurrentPageListener) adAtIndex).setIsCurrentPage(adAtIndex == adView);
            }


        }
        int adViewsCount = countAdPagesBefore(currentPage);
        int flipmagPage = currentPage - adViewsCount;
        if (adView != null) {
            setDisplayedChild(adViewsCount + 1);
        } else {
            setDisplayedChild(0);
            // The script receives the magazine index, with ad pages excluded.
            bridge.didFlipToPageAtIndex(flipmagPage);

            if (FlipboardManager.getInstance().isTablet()) {
                // Keeps the live web view on the right column; page 2 at 1024 px wide scrolls to
                // x=2048.
                webView.scrollTo((int) (webViewWidth * flipmagPage), 0);
            }
            if (FlipboardManager.getInstance().isTablet()) {
                SocialBarTablet tsl = (SocialBarTablet) socialBar;
                // A "hidden" style hides both the bar and the close corner. Otherwise page 0 shows
                // the bar without toolbar mode and later pages show it with toolbar mode.
                if (socialBarStyles.containsKey(flipmagPage) && socialBarStyles.get(flipmagPage).equals("hidden")) {
                    tsl.setVisibility(View.GONE);
                    closeCorner.setVisibility(View.GONE);
                } else {
                    // Unhide the social bar and set toolbar mode
                    tsl.setVisibility(View.VISIBLE);
                    closeCorner.setVisibility(View.VISIBLE);
                    if (flipmagPage == 0) {
                        tsl.setToolbarMode(false);
                    } else {
                        tsl.setToolbarMode(true);
                    }
                }
            }
        }
    }

    public boolean isVisibleInPager() {
        // A view that is not inside a LazyPageView always counts as visible.
        if (getParent() instanceof LazyPageView) {
            return ((LazyPageView) getParent()).isVisible();
        } else {
            return true;
        }
    }

    public void incrementBridgePageCount() {
        // Requires the bridge, so this only works for items that got a web view.
        bridge.incrementPageCount();
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * The JavaScript interface exposed to the page. Its methods are called from script on a
     * WebView background thread, and getFlipmagVariables returns windowData as JSON at the time of
     * the call.
     */
    static class FLBridge {
        private WindowData windowData;

        FLBridge(WindowData windowData) {
            this.windowData = windowData;
        }

        ;

        @JavascriptInterface
        public void log(String msg) {
            logger.debug("androidjs.log %s", msg);
        }

        @JavascriptInterface
        public String getFlipmagVariables() {
            return Json.toJson(windowData);
        }
    }

    /**
     * Calls into the page script; indexes are magazine pages without ads, and size results arrive
     * later through the callbacks.
     */
    public interface FlipmagBridgeApi {
        void didFlipToPageAtIndex(int index);

        void incrementPageCount();

        void getScrollWidth(ResultCallback<Integer> resultCallback);

        void getScrollWidthLegacy(ResultCallback<Integer> resultCallback);

        void getScrollHeight(ResultCallback<Integer> resultCallback);

        void getScrollHeightLegacy(ResultCallback<Integer> resultCallback);
    }

    /**
     * Interprets the page's navigations and bridge URLs, and serves font files from app assets.
     */
    class FlipmagWebViewClient extends ArticleWebViewClient {
        public FlipmagWebViewClient(Context context) {
            super(context, item);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            logger.debug("onPageFinished %s", url);
            updateContentSizes();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            logger.debug("Error code: %d - %s", errorCode, description);
            super.onReceivedError(view, errorCode, description, failingUrl);
            log.debug("Error code: %d - %s", errorCode, description);
            // Hide spinner in case there was an error loading the page.
            hideLoadingIndicator();
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String urlString) {
            log.debug("load url %s - %s", urlString, interactionEnabled);
            if (urlString != null && urlString.contains("flipCart=1")) {
                UsageEvent.create(UsageEvent.EventAction.add_to_cart, UsageEvent.EventCategory.general)
                        .set(UsageEvent.CommonEventData.item_partner_id, item.getPartnerID())
                        .set(UsageEvent.CommonEventData.url, item.getSourceURL())
                        .set(UsageEvent.CommonEventData.item_id, item.getId())
                        .submit();
            }
            if (super.shouldOverrideUrlLoading(view, urlString)) {
                return true;
            }
            if (interactionEnabled) {
                return true;
            }
            ShareHelper.openArticleDetail(getContext(), urlString, item.getSectionID());
            return true;
        }

        @Override
        protected boolean handleFlipboardUrl(String urlString, Uri uri, WebView view) throws UnsupportedEncodingException {
            logger.debug("processflipboardBridge %s", urlString);
            if (super.handleFlipboardUrl(urlString, uri, view)) {
                return true;
            }

            return true;
        }

        @Override
        protected boolean handleFlipmagUrl(String urlString, Uri uri, WebView view) throws UnsupportedEncodingException {
            if (super.handleFlipmagUrl(urlString, uri, view)) {
                return true;
            }
            log.debug("processFlipmagBridge - %s", urlString);
            // The indicator is hidden and sizes are queried before the observable fires, then the
            // subject completes, so any later emission is ignored.
            if (urlString.equals("pagination-did-finish")) {
                hideLoadingIndicator();
                updateContentSizes();
                pageLoadSubject.onNext(true);
                pageLoadSubject.onCompleted();
            } else if (urlString.equals("pageready")) {
                System.out.println("Page ready");
                FlipmagLoadTracker.stopTrace(item);
            } else if (urlString.startsWith("//log?msg=")) {
                String logMsg = urlString.substring(10);
            } else if (urlString.startsWith("//play-video")) {
                // The video URL comes from the url query parameter.
                String videoUrl = uri.getQueryParameter("url");
                VideoLauncher.launchVideo((FlipboardActivity) getContext(), item.getSectionID(), item.getIdString(), videoUrl, "detail");
            } else if (urlString.startsWith("//showHTML")) {
                log.debug("FLBridge showHtml %s", urlString);
                Intent intent = NavigationHelper.createDetailIntent(getContext(), null, item.getSectionID(), true, "detail");
                intent.putExtra("flipmag_show_html", urlString.replace("//showHTML?url=", ""));
                getContext().startActivity(intent);
            } else if (urlString.startsWith("//showImage")) {
                try {
                    String imageUrl = uri.getQueryParameter("url");
                    log.debug("FLBridge showImage %s, imageUrl %s", urlString, imageUrl);
                    String clientRectString = uri.getQueryParameter("clientRect");
                    if (clientRectString == null) {
                        openDetailImage(imageUrl);
                    } else {
                        try {
                            JSONObject jsonRect = new JSONObject(clientRectString);
                            float scaleFactor = getContext().getResources().getDisplayMetrics().density;
                            int left = (int) (jsonRect.getInt("left") * scaleFactor);
                            int top = (int) (jsonRect.getInt("top") * scaleFactor);
                            int width = (int) (jsonRect.getInt("width") * scaleFactor);
                            int height = (int) (jsonRect.getInt("height") * scaleFactor);
                            Rect rect = new Rect(left, top, left + width, top + height);
                            Intent intent = ImagePopupActivity.createIntent(getContext(), imageUrl, item.getSourceURL(), rect, ContextCompat.getColor(context, Resources2.ColorRes.background_light));
                            getContext().startActivity(intent);
                            ((Activity) context).overridePendingTransition(0, 0);
                        } catch (JSONException e) {
                            log.errorThrowable(e);
                            openDetailImage(imageUrl);
                        }
                    }
                } catch (IllegalArgumentException e) {
                    Log.MAIN.errorThrowable(e);
                }
            } else if (urlString.startsWith("//update-pagecount?pageCount=")) {
                try {
                    int pageCount = Integer.parseInt(urlString.substring(29));
                    log.debug("update pagecount for %d", pageCount);
                    updateContentSizes();
                } catch (NumberFormatException e) {
                    log.errorThrowable(e);
                }
            } else if (urlString.startsWith("//update-pageindex?pageIndex=")) {
                try {
                    int pageIndex = Integer.parseInt(urlString.substring(29));
                    log.debug("update page index for %d", pageIndex);
                } catch (NumberFormatException e) {
                    log.errorThrowable(e);
                }
            } else if (urlString.startsWith("//update-snapshot?pageIndex=")) {
                try {
                    int pageIndex = Integer.parseInt(urlString.substring(28));
                    log.debug("update snapshot for %d", pageIndex);
                } catch (NumberFormatException e) {
                    log.errorThrowable(e);
                }
            } else if (urlString.startsWith("//update-stats?stats=")) {
                // Stats updates are ignored
            } else if (urlString.startsWith("//set-socialbar-styles?barstyles=")) {
                try {
                    String jsonString = URLDecoder.decode(urlString.substring(33), "UTF-8");
                    JSONObject jsonObject = new JSONObject(jsonString);
                    for (Iterator<String> iter = jsonObject.keys(); iter.hasNext(); ) {
                        String key = iter.next();
                        socialBarStyles.put(Integer.parseInt(key), jsonObject.get(key).toString());
                    }
                } catch (Exception e) {
                    Log.MAIN.errorThrowable(e);
                }
            } else if (urlString.startsWith("//request-jsonp?url=")) {
                try {
                    String jsonpUrl = URLDecoder.decode(urlString.substring(20), "UTF-8");
                    log.debug("request jsonp with %s", jsonpUrl);
                } catch (IllegalArgumentException e) {
                    Log.MAIN.errorThrowable(e);
                }
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (url.contains("/assets/fonts/")) {
                try {
                    int startIndex = url.lastIndexOf("/");
                    String fontName = url.substring(startIndex + 1);

                    if (isFontInAssets(fontName)) {
                        return new WebResourceResponse("text/css", "UTF-8", getContext().getAssets().open("fonts/" + fontName));
                    } else {
                        //It may be a ttf/otf font mismatch so we try the other one
                        boolean endsWithOtf = fontName.endsWith(".otf");
                        String toReplace = endsWithOtf ? ".otf" : ".ttf";
                        String replaceWith = endsWithOtf ? ".ttf" : ".otf";

                        String fontPath = fontName.replace(toReplace, replaceWith);
                        if (isFontInAssets(fontPath)) {
                            return new WebResourceResponse("text/css", "UTF-8", getContext().getAssets().open("fonts/" + fontPath));
                        }
                    }
                } catch (IOException e) {
                    Log.MAIN.errorThrowable(e);
                }
            }
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Lists the fonts asset folder on every call and compares exact file names.
         */
        private boolean isFontInAssets(String fontName) throws IOException {
            return Arrays.asList(getResources().getAssets().list("fonts")).contains(fontName);
        }
    }

}
