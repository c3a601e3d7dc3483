/*
 * Shows a web page inside a frame, with a phone toolbar, a progress bar and a tablet loading
 * indicator, and uses a tablet or phone layout. One constructor serves any URL for a page
 * listener; the other takes a feed item, sets up the bottom bar and loads the item's AMP or source
 * URL, but skips web view setup entirely for status items or a null URL. initWebView configures
 * the web view, animates progress through a chrome client, and installs an ArticleWebViewClient
 * whose callbacks toggle the loading view and record currentUrl and historyOffset. goBack steps
 * back through the web history and notifies the listener when it leaves the first page after the
 * startup history.
 */
package flipboard.gui.item;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import flipboard.activities.DetailActivity;
import flipboard.gui.FLWebView;
import flipboard.gui.SafeWebChromeClient;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.FeedItem;
import flipboard.model.ValidClickableItem;
import flipboard.model.ValidItem;
import flipboard.model.ValidItemConverterKt;
import flipboard.resources.Resources2;
import flipboard.service.FlipboardManager;
import flipboard.util.ArticleWebViewClient;
import flipboard.util.Log;
import flipboard.util.ShareHelper;

public class WebDetailView extends FrameLayout {
    private static final Log log = Log.getLog("webdetailview");
    final FlipboardManager flipboardManager = FlipboardManager.getInstance();
    /**
     * This is read once when the class loads, so layout and toolbar choices cannot change for the
     * life of the process.
     */
    private static final boolean isTablet = FlipboardManager.getInstance().isTablet();

    ProgressBar progressBar;
    private FLWebView webView;
    private View loadingIndicator;
    /**
     * Uptime of the last accepted back press, used to throttle goBack.
     */
    private long lastBackTime;
    private String currentUrl;
    private FLToolbar toolbar;
    /**
     * This is the history size at which going back leaves the first real page; it starts at 1 and
     * is replaced by onHistorySize.
     */
    private int historyOffset = 1;
    private ArticleWebViewClient.PageListener navigationListener;
    private final FeedItem feedItem;

    public String getCurrentUrl() {
        return currentUrl;
    }

    public WebDetailView(Activity activity, ArticleWebViewClient.PageListener listener) {
        super(activity);

        // With no feed item, the web client gets null and no referrer item is set.
        feedItem = null;
        this.navigationListener = listener;
        inflate(getContext(), getLayoutId(), this);
        initToolbar();
        initWebView();

    }

    public WebDetailView(DetailActivity detailActivity, FeedItem feedItem, ArticleWebViewClient.PageListener listener) {
        super(detailActivity);

        this.feedItem = feedItem;
        navigationListener = listener;
        inflate(getContext(), getLayoutId(), this);
        initToolbar();
        DetailActivity.setupBottomBar(this, feedItem, detailActivity);

        // The AMP URL is preferred when the item is AMP.
        String iframeUrl = feedItem.isAMP() ? feedItem.getSourceAMPURL() : feedItem.getSourceURL();
        if (!feedItem.isStatus() && iframeUrl != null) {
            initWebView();
            loadUrl(iframeUrl);
        }
    }

    private int getLayoutId() {
        return isTablet ? Resources2.Layout2.detail_item_web_tablet : Resources2.Layout2.detail_item_web;
    }

    private void initToolbar() {
        // The toolbar is only looked up on phones and stays null on tablets.
        if (!isTablet) {
            toolbar = findViewById(Resources2.Id.toolbar);
            toolbar.setBackgroundColor(ContextCompat.getColor(getContext(), Resources2.ColorRes.white));
        }
    }

