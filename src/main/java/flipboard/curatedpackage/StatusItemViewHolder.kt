/*
 * Binds a StatusPackageItem to the small status layout and sends taps on it to a
 * SectionFeedView.ItemActions handler. The click listeners are attached once in init and read the
 * lateinit statusItem when they fire. Each bind replaces that field, so the same listeners act on
 * whichever item is currently shown. Because of this, bind must run before any click, or reading
 * statusItem throws UninitializedPropertyAccessException. All values shown come from fields that
 * StatusPackageItem computes ahead of time.
 */
package flipboard.curatedpackage

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.gui.FLMediaView
import flipboard.resources.Resources2
import flipboard.toolbox.Format
import flipboard.toolbox.getColor
import flipboard.toolbox.resolveThemeAttribute
import flipboard.toolbox.setTextOrHide
import flipboard.util.FeedTextFormatter
import flipboard.util.ImageLoader

class StatusItemViewHolder private constructor(
        itemView: View,
        private val actionHandler: SectionFeedView.ItemActions
) : PackageViewHolder(itemView) {

    private val numberView: TextView = itemView.findViewById(Resources2.Id.package_item_status_number)
    private val textView: TextView = itemView.findViewById(Resources2.Id.package_item_status_text)
    private val timestampView: TextView = itemView.findViewById(Resources2.Id.package_item_status_timestamp)
    private val serviceIconView: ImageView = itemView.findViewById(Resources2.Id.package_item_status_service_icon)
    private val authorContainer: View = itemView.findViewById(Resources2.Id.package_item_status_author_container)
    private val avatarView: FLMediaView = itemView.findViewById(Resources2.Id.package_item_status_avatar)
    private val authorView: TextView = itemView.findViewById(Resources2.Id.package_item_status_author)
    private val usernameView: TextView = itemView.findViewById(Resources2.Id.package_item_status_username)
    private val overflowButton: View = itemView.findViewById(Resources2.Id.package_item_status_overflow)

    /**
     * Assigned only in bind, and every listener below reads it.
     */
    private lateinit var statusItem: StatusPackageItem

    init {
        itemView.setOnClickListener {
            actionHandler.onItemClick(statusItem.item, itemView)
        }

        // Does nothing when the item has no source URL, even though the icon may still be visible.
        serviceIconView.setOnClickListener {
            val url = statusItem.sourceUrl
            if (url != null) {
                actionHandler.onUrlClick(url)

            }
        }

        // Taps are ignored when the author has no section link.
        authorContainer.setOnClickListener {
            val sectionLink = statusItem.item.authorSectionLink
            if (sectionLink != null) {
                actionHandler.onClickLink(sectionLink)
            }
        }

        overflowButton.setOnClickListener {
            // Passes the underlying legacy item, the overflow button that was tapped, and the
            // whole card view.
            actionHandler.onOverflowClick(statusItem.item.legacyItem, it, itemView)
        }
    }

    override fun bind(packageItem: PackageItem) {
        statusItem = packageItem as StatusPackageItem

        // The label comes from StatusPackageItem, for example "3." for index 3, or null when there
        // is no index.
        numberView.setTextOrHide(statusItem.indexLabel)

        val context = itemView.context

        // Links the item's section links in the text with the brand red colour, and tapping a link
        // goes to the same onClickLink handler as the author area.
        textView.text = FeedTextFormatter.linkifySectionLinks(
                statusItem.text,
                statusItem.sectionLinks,
                getColor(context, Resources2.ColorRes.brand_red)
        ) {
            actionHandler.onClickLink(it)
        }

        // Set to null when there is no creation date, so an earlier item's timestamp is not left
        // behind.
        timestampView.text = statusItem.dateCreated?.let {
                    FeedTextFormatter.formatAbsoluteDate(it, context)
                }

        // The also block returns its receiver, so the run branch below runs only when
        // serviceIconUrl is null.
        statusItem.serviceIconUrl
                ?.also {
                    serviceIconView.visibility = View.VISIBLE

                    ImageLoader.with(context)
                            .load(it)
                            .into(serviceIconView)

                    // The tint matches the click handler above: reduced contrast when there is no
                    // source URL to open, and the default button tint otherwise.
                    serviceIconView.setColorFilter(
                            resolveThemeAttribute(
                                context,
                                if (statusItem.sourceUrl == null) {
                                    Resources2.Attr.buttonReducedContrast

                                } else {
                                    Resources2.Attr.buttonDefault

                                }
                            )
                    )

                }
                ?: run {
                    serviceIconView.visibility = View.GONE

                }

        // The placeholder shows the default avatar while the image loads or when there is no
        // author image.
        ImageLoader.with(context)
                .withDefaults()
                .placeholder(Resources2.Drawable.avatar_default)
                .load(statusItem.authorImage)
                .into(avatarView)

        authorView.text = statusItem.authorDisplayName

        // Passes null when there is no username. Otherwise the username is put into the
        // flipboard_username_format string.
        usernameView.setTextOrHide(
                statusItem.authorUsername
                        ?.let {
                            Format.format(
                                    context.getString(Resources2.StringRes.flipboard_username_format),
                                    it
                            )
                        }
        )

    }

    companion object {
        /**
         * Inflates the layout without attaching it, leaving the RecyclerView to attach the view.
         */
        fun create(parent: ViewGroup, actionHandler: SectionFeedView.ItemActions) = StatusItemViewHolder(
                LayoutInflater.from(parent.context).inflate(
                        Resources2.Layout.package_item_status_small,
                        parent,
                        false
                ),
                actionHandler
        )

    }
}
