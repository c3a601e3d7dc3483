/*
 * Frees a placed ad's rendered view according to its type. MRAID views are closed, publisher cards
 * destroyed and section-item MRAID views paused. Otherwise the item's unified native ad is
 * destroyed, if present.
 */
package flipboard.gui.board

import flipboard.gui.MraidAdView
import flipboard.gui.section.item.PublisherAdCardView
import flipboard.service.FLAdManager

object AdViewCleaner {

// Releases whatever the holder's rendered ad view keeps alive
@JvmStatic
fun releaseAdView(placedAd: FLAdManager.PlacedAd) = placedAd.releaseAdView()

/**
 * The distinct JVM name avoids a clash with the public static releaseAdView(PlacedAd) signature.
 */
@JvmName("releaseRenderedAdView")
private fun FLAdManager.PlacedAd.releaseAdView() {
    val apsAdView = adView
    if (apsAdView is MraidAdView) {
        apsAdView.closeMraid()
    } else if (apsAdView is PublisherAdCardView) {
        apsAdView.destroy()
    } else if (apsAdView is flipboard.gui.section.item.MraidAdView) {
        apsAdView.pauseAd()
    } else {
        ad.item.dfpUnifiedNativeAd?.apply {
            destroy()
        }
    }
}
}
