/*
 * RecyclerView holder base whose subclasses fill their views from a PackageItem in bind.
 */
package flipboard.curatedpackage

import android.support.v7.widget.RecyclerView
import android.view.View

abstract class PackageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(packageItem: PackageItem)
}
