/*
 * Shows a URL from the fragment's arguments in an FLWebView with an animated progress bar.
 * onCreate sorts the URL into pageType, which drives a usage enter event there, the matching exit
 * event in onDestroy and a contact button in onActivityCreated. Link taps go through dispatchUri,
 * which passes external schemes and mailto links to other apps and lets everything else load in
 * place.
 */
package flipboard.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLWebView
import flipboard.gui.SafeWebChromeClient
import flipboard.service.ConfigStore
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.HelpshiftHelper

/**
 * A fragment that presents its content in a [FLWebView] with a loading progress bar.
 * Logs usage for the terms of use, privacy policy and account help pages,
 * and adds a contact button to the toolbar on the account help page.
 * Required arguments:
 *  - "extra_url": the URL to initially load.
 */
class WebFragment : BaseFragment() {

    /**
     * Null when the URL matches none of the known pages; then no usage events are sent and no
     * button is added.
     */
    private var pageType: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing URL becomes an empty string, but the arguments Bundle itself must be set, as
        // newInstance does.
        val url = arguments!!.getString("extra_url") ?: ""
        // Checks run in order and the first match wins. Terms and privacy need an exact match,
        // while account help matches any URL that begins with its configured address, such as one
        // with a query string appended.
        pageType = when {
            url == ConfigStore.getConfig().termsOfUseURLString -> "tos"
            url == ConfigStore.getConfig().privacyPolicyURLString -> "privacy_policy"
            url.startsWith(ConfigStore.getConfig().accountHelpURLString) -> "forget_username_pwd"
            else -> null
        }
        pageType?.let { type ->
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, type)
                    .submit()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.generic_webview, container, false)
        val progressBar = root.findViewById<ProgressBar>(R.id.generic_webview_loading_progress)
        val webView = root.findViewById<FLWebView>(R.id.generic_webview_webview)
        webView.setWebChromeClient(ProgressChromeClient(progressBar))
        // Both shouldOverrideUrlLoading overloads are overridden: the String one serves older
        // platforms and the WebResourceRequest one API 24 and up. Returning true stops the WebView
        // from loading the URL itself.
        webView.setWebViewClient(object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (dispatchUri(view.context, Uri.parse(url))) return true
                return super.shouldOverrideUrlLoading(view, url)
            }

            @TargetApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                if (dispatchUri(view.context, request.url)) return true
                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                // Clears the bar on a load error so it doesn't stay partly filled.
                progressBar.progress = 0
            }
        })
        webView.loadUrl(arguments!!.getString("extra_url"))
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Only the account help page gets the extra toolbar button.
        if (pageType == "forget_username_pwd") {
            flipboardActivity?.toolbar?.let { toolbar ->
                val contactUsView = LayoutInflater.from(requireContext())
                        .inflate(R.layout.toolbar_text_button, toolbar, false) as TextView
                contactUsView.setText(R.string.contact_us)
                contactUsView.setOnClickListener {
                    HelpshiftHelper.openHelpshiftChat(activity, "detail")
                }
                toolbar.addView(contactUsView)
            }
        }
    }

    /**
     * Sends the exit event for the same type as the enter event from onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        pageType?.let{ type ->
            UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, type)
                    .submit()
        }
    }

    /**
     * Dispatch URI to other parts of the app.
     * Handles URIs whose scheme is in [FLWebView.ALLOWED_EXTERNAL_SCHEMES], and mailto URIs.
     */
    private fun dispatchUri(context: Context, uri: Uri): Boolean {
        // Returns true when the URI was handed off, which tells the WebView client not to load it;
        // any other scheme returns false, so the page loads normally.
        val scheme = uri.scheme
        when {
            scheme in FLWebView.ALLOWED_EXTERNAL_SCHEMES -> {
                DisplayUtil.openUri(context, uri)
                return true
            }
            scheme == "mailto" -> {
                // Hands the mailto URI to an email app through ACTION_SENDTO.
                val email = Intent(Intent.ACTION_SENDTO)
                email.type = "text/html"
                email.data = uri
                context.startActivity(email)
                return true
            }
            else -> return false
        }
    }


    /**
     * Moves the progress bar to each reported value and empties it once a load completes.
     */
    private class ProgressChromeClient(private val progressBar: ProgressBar) : SafeWebChromeClient() {

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // Each update starts a new 100 ms decelerating animation from the bar's current value,
            // so jumps in progress show as smooth movement.
            ObjectAnimator.ofInt(progressBar, "progress", newProgress).apply {
                duration = 100
                interpolator = DecelerateInterpolator()
                addListener(animationListener)
                start()
            }
        }

        /**
         * One listener is shared by every animator; when an animation ends with the bar at 100,
         * the bar is reset to 0.
         */
        private val animationListener = object : AnimatorListenerAdapter() {

            override fun onAnimationEnd(animation: Animator) {
                if (progressBar.progress == 100) progressBar.progress = 0
            }
        }
    }

    companion object Factory {

        /**
         * Create a new web fragment.
         *
         * @param  url URL to load.
         * @param  navFrom where the fragment was opened from.
         * @return web fragment.
         */
        @JvmStatic
        fun newInstance(url: String, navFrom: String): WebFragment = WebFragment().apply {
            // onCreate and onCreateView read "extra_url"; "extra_nav_from" is stored in the same
            // Bundle.
            arguments = Bundle().apply {
                putString("extra_url", url)
                putString("extra_nav_from", navFrom)
            }
        }
    }
}
