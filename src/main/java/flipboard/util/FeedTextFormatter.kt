/*
 * Builds styled bylines and timestamps for feed content. The byline builders first join or format
 * plain text. They then pass it to linkifySectionLinks, which adds click, color and typeface spans
 * to section-link text and colors any web URLs it finds. Timestamps are seconds since the epoch:
 * items up to a week old show a relative age, and older items show a date. The FeedTextFormatter
 * object repeats each function as a static call for Java callers.
 */
package flipboard.util

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.format.DateUtils
import android.text.style.ClickableSpan
import android.util.Patterns
import android.view.View
import flipboard.curatedpackage.CuratedPackageItem
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink
import flipboard.resources.R
import flipboard.service.FlipboardManager
import flipboard.toolbox.Format
import flipboard.toolbox.nullIfBlank
import java.util.concurrent.TimeUnit

/**
 * Formats the byline for a curated package item. The structure of a byline is:
 *
 * {sectionName} · {timestamp} · {authorName}
 *
 * @param context A context for retrieving strings.
 * @param color The color to be used for links.
 * @param typeface The typeface to be used for links, or null to leave them as the current typeface.
 * @param onClickLink Callback invoked when a link is tapped.
 */
fun CuratedPackageItem<*>.buildLinkByline(
    context: Context,
    color: Int,
    typeface: Typeface?,
    onClickLink: (ValidSectionLink?) -> Unit
): CharSequence {
    // The author section link's title is the first byline part, and this link is the only one that
    // can be made clickable.
    val publisher = getAuthorSectionLink()
    val publisherName = publisher?.title?.nullIfBlank
    val date = item.dateCreated?.let { formatTimestamp(it, context) }
    val authorName = getAuthorDisplayName()?.nullIfBlank
    // Null or blank parts are dropped, so separators sit only between the parts that are present.
    // With no parts, the result is empty.
    val unlinkedString = listOfNotNull(publisherName, date, authorName).joinToString(context.getString(R.string.dot_separator))
    // Without a publisher link, the plain joined string is returned, so no URL spans are added
    // either.
    return if (publisher != null) {
        // With keepAll set to false, the link is kept only if its type is textLink or author.
        // Otherwise only URL spans are applied.
        unlinkedString.linkifySectionLinks(listOf(publisher), color, typeface, keepAll = false, onClickLink = onClickLink)
    } else {
        unlinkedString
    }
}

/**
 * Returns null when neither the author link title nor the display name is usable. Otherwise it
 * formats the name into the toc_magazine_byline string and links the item's section links inside
 * it.
 */
fun FeedItem.buildAuthorByline(
    context: Context,
    color: Int,
    typeface: Typeface? = null,
    onClickLink: ((ValidSectionLink?) -> Unit)? = null
): CharSequence? {
    // A link title that is non-null but blank wins over the display name here, and then makes the
    // result null at the next line.
    val name =
        authorSectionLink?.title ?: authorDisplayName
    val authorName = name?.nullIfBlank ?: return null
    val byline = Format.format(context.getString(R.string.toc_magazine_byline), authorName)
    // Section links that cannot become a ValidSectionLink are dropped before linkifying.
    return byline?.linkifySectionLinks(
        sectionLinks?.mapNotNull { it.toValidSectionLink() },
        color,
        typeface,
        keepAll = false,
        onClickLink = onClickLink)
}

/**
 * Seconds are multiplied by 1000 to compare them with the millisecond clock. A timestamp exactly
 * one week old, or one in the future, still gets the relative form.
 */
fun formatTimestamp(timestamp: Long, context: Context): CharSequence {
    val now = System.currentTimeMillis()

    return if (now - timestamp * 1000 <= DateUtils.WEEK_IN_MILLIS) {
        formatRelativeAge(timestamp, context)
    } else {
        formatAbsoluteDate(timestamp, context, false)
    }
}

/**
 * Picks the largest unit that fits and truncates. For example, 90 minutes is 5,400,000 ms, which
 * is under a day, so n_h_format gets 1. An age of 36 hours gives yesterday, and 5 days gives
 * n_d_format with 5.
 */
fun formatRelativeAge(timestamp: Long, context: Context): CharSequence {
    val now = System.currentTimeMillis()
    // A future timestamp would give a negative age; clamping it to zero makes it read as just now.
    val age = (now - timestamp * 1000).coerceAtLeast(0L)

    val relativeAge: CharSequence = when {
        age < DateUtils.MINUTE_IN_MILLIS -> context.getString(R.string.just_now)
        age < DateUtils.HOUR_IN_MILLIS -> Format.format(context.getString(R.string.n_m_format), TimeUnit.MILLISECONDS.toMinutes(age))
        age < DateUtils.DAY_IN_MILLIS -> Format.format(context.getString(R.string.n_h_format), TimeUnit.MILLISECONDS.toHours(age))
        age < 2 * DateUtils.DAY_IN_MILLIS -> context.getString(R.string.yesterday)
        else -> Format.format(context.getString(R.string.n_d_format), TimeUnit.MILLISECONDS.toDays(age))
    }

    return relativeAge
}

/**
 * Always shows the date, and showTime adds the time. formatTimestamp passes false, so older items
 * show the date only.
 */
