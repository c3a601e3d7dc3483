/*
 * Inflates the group actions row and sends see-more taps to ItemActions with the section link of
 * the last bound GroupActionsItem.
 */
package flipboard.curatedpackage

import android.view.LayoutInflater
import android.view.ViewGroup
import flipboard.curatedpackage.PackageAdapter.ItemActions
import flipboard.gui.IconButton
import flipboard.resources.Resources2

class GroupActionsViewHolder(parent: ViewGroup, actionHandler: ItemActions) : PackageViewHolder(
        LayoutInflater.from(parent.context).inflate(Resources2.Layout2.package_group_actions, parent, false)) {

    /**
     * Set by bind; a tap before the first bind throws UninitializedPropertyAccessException.
     */
    private lateinit var groupActionsItem: GroupActionsItem

    init {
        itemView.findViewById<IconButton>(Resources2.Id.package_group_actions_see_more).setOnClickListener {
            // Reads the item at tap time, so a recycled holder uses its current item.
            actionHandler.onSectionLinkClick(groupActionsItem.sectionLink)
        }
    }

    override fun bind(packageItem: PackageItem) {
        groupActionsItem = packageItem as GroupActionsItem
    }
}
