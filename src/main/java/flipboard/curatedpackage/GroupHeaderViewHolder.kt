/*
 * Shows a GroupHeaderItem's title and description in the package_group_header layout, with both
 * views looked up once per holder.
 */
package flipboard.curatedpackage

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import flipboard.resources.Resources2
import flipboard.toolbox.setTextOrHide

class GroupHeaderViewHolder(parent: ViewGroup) : PackageViewHolder(LayoutInflater.from(parent.context)
        .inflate(Resources2.Layout2.package_group_header, parent, false)) {

    private val titleView: TextView = itemView.findViewById(Resources2.Id.package_group_header_title)
    private val subtitleView: TextView = itemView.findViewById(Resources2.Id.package_group_header_subtitle)

    override fun bind(packageItem: PackageItem) {
        // Any other PackageItem type throws ClassCastException.
        val group = packageItem as GroupHeaderItem
        titleView.text = group.title
        // Only the description goes through setTextOrHide; the title is assigned directly, even
        // when null.
        subtitleView.setTextOrHide(group.description)
    }
}
