/*
 * Renders the attribution row shown with a feed item: an overlapping face pile of avatars, a badge
 * for the kind of attribution (add, like or tweet), a one-line title naming who acted, and a
 * subtitle saying what they did and how long ago. Callers use bind for items that carry referrals,
 * or bindStatus for status items. Both store the item and section first, because buildAttribution
 * and buildSubtitle read those fields as well as the list passed in. The list each bind computes
 * then flows through buildAttribution, buildSubtitle, buildFacePile and setBadge. Each of these
 * picks its case from that list together with the stored item's primaryItem. Link colors, bold
 * typeface and gray usernames are added as spans and carried through the formatting helpers, so
 * the final text keeps its styling and click targets.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import flipboard.core.R
import flipboard.gui.FLTextView
import flipboard.gui.bindView
import flipboard.gui.comments.OverlappingFacePileView
import flipboard.gui.section.AttributionBadgeView.AttributionType
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.getColor
import flipboard.util.LinkTextUtils
import flipboard.util.RelativeTime
import flipboard.util.TypefaceSpan

class ItemActionBarAttribution : LinearLayout {
    /**
     * Set by bind or bindStatus; buildAttribution and buildSubtitle read item and section, so
     * calling them before either bind throws for an uninitialized lateinit property.
     */
    private lateinit var item: FeedItem
    private lateinit var section: Section

    /**
     * These views are looked up by id among the children, so they resolve only after the
     * constructor has inflated the layout into this view.
     */
    private val avatarView: OverlappingFacePileView by bindView(R.id.attribution_face_pile)
    private val badgeView: AttributionBadgeView by bindView(R.id.attribution_badge)
    private val titleView: FLTextView by bindView(R.id.attribution_title)
    private val subtitleView: FLTextView by bindView(R.id.attribution_subtitle)

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        // Inflation has to come before the avatarSize assignment below, because avatarView is
        // found among the children this call adds.
        LayoutInflater.from(this.context).inflate(R.layout.attribution_item_action_bar, this)
        orientation = HORIZONTAL
        avatarView.avatarSize =
                resources.getDimensionPixelSize(R.dimen.section_item_cover_facepile_avatar_size)
    }

    /**
     * Recolors both text views (the white_50 color when true, black otherwise) and passes the flag
     * to setLinkHighlight; the backing field is stored last.
     */
    var inverted: Boolean = false
        set(value) {
            val textColor = getColor(context, if (value) R.color.white_50 else R.color.black)
            listOf(titleView, subtitleView).forEach {
                it.setTextColor(textColor)
                it.setLinkHighlight(value)
            }
            field = value
        }

    /**
     * Only the first referral decides whether the row is shown and which badge it gets; the rest
     * can only add names and faces.
     */
    fun bind(section: Section, item: FeedItem) {
        this.item = item
        this.section = section

        val referredByItems = item.referredByItems
        val displayItem = referredByItems?.firstOrNull()

        // A null or empty referral list hides the whole row, and nothing else is bound.
        if (referredByItems != null && displayItem != null) {
            val displayLink = displayItem.authorSectionLink?.shortSummary
            val plaintext = displayItem.plainText

            // If we have description (Added to %COVERSTORIES%) or text (Tweeted: Hi there...). Show just 1.
            // otherwise show smart deduped liked by text.
            val displayReferrals = if ((plaintext != null && plaintext.isNotEmpty()) ||
                (displayLink != null && displayLink.isNotEmpty())) {
                // A referral with its own text or summary is shown alone, so the row names a
                // single person.
                listOf(displayItem)
            } else {
                // Otherwise keeps referrals of the first one's type, deduplicated by username with
                // the first occurrence kept: likes by A, B, A plus an add by C, where A's like
                // comes first, give [A, B]. The first referral always survives, so the list is
                // never empty.
                referredByItems
                        .filter { it.type == displayItem.type }
                        .distinctBy { it.authorUsername }
            }

            titleView.text = buildAttribution(displayReferrals)
            LinkTextUtils.ellipsizeAfterLines(titleView, 1)

            val subtitleText = buildSubtitle(displayReferrals)
            if (subtitleText is SpannedString) {
                LinkTextUtils.ellipsizeAfterLines(subtitleView, 1)
            }
            subtitleView.text = subtitleText

            avatarView.facePileList = buildFacePile(displayReferrals)
            // The listener only navigates when exactly one referral is shown; with several faces a
            // click does nothing.
            avatarView.setOnClickListener {
                if (displayReferrals.size == 1) {
                    displayReferrals.singleOrNull()?.authorSectionLink?.run {
                        SectionLauncher.forSectionLink(this).openSection(context, "layout")
                    }
                }
            }

            // The badge follows the first referral, not the deduplicated list.
            setBadge(displayItem)
        } else {
            visibility = View.GONE
        }
    }

    /**
     * Shows the original item when a status wraps an attribution add of a different item,
     * otherwise the item itself; unlike bind it never hides the row or ellipsizes.
     */
    fun bindStatus(section: Section, item: FeedItem) {
        this.item = item
        this.section = section

        val originalItem = if (item.isStatus && item.primaryItem.isAttributionAdd && item.findOriginal() != item)
            listOf(item.findOriginal()) else listOf(item)

        val titleText = buildAttribution(originalItem)
        val subtitleText = buildSubtitle(originalItem)

        titleView.text = titleText
        subtitleView.text = subtitleText

        avatarView.facePileList = buildFacePile(originalItem)

        setBadge(originalItem.first())
    }

    /**
     * Checks add, then like, then tweet, and the first flag that matches wins; an item with none
     * of them hides the badge.
     */
    private fun setBadge(item: FeedItem) {
        val badge = when {
            item.isAttributionAdd -> AttributionType.ADD
            item.isAttributionLike -> AttributionType.LIKE
            item.isAttributionTweet -> AttributionType.TWEET
            else -> null
        }

        if (badge != null) {
            badgeView.setAttribution(badge)
            badgeView.visibility = View.VISIBLE
        } else {
            badgeView.visibility = View.GONE
        }
    }

    /**
     * Cases are tried in order and only the first match is built; items.first() throws on an empty
     * list, which both bind methods avoid by always passing at least one item.
     */
    fun buildAttribution(items: List<FeedItem>): CharSequence {
        val builder = SpannableStringBuilder()

        val first = items.first()
        val primary = item.primaryItem

        // Retweet case: names the author of the retweeted original, followed by the gray username.
        if (primary.isRetweetText) {
            // Use the original item, not the retweet
            val originalItem = first.findOriginal()
            val authorText = LinkTextUtils.buildAuthorText(originalItem, section, "layout")

            builder.append(authorText)

            originalItem.authorUsername?.let {
                builder.append(" ")
                builder.append(formatUsername(it))
            }
        } else if (item.isStatus && item.isAttributionAdd && item.findOriginal() != item) {
            val originaItem = item.findOriginal()
            originaItem.authorDisplayName?.let {
                builder.append(LinkTextUtils.buildAuthorText(originaItem, section, "layout"))
            }
            originaItem.authorUsername?.let {
                builder.append(" ")
                builder.append(formatUsername(it))
            }
        } else if (first.isAttributionTweet && primary.findOriginal() != primary) {
            val author = if (item.isSectionAuthor(section)) {
                SpannableStringBuilder(item.authorDisplayName ?: "").apply {
                    // Make the authorDisplayName bold
                    setSpan(TypefaceSpan(FlipboardManager.instance.medium), 0, length, 0)
                }
            } else {
                item.authorDisplayName?.let { LinkTextUtils.buildAuthorText(item, section, "layout") }
            }

            author?.run { builder.append(this) }

            item.authorUsername?.let {
                builder.append(" ")
                builder.append(formatUsername(it))
            }
        } else if (items.size == 1) {
            // If no author text can be built, the empty builder is returned and the username is
            // skipped.
            builder.append(
                    LinkTextUtils.buildAuthorText(first, section, "layout") ?: return builder
            )
            if (first.isAttributionTweet) {
                first.authorUsername?.let {
                    builder.append(" ").append(formatUsername(it))
                }
            }
        } else if (items.size > 1) {
            items.first().authorDisplayName?.let {
                if (it.isNotEmpty()) {
                    val objectAuthorName = it

                    val resId = if (items.size > 2) {
                        R.string.multiple_person_like_plural_format
                    } else {
                        R.string.multiple_person_like_singular_format
                    }

                    val format = resources.getString(resId)
                    builder.append(Format.format(format, it, items.size - 1))
                    // The first occurrence of the name in the formatted text marks where the click
                    // and bold spans go.
                    val objectIndex = builder.indexOf(objectAuthorName)

                    // Clicking the name opens the first person's author section; updateDrawState
                    // sets only the paint color.
                    builder.setSpan(object : LinkTextUtils.ColorClickableSpan(Color.BLACK) {
                        override fun onClick(widget: View) {
                            first.authorSectionLink?.run {
                                SectionLauncher.forSectionLink(this).openSection(context, "layout")
                            }
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            ds.color = color
                        }
                    }, objectIndex, objectIndex + objectAuthorName.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                    // Make the authorDisplayName bold
                    builder.setSpan(TypefaceSpan(FlipboardManager.instance.medium), objectIndex, objectIndex + objectAuthorName.length, 0)
                }
            }
        }

        return builder
    }

    /**
     * Fills the username format and colors the whole result light gray.
     */
    private fun formatUsername(username: String): SpannableString {
        val formatUsername = Format.format(
                context.getString(R.string.flipboard_username_format),
                username)

        val username0 = SpannableString(formatUsername)
        val gray = getColor(context, R.color.gray_light)
        username0.setSpan(ForegroundColorSpan(gray),
                0, username0.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        return username0
    }

    /**
     * Picks a description by case, then appends the relative time of the first item when
     * dateCreated is set; returns null only when no case applies and there is no date.
     */
    private fun buildSubtitle(items: List<FeedItem>): CharSequence? {
        val first = items.first()
        val primary = item.primaryItem

        var formatted: CharSequence? = when {
            // Retweet case: credits the retweeter, bold with a gray username when the section is
            // theirs, as a link otherwise. An empty display name is returned as is, and a missing
            // author link gives null.
            primary.isRetweetText -> {
                primary.authorDisplayName?.let {
                    if (it.isNotEmpty()) {
                        val en = when {
                            primary.isSectionAuthor(section) -> {
                                SpannableStringBuilder(it).apply {
                                    setSpan(TypefaceSpan(FlipboardManager.instance.medium), 0, length, 0)
                                    primary.authorUsername?.let {
                                        append(" ")
                                        append(formatUsername(it))
                                    }
                                }
                            }
                            else -> {
                                LinkTextUtils.buildAuthorText(primary, section, "layout")
                            }
                        }

                        if (en != null) {
                            formatResource(R.string.attribution_retweet_subtitle, en)
                        } else {
                            null
                        }
                    } else {
                        it
                    }
                }
            }
            // Quote tweet: credits the original author in bold with a gray username.
            primary.isAttributionTweet && primary.findOriginal() != primary -> {
                val original = primary.findOriginal()
                val authorName = SpannableStringBuilder(original.authorDisplayName ?: "").apply {
                    // Make the authorDisplayName bold
                    setSpan(TypefaceSpan(FlipboardManager.instance.medium), 0, length, 0)

                    original.authorUsername?.let {
                        append(" ")
                        append(formatUsername(it))
                    }
                }

                formatResource(R.string.attribution_quote_tweet_subtitle, authorName)
            }
            // Add case: a blank magazine title, or a magazine that is the current section's own,
            // gives the generic text; any other magazine gets a red, bold link that opens it.
            first.isAttributionAdd -> {
                val magazineLink = first.magazineSectionLink
                val magazineTitle = magazineLink?.title
                if (magazineTitle.isNullOrBlank()) {
                    context.resources.getString(R.string.added_this_story)
                } else {
                    if (section.tocSection.remoteid != magazineLink?.remoteid) {
                        formatWithLink(
                                context.resources.getString(R.string.added_to_magazine_format),
                                magazineTitle!!,
                                object : LinkTextUtils.ColorClickableSpan(getColor(context, R.color.brand_red)) {
                                    override fun onClick(widget: View) {
                                        SectionLauncher.forSectionLink(magazineLink).openSection(context, "layout")
                                    }

                                    override fun updateDrawState(ds: TextPaint) {
                                        ds.color = color
                                    }
                                }
                        )
                    } else {
                        context.resources.getString(R.string.added_this_story)
                    }
                }
            }
            first.isAttributionLike -> {
                context.resources.getString(R.string.liked_this_story)
            }
            // An empty or missing short summary falls back to the default tweeted text.
            first.isAttributionTweet -> {
                first.authorSectionLink?.shortSummary?.let {
                    if (it.isNotEmpty()) {
                        it
                    } else {
                        null
                    }
                } ?: context.resources.getString(R.string.tweeted_this_story)
            }
            else -> {
                null
            }
        }

        // dateCreated is treated as seconds and scaled to milliseconds, so 60 becomes 60000.
        if (first.dateCreated > 0) {
            val ago = RelativeTime.formatTimeSinceWithUnits(context, first.dateCreated * 1000L, true)
            if (formatted != null) {
                // Preserve the spans of the formatted text.
                val span = (formatted as? Spannable)?.run {
                    getSpans(0, length, Any::class.java).map {
                        SpanRange(span = it, start = getSpanStart(it), end = getSpanEnd(it))
                    }
                }

                val objectsinTime = Format.format(context.getString(R.string.publisher_author_attribution_format), formatted, ago)
                // A plain String has no spans to carry, so the combined text is used directly.
                if (span == null) {
                    formatted = objectsinTime
                } else {
                    formatted = SpannableString(objectsinTime).apply {
                        span.forEach { setSpan(it.span, it.start, it.end, 0) }
                    }
                }
            } else {
                // With no description, the subtitle is just the relative time.
                formatted = ago
            }
        }

        return formatted
    }

    /**
     * Matches when the section's remote id contains the author's id as a substring; a missing
     * author link gives false.
     */
    private fun FeedItem.isSectionAuthor(section: Section): Boolean {
        val authorId = authorSectionLink?.remoteid

        return authorId != null && section.remoteId.contains(authorId)
    }

    /**
     * If any item is a retweet, a single face for the original author is shown; otherwise there is
     * one face per item, and items without a display name are skipped.
     */
    private fun buildFacePile(items: List<FeedItem>): List<OverlappingFacePileView.FaceItem> {
        val firstItem = items.firstOrNull { it.isRetweetText }
        val displayItem = firstItem?.run { if (isRetweetText) findOriginal() else null }
        val displayName = displayItem?.authorDisplayName

        return if (displayItem != null && displayName != null) {
            // when retweet display original image
            listOf(OverlappingFacePileView.FaceItem(displayName, displayItem.authorImage?.getSmallestAvailableUrl()))
        } else {
            items.mapNotNull { i -> i.authorDisplayName?.let { OverlappingFacePileView.FaceItem(it, i.authorImage?.getSmallestAvailableUrl()) } }
        }
    }

    /**
     * The span range comes from where %s sits in the unformatted string, which holds only if
     * nothing before it changes when formatting. For example, "x %s" with "Tech" spans 2 to 6.
     */
    private fun formatWithLink(format: String, value: String, clickable: LinkTextUtils.ColorClickableSpan): SpannableStringBuilder {
        val indexOfPercentS = format.indexOf("%s")
        val formatted = Format.format(format, value)

        val valueStartIndex = indexOfPercentS
        val valueEndIndex = valueStartIndex + value.length

        return SpannableStringBuilder(formatted).apply {
            setSpan(clickable, valueStartIndex, valueEndIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            setSpan(TypefaceSpan(FlipboardManager.instance.medium), valueStartIndex, valueEndIndex, 0)
        }
    }

    /**
     * Splices nested into the format at its first %s, which keeps nested's spans. The resource
     * must contain %s: when it is missing, indexOf gives -1 and subSequence throws.
     */
    private fun formatResource(resource: Int, nested: CharSequence): SpannableStringBuilder {
        val format = context.resources.getString(resource)
        val percentS = "%s"

        val spannableStringBuilder = SpannableStringBuilder()

        val indexOfMe = format.indexOf(percentS)
        spannableStringBuilder.append(format.subSequence(0, indexOfMe))
        spannableStringBuilder.append(nested)
        spannableStringBuilder.append(format.subSequence(indexOfMe + percentS.length, format.length))

        return spannableStringBuilder
    }

    /**
     * Holds a span with its start and end, so it can be reapplied to rebuilt text.
     */
    private class SpanRange(val span: Any, val start: Int, val end: Int)
}