fun formatAbsoluteDate(timestamp: Long, context: Context, showTime: Boolean = true): CharSequence {
    var flags = DateUtils.FORMAT_SHOW_DATE
    if (showTime) {
        flags = flags or DateUtils.FORMAT_SHOW_TIME
    }
    return DateUtils.formatDateTime(context, timestamp * 1000, flags)
}

/**
 * Applies spans to a SpannableString copy of the receiver. If the receiver already is a
 * SpannableString, valueOf returns it unchanged, so the spans go on the receiver itself.
 */
fun CharSequence.linkifySectionLinks(
    sectionLinks: List<ValidSectionLink>?,
    color: Int,
    typeface: Typeface? = null,
    keepAll: Boolean = false,
    onClickLink: ((ValidSectionLink?) -> Unit)? = null
): CharSequence {
    val str = SpannableString.valueOf(this)

    // A null list means no section spans are added, but URLs are still colored.
    val links: List<ValidSectionLink>? =
        if (keepAll) {
            sectionLinks
        } else {
            sectionLinks?.filter {
                it.type == "textLink" || it.type == "author"
            }
        }

    links?.forEach { link ->
        val snippet: String? = link.referringText?.nullIfBlank ?:
            link.title?.nullIfBlank

        // The snippet is the referringText, or the title when that is blank. A link with neither
        // is skipped.
        snippet?.run {
            // An explicit offset from referringTextLoc wins. Otherwise only the first occurrence
            // of the snippet is spanned, and a snippet that is not found gives -1 and no span.
            val start: Int = link.referringTextLoc?.getOrNull(0) ?: str.indexOf(this)
            if (start > -1) {
                val end = start + snippet.length

                // Without a callback, the link text gets no click span and therefore no link
                // color, only the typeface.
                if (onClickLink != null) {
                    str.setSpan(object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            onClickLink.invoke(link)
                        }

                        // Sets only the color and does not call the base method, so the link is
                        // drawn without the default underline.
                        override fun updateDrawState(ds: TextPaint) {
                            ds.color = color
                        }
                    }, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }

                if (typeface != null) {
                    str.setSpan(TypefaceSpan(typeface), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            }
        }
    }
    // Runs on every call, whatever the section links are. Each web URL match gets a ColoredUrlSpan
    // with the same color, even over text already spanned above.
    Patterns.WEB_URL.matcher(str).run {
        while (this.find()) {
            val start = this.start()
            val end = this.end()
            str.setSpan(LinkTextUtils.ColoredUrlSpan(this.group(), color), start, end,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
    }
    return str
}

/**
 * Return a new CharSequence with a light '#' prefix.
 */
fun CharSequence.prefixWithHashtag(): CharSequence {
    // The builder starts empty, so both spans run from 0 to 1 and cover only the '#'.
    val ssb = SpannableStringBuilder()

    val hashSpan = AlphaSpan(.5f)
    val hashStart = ssb.length

    val typefaceSpan = TypefaceSpan(FlipboardManager.instance.light)
    ssb.run {
        val typefaceStart = length
        append("#")
        // Mark-mark spans do not grow when text is inserted at their end, so the receiver appended
        // below stays outside both spans.
        setSpan(typefaceSpan, typefaceStart, length, Spanned.SPAN_MARK_MARK)
        setSpan(hashSpan, hashStart, length, Spanned.SPAN_MARK_MARK)
    }

    // Appending a Spanned receiver keeps its own spans, and SpannedString makes an unmodifiable
    // copy.
    return SpannedString(ssb.append(this))
}

/**
 * The formatting functions of this file in call form, for callers that write
 * FeedTextFormatter.x(receiver, ...).
 */
object FeedTextFormatter {
    /**
     * The callback is called through !!, which cannot throw here because linkifySectionLinks only
     * invokes it with a non-null link.
     */
    @JvmStatic
    fun buildLinkByline(item: CuratedPackageItem<*>, context: Context, color: Int, typeface: Typeface?,
                        onClickLink: (ValidSectionLink) -> Unit): CharSequence =
            item.buildLinkByline(context, color, typeface) { onClickLink(it!!) }

    /**
     * A null callback stays null, so no click spans are added. A given callback is wrapped the
     * same way as above.
     */
    @JvmStatic
    fun buildAuthorByline(item: FeedItem, context: Context, color: Int, typeface: Typeface? = null,
                          onClickLink: ((ValidSectionLink) -> Unit)? = null): CharSequence? =
            item.buildAuthorByline(context, color, typeface, onClickLink?.let { f -> { link: ValidSectionLink? -> f(link!!) } })

    @JvmStatic
    fun formatTimestamp(timestamp: Long, context: Context): CharSequence = flipboard.util.formatTimestamp(timestamp, context)

    @JvmStatic
    fun formatAbsoluteDate(timestamp: Long, context: Context, showTime: Boolean = true): CharSequence =
            flipboard.util.formatAbsoluteDate(timestamp, context, showTime)

    @JvmStatic
    fun linkifySectionLinks(text: CharSequence, sectionLinks: List<ValidSectionLink>?, color: Int, typeface: Typeface? = null,
                            keepAll: Boolean = false, onClickLink: ((ValidSectionLink) -> Unit)? = null): CharSequence =
            text.linkifySectionLinks(sectionLinks, color, typeface, keepAll, onClickLink?.let { f -> { link: ValidSectionLink? -> f(link!!) } })

    @JvmStatic
    fun prefixWithHashtag(text: CharSequence): CharSequence = text.prefixWithHashtag()
}
