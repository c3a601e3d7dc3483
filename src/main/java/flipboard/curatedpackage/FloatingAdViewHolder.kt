/*
 * Holds an empty placeholder View in the list and sizes it on bind to the floating ad view's size,
 * margins included.
 */
package flipboard.curatedpackage

import android.view.View
import android.view.ViewGroup
import flipboard.gui.Marker
import flipboard.gui.MarginViewGroup

class FloatingAdViewHolder(parent: ViewGroup) : PackageViewHolder(View(parent.context)), Marker {
    override fun bind(packageItem: PackageItem) {
        // Any other item type throws ClassCastException here.
        val floatingAdPackageItem = packageItem as FloatingAdPackageItem

        itemView.layoutParams = ViewGroup.LayoutParams(
                MarginViewGroup.getWidthWithMargins(floatingAdPackageItem.floatingView),
                MarginViewGroup.getHeightWithMargins(floatingAdPackageItem.floatingView))
    }
}
