/*
 * Inflates the package_divider layout; binding does nothing because a divider shows no item data.
 */
package flipboard.curatedpackage

import android.view.LayoutInflater
import android.view.ViewGroup
import flipboard.resources.Resources2

class DividerViewHolder(parent: ViewGroup) : PackageViewHolder(LayoutInflater.from(parent.context)
        .inflate(Resources2.Layout2.package_divider, parent, false)) {

    override fun bind(packageItem: PackageItem) {
        // No-op
    }
}
