/*
 * Lets the user browse to a web page and flip it into a magazine with a caption. onCreate wires up
 * the views, finds the magazine from the "remoteId" extra, configures the web view and loads the
 * account avatar. Pressing Enter in the address field calls loadUrlOrSearch, which loads the page,
 * fades in the caption and enables the post button. The post button calls postFlip, which sends
 * the web view's current URL and the caption text to SocialHelper.flipToMagazine.
 */
package flipboard.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import flipboard.gui.FLEditText;
import flipboard.gui.FLTextView;
import flipboard.gui.FLWebView;
import flipboard.gui.SafeWebChromeClient;
import flipboard.gui.TriangleView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.Magazine;
import flipboard.resources.Resources2;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.DisplayUtil;
import flipboard.util.ArticleWebViewClient;
import flipboard.util.ImageLoader;
import flipboard.util.SocialHelper;

import java.util.regex.Matcher;

import okhttp3.HttpUrl;

public class WebViewActivity extends FlipboardActivity {
    private Magazine magazine;
    private FLTextView postButton;
    private FLEditText captionText;
    FLWebView webView;
    ProgressBar progressBar;
    LinearLayout captionLayout;
    FLEditText urlEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Resources2.Layout2.activity_web_view);
        urlEditText = (FLEditText) findViewById(Resources2.Id.search_edit_text);
        FLToolbar toolbar = (FLToolbar) findViewById(Resources2.Id.toolbar);
        webView = (FLWebView) findViewById(Resources2.Id.choose_link_web_view);
        progressBar = (ProgressBar) findViewById(Resources2.Id.web_loading_progress);
        postButton = (FLTextView) findViewById(Resources2.Id.link_post_button);
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postFlip();
            }
        });
        captionLayout = (LinearLayout) findViewById(Resources2.Id.caption_layout);
        captionText = (FLEditText) findViewById(Resources2.Id.caption_text);
        ImageView avatarView = (ImageView) findViewById(Resources2.Id.account_avatar);
        TriangleView triangle = (TriangleView) findViewById(Resources2.Id.triangle);

        setupToolbar(toolbar);
        String magazineId = getIntent().getStringExtra("remoteId");
        magazine = FlipboardManager.getInstance().getUser().findMagazineByRemoteId(magazineId);

        configureWebView();

        urlEditText.setHintTextColor(Color.BLACK);
        triangle.setFillColor(ContextCompat.getColor(this, Resources2.ColorRes.gray_90));

        // set avatar of the current user
        Account account = FlipboardManager.getInstance().getUser().getAccountForService("flipboard");
        // The avatar is loaded only when the user has a "flipboard" account; otherwise the view
        // keeps whatever the layout gives it.
        if (account != null) {
            ImageLoader.with(this).circleCrop().load(account.getProfileImageUrl()).placeholder(Resources2.Drawable.avatar_default).into(avatarView);
        }

        urlEditText.setOnKeyListener(new View.OnKeyListener() {
            // Enter is always consumed, but an empty field loads nothing. Every other key returns
            // false so the field still handles normal typing.
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    String query = urlEditText.getText().toString();
                    if (query.length() != 0) {
                        loadUrlOrSearch(query);
                        DisplayUtil.hideSoftKeyboard(WebViewActivity.this);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Posts the URL the web view is showing, which may differ from the typed text after redirects,
     * not the address field's contents.
     */
    public void postFlip() {
        String captionString = captionText.getText().toString();
        SocialHelper.flipToMagazine(this, magazine, webView.getUrl(), captionString);
    }

    /**
     * Pinch zoom stays on with the on-screen controls hidden, and overview mode with a wide
     * viewport fits pages to the screen width. The progress bar appears on any progress update and
     * is hidden when the page finishes. At that point the caption is revealed if still hidden and
     * the address field shows the final URL.
     */
    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setSupportMultipleWindows(true);

        webView.setWebChromeClient(new SafeWebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                progressBar.setProgress(progress * 100);
            }
        });
        webView.setWebViewClient(new ArticleWebViewClient(this, null) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.INVISIBLE);
                if (captionLayout.getVisibility() != View.VISIBLE) {
                    showCaption();
                }

                urlEditText.setText(webView.getUrl());
            }
        });
    }

    /**
     * In the code shown, only loadUrlOrSearch calls this, so posting becomes possible only after
     * the user has loaded something.
     */
    private void enablePostButton() {
        postButton.setEnabled(true);
        postButton.setBackgroundResource(Resources2.Drawable.follow_button);
        postButton.setTextColor(ContextCompat.getColor(this, Resources2.ColorRes.white));
    }

    @Override
    public String getScreenName() {
        return "flip_compose_web_view";
    }

    void loadUrlOrSearch(String urlOrQuery) {
        // use the input as is if it is a URL
        Matcher matcher = Patterns.WEB_URL.matcher(urlOrQuery);
        if (matcher.find() && matcher.group().equals(urlOrQuery)) {
            // append http protocol if not provided
            if (!urlOrQuery.contains("://")) {
                urlOrQuery = "http://" + urlOrQuery;
            }
        } else {
            // otherwise, do a google search
            urlOrQuery = new HttpUrl.Builder().scheme("https")
                    .host("www.google.com")
                    .addPathSegment("search")
                    .addQueryParameter("q", urlOrQuery)
                    .build().toString();
        }

        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(urlOrQuery);
        progressBar.setVisibility(View.VISIBLE);
        urlEditText.setText(urlOrQuery);

        // Runs on every load even if the caption is already visible, so each new load restarts the
        // fade-in from fully transparent.
        showCaption();
        enablePostButton();
    }

    /**
     * Fades the caption row in from alpha 0 to 1 over 300 ms after a 100 ms delay, drawn on a
     * hardware layer during the animation.
     */
    void showCaption() {
        captionLayout.setAlpha(0.0F);
        captionLayout.setVisibility(View.VISIBLE);
        ViewCompat.animate(captionLayout)
                .alpha(1.0F)
                .setStartDelay(100L)
                .setDuration(300L)
                .setInterpolator(new DecelerateInterpolator())
                .withLayer()
                .start();
    }
}
