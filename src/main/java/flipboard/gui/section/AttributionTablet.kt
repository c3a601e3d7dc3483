/*
 * Builds the tablet attribution header for a feed item: who posted or flipped it, their avatar, a
 * service logo, a subtitle of age, activity and reason, an optional retweet row and a topic tag.
 * bind fills the children and fixes serviceItem, the item whose author is shown, before
 * updateSubtitle reads it. Attaching registers commentaryObserver on the original item, so
 * commentary changes rebuild the subtitle on the UI thread until detach; bind must therefore run
 * before the view is attached. setInverted switches text colors, link highlighting and background.
 * onMeasure and onLayout stack the flipped title above one row holding avatar, a center text
 * column and the topic tag, mirroring positions for right-to-left layouts.
 */
package flipboard.gui.section

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import flipboard.gui.CommentaryStrings
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.FLTextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.TopicTagView
import flipboard.gui.lazyBind
import flipboard.model.FeedItem
import flipboard.resources.Resources2
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.getColor
import flipboard.toolbox.getDrawableOrThrow
import flipboard.toolbox.nullIfBlank
import flipboard.toolbox.setTextOrHide
import flipboard.util.ImageLoader
import flipboard.util.LinkTextUtils
import flipboard.util.RelativeTime
import flipboard.util.SocialHelper

