// Stands in for the maker's web-view bridge library: the base of a bridge between the app and the
// page in a web view, which carries values to and from the page as JSON text.
package com.flipboard.bridge;

import android.webkit.WebView;

import com.google.gson.Gson;

public abstract class WebViewBridge {
    /** Without options, values go to and from JSON through Gson. */
    private static final WebViewBridgeOptions GSON_OPTIONS = new WebViewBridgeOptions() {
        private final Gson gson = new Gson();

        @Override
        public <T> String toJson(T src) {
            return gson.toJson(src);
        }

        @Override
        public <T> T fromJson(String json, Class<T> classOfT) {
            return gson.fromJson(json, classOfT);
        }
    };

    protected final WebView webView;
    private final WebViewBridgeOptions options;

    public WebViewBridge(WebView webView) {
        this(webView, GSON_OPTIONS);
    }

    public WebViewBridge(WebView webView, WebViewBridgeOptions options) {
        this.webView = webView;
        this.options = options != null ? options : GSON_OPTIONS;
    }

    /** The value as JSON text, ready to go into a script for the page. */
    protected <T> String toJson(T value) {
        return options.toJson(value);
    }

    /** A JSON text from the page, as a value of the given class. */
    protected <T> T fromJson(String json, Class<T> classOfT) {
        return options.fromJson(json, classOfT);
    }
}
