/*
 * Renders a feed item as a black, padded card: an optional section tile image, a top-left bracket,
 * the title, an author row with avatar and byline, an optional description and a bottom-right
 * bracket. setItem binds the data and shows or hides the image and avatar depending on whether the
 * item has them. onMeasure then hides the image, and trims or hides the subtitle, when the offered
 * height cannot hold them, and onLayout stacks the children top to bottom. Only setItem sets the
 * image container back to VISIBLE after onMeasure has hidden it.
 */
package flipboard.gui.section.item

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import flipboard.gui.FLMediaView
import flipboard.gui.MarginViewGroup
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.resources.R
import flipboard.service.FlipboardManager
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.setTextOrHide
import flipboard.util.FeedTextFormatter
import flipboard.util.ImageLoader
import kotlin.math.min

class PackageCardView : MarginViewGroup {
    private val imageContainer: View
    private val image: FLMediaView
    private val topLeftBracket: View
    private val title: TextView
    private val authorRow: View
    private val avatar: FLMediaView
    private val author: TextView
    private val subtitle: TextView
    private val bottomRightBracket: View
    private var currentItem: FeedItem? = null

    /**
     * All three constructors repeat the same setup because every read-only view property must be
     * assigned in each one. Each inflates package_link_card into this view, paints it black and
     * sets spacing_16 padding on every side. The child lookups must follow the inflation.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.package_link_card, this)
        setBackgroundColor(context.getColorCompat(R.color.true_black))
        val spacing16 = resources.getDimensionPixelSize(R.dimen.spacing_16)
        setPadding(spacing16, spacing16, spacing16, spacing16)

        imageContainer = findViewById(R.id.package_link_card_image_container)
        image = findViewById(R.id.package_link_card_image)
        topLeftBracket = findViewById(R.id.package_link_card_top_left_bracket)
        title = findViewById(R.id.package_link_card_title)
        authorRow = findViewById(R.id.package_link_card_author_row)
        avatar = findViewById(R.id.package_link_card_avatar)
        author = findViewById(R.id.package_link_card_author)
        subtitle = findViewById(R.id.package_link_card_subtitle)
        bottomRightBracket = findViewById(R.id.package_link_card_bottom_right_bracket)
    }
    /**
     * Same setup as the one-argument constructor, used when inflating with XML attributes.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.package_link_card, this)
        setBackgroundColor(context.getColorCompat(R.color.true_black))
        val spacing16 = resources.getDimensionPixelSize(R.dimen.spacing_16)
        setPadding(spacing16, spacing16, spacing16, spacing16)

        imageContainer = findViewById(R.id.package_link_card_image_container)
        image = findViewById(R.id.package_link_card_image)
        topLeftBracket = findViewById(R.id.package_link_card_top_left_bracket)
        title = findViewById(R.id.package_link_card_title)
        authorRow = findViewById(R.id.package_link_card_author_row)
        avatar = findViewById(R.id.package_link_card_avatar)
        author = findViewById(R.id.package_link_card_author)
        subtitle = findViewById(R.id.package_link_card_subtitle)
        bottomRightBracket = findViewById(R.id.package_link_card_bottom_right_bracket)
    }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.package_link_card, this)
        setBackgroundColor(context.getColorCompat(R.color.true_black))
        val spacing16 = resources.getDimensionPixelSize(R.dimen.spacing_16)
        setPadding(spacing16, spacing16, spacing16, spacing16)

        imageContainer = findViewById(R.id.package_link_card_image_container)
        image = findViewById(R.id.package_link_card_image)
        topLeftBracket = findViewById(R.id.package_link_card_top_left_bracket)
        title = findViewById(R.id.package_link_card_title)
        authorRow = findViewById(R.id.package_link_card_author_row)
        avatar = findViewById(R.id.package_link_card_avatar)
        author = findViewById(R.id.package_link_card_author)
        subtitle = findViewById(R.id.package_link_card_subtitle)
        bottomRightBracket = findViewById(R.id.package_link_card_bottom_right_bracket)
    }

    fun setItem(item: FeedItem?) {
        // A null item is ignored, so the previous item's content and visibility stay in place.
        if (item != null) {
            currentItem = item
            val tileImage = item.section?.tileImage
            // Without a section tile image the whole container is hidden. With one it is shown
            // again, which undoes any GONE that onMeasure set for an earlier item.
            if (tileImage == null) {
                imageContainer.visibility = View.GONE
            } else {
                imageContainer.visibility = View.VISIBLE
                ImageLoader.with(context).load(tileImage).into(image)
            }
            title.text = item.title
            val authorImage = item.authorImage
            if (authorImage == null) {
                avatar.visibility = View.GONE
            } else {
                avatar.visibility = View.VISIBLE
                // The avatar is cropped to a circle and shows avatar_default until the author
                // image loads.
                ImageLoader.with(context).circle().placeholder(R.drawable.avatar_default).load(authorImage).into(avatar)
            }
            // The byline is built with white and FlipboardManager's medium value. Tapping a
            // section link in it opens that section through SectionLauncher, passing the string
            // "layout".
            val byline = FeedTextFormatter.buildAuthorByline(item, context, context.getColorCompat(R.color.white), FlipboardManager.instance.medium) { validSectionLink ->
                SectionLauncher.forValidSectionLink(validSectionLink).openSection(context, "layout")
            }
            // The byline goes through setTextOrHide, like the description below.
            author.setTextOrHide(byline)
            subtitle.setTextOrHide(item.description)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The fixed parts are measured first and their heights summed, so the image and subtitle
        // only get the height that is left over.
        var usedHeight = 0
        measureChildNoMargins(topLeftBracket, widthMeasureSpec, heightMeasureSpec)
        usedHeight += getHeightWithMargins(topLeftBracket)
        measureChildNoMargins(title, widthMeasureSpec, heightMeasureSpec)
        usedHeight += getHeightWithMargins(title)
        measureChildNoMargins(authorRow, widthMeasureSpec, heightMeasureSpec)
        usedHeight += getHeightWithMargins(authorRow)
        measureChildNoMargins(bottomRightBracket, widthMeasureSpec, heightMeasureSpec)
        usedHeight += getHeightWithMargins(bottomRightBracket)
        // The spec size is used whatever its mode, minus vertical padding. For example, 600 px
        // with 16 px top and bottom leaves 568 px.
        val availableHeightForImageAndSubtitle = MeasureSpec.getSize(heightMeasureSpec) - paddingTop - paddingBottom
        measureChildNoMargins(imageContainer, widthMeasureSpec, heightMeasureSpec)
        val imageHeight = getHeightWithMargins(imageContainer)
        // If the fixed parts take 200 of those 568 px, 368 px remain. A 300 px image fits and
        // usedHeight becomes 500, while a 400 px image is hidden and adds nothing.
        if (imageHeight > availableHeightForImageAndSubtitle - usedHeight) {
            imageContainer.visibility = View.GONE
        } else {
            usedHeight += imageHeight
        }
        // Add the subtitle if there is space
        val availableSubtitleHeight = availableHeightForImageAndSubtitle - usedHeight
        // Integer division floors the line count. With 68 px left, a 20 px line height allows 3
        // lines and a 30 px one allows 2. Less than one line height left hides the subtitle.
        val maxAllowedLinesInSubtitle = availableSubtitleHeight / subtitle.lineHeight
        if (maxAllowedLinesInSubtitle < 1) {
            subtitle.visibility = View.GONE
        } else {
            // The subtitle is capped at three lines even when more would fit. Passing usedHeight
            // as heightUsed keeps its measurement within the remaining height.
            subtitle.maxLines = min(maxAllowedLinesInSubtitle, 3)
            measureChildWithMargins(subtitle, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
            usedHeight += getHeightWithMargins(subtitle)
        }

        // The measured height is the space actually used plus padding, not the spec size, so the
        // card can end up shorter than it was offered.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), paddingTop + usedHeight + paddingBottom)
    }

    /**
     * Gravity.LEFT and RIGHT fix the side even in right-to-left layouts, so the brackets keep
     * their corners. The annotation silences that lint check.
     */
    @SuppressLint("RtlHardcoded")
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val availableWidthStart = paddingLeft
        val availableWidthEnd = right - left - paddingRight
        // The layout order differs from the measure order: the image is placed first, centred at
        // the top. Each return value advances currentTop for the next child.
        var currentTop = paddingTop
        currentTop += layoutVerticalTop(imageContainer, currentTop, availableWidthStart, availableWidthEnd, Gravity.CENTER_HORIZONTAL)
        currentTop += layoutVerticalTop(topLeftBracket, currentTop, availableWidthStart, availableWidthEnd, Gravity.LEFT)
        currentTop += layoutVerticalTop(title, currentTop, availableWidthStart, availableWidthEnd, Gravity.LEFT)
        currentTop += layoutVerticalTop(authorRow, currentTop, availableWidthStart, availableWidthEnd, Gravity.LEFT)
        currentTop += layoutVerticalTop(subtitle, currentTop, availableWidthStart, availableWidthEnd, Gravity.LEFT)
        layoutVerticalTop(bottomRightBracket, currentTop, availableWidthStart, availableWidthEnd, Gravity.RIGHT)
    }
}