class AttributionTablet : MarginViewGroup, AttributionView {
    private val titleTextView by lazyBind<FLTextView>(Resources2.Id.attribution_title)
    private val avatarImageView by lazyBind<ImageView>(Resources2.Id.attribution_avatar)
    private val serviceIconView by lazyBind<FLMediaView>(Resources2.Id.attribution_service_icon)
    private val subtitleTextView by lazyBind<FLTextView>(Resources2.Id.attribution_subtitle)
    private val flippedTitleTextView by lazyBind<FLTextView>(Resources2.Id.flipped_attribution_title)
    private val relatedTopicTagView by lazyBind<TopicTagView>(Resources2.Id.attribution_topic_tag)
    private val retweetIconView by lazyBind<ImageView>(Resources2.Id.retweet_icon)
    private val retweetAuthorTextView by lazyBind<FLStaticTextView>(Resources2.Id.attribution_retweet_author)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context) : super(context)

    /**
     * Starts false, so a first setInverted(false) skips recoloring and only sets the background;
     * bind reads this flag when it themes links, so the value at bind time is the one baked into
     * those spans.
     */
    private var inverted: Boolean = false

    /**
     * section and item are lateinit: a click, attach or subtitle update before bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var section: Section
    private lateinit var item: FeedItem
    /**
     * Starts as item.primaryItem and is replaced by the original when the primary wraps another
     * item; every later step in bind and updateSubtitle describes this item's author and service.
     */
    private lateinit var serviceItem: FeedItem
    /**
     * One instance for the view's lifetime, so the object added in onAttachedToWindow is the same
     * one removed in onDetachedFromWindow.
     */
    private val commentaryObserver = CommentaryObserver()

    init {
        setOnClickListener {
            // The view's context must be an Activity; any other context makes this cast throw when
            // the view is tapped.
            SocialHelper.openComments(item, section, context as Activity, "layout_button", false)
        }
    }

    override fun bind(section: Section, item: FeedItem) {
        this.item = item
        this.section = section
        this.serviceItem = item.primaryItem

        // Compared by identity below, so only a different object returned here is treated as a
        // flip or reshare.
        val original = serviceItem.findOriginal()
        val providedByItem = item.authorSectionLink
        // Provider branch: the item is its own primary and names a providing section, so that
        // section's title and image stand in for the author and no flip, retweet or service icon
        // handling runs.
        if (item === serviceItem && providedByItem != null) {
            titleTextView.text = providedByItem.title
            if (providedByItem.image != null) {
                avatarImageView.visibility = View.VISIBLE
                ImageLoader.with(context).circleCrop().load(providedByItem.image).placeholder(Resources2.DrawableRes.avatar_default).into(avatarImageView)
            } else {
                avatarImageView.visibility = View.GONE
            }
            serviceIconView.visibility = View.GONE
        } else {
            // Example: a retweet whose primary wraps the tweet; serviceItem becomes the tweet, so
            // avatar and title show the tweet's author while the wrapper decides between a flip
            // line and a retweet row.
            if (original !== serviceItem) {
                val originalServiceItem = serviceItem
                serviceItem = original

                // A wrapper from the "flipboard" service is a flip: the flipper's name goes into
                // the line above the main row, not the title.
                if (originalServiceItem.service == "flipboard") {
                    // show flipboard attribution in title
                    flippedTitleTextView.visibility = View.VISIBLE
                    val name = originalServiceItem.authorDisplayName

                    val magazineLink = originalServiceItem.magazineSectionLink
                    // The magazine is named, and linked, only when it is not the section being
                    // viewed; otherwise the shorter format without the magazine is used.
                    if (magazineLink != null && !section.matchesLink(magazineLink)) {
                        val flippedString = Format.format(
                                resources.getString(Resources2.StringRes.flipped_by_user_in_magazine_tablet_format), name,
                                magazineLink.title)
                        flippedTitleTextView.text = LinkTextUtils.linkifyTextWithTheme(flippedString, listOf(magazineLink), section, item.flintAd, "sectionLink", inverted, null)
                    } else {
                        flippedTitleTextView.text = Format.format(resources.getString(Resources2.StringRes.flipped_by_user_format), name)
                    }
                } else {
                    // show retweet info in attribution item
                    val displayItem = if (item.isStatus) item else serviceItem
                    // Status items show the outer item's author here; anything else shows
                    // serviceItem's author, which by now is the original.
                    retweetAuthorTextView.visibility = View.VISIBLE
                    retweetAuthorTextView.text = displayItem.authorDisplayName

                    retweetIconView.visibility = View.VISIBLE
                    retweetViews = listOf(retweetIconView, retweetAuthorTextView)
                }
            }

            // Set author's avatar image.
            val authorImage = serviceItem.authorImage?.image
            // This branch loads the image but leaves the avatar's visibility as it already is.
            if (authorImage != null) {
                ImageLoader.with(context).circleCrop().load(authorImage).placeholder(Resources2.DrawableRes.avatar_default).into(avatarImageView)
            } else {
                avatarImageView.visibility = View.GONE
            }

            // Tracks whether the flipped-into-magazine title was used; when it stays false the
            // plain author name is used instead.
            var titleStringSet = false
            // Title is now flipper who flipped the item.
            if (serviceItem.service == "flipboard") {
                val magazineLink = serviceItem.magazineSectionLink
                // All three checks must pass, so a magazine link with a blank title or pointing at
                // the current section falls back to the author name.
                if (magazineLink != null
                        && !magazineLink.title.isNullOrBlank()
                        && !section.matchesLink(magazineLink)) {
                    val flippedString = Format.format(resources.getString(Resources2.StringRes.flipped_by_user_in_magazine_format), serviceItem.authorDisplayName, magazineLink.title)
                    titleTextView.text = LinkTextUtils.linkifyTextWithTheme(flippedString, listOf(magazineLink), section, item.flintAd, "sectionLink", inverted, null)
                    titleStringSet = true
                }
            }

            if (!titleStringSet) {
                val authorName = serviceItem.authorDisplayName
                // Linkified with serviceItem's own section links so the author name can open the
                // author's section.
                titleTextView.text = LinkTextUtils.linkifyText(authorName, serviceItem.sectionLinks, section, null, "layout")
            }

            val flipboardManager = FlipboardManager.instance
            // The lookup runs even when serviceItem.service is null; its result is only read when
            // service is non-null.
            val serviceLabel = flipboardManager.findService(serviceItem.service)

            // Set service logo.
            val aggregator = serviceItem.service != null
            if (aggregator) {
                if (serviceItem.service != "googlereader" && serviceLabel.icon32URL != null) {
                    ImageLoader.with(context).load(serviceLabel.icon32URL).into(serviceIconView)
                } else {
                    serviceIconView.visibility = View.GONE
                }
            } else {
                serviceIconView.visibility = View.GONE
            }
        }

        // Runs after serviceItem is final, because the activity summary is built from serviceItem
        // rather than item.
        updateSubtitle()

        val topic = item.topicSectionLink
        // The tag is bound and shown only for a topic with a non-blank title; this code never
        // hides it when that test fails.
        if (topic != null && !topic.title.isNullOrBlank()) {
            relatedTopicTagView.bind(section, item, topic)
            relatedTopicTagView.visibility = View.VISIBLE
        }

        // Applied after every branch above, so hideAvatar overrides whatever visibility they set.
        if (item.hideAvatar) {
            avatarImageView.visibility = View.GONE
        }
        // A null drawable is still passed so a bolt left by an earlier bind is cleared from the
        // title's start edge.
        val drawable = if (item.contentQuality == "high") getDrawableOrThrow(context, Resources2.DrawableRes.ic_redbolt) else null
        titleTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null)
    }

    override fun setInverted(inverted: Boolean) {
        // Recoloring and link highlighting run only when the flag actually changes; the background
        // below is reset on every call.
        if (this.inverted != inverted) {
            this.inverted = inverted
            updateTextColors()
            flippedTitleTextView.setLinkHighlight(inverted)
            titleTextView.setLinkHighlight(inverted)
            subtitleTextView.setLinkHighlight(inverted)
            subtitleTextView.setTextColor(getColor(context, if (inverted) Resources2.ColorRes.white_70 else Resources2.ColorRes.grey_text_attribution))
        }
        setBackgroundResource(if (inverted) Resources2.DrawableRes.rich_item_white_selector else Resources2.DrawableRes.rich_item_grey_selector)
    }

    private fun updateSubtitle() {
        // dateCreated is multiplied by 1000, so it is taken as seconds; hideTimelineDate drops the
        // date part entirely.
        val date = if (!item.hideTimelineDate()) RelativeTime.formatTimeAgo(context, item.dateCreated * 1000).toString() else null
        // nullIfBlank turns a blank summary into null so listOfNotNull drops it instead of leaving
        // an empty part between separators.
        val activitySummary = CommentaryStrings.buildActivitySummary(context, serviceItem).nullIfBlank
        val reason = item.reason
        val sectionLink = reason?.sectionLinks?.getOrNull(0)
        // Reason text is kept only when its first section link exists and is not the current
        // section; a null reason text falls back to that link's referringText.
        val reasonText = if (sectionLink != null && !section.matchesLink(sectionLink)) (reason?.text ?: sectionLink.referringText) else null
        // Example: date "5m", summary "3 likes", no reason gives "5m", the dot_separator string,
        // then "3 likes"; with all three null the subtitle is an empty string.
        var subtitle: CharSequence = listOfNotNull(date, activitySummary, reasonText).joinToString(resources.getString(Resources2.StringRes.dot_separator))
        // Linkify if actually there is reasontext
        if (reasonText != null && reasonText.isNotBlank()) {
            // The whole joined string is linkified against the reason's link, so date and summary
            // pass through linkifyTextWithTheme along with the reason.
            subtitle = LinkTextUtils.linkifyTextWithTheme(subtitle.toString(), listOf(sectionLink), section, item.flintAd, "sectionLink", inverted, null)
        }
        subtitleTextView.setTextOrHide(subtitle)
        // Rerun here because the commentary observer calls updateSubtitle alone, and the colors
        // must follow the current inverted flag.
        updateTextColors()
    }

    private fun updateTextColors() {
        val defaultTextColor = getColor(context, if (inverted) Resources2.ColorRes.white else Resources2.ColorRes.true_black)
        titleTextView.setTextColor(defaultTextColor)
        flippedTitleTextView.setTextColor(defaultTextColor)

        // Inverted mode hides the topic tag; nothing here shows it again unless a later bind finds
        // a topic.
        if (inverted) {
            relatedTopicTagView.visibility = View.GONE
        }
    }

    private var retweetViews = listOf<View>()



    private inner class CommentaryObserver : FeedItem.CommentaryChangedObserver {
        override fun onCommentaryChanged(item: FeedItem) {
            // The callback is handed to the UI thread so updateSubtitle touches views only from
            // the UI thread.
            FlipboardManager.instance.runOnUiThread { updateSubtitle() }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Uses the current item, so bind must have run; removal on detach looks the original up
        // again and matches this registration only if item has not changed since attach.
        item.primaryItem.findOriginal().addObserver(commentaryObserver)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        item.primaryItem.findOriginal().removeObserver(commentaryObserver)
    }

    /**
     * Measures the flipped title on top, followed by a row holding the avatar,
     * a center column (title, retweet info, service icon and subtitle) and the topic tag.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only the width spec's size is kept; the measured height is the sum computed below,
        // whatever the height spec allows.
        val width = MeasureSpec.getSize(widthMeasureSpec)

        var usedHeight = paddingTop + paddingBottom

        // The flipped title gets the full width and sits alone above the main row.
        measureChildNoMargins(flippedTitleTextView, widthMeasureSpec, heightMeasureSpec)
        usedHeight += getHeightWithMargins(flippedTitleTextView)

        val avatarHeight: Int
        var usedWidth: Int
        var centerHeight: Int

        measureChildNoMargins(avatarImageView, widthMeasureSpec, heightMeasureSpec)
        usedWidth = getWidthWithMargins(avatarImageView)
        avatarHeight = getHeightWithMargins(avatarImageView)

        // Second, split extra width between topic and center.
        val availableWidth = width - paddingLeft - paddingRight - usedWidth
        // Example: width 800, padding 16 each side and an avatar 48 wide leave 720; half is 360,
        // so the topic tag is measured with 408 used and may take at most 360.
        val oneHalfWidth = availableWidth / 2

        measureChildWithMargins(relatedTopicTagView, widthMeasureSpec, usedWidth + oneHalfWidth, heightMeasureSpec, 0)
        val topicHeight = getHeightWithMargins(relatedTopicTagView)

        // Third, measure remaining center.
        val x = usedWidth + getWidthWithMargins(relatedTopicTagView)
        centerHeight = 0

        measureChildWithMargins(titleTextView, widthMeasureSpec, x, heightMeasureSpec, 0)
        centerHeight += getHeightWithMargins(titleTextView)

        measureChildWithMargins(retweetIconView, widthMeasureSpec, x, heightMeasureSpec, 0)
        // The author name is measured in the width left after the retweet icon, as the two share
        // one line.
        measureChildWithMargins(retweetAuthorTextView, widthMeasureSpec, x + getWidthWithMargins(retweetIconView), heightMeasureSpec, 0)
        centerHeight += Math.max(getHeightWithMargins(retweetIconView), getHeightWithMargins(retweetAuthorTextView))

        measureChildWithMargins(serviceIconView, widthMeasureSpec, x, heightMeasureSpec, 0)
        measureChildWithMargins(subtitleTextView, widthMeasureSpec, x + getWidthWithMargins(serviceIconView), heightMeasureSpec, 0)
        centerHeight += Math.max(getHeightWithMargins(serviceIconView), getHeightWithMargins(subtitleTextView))

        // Total height is padding plus the flipped title plus the tallest of avatar, center column
        // and topic tag.
        usedHeight += Math.max(avatarHeight,
                Math.max(centerHeight, topicHeight))

        setMeasuredDimension(width, usedHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int,
                          bottom: Int) {
        // Coordinates are local to this view, so left and top are subtracted from the given
        // bounds.
        val _left = paddingLeft
        val _right = (right - left) - paddingRight
        val _bottom = (bottom - top) - paddingBottom
        var _top = paddingTop

        _top += layoutVerticalTop(flippedTitleTextView,
                _top, _left, _right,
                Gravity.START)

        val topicHeight = getHeightWithMargins(relatedTopicTagView)
        val avatarHeight = getHeightWithMargins(avatarImageView)
        // Avatar and topic tag are each centered vertically within the taller of the two, starting
        // at the same top as the center column.
        val rowHeight = Math.max(topicHeight, avatarHeight)

        layoutVerticalTop(avatarImageView,
                _top + (rowHeight - avatarHeight) / 2,
                _left, _right,
                Gravity.START)

        layoutVerticalTop(relatedTopicTagView,
                _top + (rowHeight - topicHeight) / 2,
                _left, _right,
                Gravity.END)

        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        // The text column starts past the avatar from the start edge: from the right edge in RTL,
        // from the left otherwise.
        val textItemsLeft = if (isRtl) _right - getWidthWithMargins(avatarImageView) else _left + getWidthWithMargins(avatarImageView)
        layoutHorizontalReversed(titleTextView,
                textItemsLeft,
                _top,
                _bottom,
                Gravity.TOP,
                isRtl)

        // Each center row starts below the previous one, following the order used in onMeasure.
        _top += getHeightWithMargins(titleTextView)

        val retweetAuthorName = getHeightWithMargins(retweetAuthorTextView)
        val retweetHeight = getHeightWithMargins(retweetIconView)
        val retweetRowHeight = Math.max(retweetHeight, retweetAuthorName)

        val xJustifyScreenLeft = layoutHorizontalReversed(retweetIconView,
                textItemsLeft,
                _top + (retweetRowHeight - retweetHeight) / 2,
                _bottom,
                Gravity.TOP,
                isRtl)

        // xJustifyScreenLeft is added to textItemsLeft, so the author name starts after the
        // retweet icon's width. layoutHorizontalReversed is given isRtl, so that offset applies
        // in either direction.
        layoutHorizontalReversed(retweetAuthorTextView,
                textItemsLeft + xJustifyScreenLeft,
                _top + (retweetRowHeight - retweetAuthorName) / 2,
                _bottom,
                Gravity.TOP,
                isRtl)

        _top += retweetRowHeight

        val subHeight = getHeightWithMargins(serviceIconView)
        // Actual height is in pixels.  We want to pretend single line of this text item.
        val expectedHeight = getHeightWithMargins(subtitleTextView) / Math.max(1, subtitleTextView.lineCount)
        // Calculate the single-line height, it might be longer if the circle is taller.
        val serviceItemHeight = Math.max(subHeight, expectedHeight)
        // Example: subtitle 60 px tall over 2 lines gives 30; a 20 px icon gives a row height of
        // 30 and adjust 5, so the icon drops 5 px to sit against the subtitle's first line.
        val adjust = (serviceItemHeight - subHeight) / 2

        val xJustifyScreenLeft1 = layoutHorizontalReversed(serviceIconView,
                textItemsLeft,
                _top + adjust,
                _bottom,
                Gravity.TOP,
                isRtl)

        // The subtitle starts at the row top without adjust; only the icon is shifted to center
        // against its first line.
        layoutHorizontalReversed(subtitleTextView,
                textItemsLeft + xJustifyScreenLeft1,
                _top,
                _bottom,
                Gravity.TOP,
                isRtl)
    }
}
