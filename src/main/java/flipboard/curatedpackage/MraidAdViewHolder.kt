/*
 * Hosts a placed ad's prebuilt view inside a full-width, wrap-height FrameLayout filled with the
 * theme's default background. On each bind it hands the AdManager to the view when it is an
 * MraidAdView, detaches the view from any earlier parent and makes it the container's only child.
 */
package flipboard.curatedpackage

import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.gui.MraidAdView
import flipboard.resources.Resources2
import flipboard.service.AdManager
import flipboard.toolbox.resolveThemeAttribute

class MraidAdViewHolder(private val containerView: ViewGroup,
                        private val adManager: AdManager) : PackageViewHolder(containerView) {

    companion object {
        fun create(parent: ViewGroup, adManager: AdManager): MraidAdViewHolder {
            val context = parent.context
            return MraidAdViewHolder(FrameLayout(context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                setBackgroundColor(context.resolveThemeAttribute(Resources2.Color.backgroundDefault))
            }, adManager)
        }
    }

    override fun bind(packageItem: PackageItem) {
        val mraidAdItemView = (packageItem as MraidAdItem).adHolder.adView

        if (mraidAdItemView is MraidAdView) {
            mraidAdItemView.adManager = adManager
        }

        (mraidAdItemView.parent as? ViewGroup)?.removeView(mraidAdItemView)

        // Drops the previously bound ad view so a recycled holder never shows two.
        containerView.removeAllViews()
        containerView.addView(mraidAdItemView)
    }

}
