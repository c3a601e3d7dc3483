package flipboard.curatedpackage

import android.view.View
import flipboard.model.Ad
import flipboard.model.ValidSectionLink

/**
 * The callbacks the curated package rows report to: the package-wide actions and the ad events.
 */
object PackageAdapter {

    /**
     * Actions on the package as a whole and on its group links.
     */
    interface ItemActions {
        /**
         * A tap on one of the package's group links. The package-wide flip and share buttons call
         * the other two.
         */
        fun onSectionLinkClick(sectionLink: ValidSectionLink)
        fun onFlipClick()
        fun onShareClick()
    }

    /**
     * Events of the ads shown between the package rows.
     */
    interface AdActions {
        fun onAdImpression(ad: Ad, adView: View)
        fun onAdClick(ad: Ad)
        fun onAdDismiss(ad: Ad)
        /**
         * A tap on the ad; [isClick] tells whether the ad is to be opened as well.
         */
        fun onAdVisibilityChange(ad: Ad, isClick: Boolean)
    }
}
