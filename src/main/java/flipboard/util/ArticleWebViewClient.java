/*
 * Routes navigation inside an article WebView and can answer resource requests from locally cached
 * bytes. shouldOverrideUrlLoading decides what happens to each link: it may block it, hand it to
 * another app, dispatch it to the flipmag: or flipboard: handlers, pass it to the in-app URL
 * handler or the video launcher, or let the WebView load it. The firstPage flag, true until the
 * first onPageFinished, ties these together. External launches and history size are reported
 * through overridable hooks only for the first page, and later pages that leave the feed item's
 * own URLs notify the PageListener. shouldInterceptRequest serves preloaded images and pages from
 * ImageLoader or NetworkCache and counts what it served in FeedItemPreloader's counters.
 */
package flipboard.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLWebView;
import flipboard.gui.ProgressToast;
import flipboard.model.FeedItem;
import flipboard.resources.Resources2;
import flipboard.service.ConfigAccessor;
import flipboard.service.FeedItemPreloader;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.toolbox.DisplayUtil;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.MediaType;

public class ArticleWebViewClient extends WebViewClient {
    public static final Log log = Log.getLog("FLWebViewClient");

    /**
     * find() is used, so a match anywhere in the URL counts: a YouTube watch URL, or a vimeo.com/
     * URL with a digit somewhere after the slash.
     */
    private static final Pattern videoUrlPattern = Pattern.compile("(.*youtube.com/watch\\?v=.*)|(.*vimeo.com/.*\\d+)");
    /**
     * Matched against the whole last path segment; the unescaped dot lets any character precede
     * js, e.g. flipmag-main.js matches.
     */
    private static final Pattern flipmagScriptPattern = Pattern.compile("flipmag-.*.js");

    /**
     * May be null; every use below checks it first.
     */
    private final FeedItem feedItem;
    /**
     * This flag and the next are read from config once at construction, so later config changes
     * don't affect an existing client.
     */
    private final boolean allowPreloadedContent;
    private final boolean allowImageSharing;

    public interface PageListener {
        void onUrlChanged();

        void onDismissed();
    }

    public void setListener(PageListener listener) {
        this.listener = listener;
    }

    /**
     * onPageFinished calls this without a null check for any page after the first, so it must be
     * set before a second page finishes loading.
     */
    private PageListener listener;

    /**
     * Warning toasts cast this to FlipboardActivity, so those paths need an activity context.
     */
    protected Context context;
    private boolean showErrorDialogs;
    /**
     * True until the first onPageFinished; decides whether external launches and history size get
     * reported.
     */
    private boolean firstPage = true;

    /**
     * Public construction always enables error dialogs.
     */
    public ArticleWebViewClient(Context context, FeedItem feedItem) {
        this(context, feedItem, true);
    }

