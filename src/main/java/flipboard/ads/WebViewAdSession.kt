/*
 * Wraps an OMID ad session built for a WebView and exposes it as adSession to AdSessionBase.
 * create() returns null when OmidManager is not activated or session creation throws, logging the
 * exception in the latter case.
 */
package flipboard.ads

import android.webkit.WebView
import com.iab.omid.library.flipboard.adsession.AdSession

class WebViewAdSession private constructor(adWebView: WebView) : AdSessionBase() {

    companion object {
        fun create(adWebView: WebView): WebViewAdSession? {
            try {
                if (OmidManager.isActivated) {
                    return WebViewAdSession(adWebView)
                } else {
                    return null
                }
            } catch (e: Exception) {
                OmidManager.getLogToServer()(e, null)
                return null
            }
        }
    }

    private val session: AdSession = OmidManager.createWebAdSession(adWebView)

    override val adSession: AdSession
        get() = session
}
