/*
 * A WebView set up for app content. init installs a chrome client, turns on DOM storage and, if
 * the config allows it, JavaScript, tags the user agent, copies each account's cookies into
 * CookieManager, scales text from preferences, and sends downloads to an ACTION_VIEW intent.
 * loadUrl passes URLs with a scheme outside the allowed list to another app when one resolves
 * them, reposts itself to the UI thread when needed, and adds app, language and referer headers.
 * Touch tracking reports finger travel and scroll change to a move listener, and over-scrolls are
 * forwarded to scrollListener.
 */
package flipboard.gui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.util.ArrayMap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;

import flipboard.activities.FlipboardActivity;
import flipboard.model.Cookie;
import flipboard.model.ValidClickableItem;
import flipboard.referrer.ReferrerHelper;
import flipboard.resources.Resources2;
import flipboard.service.Account;
import flipboard.service.ConfigAccessor;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.Format;
import flipboard.toolbox.Util;
import flipboard.util.Log;
import flipboard.util.ShareHelper;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FLWebView extends WebView {
    private OnTouchMoveListener touchMoveListener;
    private float touchDownY;
    private float scrollYAtDown;
    public OnOverScrollListener scrollListener;

    public ValidClickableItem referrerItem;

    private static final Log log = Log.getLog("FLWebView");
    private final FlipboardManager flipboardManager = FlipboardManager.getInstance();

    /**
     * Schemes that loadUrl keeps inside the web view; any other scheme is first offered to an
     * external app.
     */
    public static final List<String> ALLOWED_SCHEMES = Util.listOf(new String[]{
            "javascript",
            "flipboard",
            "flipmag",
            "http",
            "https",
            "about",
            "mailto"});

    public static final List<String> ALLOWED_EXTERNAL_SCHEMES = Util.listOf(new String[]{
            "market",
            "android-app"});

    /**
     * Whether an error toast is shown when loading fails.
     */
    private boolean showErrorOnFailure;

    /**
     * Inflated views leave showErrorOnFailure at its default of false, so load failures are logged
     * without a toast.
     */
    public FLWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /* Allows disabling the error toast */
    private FLWebView(Context context, boolean showError) {
        super(context);
        this.showErrorOnFailure = showError;
        init();
    }

    /**
     * Views created in code show the error toast on failure.
     */
    public FLWebView(Context context) {
        this(context, true);
    }

    private void init() {
        setWebChromeClient(new SafeWebChromeClient());

        final WebSettings settings = getSettings();
        if (ConfigAccessor.getConfig().getEnableWebViewJavascript()) {
            settings.setJavaScriptEnabled(true);
        }
        settings.setDomStorageEnabled(true);

        settings.setUserAgentString(ShareHelper.getUserAgent(settings.getUserAgentString()));
        settings.setNeedInitialFocus(false);
        log.debug("init webview with user-agent: %s", settings.getUserAgentString());
        try {
            // Any failure during cookie setup finishes the hosting activity and returns before the
            // text scale and download listener are set. getContext must be a FlipboardActivity for
            // the casts.
            CookieSyncManager.createInstance(getContext());
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeExpiredCookie();
            if (Build.VERSION.SDK_INT >= 21) {
                cookieManager.setAcceptThirdPartyCookies(this, true);
            }
            Collection<Account> accounts = flipboardManager.getUser().accounts.values();
            for (Account acct : accounts) {
                List<Cookie> cookies = acct.getCookies();
                if (cookies != null) {
                    for (Cookie cookie : cookies) {
                        // Cookies without a domain are skipped, because the domain is both the URL
                        // key and part of the cookie string, for example sid=abc;
                        // domain=.example.com.
                        if (cookie.getDomain() != null) {
                            String value = Format.format("%s=%s; domain=%s", cookie.getName(), cookie.getValue(),
                                    cookie.getDomain());
                            cookieManager.setCookie(cookie.getDomain(), value);
                        }
                    }
                    // Syncs once for each account that has a cookie list.
                    CookieSyncManager.getInstance().sync();
                }
            }
        } catch (Exception ex) {
            Log.MAIN.errorThrowable(ex);
            if (showErrorOnFailure) {
                ProgressToast.showWarning((FlipboardActivity) getContext(), getContext().getResources().getString(Resources2.StringRes.please_try_again_later));
            }
            ((FlipboardActivity) getContext()).finish();
            return;
        }

        setTextScale(settings);
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                getContext().startActivity(intent);
            }
        });
    }

    /**
     * Sets text scale based on global and RSS settings
     *
     * @param settings The WebSettings for this WebView
     */
    protected void setTextScale(WebSettings settings) {
        // The zoom percent is the font-size preference times the rss_text_scale integer, divided
        // by 100 in integer arithmetic. For example, a preference of 120 and a scale of 110 give
        // 132. A preference that is not a number throws NumberFormatException.
        settings.setTextZoom(Integer.parseInt(flipboardManager.getPreferences().getString("pref_font_size", "100")) * getResources().getInteger(Resources2.IntegerRes.rss_text_scale) / 100);
    }

    @Override
    public void loadUrl(final String url) {
        Uri uri = Uri.parse(url);
        // When the scheme is not in ALLOWED_SCHEMES, an external activity is started if one
        // resolves the intent. If none does, the URL falls through and the web view loads it.
        if (!ALLOWED_SCHEMES.contains(uri.getScheme())) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (DisplayUtil.canResolveIntent(getContext(), intent)) {
                getContext().startActivity(intent);
                return;
            }
        }

        // Off the UI thread the whole call is reposted, so the scheme check runs again on the UI
        // thread.
        if (!flipboardManager.isOnUiThread()) {
            flipboardManager.post(new Runnable() {
                @Override
                public void run() {
                    loadUrl(url);
                }
            });
            return;
        }

        Map<String, String> map = new ArrayMap<>();
        // The app version, device name and OS version, joined by hyphens.
        map.put("X-Flipboard-App", Format.format("%s-%s-%s", FlipboardManager.getInstance().getAppVersion(), FlipboardManager.getInstance().getDeviceName(), FlipboardManager.getInstance().getOsVersion()));
        map.put("Accept-Language", Locale.getDefault().toString());

        try {
            // Pass the referer for the clicked item, or else for the url
            String referer = (referrerItem != null) ? ReferrerHelper.getReferrer(referrerItem) : ReferrerHelper.buildReferrer(url);
            map.put("Referer", referer);

            super.loadUrl(url, map);
        } catch(NullPointerException ex) {
            // A NullPointerException from building the referer or from loading is logged and may
            // be toasted; focus is still requested afterwards.
            log.errorThrowable(ex);
            if (showErrorOnFailure) {
                ProgressToast.showWarning((FlipboardActivity) getContext(), getContext().getResources().getString(Resources2.StringRes.please_try_again_later));
            }
        }

        requestFocus();
    }

    @Override
    public void loadDataWithBaseURL(final String baseUrl, final String data, final String mimeType, final String encoding, final String historyUrl) {
        loadDataInternal(baseUrl, data, mimeType, encoding, historyUrl, false);
    }

    /**
     * Off the UI thread it reposts through the public loadDataWithBaseURL, which comes back here
     * on the UI thread.
     */
    private void loadDataInternal(final String baseUrl, final String data, final String mimeType, final String encoding, final String historyUrl, final boolean working) {
        if (!flipboardManager.isOnUiThread()) {
            flipboardManager.post(new Runnable() {
                @Override
                public void run() {
                    loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
                }
            });
            return;
        }
        try {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        } catch(NullPointerException ex) {
            Log.MAIN.errorThrowable(ex);
            if (showErrorOnFailure) {
                ProgressToast.showWarning((FlipboardActivity) getContext(), getContext().getResources().getString(Resources2.StringRes.please_try_again_later));
            }
        }
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // INVISIBLE matches neither branch, so it neither pauses nor resumes the view.
        if (visibility == GONE) {
            onPause();
            log.debug("visibility GONE, pausing FLWebView");
        } else if (visibility == VISIBLE) {
            onResume();
            log.debug("visibility VISIBILE, resuming FLWebView");
        }
    }

    @Override
    public void stopLoading() {
        ShareHelper.assertUiThread("FLWebView:stopLoading");
        super.stopLoading();
    }

    public static interface OnTouchMoveListener {
        public abstract void onTouchMove(FLWebView webView, MotionEvent event, float yMoved, float dy);
    }

    public void setTouchListener(OnTouchMoveListener listener) {
        touchMoveListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only events with action index 0 update the tracking, and the switch compares the
        // unmasked action, so pointer-down and pointer-up actions fall to the default case.
        final int index = event.getActionIndex();
        if (index == 0) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownY = event.getRawY();
                    scrollYAtDown = getScrollY();
                    break;

                case MotionEvent.ACTION_UP:
                    touchDownY = 0;
                    scrollYAtDown = 0;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (touchMoveListener != null && touchDownY >= 0) {
                        // yMoved is the finger's travel in screen coordinates since DOWN, and dy
                        // is the scroll change since DOWN. For example, a DOWN at raw y 500 with
                        // scroll 0, then a move to 420 after scrolling to 80, gives -80 and 80.
                        touchMoveListener.onTouchMove(this, event, event.getRawY() - touchDownY, getScrollY() - scrollYAtDown);
                    }
                    break;

                default:
                    break;
            }
        }

        try {
            // A NullPointerException from the platform handler is logged and the event is reported
            // as consumed.
            return super.onTouchEvent(event);
        } catch (NullPointerException ex) {
            // catch the NPE so we don't crash
            Log.MAIN.errorThrowable(ex);
            return true;
        }
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

        if (scrollListener != null) {
            // Called after the platform has handled the over-scroll, with the same arguments.
            scrollListener.onOverScrolled2(scrollX, scrollY, clampedX, clampedY);
        }
    }

    public static interface OnOverScrollListener {
        public abstract void onOverScrolled2(int scrollX, int scrollY, boolean clampedX, boolean clampedY);
    }
}
