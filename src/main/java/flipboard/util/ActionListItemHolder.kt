/*
 * Inflates the action list item layout for a parent without attaching it. It looks up the title,
 * description, icon and selected-icon views once, so callers can fill those views directly.
 */
package flipboard.util

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.resources.R

class ActionListItemHolder(parent: ViewGroup) {
    val itemView: View = LayoutInflater.from(parent.context).inflate(
        R.layout.action_list_item, parent, false)
    val titleView: TextView = itemView.findViewById(R.id.action_list_item_title)
    val descriptionView: TextView = itemView.findViewById(
        R.id.action_list_item_description)
    val iconView: ImageView = itemView.findViewById(R.id.action_list_item_icon)
    val selectedIconView: View = itemView.findViewById(
        R.id.action_list_item_selected_icon)
}
