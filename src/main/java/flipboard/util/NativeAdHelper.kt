package flipboard.util

import flipboard.ads.AdVisibilityFlags
import flipboard.model.Ad
import flipboard.model.DfpAdSize
import flipboard.model.FeedItem
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.DisplayUtil
import rx.Observable

/**
 * Turns the ads of an ad query into placed ads. Ads from third-party networks (DFP, the Google and
 * Facebook native ads) would be fetched from those networks; none of their SDKs is part of the
 * build, so each of them is answered as the network's "no fill": a no-ad.
 */
object NativeAdHelper {
    private val log = Log.getLog("native ads")

    /** Standard banner sizes in dp, tried when they fit the slot. */
    private val standardSizes = arrayOf(intArrayOf(300, 250), intArrayOf(320, 50), intArrayOf(728, 90))

    @JvmStatic
    @JvmOverloads
    fun requestAds(ads: List<Ad>, width: Int, height: Int, briefing: Boolean, canShowPersistentVideo: Boolean,
                   dfpPersistentVideoEnabled: Boolean, adConfig: AdVisibilityFlags, section: Section?,
                   feedItem: FeedItem? = null): Observable<FLAdManager.PlacedAd> {
        // Each ad gives exactly one placed ad, in order, and third-party ads become no-ads. The
        // slot size, flags, section and item do not affect the result.
        return Observable.from(ads).map { ad ->
            if (ad.isThirdPartyNetworkAd) FLAdManager.PlacedAd(noFill(ad)) else FLAdManager.PlacedAd(ad)
        }
    }

    private fun noFill(ad: Ad): Ad {
        log.info("no fill from the ad network for %s/%s", ad.ad_type, ad.sub_type)
        // The no-ad keeps the pacing and impression values of the ad it replaces, so the placement
        // rules still apply to it.
        return Ad().apply {
            ad_type = Ad.TYPE_NO_AD
            min_items_before_shown = ad.min_items_before_shown
            min_pages_before_shown = ad.min_pages_before_shown
            no_ad_impression_value = ad.no_ad_impression_value
            impression_value = ad.impression_value
        }
    }

    /**
     * The sizes (in dp) that a slot of the given pixel size accepts: the whole slot and, when asked
     * for, the standard banner sizes that fit in it.
     */
    @JvmStatic
    fun buildBannerSizes(width: Int, height: Int, adConfig: AdVisibilityFlags, withStandardSizes: Boolean): List<DfpAdSize> {
        val context = FlipboardManager.instance.appContext
        // Pixels become dp because the standard sizes are in dp.
        val widthDp = DisplayUtil.pxToDp(width, context)
        val heightDp = DisplayUtil.pxToDp(height, context)
        val sizes = ArrayList<DfpAdSize>()
        // The whole slot is always first, even when no standard size fits.
        sizes.add(size(widthDp, heightDp))
        if (withStandardSizes) {
            for (standard in standardSizes) {
                // e.g. a 360x300 dp slot also takes 300x250 and 320x50, but not 728x90.
                if (standard[0] <= widthDp && standard[1] <= heightDp) {
                    sizes.add(size(standard[0], standard[1]))
                }
            }
        }
        return sizes
    }

    private fun size(width: Int, height: Int) = DfpAdSize().apply {
        this.width = width
        this.height = height
    }

    /**
     * Pre-tags the ad unit with its targeting for the given sizes. Without the ad network's SDK
     * the request is only logged.
     */
    @JvmStatic
    fun preTagDfpAds(unitId: String, keyValues: Map<String, Any>?, sizes: List<DfpAdSize>?, categoryExclusions: List<String>?) {
        // Null sizes are logged as 0.
        log.info("pre-tag %s: %s sizes, targeting %s, exclusions %s", unitId, sizes?.size ?: 0, keyValues, categoryExclusions)
    }
}
