/*
 * Handles ad events for an activity, keeping an OMID session per Ad and passing impressions and
 * clicks to AdManager and FLAdManager. onAdImpression may create and store a session, onAdClick
 * starts it and logs the impression with it, and onAdDismiss finishes and removes it.
 */
package flipboard.curatedpackage

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.ads.OmidAdSession
import flipboard.curatedpackage.PackageAdapter.AdActions
import flipboard.model.Ad
import flipboard.service.AdManager
import flipboard.service.FLAdManager
import java.util.IdentityHashMap

class ActivityAdEventHandler(private val activity: FlipboardActivity,
                             private val adManager: AdManager) : AdActions {

    /**
     * Holds the most recent session; each ad's own session is kept in [adSessions].
     */
    private var adSession: OmidAdSession? = null

    /**
     * Keyed by reference identity, so distinct but equal Ad objects never share a session; a null
     * value means no session was made.
     */
    private val adSessions = IdentityHashMap<Ad, OmidAdSession?>()

    override fun onAdImpression(ad: Ad, adView: View) {
        adSession = ad.vendor_verification_scripts?.let {
            // Made only for non-DFP, non-facebook ads with scripts and an unlogged impression; a
            // later call for the same ad overwrites its entry.
            if (ad.item.dfpUnifiedNativeAd == null &&
                    ad.sub_type != "facebook" &&
                    !ad.impressionLogged) {
                OmidAdSession.createAdSession(adView, activity, it)
            } else {
                null
            }
        }
        adSessions[ad] = adSession
    }

    override fun onAdClick(ad: Ad) {
        val session = adSessions[ad]
        session?.startSession()
        adManager.logImpression(ad, ad.impression_tracking_urls, FLAdManager.ImpressionEvent.IMPRESSION, session)
    }

    override fun onAdDismiss(ad: Ad) {
        val session = adSessions.remove(ad)
        session?.finishSession()
        if (adSession === session) adSession = null
    }

    override fun onAdVisibilityChange(ad: Ad, isClick: Boolean) {
        val item = ad.item.refersTo ?: ad.item

        if (isClick) {
            FLAdManager.handleAdClick(activity, null, item.flintAd, item.sourceURL)
        }

        FLAdManager.logAdClick(item.clickValue, item.clickTrackingUrls, item.flintAd, adManager.briefing)
    }
}
