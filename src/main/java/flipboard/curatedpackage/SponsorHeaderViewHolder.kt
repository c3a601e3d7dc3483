/*
 * Binds a SponsorPackageItem to the sponsor header layout, loading the optional icon and setting
 * the sponsor name.
 */
package flipboard.curatedpackage

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.gui.FLMediaView
import flipboard.resources.Resources2
import flipboard.util.ImageLoader

class SponsorHeaderViewHolder(parent: ViewGroup) : PackageViewHolder(LayoutInflater.from(parent.context).inflate(Resources2.Layout.package_sponsor_header, parent, false)) {
    private val sponsorIcon: FLMediaView = itemView.findViewById(Resources2.Id.package_sponsor_header_icon)
    private val sponsorName: TextView = itemView.findViewById(Resources2.Id.package_sponsor_header_name)

    override fun bind(packageItem: PackageItem) {
        with(packageItem as SponsorPackageItem) {
            // Runs on every bind, before either branch, so it also runs when the icon ends up
            // hidden.
            sponsorIcon.reset()

            // With no image the icon is set to GONE rather than left showing what was loaded on an
            // earlier bind.
            if (image != null) {
                sponsorIcon.visibility = View.VISIBLE
                ImageLoader.with(itemView.context)
                        .withDefaults()
                        .load(image)
                        .into(sponsorIcon)

            } else {
                sponsorIcon.visibility = View.GONE
            }

            // Set on every bind, whether or not there is an image.
            sponsorName.text = name
        }

    }
}
