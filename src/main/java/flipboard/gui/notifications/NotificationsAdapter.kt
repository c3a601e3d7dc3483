/*
 * Supplies the rows of a notification list, a list the caller replaces as a whole through
 * setItems. Each row's rowType picks its layout: 1 is a header, 2 loading, 3 "shared with you", 4
 * network error, and any other value gets the full notification layout. A notification row's look
 * depends on which enum typeName its feed item's notificationType string matches. Rows newer than
 * a stored "newest read" timestamp show an unread marker. updateNewestReadTimestamp only ever
 * moves that timestamp forward and redraws the list. Binding the loading row asks the user's
 * Flipboard section to load more.
 */
package flipboard.gui.notifications

import android.app.Activity
import android.content.Context
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.section.AttributionBadgeView
import flipboard.resources.Resources2
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Preferences
import flipboard.toolbox.getColor
import flipboard.toolbox.longPref
import flipboard.toolbox.setTextOrHide
import flipboard.util.ImageLoader
import flipboard.util.LinkTextUtils
import flipboard.util.NavigationHelper
import flipboard.util.RelativeTime

class NotificationsAdapter(val context: Context) : BaseAdapter() {

    private val items: MutableList<NotificationRow> = mutableListOf()

    /**
     * Stored in the global shared preferences, so the read state outlives the adapter. It uses the
     * same unit as feedItem.dateCreated, which is seconds, because dateCreated is multiplied by
     * 1000 before the relative time is formatted.
     */
    private var newestReadNotificationTimestamp: Long by longPref(Preferences.globalSharedPrefs)

    override fun getItem(position: Int): Any {
        return getNotificationAt(position)
    }

    /**
     * Ids are plain positions, so they are not stable once setItems swaps in a new list.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Copies newItems into the adapter's own list, so changes the caller makes to its list later
     * have no effect until setItems is called again.
     */
    fun setItems(newItems: List<NotificationRow>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return items.size
    }

    fun getNotificationAt(position: Int): NotificationRow {
        return items[position]
    }

    /**
     * Every rowType must fall in 0..4. The list only hands back a convertView created for the same
     * view type, and it requires types below this count.
     */
    override fun getViewTypeCount(): Int {
        return 5
    }

    override fun getItemViewType(position: Int): Int {
        return getNotificationAt(position).rowType
    }

    /**
     * Header, loading and network-error rows cannot be clicked.
     */
    override fun isEnabled(position: Int): Boolean {
        val type = getItemViewType(position)
        // notification rows and the "shared with you" row are clickable
        return type == 0 || type == 3
    }

