/*
 * Inflates the package_actions layout and sends taps on its share and flip views to the given
 * ItemActions handler. Listeners are set once, at construction.
 */
package flipboard.curatedpackage

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.curatedpackage.PackageAdapter.ItemActions
import flipboard.resources.Resources2

class ActionsViewHolder(parent: ViewGroup, private val actionHandler: ItemActions) : PackageViewHolder(
        LayoutInflater.from(parent.context).inflate(Resources2.Layout2.package_actions, parent, false)) {

    init {
        itemView.findViewById<View>(Resources2.Id.package_actions_share).setOnClickListener {
            actionHandler.onShareClick()
        }

        itemView.findViewById<View>(Resources2.Id.package_actions_flip).setOnClickListener {
            actionHandler.onFlipClick()
        }
    }

    /**
     * Empty because the row has no per-item content and its click handlers need no item state.
     */
    override fun bind(packageItem: PackageItem) {}
}