    private ArticleWebViewClient(Context context, FeedItem feedItem, boolean showErrorDialogs) {
        this.context = context;
        this.showErrorDialogs = showErrorDialogs;
        this.feedItem = feedItem;
        this.allowPreloadedContent = ConfigAccessor.getConfig().getAllowUsingPreloadedArticleContent();
        this.allowImageSharing = ConfigAccessor.getConfig().getAllowSharingImageData();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true stops the WebView from loading the URL, so file: pages are refused
        // outright.
        if (url.startsWith("file://")) {
            return true;
        }

        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // Schemes outside the allowed set are never loaded in the WebView; this branch always
        // returns true, and resolved records whether onOpenedExternal should run.
        if (!FLWebView.ALLOWED_SCHEMES.contains(scheme)) {
            boolean resolved = false;
            if ("intent".equals(scheme)) {
                try {
                    // Adding BROWSABLE and clearing component and selector removes any explicit
                    // target, so only activities that accept browsable intents can receive it.
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    if (DisplayUtil.canResolveIntent(context, intent)) {
                        context.startActivity(intent);
                        resolved = true;
                    } else {
                        // With no app to take it, a browser_fallback_url is loaded in this view
                        // only if it is http or https. resolved stays false there, so it counts as
                        // ordinary navigation. Any other fallback is dropped but still counted as
                        // resolved.
                        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                        String fallbackScheme = fallbackUrl != null ? Uri.parse(fallbackUrl).getScheme() : null;
                        if ("http".equalsIgnoreCase(fallbackScheme) || "https".equalsIgnoreCase(fallbackScheme)) {
                            view.loadUrl(fallbackUrl);
                        } else {
                            resolved = true;
                        }
                    }
                } catch (URISyntaxException e) {
                    Log.MAIN.errorThrowable(e);
                    ProgressToast.showWarning((FlipboardActivity) context, context.getString(Resources2.StringRes.activity_to_resolve_intent_not_found));
                    resolved = true;
                }
            } else if (FLWebView.ALLOWED_EXTERNAL_SCHEMES.contains(scheme)) {
                DisplayUtil.openUri(context, uri);
                resolved = true;
            }

            if (resolved && firstPage) {
                onOpenedExternal();
            }
            return true;
        }

        // Before dispatching, the page's bridge is marked ready via script. The handler's boolean
        // result is ignored, so flipmag: links are always consumed.
        if (url.startsWith("flipmag:")) {
            DisplayUtil.evaluateScript(view, "FLBridge.setReady(true);");
            try {
                String command = url.substring("flipmag:".length());
                handleFlipmagUrl(command, uri, view);
            } catch (UnsupportedEncodingException e) {
                Log.MAIN.errorThrowable(e);
            }
            return true;
        }
        // Same as flipmag: above; flipboard: links never reach the WebView.
        if (url.startsWith("flipboard:")) {
            DisplayUtil.evaluateScript(view, "FLBridge.setReady(true);");
            try {
                String command = url.substring("flipboard:".length());
                handleFlipboardUrl(command, uri, view);
            } catch (UnsupportedEncodingException e) {
                Log.MAIN.errorThrowable(e);
            }
            return true;
        }
        // mailto: goes to a mail app with ACTION_SENDTO. Without one, a warning appears only when
        // error dialogs are on, and the WebView never loads it.
        if (url.startsWith("mailto:")) {
            Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
            mailIntent.setType("text/html");
            mailIntent.setData(Uri.parse(url));
            if (DisplayUtil.canResolveIntent(context, mailIntent)) {
                context.startActivity(mailIntent);
            } else if (showErrorDialogs) {
                ProgressToast.showWarning((FlipboardActivity) context, context.getString(Resources2.StringRes.activity_to_resolve_email_intent_not_found));
            }
            return true;
        }
        // Links the app can handle itself open as app screens with "detail" as the navigation
        // source.
        if (FlipboardUrlHandler.handleUrl(context, uri, "detail", null)) {
            return true;
        }
        if (videoUrlPattern.matcher(url).find()) {
            // Section and item ids are passed as null when there is no feed item.
            String sectionId = feedItem != null ? feedItem.getSectionID() : null;
            String itemId = feedItem != null ? feedItem.getIdString() : null;
            VideoLauncher.launchVideo((FlipboardActivity) context, sectionId, itemId, url, "detail");
            return true;
        }

        // Looks for another app to open the URL, excluding configured blacklist entries; a null
        // result means the WebView loads it.
        Intent appIntent = DisplayUtil.findAppIntent(context, url,
                FlipboardManager.getInstance().getResources().getString(Resources2.StringRes.view_with_app),
                ConfigAccessor.getConfig().getWebViewAppIntentBlacklist());

        if (appIntent != null) {
            try {
                context.startActivity(appIntent);
                if (firstPage) {
                    onOpenedExternal();
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Hook for subclasses; called when a link from the first page leaves the WebView for another
     * app.
     */
    public void onOpenedExternal() {
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        // Every resource load and page start is reported to the network manager's web request log.
        FlipboardManager.getInstance().getNetworkManager().logWebRequest(url);
    }

    @Override
    public void onPageStarted(WebView view, final String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        FlipboardManager.getInstance().getNetworkManager().logWebRequest(url);
    }

    @Override
    public void onPageFinished(final WebView view, String url) {
        String originalUrl = view.getOriginalUrl();

        // The first load only reports how many entries the history has. Later loads compare the
        // WebView's original URL with both the source and AMP URLs of the item, and notify the
        // listener only when it matches neither.
        if (firstPage) {
            WebBackForwardList history = view.copyBackForwardList();
            if (history != null) {
                onHistorySize(history.getSize());
            }
        } else if (originalUrl != null && feedItem != null && !originalUrl.equals(feedItem.getSourceURL()) && !originalUrl.equals(feedItem.getSourceAMPURL())) {
            listener.onUrlChanged();
        }

        // Cleared after every finish, so only the very first completed load counts as the first
        // page.
        firstPage = false;
    }

    /**
     * Hook for subclasses, given the back/forward list size after the first page finishes.
     */
    public void onHistorySize(int size){
        // subclass implementation
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        log.debug("Error code: %d - %s - %s", errorCode, description, failingUrl);
        // Clients without error dialogs only log the error and leave the view as it is.
        if (!showErrorDialogs) {
            return;
        }
        // Blanks the view so the failed page isn't left on screen, then shows a toast chosen by
        // connectivity.
        view.loadUrl("about:blank");
        FlipboardManager flipboardManager = FlipboardManager.getInstance();
        if (!flipboardManager.getNetworkManager().isNetworkAvailable()) {
            ProgressToast.showWarning((FlipboardActivity) context, context.getResources().getString(Resources2.StringRes.network_not_available));
        } else {
            ProgressToast.showWarning((FlipboardActivity) context, context.getResources().getString(Resources2.StringRes.please_try_again_later));
        }
    }

    /**
     * Handle a flipboard: link in the webView. Return true if the link was handled by this method
     *
     * @param command the part of the url after the scheme
     * @param view    webView handling the url loading
     * @return true if the url has been handled here
     */
    protected boolean handleFlipboardUrl(String command, Uri uri, WebView view) throws UnsupportedEncodingException {
        // Sign-out is the one command handled here; everything else goes to FlipboardUrlHandler
        // with a from value that defaults to articleDetailView.
        if ("request-app-sign-out".equals(command)) {
            FlipboardManager.getInstance().logout((FlipboardActivity) context);
            return true;
        }
        String navFrom = getFromParam(uri);
        return FlipboardUrlHandler.handleUrl(context, uri, navFrom, null);
    }

    /**
     * Handle a link to flipmag in the webView. Return true if the link was handled by this method
     *
     * @param command the part of the url after the scheme
     * @param view    webView handling the url loading
     * @return true if the url has been handled here
     */
    protected boolean handleFlipmagUrl(String command, Uri uri, WebView view) throws UnsupportedEncodingException {
        // The base class handles no flipmag commands; subclasses override this.
        return false;
    }

    /**
     * A missing or empty from value falls back, e.g. ?from= gives articleDetailView and ?from=feed
     * gives feed.
     */
    private static String getFromParam(Uri uri) {
        String navFrom = null;
        if (uri != null) {
            navFrom = uri.getQueryParameter("from");
            if (TextUtils.isEmpty(navFrom)) {
                navFrom = null;
            }
        }
        return navFrom != null ? navFrom : "articleDetailView";
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse response = null;
        HttpUrl parsed = null;
        try {
            // An unparseable URL leaves parsed null, which disables preloaded content for this
            // request.
            parsed = HttpUrl.parse(url);
        } catch (Throwable t) {
            CrashReporter.reportException(t, null);
        }
        boolean offline = !FlipboardManager.getInstance().getNetworkManager().isNetworkAvailable();
        boolean allowUsingPreloadedImage = allowImageSharing && parsed != null && isImageUrl(parsed);
        // Cached content is tried when offline, when config allows it for every request, or for
        // image URLs when image sharing is allowed.
        boolean usePreloadedContent = offline || allowPreloadedContent || allowUsingPreloadedImage;

        if (usePreloadedContent) {
            try {
                // Offline, a flipmag script URL is swapped for the last one seen online before the
                // cache lookup.
                parsed = resolveFlipmagUrl(parsed);
                if (parsed != null) {
                    response = buildResponse(parsed);
                }
            } catch (Throwable t) {
                CrashReporter.reportException(t, null);
            }
        }

        // A null response falls back to the superclass, letting the WebView fetch over the
        // network.
        return response != null ? response : super.shouldInterceptRequest(view, url);
    }

    private static HttpUrl resolveFlipmagUrl(HttpUrl url) {
        if (url != null) {
            List<String> pathSegments = url.pathSegments();
            if (pathSegments != null && !pathSegments.isEmpty()) {
                String lastPathSegment = pathSegments.get(pathSegments.size() - 1);
                if (flipmagScriptPattern.matcher(lastPathSegment).matches()) {
                    FlipboardManager fm = FlipboardManager.getInstance();
                    if (fm.getNetworkManager().isNetworkAvailable()) {
                        // Online, each flipmag script URL overwrites the stored latest one.
                        // Offline, the stored one is returned, defaulting to the requested URL.
                        fm.getPreferences().edit().putString("latest_flipmag_url", url.toString()).apply();
                    } else {
                        // If the stored string doesn't parse, null comes back and no cached
                        // response is built.
                        String url2 = fm.getPreferences().getString("latest_flipmag_url", url.toString());
                        return HttpUrl.parse(url2);
                    }
                }
            }
        }
        return url;
    }

    private WebResourceResponse buildResponse(HttpUrl url) {
        WebResourceResponse response = null;
        Pair<byte[], MediaType> boytesAndType = null;
        // The source is chosen by URL extension, while the usage counter below is chosen by the
        // returned content type.
        if (isImageUrl(url)) {
            boytesAndType = ImageLoader.from(context).load(url.toString()).fetchPair();
        } else {
            boytesAndType = NetworkCache.fetchBytesAndType(url.toString());
        }
        byte[] bytes = null;
        String contentType = null;
        String contentEncoding = null;

        if (boytesAndType != null) {
            bytes = boytesAndType.first;
            contentType = contentTypeOf(boytesAndType.second);
            contentEncoding = charsetOf(boytesAndType.second);
        }

        // A response is built only for non-empty bytes with a known type; otherwise null is
        // returned and the network is used.
        if (bytes != null && contentType != null) {
            long size = bytes.length;
            if (size > 0) {
                AtomicInteger useCount;
                AtomicLong useSize;

                // Each served response adds one to a count and its byte length to a size: image
                // types first, then flipmag items, otherwise articles. E.g. a 2048-byte cached
                // image adds 1 and 2048 to the share image counters.
                if (contentType.startsWith("image")) {
                    useCount = FeedItemPreloader.shareImageCount;
                    useSize = FeedItemPreloader.shareImageItems;
                } else if (feedItem != null && feedItem.isFlipmagItem()) {
                    useCount = FeedItemPreloader.magazineUsedCount;
                    useSize = FeedItemPreloader.magazineUsedItems;
                } else {
                    useCount = FeedItemPreloader.articleUsedCount;
                    useSize = FeedItemPreloader.articleUsedItems;
                }

                useCount.incrementAndGet();
                useSize.addAndGet(size);

                // The encoding may be null when the media type has no charset.
                response = new WebResourceResponse(contentType, contentEncoding, new ByteArrayInputStream(bytes));
            }
        }
        return response;
    }


    /**
     * Joins type and subtype and drops parameters, e.g. text/html; charset=utf-8 gives text/html.
     */
    private static String contentTypeOf(MediaType contentType) {
        String result = null;
        if (contentType != null) {
            String type = contentType.type();
            String subtype = contentType.subtype();
            if (type != null && subtype != null) {
                result = type + "/" + subtype;
            } else {
                result = type;
            }
        }
        return result;
    }

    /**
     * Returns the charset name, or null when none is declared.
     */
    private static String charsetOf(MediaType contentType) {
        String result = null;
        if (contentType != null) {
            Charset charset = contentType.charset();
            if (charset != null) {
                result = charset.name();
            }
        }
        return result;
    }

    /**
     * Only the encoded path's suffix is checked, with no dot and no case folding: /a/b.jpg
     * matches, /a/b.JPG and /a/b.webp don't, and the query string is ignored.
     */
    private static boolean isImageUrl(HttpUrl url) {
        String path = url.encodedPath();
        return path.endsWith("jpg")
                || path.endsWith("jpeg")
                || path.endsWith("png")
                || path.endsWith("gif");
    }
}