    /**
     * Each branch may cast convertView's tag to its own holder, because a recycled view always
     * comes from a row of the same type.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var view = convertView
        val row = getNotificationAt(position)
        when (row.rowType) {
            // header row
            1 -> {
                val viewHolder: ViewHolderHeader
                if (view != null) {
                    viewHolder = view.tag as ViewHolderHeader
                } else {
                    view = LayoutInflater.from(context).inflate(Resources2.Layout2.content_drawer_row_header, parent, false) as FLTextView
                    viewHolder = ViewHolderHeader(view)
                    view.tag = viewHolder
                }
                viewHolder.titleView.text = row.label
            }

            // loading row
            2 -> {
                // This runs every time the loading row is bound, usually when it scrolls into
                // view. It fetches more only when the section already has items.
                val section = FlipboardManager.instance.user.flipboardSection
                if (section.hasItems()) {
                    FeedUpdater.loadMore(section)
                }

                if (view == null) {
                    view = LayoutInflater.from(context).inflate(Resources2.Layout2.content_drawer_row_loading, parent, false)
                }
            }

            // "shared with you" row
            3 -> {
                if (view == null) {
                    view = LayoutInflater.from(context).inflate(Resources2.Layout2.notifications_shared_with_you_row, parent, false)
                }
            }

            // network error row
            4 -> {
                if (view == null) {
                    view = LayoutInflater.from(context).inflate(Resources2.Layout2.notifications_network_error, parent, false)
                }
            }

            else -> {
                val viewHolder: ViewHolderNotification
                if (view != null) {
                    viewHolder = view.tag as ViewHolderNotification
                    // Clears the recycled media view so the previous row's image is not shown
                    // while the new one loads.
                    viewHolder.itemImageView.reset()
                } else {
                    view = LayoutInflater.from(context).inflate(Resources2.Layout2.content_drawer_row_notification, parent, false)
                    viewHolder = ViewHolderNotification(view)
                    view.tag = viewHolder
                }

                val feedItem = row.feedItem
                var imageUrl: String? = null
                val notificationType = feedItem.notificationType
                val typeComment = NotificationType.TYPE_COMMENT.typeName
                val typeFollowYou = NotificationType.TYPE_FOLLOW_YOU.typeName
                val typeAdd = NotificationType.TYPE_ADD.typeName
                val typeRetweet = NotificationType.TYPE_RETWEET.typeName
                val typeLike = NotificationType.TYPE_LIKE.typeName
                // Each branch sets all four optional views, because a recycled view may carry
                // visibility from a different notification type. An unmatched type string takes
                // the last branch and shows only the item image.
                if (notificationType == typeComment) {
                    viewHolder.itemImageView.visibility = View.GONE
                    viewHolder.attributionView.visibility = View.VISIBLE
                    viewHolder.attributionView.setAttribution(AttributionBadgeView.AttributionType.COMMENT)
                    viewHolder.followButton.visibility = View.GONE

                    val referredByItems = feedItem.referredByItems
                    if (referredByItems != null && !referredByItems.isEmpty()) {
                        viewHolder.replyButton.visibility = View.VISIBLE
                        viewHolder.replyButton.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                // The reply opens comments on the first referring item, passing
                                // the notifying author's display name.
                                NavigationHelper.openComments(context as Activity,
                                        FlipboardManager.instance.user.flipboardSection, referredByItems[0], "notification_list",
                                        true, true, feedItem.authorDisplayName)
                            }
                        })
                    } else {
                        viewHolder.replyButton.visibility = View.GONE
                    }
                } else if (notificationType == typeFollowYou) {
                    viewHolder.itemImageView.visibility = View.GONE
                    viewHolder.attributionView.visibility = View.GONE
                    viewHolder.replyButton.visibility = View.GONE

                    val sectionLinks = feedItem.sectionLinks
                    if (sectionLinks != null && !sectionLinks.isEmpty()) {
                        viewHolder.followButton.visibility = View.VISIBLE
                        // The follow button targets the section of the first section link. A user
                        // without such links gets no button.
                        viewHolder.followButton.setSection(FlipboardManager.instance.user.getOrAddSectionForLink(sectionLinks[0]))
                    } else {
                        viewHolder.followButton.visibility = View.GONE
                    }
                } else if (notificationType == typeAdd || notificationType == typeRetweet) {
                    viewHolder.itemImageView.visibility = View.VISIBLE
                    viewHolder.attributionView.visibility = View.VISIBLE
                    viewHolder.attributionView.setAttribution(AttributionBadgeView.AttributionType.ADD)
                    viewHolder.replyButton.visibility = View.GONE
                    viewHolder.followButton.visibility = View.GONE
                } else if (notificationType == typeLike) {
                    viewHolder.itemImageView.visibility = View.VISIBLE
                    viewHolder.attributionView.visibility = View.VISIBLE
                    viewHolder.attributionView.setAttribution(AttributionBadgeView.AttributionType.LIKE)
                    viewHolder.replyButton.visibility = View.GONE
                    viewHolder.followButton.visibility = View.GONE
                } else {
                    viewHolder.itemImageView.visibility = View.VISIBLE
                    viewHolder.attributionView.visibility = View.GONE
                    viewHolder.replyButton.visibility = View.GONE
                    viewHolder.followButton.visibility = View.GONE
                }

                // Picks the image source. The first referring item's imageUrl wins. Otherwise the
                // content image's best fit at the square row-icon size is used. With no referrer
                // image and no content image, imageUrl stays null.
                val referredByItems = feedItem.referredByItems
                var referredItemImageUrl: String? = null
                if (referredByItems != null && !referredByItems.isEmpty()) {
                    referredItemImageUrl = referredByItems[0].imageUrl
                }

                val imageSize = context.resources.getDimensionPixelSize(Resources2.Dimen.row_icon_size_notification)
                if (referredItemImageUrl != null) {
                    imageUrl = referredItemImageUrl
                } else {
                    val contentImage = feedItem.contentImage
                    if (contentImage != null) {
                        imageUrl = contentImage.getBestFitUrl(imageSize, imageSize)
                    }
                }

                val itemImageView = viewHolder.itemImageView
                // The image is loaded only if the type branch made it visible and a URL exists.
                // Comment and followYou rows never load one, and a visible view with no URL is
                // hidden.
                if (itemImageView.visibility == View.VISIBLE && imageUrl != null) {
                    ImageLoader.with(context).load(imageUrl).into(viewHolder.itemImageView)
                } else {
                    viewHolder.itemImageView.visibility = View.GONE
                }

                // The avatar is always loaded, cropped to a circle, and shows the default drawable
                // when there is no author image.
                ImageLoader.with(context).circleCrop().fallback(Resources2.Drawable.avatar_default).load(feedItem.authorImage).into(viewHolder.avatarView)

                // A missing text becomes an empty string, so the styled line still gets built.
                val rowNameText: String = feedItem.text ?: ""
                var ssb = SpannableStringBuilder(rowNameText)

                // change feedItem.authorDisplayName text to bold font
                ssb = LinkTextUtils.applyTypefaceStyle(ssb, feedItem.authorDisplayName, FlipboardManager.instance.getTypeface("bold"))

                // append the relative creation time in light gray
                ssb = LinkTextUtils.appendColoredText(ssb, " " + RelativeTime.formatTimeSinceWithUnits(context, feedItem.dateCreated * 1000, true).toString(), getColor(context, Resources2.ColorRes.text_lightgray))
                viewHolder.textView.text = ssb

                viewHolder.titleView.setTextOrHide(feedItem.contentTitle)

                // INVISIBLE rather than GONE keeps the marker's space. For example, with a read
                // timestamp of 500, an item created at 500 hides the marker and one created at 501
                // shows it.
                viewHolder.indicatorView.visibility = if (feedItem.dateCreated <= newestReadNotificationTimestamp) View.INVISIBLE else View.VISIBLE
            }
        }
        return view
    }

    /**
     * An equal or older timestamp is ignored, so the read marker never moves backwards and there
     * is no redraw when nothing changes.
     */
    fun updateNewestReadTimestamp(newTimestamp: Long) {
        if (newTimestamp > newestReadNotificationTimestamp) {
            newestReadNotificationTimestamp = newTimestamp
            notifyDataSetChanged()
        }
    }