    @SuppressLint("NewApi")
    private void initWebView() {
        // Both constructors pass an Activity, which this cast relies on.
        final Activity activity = (Activity) getContext();

        webView = findViewById(Resources2.Id.web_preview);
        WebSettings settings = webView.getSettings();

        // Pinch zoom is enabled without on-screen zoom buttons.
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(false);

        // A wide viewport with overview mode lays the page out at its own width and zooms out to
        // fit it.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        settings.setPluginState(WebSettings.PluginState.ON);

        settings.setSupportMultipleWindows(true);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        loadingIndicator = findViewById(Resources2.Id.loading_indicator_with_text);
        progressBar = findViewById(Resources2.Id.web_loading_progress);
        // The chrome client is only installed when the layout has a progress bar; without one,
        // progress is not shown.
        if (progressBar != null) {
            webView.setWebChromeClient(new SafeWebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // For example, 40 animates the bar to 40, while 100 animates it back to 0, so
                    // a finished page leaves the bar empty.
                    int progress = newProgress == 100 ? 0 : newProgress; // reset the bar once the page has finished loading
                    ObjectAnimator progressAnimation = ObjectAnimator.ofInt(progressBar, "progress", progress);
                    progressAnimation.setDuration(200);
                    progressAnimation.setInterpolator(new LinearInterpolator());
                    progressAnimation.start();
                }
            });
        }

        ArticleWebViewClient webViewClient = new ArticleWebViewClient(activity, feedItem) {
            @Override
            public void onLoadResource(WebView view, String url) {
                log.debug("load resource %s", url);
                super.onLoadResource(view, url);
            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                log.debug("page started %s", url);
                super.onPageStarted(view, url, favicon);
                showLoadingIndicator();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                log.debug("page finished %s", url);
                // currentUrl is updated to the URL reported when loading finishes, which can
                // differ from the one requested.
                currentUrl = url;
                super.onPageFinished(view, url);
                hideLoadingIndicator();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                log.debug("page error %s - %s - %s", errorCode, description, failingUrl);
                super.onReceivedError(view, errorCode, description, failingUrl);
                hideLoadingIndicator();
            }

            @Override
            public void onOpenedExternal() {
                // Opening a link outside the app closes the hosting activity.
                activity.finish();
            }

            @Override
            public void onHistorySize(int historySize) {
                // store the history offset so we ignore the entries before this one
                historyOffset = historySize;
            }
        };
        if (navigationListener != null) {
            webViewClient.setListener(navigationListener);
        }
        webView.setWebViewClient(webViewClient);
        if (feedItem != null) {
            ValidItem<FeedItem> item = ValidItemConverterKt.toValidItem(feedItem);
            // A referrer is set only when the item converts to a clickable item.
            if (item instanceof ValidClickableItem) {
                webView.referrerItem = (ValidClickableItem) item;
            }
        }

    }

    public void loadUrlWithOverview(String url, boolean overview) {

        // Passing false turns off the wide viewport and overview mode, so the page is not zoomed
        // out to fit.
        webView.getSettings().setUseWideViewPort(overview);
        webView.getSettings().setLoadWithOverviewMode(overview);

        loadUrl(url);
    }

    private void loadUrl(String url) {
        log.debug("load url in webdetailView %s", url);
        // currentUrl holds the requested URL until onPageFinished replaces it.
        currentUrl = url;
        webView.loadUrl(url);
    }

    public void loadHtml(String html) {
        // The HTML is loaded as text/html with a UTF-8 encoding.
        webView.loadData(html, "text/html", "utf-8");
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // webView is null when the feed-item constructor skipped initWebView.
        if (webView != null) {
            webView.stopLoading();
        }
    }

    public boolean goBack() {
        // Presses within 400 ms of the last accepted press are ignored, and do not reset the
        // timer: after an accepted press at 1000 ms, a press at 1300 ms is rejected and one at
        // 1450 ms is accepted.
        long uptimeMillis = SystemClock.uptimeMillis();
        // ignore back while a touch is active or when pressed again too quickly
        if (flipboardManager.isTouchActive() || uptimeMillis - lastBackTime < 400) {
            return false;
        }
        lastBackTime = uptimeMillis;

        if (webView != null && webView.canGoBack()) {
            // check if we are on the last page -- we only check if the current size is offset +1, since we skip all pages loaded during initialization
            WebBackForwardList history = webView.copyBackForwardList();
            // For example, with historyOffset 2 and a history size of 3, the listener is told of
            // the dismissal and the web view still goes back.
            if (history.getSize() == historyOffset + 1 && navigationListener != null) {
                // notify the listener about the end of the history
                navigationListener.onDismissed();
            }
            webView.goBack();
            return true;
        } else {
            // Returning false lets the caller handle the back press itself.
            return false;
        }
    }

    public FLWebView getWebView() {
        return webView;
    }

    void showLoadingIndicator() {
        // This method must run on the UI thread.
        ShareHelper.assertUiThread("WebDetailView:showLoadingIndicator");

        // Tablets use the full loading indicator and phones use the progress bar.
        View view = FlipboardManager.getInstance().isTablet() ? loadingIndicator : progressBar;
        // The fade-in only starts when the view is hidden, so repeated page-start callbacks do not
        // restart it.
        if (view != null && view.getVisibility() != VISIBLE) {
            view.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
            view.setVisibility(VISIBLE);

        }
    }

    void hideLoadingIndicator() {
        // The work goes through runOnUiThread, so web client callbacks can call this method.
        flipboardManager.runOnUiThread(new Runnable() {
            public void run() {
                if (progressBar != null) {
                    // On phones the progress bar is only reset to 0; its visibility is left as it
                    // is.
                    progressBar.setProgress(0);
                }

                if (FlipboardManager.getInstance().isTablet() &&
                        loadingIndicator != null && loadingIndicator.getVisibility() == VISIBLE) {
                    Animation fadeOut = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
                    loadingIndicator.startAnimation(fadeOut);
                    int duration = (int) fadeOut.getDuration();
                    // The indicator becomes GONE only after the fade-out has had its full
                    // duration.
                    flipboardManager.postDelayed(duration, new Runnable() {
                        public void run() {
                            loadingIndicator.setVisibility(GONE);
                        }
                    });
                }
            }
        });
    }
}
