// Stand-in for the OMID copy inside Google Mobile Ads: what an ad session measures
// (AdSessionContext), here an HTML ad in a web view.
package com.google.android.gms.internal.ads;

import android.webkit.WebView;

public final class wh {
    private final wj partner;
    private final WebView webView;
    private final String customReferenceData;

    private wh(wj partner, WebView webView, String customReferenceData) {
        this.partner = partner;
        this.webView = webView;
        this.customReferenceData = customReferenceData;
    }

    /** AdSessionContext.createHtmlAdSessionContext(partner, webView, customReferenceData). */
    public static wh a(wj partner, WebView webView, String customReferenceData) {
        if (partner == null) {
            throw new IllegalArgumentException("Partner is null");
        }
        if (webView == null) {
            throw new IllegalArgumentException("WebView is null");
        }
        return new wh(partner, webView, customReferenceData);
    }

    public wj getPartner() {
        return partner;
    }

    public WebView getWebView() {
        return webView;
    }

    public String getCustomReferenceData() {
        return customReferenceData;
    }
}