    /**
     * Only the comment, followYou, addedPost, retweet and like names are tested in getView. Every
     * other value, including these remaining constants, takes the default notification layout.
     */
    enum class NotificationType(var typeName: String) {
        TYPE_ACCEPTED_YOUR_INVITE("acceptedYourInvite"),
        TYPE_ADD("addedPost"),
        TYPE_COMMENT("comment"),
        TYPE_FOLLOW("follow"),
        TYPE_FOLLOW_YOU("followYou"),
        TYPE_LIKE("like"),
        TYPE_RETWEET("retweet"),
        TYPE_SHARED_WITH("sharedwith")
    }

    class ViewHolderHeader(view: View) {

        val titleView: TextView = view.findViewById<TextView>(Resources2.Id.title)
    }

    /**
     * Looks up each notification row's child views once, when the row is inflated, and reuses them
     * every time the row is recycled.
     */
    class ViewHolderNotification(view: View) {

        val avatarView: ImageView = view.findViewById<ImageView>(Resources2.Id.row_notification_author_avatar)
        val indicatorView: View = view.findViewById<View>(Resources2.Id.row_notification_indicator_view)
        val attributionView: AttributionBadgeView = view.findViewById<AttributionBadgeView>(Resources2.Id.row_notification_attribution_badge)
        val titleView: TextView = view.findViewById<TextView>(Resources2.Id.row_notification_title_text)
        val textView: TextView = view.findViewById<TextView>(Resources2.Id.row_notification_text)
        val itemImageView: FLMediaView = view.findViewById<FLMediaView>(Resources2.Id.row_notification_item_image)
        val replyButton: View = view.findViewById<View>(Resources2.Id.row_notification_reply_button)
        val followButton: FollowButton = view.findViewById<FollowButton>(Resources2.Id.row_notification_follow_button)

        init {
            // Set once per inflated row, since recycled rows keep their holder.
            followButton.from = "notification_list"
        }

    }
}
