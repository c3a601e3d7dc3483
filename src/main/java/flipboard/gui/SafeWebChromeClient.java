/*
 * A WebChromeClient that sends new-window requests out of the embedded WebView and lets JavaScript
 * dialogs run only for pages on the app's own domain. A window request for a link opens that link
 * through an ACTION_VIEW intent. Otherwise a hidden WebView is handed back to catch the first URL
 * the new window loads, and that URL goes to the app's URL handler or the browser. Blocked alert,
 * confirm and prompt calls are cancelled and logged as usage events, with the query string removed
 * from the URL.
 */
package flipboard.gui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import flipboard.service.FlipboardUrlHandler;
import flipboard.toolbox.usage.UsageEvent;

/**
 * A web chrome client which opens new windows externally and blocks
 * alerts/confirms/prompts from hosts outside the app's own domain.
 */
public class SafeWebChromeClient extends WebChromeClient {

    @Override
    public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, android.os.Message resultMsg) {
        // A hit-test extra means the request came from a link whose URL is known, so it can be
        // opened directly.
        WebView.HitTestResult result = view.getHitTestResult();
        if (result != null) {
            String data = result.getExtra();
            if (data != null) {
                Context context = view.getContext();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                context.startActivity(browserIntent);
            } else {
                // With no URL known yet, a throwaway WebView is returned as the new window so that
                // its first navigation reveals where the window was going.
                WebView newWebView = new WebView(view.getContext());
                newWebView.setWebViewClient(new WebViewClient() {
                    // Only the first page start is acted on. Without this flag, the about:blank
                    // load below would be handled as a new URL.
                    private boolean redirected = false;

                    @Override
                    public void onPageStarted(WebView view, final String url, Bitmap favicon) {
                        if (!redirected) {
                            // The app's own handler gets the URL first; the external browser is
                            // used only when the handler returns false.
                            if (!FlipboardUrlHandler.handleUrl(view.getContext(), Uri.parse(url), "articleDetailView", null)) {
                                super.onPageStarted(view, url, favicon);
                                Context context = view.getContext();
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                context.startActivity(browserIntent);
                            }
                            // Stops the hidden view from loading the real page after the URL has
                            // been passed on.
                            view.loadUrl("about:blank");
                            redirected = true;
                        }
                    }
                });
                // Hands the throwaway view back to the requesting WebView through the message;
                // sendToTarget completes the window creation.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
            }
            return true;
        }
        // Returning false with no hit-test result means no window is created.
        return false;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Custom views, such as fullscreen video, are reported hidden as soon as they are shown.
        super.onShowCustomView(view, callback);
        // Hide the custom view right away.
        callback.onCustomViewHidden();
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Dialogs from internal pages use the default handling. Dialogs from any other page,
        // including those with a null or hostless URL, are cancelled, and true is returned so
        // WebView shows nothing.
        if (isInternalUrl(url)) {
            return super.onJsAlert(view, url, message, result);
        } else {
            logBlockedUrl(url, "alert");
            result.cancel();
            return true;
        }
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        if (isInternalUrl(url)) {
            return super.onJsConfirm(view, url, message, result);
        } else {
            logBlockedUrl(url, "confirm");
            result.cancel();
            return true;
        }
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        if (isInternalUrl(url)) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        } else {
            logBlockedUrl(url, "prompt");
            result.cancel();
            return true;
        }
    }

    private static void logBlockedUrl(String url, String messageType) {
        if (url != null) {
            url = url.split("\\?")[0];
        }
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.block, UsageEvent.EventCategory.alert);
        event.set(UsageEvent.CommonEventData.url, url);
        event.set(UsageEvent.CommonEventData.display_style, messageType);
        event.submit();
    }

    private static boolean isInternalUrl(String url) {
        if (url != null) {
            String host = Uri.parse(url).getHost();
            // Matches the domain itself or a subdomain. The leading dot means
            // "othernewsapp.example" does not match.
            if (host != null && (host.equals("newsapp.example") || host.endsWith(".newsapp.example"))) {
                return true;
            }
        }
        return false;
    }
}
