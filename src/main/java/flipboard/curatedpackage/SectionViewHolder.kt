/*
 * Binds a section link entry into one of three section card layouts, chosen by view type 6, 7 or
 * 8; any other type throws. Clicks on the card and on its overflow button go to the action
 * handler, using the entry stored by the last bind. bind loads the section image, sets the title,
 * shows a circle-cropped author avatar only when an author image exists, and sets the author name.
 */
package flipboard.curatedpackage

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.LayoutRes

import flipboard.gui.FLMediaView
import flipboard.resources.R
import flipboard.toolbox.setTextOrHide
import flipboard.util.ImageLoader

class SectionViewHolder private constructor(
    itemView: View,
    private val actionHandler: SectionFeedView.ItemActions
) : PackageViewHolder(itemView) {
    companion object FACTORY {
        fun create(viewType: Int, parent: ViewGroup, actionHandler: SectionFeedView.ItemActions): SectionViewHolder {
            @LayoutRes
            val resource: Int
            when (viewType) {
                6 -> resource = R.layout.package_item_section_small
                7 -> resource = R.layout.package_item_section_medium
                8 -> resource = R.layout.package_item_section_large
                else -> throw IllegalArgumentException("View type ($viewType) is not supported by ${SectionViewHolder::class.java.simpleName}!")
            }

            val view = LayoutInflater.from(parent.context).inflate(resource, parent, false)
            return SectionViewHolder(view, actionHandler)
        }
    }

    /**
     * Assigned in bind and read when the click listeners fire, so the holder must be bound before
     * the user can click it.
     */
    private lateinit var sectionItem: SectionLinkPackageItem
    private val imageView = itemView.findViewById<FLMediaView>(R.id.package_item_section_image)
    private val overflowButton = itemView.findViewById<View>(R.id.package_item_section_overflow)
    private val titleView = itemView.findViewById<TextView>(R.id.package_item_section_title)
    private val avatarView = itemView.findViewById<FLMediaView>(R.id.package_item_section_avatar)
    private val authorView = itemView.findViewById<TextView>(R.id.package_item_section_author)

    init {
        itemView.setOnClickListener {
            actionHandler.onItemClick(sectionItem.item, itemView)
        }

        overflowButton.setOnClickListener { button ->
            actionHandler.onOverflowClick(sectionItem.item.legacyItem, button, itemView)
        }
    }

    override fun bind(packageItem: PackageItem) {
        // The cast throws ClassCastException for any other package item type, so only
        // SectionLinkPackageItem entries may be bound here.
        this.sectionItem = packageItem as SectionLinkPackageItem
        ImageLoader.with(itemView.context)
            .load(packageItem.image)
            .into(imageView)
        titleView.text = packageItem.title
        val authorImage = packageItem.authorImage
        // Visibility is set on both branches, so a recycled holder does not keep the previous
        // entry's avatar state.
        if (authorImage == null) {
            avatarView.visibility = View.GONE
        } else {
            avatarView.visibility = View.VISIBLE
            // Shows the default avatar drawable while the author image loads, then crops the
            // result to a circle.
            ImageLoader.with(itemView.context)
                .circleCrop()
                .placeholder(R.drawable.avatar_default)
                .load(authorImage)
                .into(avatarView)
        }
        authorView.setTextOrHide(packageItem.authorDisplayName)
    }
}
