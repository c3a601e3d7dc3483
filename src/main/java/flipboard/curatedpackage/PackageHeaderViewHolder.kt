/*
 * Inflates the package header layout and fills it from a CoverItem: cover image, title, circular
 * author avatar, byline, timestamp, follow button, linkified description and corner brackets. The
 * constructor caches every child view and wires the author-container tap once. bind then runs on
 * each reuse and stores the item in packageHeader, so that tap handler always sees the current
 * header. Section links, whether tapped on the author container or inside the description, all go
 * to the shared actionHandler.onClickLink.
 */
package flipboard.curatedpackage

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.model.FeedItem
import flipboard.resources.R
import flipboard.service.FlipboardManager
import flipboard.toolbox.getColor
import flipboard.toolbox.resolveThemeAttribute
import flipboard.toolbox.setTextOrHide
import flipboard.util.FeedTextFormatter
import flipboard.util.ImageLoader

class PackageHeaderViewHolder(parent: ViewGroup, private val actionHandler: SectionFeedView.ItemActions) :
        PackageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_header, parent, false)) {

    private val imageContainer: View = itemView.findViewById(R.id.package_header_image_container)
    private val image: FLMediaView = itemView.findViewById(R.id.package_header_image)
    private val title: TextView = itemView.findViewById(R.id.package_header_title)
    private val authorContainer: View = itemView.findViewById(R.id.package_header_author_container)
    private val avatar: FLMediaView = itemView.findViewById(R.id.package_header_avatar)
    private val author: TextView = itemView.findViewById(R.id.package_header_author)
    private val timestamp: TextView = itemView.findViewById(R.id.package_header_timestamp)
    private val followButton: FollowButton = itemView.findViewById(R.id.package_header_author_follow_button)
    private val subtitle: TextView = itemView.findViewById(R.id.package_header_subtitle)
    private val cornerBracketTopLeft: View = itemView.findViewById(R.id.package_header_corner_bracket_top_left)
    private val cornerBracketBottomRight: View = itemView.findViewById(R.id.package_header_corner_bracket_bottom_right)
    /**
     * Set only in bind; a tap on the author container before the first bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var packageHeader: CoverItem

    init {
        // Reads packageHeader at tap time, so it follows whichever item was bound last; with no
        // author section link the tap does nothing.
        authorContainer.setOnClickListener {
            packageHeader.authorSectionLink?.let {
                actionHandler.onClickLink(it)
            }
        }
        followButton.setInverted(true)
    }

    override fun bind(packageItem: PackageItem) {
        // Throws ClassCastException if the item is any other PackageItem subclass.
        packageHeader = packageItem as CoverItem
        val context = itemView.context
        // Both image branches set visibility because a recycled holder keeps whatever the previous
        // bind left behind.
        packageHeader.image.let {
            if (it == null) {
                imageContainer.visibility = View.GONE
            } else {
                imageContainer.visibility = View.VISIBLE
                ImageLoader.getInstance(context).load(packageHeader.image).into(image)
            }
        }
        title.text = packageHeader.title
        packageHeader.authorImage.let {
            if (it == null) {
                avatar.visibility = View.GONE
            } else {
                avatar.visibility = View.VISIBLE
                ImageLoader.getInstance(context)
                        .circular()
                        .placeholder(R.drawable.avatar_default)
                        .load(packageHeader.authorImage)
                        .into(avatar)
            }
        }
        // The cast fails for a legacy item that is not a FeedItem; this item's authorSectionLink,
        // not packageHeader's, decides whether the follow button appears.
        val item = packageHeader.coverItem.legacyItem as FeedItem
        val authorText = FeedTextFormatter.buildAuthorByline(item, context,
                context.resolveThemeAttribute(R.attr.textDefault),
                FlipboardManager.instance.medium)
        author.setTextOrHide(authorText)

        timestamp.setTextOrHide(packageHeader.coverItem.dateCreated?.let { FeedTextFormatter.formatTimestamp(it, context) })
        val section = item.authorSectionLink?.let { FlipboardManager.instance.user.getOrAddSectionForLink(it) }
        // Only offer to follow the author when the header is featured and not already followed
        if (packageHeader.isFeatured && section != null && !section.isFollowingAuthor) {
            followButton.visibility = View.VISIBLE
            followButton.from = "package_author"
            followButton.setSection(section)
        } else {
            followButton.visibility = View.GONE
        }
        subtitle.setTextOrHide(packageHeader.description
                ?.let {
                    // Links in the description are tinted brand_red, and taps on them go to the
                    // same handler as the author container.
                    FeedTextFormatter.linkifySectionLinks(it, null,
                            getColor(context, R.color.brand_red)) { actionHandler.onClickLink(it) }
                })
        // Compact headers hide both corner brackets and non-compact ones show them, set explicitly
        // on every bind.
        val showBrackets = !packageHeader.isCompact
        cornerBracketTopLeft.visibility = if (showBrackets) View.VISIBLE else View.GONE
        cornerBracketBottomRight.visibility = if (showBrackets) View.VISIBLE else View.GONE
    }
}
