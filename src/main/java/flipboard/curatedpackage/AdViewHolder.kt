/*
 * Shows a placed ad in a ConstructedNativeAdView, optionally wrapped in a UnifiedNativeAdView
 * container, and forwards its events to an AdActions handler. create builds and themes the views;
 * bind reports the impression, then fills the view and replaces its click and session callbacks.
 */
package flipboard.curatedpackage

import android.view.ViewGroup
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import flipboard.curatedpackage.PackageAdapter.AdActions
import flipboard.gui.section.item.ConstructedNativeAdView
import flipboard.resources.Resources2
import flipboard.toolbox.getThemeBoolean

class AdViewHolder private constructor(private val adView: ConstructedNativeAdView,
                                       private val nativeAdView: UnifiedNativeAdView?,
                                       private val adEventHandler: AdActions) : PackageViewHolder(nativeAdView ?: adView) {

    companion object {
        fun create(parent: ViewGroup, adEventHandler: AdActions, nativeContainer: Boolean): AdViewHolder {
            val adView = ConstructedNativeAdView.create(parent.context).apply {
                if (!nativeContainer) {
                    val padding = context.resources.getDimensionPixelSize(Resources2.Dimen.spacing_16)
                    setPadding(padding, padding, padding, padding)
                }
            }

            // Only in native mode; a null nativeAdView later makes clicks pass isClick true.
            val nativeAdView = if (nativeContainer) adView.createNativeAdContainer() else null

            adView.setInverted(parent.context.getThemeBoolean(Resources2.Color.isDarkTheme))

            return AdViewHolder(adView, nativeAdView, adEventHandler)
        }
    }

    override fun bind(packageItem: PackageItem) {
        // Throws ClassCastException for entries that are not AdHolderItem.
        val ad = (packageItem as AdHolderItem<*>).adHolder.ad

        val item = ad.item
        nativeAdView?.setNativeAd(item.dfpUnifiedNativeAd)

        // Reported with itemView, the native container when present, on every bind.
        adEventHandler.onAdImpression(ad, itemView)

        adView.setItem(item)
        // isClick is true only without a native container.
        adView.setOnClickListener { adEventHandler.onAdVisibilityChange(ad, nativeAdView == null) }
        adView.onSessionBegun = { adEventHandler.onAdClick(ad) }
        adView.onSessionEnded = { adEventHandler.onAdDismiss(ad) }
    }
}
