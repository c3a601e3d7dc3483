/*
 * Shows a feed ad in a PersistentVideoAdView. The ad manager and section are fixed when the holder
 * is made, and each bind only swaps in the ad.
 */
package flipboard.curatedpackage

import android.view.ViewGroup
import flipboard.gui.PersistentVideoAdView
import flipboard.resources.Resources2
import flipboard.service.AdManager
import flipboard.service.Section
import flipboard.toolbox.getThemeBoolean

class PersistentVideoAdViewHolder(
        private val persistentVideoAdView: PersistentVideoAdView,
        private val adManager: AdManager,
        private val section: Section
) : PackageViewHolder(persistentVideoAdView) {
    override fun bind(packageItem: PackageItem) {
        // The cast fails for any item that is not a FeedAdPackageItem.
        val feedAdPackageItem = packageItem as FeedAdPackageItem
        // Passes the ad held inside the placed ad, not the placed ad itself.
        persistentVideoAdView.bindAd(adManager, section, feedAdPackageItem.adHolder.ad)
    }

    companion object {
        /**
         * Builds the view in the parent's context and sets it inverted when the theme's
         * isDarkTheme attribute is true.
         */
        fun create(parent: ViewGroup, adManager: AdManager, section: Section) = PersistentVideoAdViewHolder(
                PersistentVideoAdView(parent.context).apply { setInverted(context.getThemeBoolean(Resources2.Attr.isDarkTheme)) },
                adManager,
                section
        )

    }
}
