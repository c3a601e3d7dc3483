/*
 * A tablet feed card that shows one post's title, excerpt, image, image credit, attribution and
 * buttons in one of six arrangements chosen at each measure pass. bindItem fills the children from
 * a FeedItem and Section; onMeasure then picks a Layout from the content size, the image's
 * original dimensions and the mustFullBleed and oneUp flags, stores it in currentLayout, resets
 * and reassigns child margins and measures the children. onLayout reads currentLayout to place
 * them, so it relies on the preceding measure. bindItem must succeed before the first measure,
 * since onMeasure reads the item through getItem.
 */
package flipboard.gui.section.item

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.applyMargins
import flipboard.gui.bindColor
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.ActionMenus
import flipboard.gui.section.AttributionTablet
import flipboard.gui.section.SectionCoverUtils
import flipboard.model.FeedItem
import flipboard.resources.R
import flipboard.service.Section
import flipboard.toolbox.setTextOrHide
import flipboard.util.ActivityBinder
import flipboard.util.ShareHelper
import kotlin.math.max

class PostItemTablet(context: Context) : MarginViewGroup(context), FeedItemView {
    private val excerptTextView: FLStaticTextView by bindView(R.id.item_post_tablet_excerpt)
    private val imageView: FLMediaViewGroup by bindView(R.id.item_post_tablet_image)
    private val imageAttributionTextView: TextView by bindView(R.id.item_post_tablet_image_attribution)
    private val titleTextView: TextView by bindView(R.id.item_post_tablet_title)
    private val buttonsContainerView: ViewGroup by bindView(R.id.item_post_tablet_buttons_container)
    private val flipButton: FLChameleonImageView by bindView(R.id.item_post_tablet_flip_button)
    private val overflowButton: FLChameleonImageView by bindView(R.id.item_post_tablet_overflow_button)
    private val attributionView: AttributionTablet by bindView(R.id.item_post_tablet_attribution)
    private val gap by bindDimen(R.dimen.item_space_mini)
    private val colorTitle by bindColor(R.color.black)
    private val colorTitleInverted by bindColor(R.color.white)
    /**
     * Forwarded to the image group so that a tap or long press on the image runs this card's own
     * click and long-click handling.
     */
    private val clickListener = OnClickListener { performClick() }
    private val longClickListener = OnLongClickListener { performLongClick() }
    /**
     * Written only by onMeasure and read by onLayout, so both passes agree on one arrangement; it
     * starts as NO_IMAGE.
     */
    private var currentLayout = Layout.NO_IMAGE

    /**
     * lateinit: getItem, and so onMeasure, throws if called before a bindItem with non-null
     * arguments.
     */
    private lateinit var feedItem: FeedItem
    /**
     * When true and the image has usable dimensions, onMeasure picks a full-bleed arrangement;
     * isCollapsible also reports this value.
     */
    var mustFullBleed = false
    /**
     * Only read when mustFullBleed is true, to choose FULL_BLEED_ONE_UP over FULL_BLEED.
     */
    var oneUp = false

    init {
        // Inflating into this view makes the layout's children direct children, which the bindView
        // lookups and measureChildWithMargins calls below depend on.
        LayoutInflater.from(context).inflate(R.layout.item_post_tablet, this)
        val padding = resources.getDimensionPixelSize(R.dimen.item_space)
        setPadding(padding, padding, padding, padding)
        // The full-bleed arrangements measure the image at the full view width and lay it out at
        // 0,0, over the padding; turning off clipping to padding keeps that part of the image
        // drawn.
        clipToPadding = false
    }

    override fun bindItem(section: Section?, feedItem: FeedItem?) {
        // A null section or item returns early, leaving the views and feedItem as they were.
        if (section == null || feedItem == null) return
        this.feedItem = feedItem

        // The text direction from the item's language is applied to the card and to both text
        // views so start/end gravity in onLayout follows it.
        val direction = ShareHelper.getTextDirection(feedItem.language)
        layoutDirection = direction
        titleTextView.layoutDirection = direction
        excerptTextView.layoutDirection = direction

        titleTextView.setTextOrHide(feedItem.strippedTitle)

        // Falls back to the primary item's plain text when there is no stripped excerpt.
        val excerpt = feedItem.strippedExcerptText ?: feedItem.primaryItem.plainText
        val text = when {
            excerpt.isNullOrBlank() -> null
            else -> SectionCoverUtils.getAuthorLine(section, feedItem)?.run {
                if (isNotBlank()) "$this \u2022 $excerpt" else excerpt
            } ?: excerpt
        }
        if (text != null) {
            excerptTextView.setTextInternal(text, feedItem.language)
            excerptTextView.visibility = View.VISIBLE
        } else {
            excerptTextView.visibility = View.GONE
        }

        val image = feedItem.availableImage
        if (image != null) {
            // Up to four croppable images are passed to the group; when that list is empty the
            // single available image is used instead.
            feedItem.getCroppableImages(4).apply {
                imageView.setImages(if (isEmpty()) listOf(image) else this, clickListener, longClickListener)
            }
            imageView.visibility = View.VISIBLE
            // The credit is upper-cased; a null credit is passed through as null.
            imageAttributionTextView.setTextOrHide(feedItem.imageAttribution?.toUpperCase())
        } else {
            imageView.visibility = View.GONE
            imageAttributionTextView.visibility = View.GONE
        }

        attributionView.bind(section, feedItem)
        flipButton.visibility = if (feedItem.canShareLink) View.VISIBLE else View.GONE
        // Rebound on every bind so the menu acts on the current item and section.
        overflowButton.setOnClickListener { ActionMenus.showOverflowMenu(ActivityBinder.activityOf(this), overflowButton, feedItem, section) }
    }

    override fun getItem(): FeedItem = feedItem

    /**
     * Only index 0 maps to a view, so setActionClickListener does nothing for any other index.
     */
    fun getButtonView(index: Int): View? =
            when (index) {
                0 -> flipButton
                else -> null
            }

    override fun setActionClickListener(index: Int, onClickListener: OnClickListener) {
        getButtonView(index)?.setOnClickListener(onClickListener)
    }

    /**
     * Returns false for every offset; the offset is not used.
     */
    override fun setTopOffset(offset: Int): Boolean = false

    override fun isCollapsible(): Boolean = mustFullBleed

    private fun marginParamsOf(view: View) = view.layoutParams as MarginLayoutParams

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The spec sizes are used whatever the spec mode, and the same width and height are
        // reported through setMeasuredDimension at the end.
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        val contentWidth = width - paddingLeft - paddingRight
        val contentHeight = height - paddingTop - paddingBottom
        val density = resources.displayMetrics.density
        val dpWidth = contentWidth.toFloat() / density
        val dpHeight = contentHeight.toFloat() / density
        val titleStringLength = titleTextView.text.length
        // Example: 280dp of content width gives the small size; 600×400dp with a 40-character
        // title gives the large size; 400×400dp with an 80-character title gives the normal size.
        // A height of exactly 271dp matches neither of the first two branches.
        val titleSize = when {
            dpWidth < 300 || dpHeight < 271 || titleStringLength > 100 -> R.dimen.section_post_title_small_tablet
            dpWidth > 500 && dpHeight > 271 && titleStringLength < 60 -> R.dimen.section_post_title_large
            else -> R.dimen.section_post_title_normal_tablet
        }
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(titleSize).toFloat())

        // Choose the arrangement from the available space and the image's shape
        val image = getItem().availableImage
        // Non-positive content size or image dimensions fall back to NO_IMAGE, which also keeps
        // the divisions by the original width and height below from seeing zero.
        currentLayout = if (contentWidth <= 0 || contentHeight <= 0 || image == null || image.original_width <= 0 || image.original_height <= 0) {
            Layout.NO_IMAGE
        } else if (mustFullBleed) {
            if (oneUp) Layout.FULL_BLEED_ONE_UP else Layout.FULL_BLEED
        } else {
            val imageWidth = image.original_width
            val imageHeight = image.original_height
            val windowAspectRatio = contentWidth.toFloat() / contentHeight.toFloat()
            val imageAspectRatio = imageWidth.toFloat() / imageHeight.toFloat()
            // True when the content area is more than twice as wide, relative to its height, as
            // the image. Example: content 800×400 (ratio 2.0) and image 600×800 (ratio 0.75) give
            // 2.67, so the full-height arrangement is chosen unless IMAGE_TOP applies first.
            val shouldFullHeight = windowAspectRatio / imageAspectRatio > 2.0f
            val scaledHeight = imageHeight * contentWidth / imageWidth.toFloat()
            // IMAGE_TOP needs a landscape image wider than a third of the content and more than
            // 240dp left under it when scaled to the content width. Example at density 2: content
            // 900×1200px and image 1200×800 scale to 600px tall, leaving (1200−600)/2 = 300dp, so
            // IMAGE_TOP wins.
            if ((contentHeight.toFloat() - scaledHeight) / density > 240 && imageWidth > imageHeight && imageWidth.toFloat() > contentWidth.toFloat() / 3.0f)
                Layout.IMAGE_TOP
            else if (shouldFullHeight)
                Layout.IMAGE_RIGHT_FULL_HEIGHT
            else
                Layout.IMAGE_RIGHT
        }

        // Margins are zeroed on every pass so that margins set for an earlier arrangement do not
        // carry into the current one.
        marginParamsOf(titleTextView).setMargins(0, 0, 0, 0)
        marginParamsOf(excerptTextView).setMargins(0, 0, 0, 0)
        marginParamsOf(buttonsContainerView).setMargins(0, 0, 0, 0)
        when (currentLayout) {
            Layout.NO_IMAGE -> {
                attributionView.setInverted(false)
                ShareHelper.setChameleonToggle(flipButton, false, false)
                ShareHelper.setChameleonToggle(overflowButton, false, false)
                titleTextView.setTextColor(colorTitle)
                marginParamsOf(buttonsContainerView).applyMargins(gap, 0, 0, 0)

                // Buttons are measured first so the title can be given their width as used space;
                // the excerpt then gets the height left below the taller of title and buttons plus
                // the attribution.
                buttonsContainerView.measureChildNoMargins(widthMeasureSpec, heightMeasureSpec)
                measureChildWithMargins(titleTextView, widthMeasureSpec, buttonsContainerView.widthWithMargins, heightMeasureSpec, 0)

                attributionView.measureChildNoMargins(widthMeasureSpec, heightMeasureSpec)
                val offset = max(buttonsContainerView.heightWithMargins, titleTextView.heightWithMargins) + attributionView.heightWithMargins
                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, offset)
            }
            Layout.FULL_BLEED -> {
                // The title and attribution sit over the darkened image here, which is why the
                // inverted colours and toggled button tints are used.
                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(context, R.color.image_foreground_darkening))
                attributionView.setInverted(true)
                ShareHelper.setChameleonToggle(flipButton, true, false)
                ShareHelper.setChameleonToggle(overflowButton, true, false)
                titleTextView.setTextColor(colorTitleInverted)

                marginParamsOf(excerptTextView).topMargin = gap
                marginParamsOf(buttonsContainerView).applyMargins(gap, 0, 0, gap)
                // The image takes the full view width, padding included, and at most four fifths
                // of the view height.
                imageView.measureChildNoMargins(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height * 4 / 5, View.MeasureSpec.AT_MOST))
                imageAttributionTextView.measureChildNoMargins(widthMeasureSpec, heightMeasureSpec)
                val offset = imageView.heightWithMargins + imageAttributionTextView.heightWithMargins
                // The excerpt gets exactly the content width and the height left after the image,
                // its credit and the bottom padding.
                measureChildWithMargins(excerptTextView, View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY), 0, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST), offset + paddingBottom)
                buttonsContainerView.measureChildNoMargins(widthMeasureSpec, heightMeasureSpec)
                // The attribution shares a row with the buttons, so the buttons' width is counted
                // as used.
                measureChildWithMargins(attributionView, widthMeasureSpec, buttonsContainerView.widthWithMargins, heightMeasureSpec, 0)
                titleTextView.measureChildNoMargins(widthMeasureSpec, heightMeasureSpec)
            }
            Layout.FULL_BLEED_ONE_UP -> {
                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(context, R.color.image_foreground_darkening))
                attributionView.setInverted(false)
                ShareHelper.setChameleonToggle(flipButton, true, false)
                ShareHelper.setChameleonToggle(overflowButton, true, false)
                titleTextView.setTextColor(colorTitle)

                marginParamsOf(titleTextView).topMargin = gap
                marginParamsOf(excerptTextView).topMargin = gap
                marginParamsOf(buttonsContainerView).bottomMargin = gap
                buttonsContainerView.measureChildNoMargins(widthMeasureSpec, heightMeasureSpec)
                // Half the content width less the gap; with a content width of 1000 and a gap of
                // 10 each column is 495 pixels.
                val childSpec1 = View.MeasureSpec.makeMeasureSpec((contentWidth - gap) / 2, View.MeasureSpec.EXACTLY)
                attributionView.measureChildNoMargins(childSpec1, heightMeasureSpec)
                var offset = attributionView.heightWithMargins
                // The title is measured with the attribution height already used, then the image
                // gets the full width and the height left after both.
                measureChildWithMargins(titleTextView, childSpec1, 0, heightMeasureSpec, offset)
                offset += titleTextView.heightWithMargins
                measureChildWithMargins(imageView, View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), 0, heightMeasureSpec, offset)
                // The credit and excerpt in the end-side column are limited to the height below
                // the image and above the bottom padding.
                val heightSpec = View.MeasureSpec.makeMeasureSpec(height - imageView.heightWithMargins - paddingBottom, View.MeasureSpec.AT_MOST)
                imageAttributionTextView.measureChildNoMargins(childSpec1, heightSpec)
                measureChildWithMargins(excerptTextView, childSpec1, 0, heightSpec, imageAttributionTextView.heightWithMargins)
            }
            Layout.IMAGE_TOP -> {
                imageView.setMediaViewGroupForeground(null)
                attributionView.setInverted(false)
                ShareHelper.setChameleonToggle(flipButton, false, false)
                ShareHelper.setChameleonToggle(overflowButton, false, false)
                titleTextView.setTextColor(colorTitle)

                marginParamsOf(titleTextView).topMargin = gap
                marginParamsOf(buttonsContainerView).applyMargins(gap, gap, 0, 0)
                // The image takes exactly the content width and at most three fifths of the
                // content height.
                imageView.measureChildNoMargins(View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(contentHeight * 3 / 5, View.MeasureSpec.AT_MOST))
                imageAttributionTextView.measureChildNoMargins(widthMeasureSpec, heightMeasureSpec)
                // offset accumulates the image, its credit, the attribution and the taller of
                // title and buttons, so the excerpt gets only the remaining height.
                var offset = imageView.heightWithMargins + imageAttributionTextView.heightWithMargins
                measureChildWithMargins(attributionView, widthMeasureSpec, 0, heightMeasureSpec, offset)
                offset += attributionView.heightWithMargins
                buttonsContainerView.measureChildNoMargins(widthMeasureSpec, heightMeasureSpec)
                measureChildWithMargins(titleTextView, widthMeasureSpec, buttonsContainerView.widthWithMargins, heightMeasureSpec, offset)
                offset += max(buttonsContainerView.heightWithMargins, titleTextView.heightWithMargins)
                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, offset)
            }
            Layout.IMAGE_RIGHT -> {
                imageView.setMediaViewGroupForeground(null)
                attributionView.setInverted(false)
                ShareHelper.setChameleonToggle(flipButton, false, false)
                ShareHelper.setChameleonToggle(overflowButton, false, false)
                titleTextView.setTextColor(colorTitle)

                marginParamsOf(buttonsContainerView).applyMargins(gap, 0, 0, 0)
                buttonsContainerView.measureChildNoMargins(widthMeasureSpec, heightMeasureSpec)
                attributionView.measureChildNoMargins(widthMeasureSpec, heightMeasureSpec)
                var offset = attributionView.heightWithMargins
                measureChildWithMargins(titleTextView, widthMeasureSpec, buttonsContainerView.widthWithMargins, heightMeasureSpec, offset)
                offset += max(buttonsContainerView.heightWithMargins, titleTextView.heightWithMargins)

                // The image box is half the content width less the gap, by the height left under
                // the title row and attribution; the image is then fitted into it. Example: a
                // 400×300 box with an aspect ratio of 2.0 becomes 400×200, while a ratio of 0.5
                // gives a width of 150.
                var imageSizeWidth = (contentWidth - gap) / 2
                var imageSizeHeight = contentHeight - offset
                val widthFloat = imageSizeWidth.toFloat()
                val heightFloat = imageSizeHeight.toFloat()
                val heightAspectRatio = widthFloat / heightFloat
                // Non-null here because a null image leads to NO_IMAGE earlier in this same pass.
                val imageAspectRatio = image!!.aspectRatio()
                if (imageAspectRatio >= heightAspectRatio) {
                    imageSizeHeight = (widthFloat / imageAspectRatio).toInt()
                } else {
                    imageSizeWidth = (heightFloat * imageAspectRatio).toInt()
                    if (imageSizeWidth < 120) {
                        // The image and credit are hidden when the fitted width is under 120
                        // pixels; only the next bindItem with an image makes them visible again.
                        imageView.visibility = View.GONE
                        imageAttributionTextView.visibility = View.GONE
                    }
                }
                imageView.measureChildNoMargins(View.MeasureSpec.makeMeasureSpec(imageSizeWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(imageSizeHeight, View.MeasureSpec.EXACTLY))
                val imageWidthWithMargins = imageView.widthWithMargins
                val imageHeightWithMargins = imageView.heightWithMargins
                measureChildWithMargins(imageAttributionTextView, View.MeasureSpec.makeMeasureSpec(imageWidthWithMargins, View.MeasureSpec.AT_MOST), 0, View.MeasureSpec.makeMeasureSpec(contentHeight, View.MeasureSpec.AT_MOST), offset + imageHeightWithMargins)
                // Reserves a top-right block the size of the image plus its credit so the
                // full-width excerpt flows around the image.
                excerptTextView.setExclusionArea(FLStaticTextView.BlockType.TOP_RIGHT, contentWidth - (gap + imageWidthWithMargins), imageHeightWithMargins + imageAttributionTextView.heightWithMargins)
                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, offset)
            }
            Layout.IMAGE_RIGHT_FULL_HEIGHT -> {
                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(context, R.color.image_foreground_darkening))
                attributionView.setInverted(false)
                ShareHelper.setChameleonToggle(flipButton, true, false)
                ShareHelper.setChameleonToggle(overflowButton, true, false)
                titleTextView.setTextColor(colorTitle)

                marginParamsOf(buttonsContainerView).applyMargins(0, gap, gap, 0)
                buttonsContainerView.measureChildNoMargins(widthMeasureSpec, heightMeasureSpec)
                // The side column is at most half the content width less the gap; the credit is
                // measured first so the image's height leaves room for it.
                val childSpec1 = View.MeasureSpec.makeMeasureSpec((contentWidth - gap) / 2, View.MeasureSpec.AT_MOST)
                val childSpec2 = View.MeasureSpec.makeMeasureSpec(contentHeight, View.MeasureSpec.AT_MOST)
                imageAttributionTextView.measureChildNoMargins(childSpec1, childSpec2)
                measureChildWithMargins(imageView, childSpec1, 0, childSpec2, imageAttributionTextView.heightWithMargins)
                val imageWidthWithMargins = imageView.widthWithMargins
                // Measured again at the image's actual width so the credit stays no wider than the
                // image.
                imageAttributionTextView.measureChildNoMargins(View.MeasureSpec.makeMeasureSpec(imageWidthWithMargins, View.MeasureSpec.AT_MOST), childSpec2)
                // The title, attribution and excerpt share the remaining width beside the image.
                val usedWidth = imageWidthWithMargins + gap
                measureChildWithMargins(attributionView, widthMeasureSpec, usedWidth, heightMeasureSpec, 0)
                var offset = attributionView.heightWithMargins
                measureChildWithMargins(titleTextView, widthMeasureSpec, usedWidth, heightMeasureSpec, offset)
                offset += titleTextView.heightWithMargins
                measureChildWithMargins(excerptTextView, widthMeasureSpec, usedWidth, heightMeasureSpec, offset)
            }
        }
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Bounds are relative to this view and inset by its padding.
        val left = paddingLeft
        var top = paddingTop
        val right = r - l - paddingRight
        val bottom = b - t - paddingBottom
        when (currentLayout) {
            Layout.NO_IMAGE -> {
                // Title and buttons share a row, and top advances by whichever is taller.
                top += max(titleTextView.layoutVerticalTop(top, left, right, Gravity.START), buttonsContainerView.layoutVerticalTop(top, left, right, Gravity.END))
                top += attributionView.layoutVerticalTop(top, left, right, Gravity.CENTER_HORIZONTAL)
                excerptTextView.layoutVerticalTop(top, left, right, Gravity.CENTER_HORIZONTAL)
            }
            Layout.FULL_BLEED -> {
                val imageHeight = imageView.measuredHeight
                // The image is placed at the view's top-left corner, over the padding, matching
                // the full-width measure.
                imageView.layout(0, 0, imageView.measuredWidth, imageHeight)
                // Attribution and buttons are bottom-aligned to the image's lower edge, and the
                // title is stacked just above the taller of them, on top of the image.
                var buttonTop = imageHeight - max(attributionView.layoutVerticalBottom(imageHeight, left, right, Gravity.START), buttonsContainerView.layoutVerticalBottom(imageHeight, left, right, Gravity.END))
                titleTextView.layoutVerticalBottom(buttonTop, left, right, Gravity.START)
                top = imageHeight + imageAttributionTextView.layoutVerticalTop(imageHeight, left, right, Gravity.END)
                excerptTextView.layoutVerticalTop(top, left, right, Gravity.CENTER_HORIZONTAL)
            }
            Layout.FULL_BLEED_ONE_UP -> {
                val imageHeight = imageView.measuredHeight
                imageView.layout(0, 0, imageView.measuredWidth, imageHeight)
                buttonsContainerView.layoutVerticalBottom(imageHeight, left, right, Gravity.END)
                // Title and attribution form the start-side column below the image.
                top = imageHeight + titleTextView.layoutVerticalTop(imageHeight, left, right, Gravity.START)
                top += attributionView.layoutVerticalTop(top, left, right, Gravity.START)
                // top is reset to just under the image so the credit and excerpt form the end-side
                // column, independent of the title column.
                top = imageHeight + imageAttributionTextView.layoutVerticalTop(imageHeight, left, right, Gravity.END)
                excerptTextView.layoutVerticalTop(top, left, right, Gravity.END)
            }
            Layout.IMAGE_TOP -> {
                top += imageView.layoutVerticalTop(top, left, right, Gravity.CENTER_HORIZONTAL)
                top += imageAttributionTextView.layoutVerticalTop(top, left, right, Gravity.END)
                top += max(titleTextView.layoutVerticalTop(top, left, right, Gravity.START), buttonsContainerView.layoutVerticalTop(top, left, right, Gravity.END))
                top += attributionView.layoutVerticalTop(top, left, right, Gravity.CENTER_HORIZONTAL)
                excerptTextView.layoutVerticalTop(top, left, right, Gravity.CENTER_HORIZONTAL)
            }
            Layout.IMAGE_RIGHT -> {
                top += max(titleTextView.layoutVerticalTop(top, left, right, Gravity.START), buttonsContainerView.layoutVerticalTop(top, left, right, Gravity.END))
                top += attributionView.layoutVerticalTop(top, left, right, Gravity.CENTER_HORIZONTAL)
                excerptTextView.layoutVerticalTop(top, left, right, Gravity.CENTER_HORIZONTAL)
                // The image goes at the end side starting at the same top as the excerpt; the
                // exclusion area set in onMeasure keeps the excerpt's text clear of it.
                top += imageView.layoutVerticalTop(top, left, right, Gravity.END)
                imageAttributionTextView.layoutVerticalTop(top, left, right, Gravity.END)
            }
            Layout.IMAGE_RIGHT_FULL_HEIGHT -> {
                top += titleTextView.layoutVerticalTop(top, left, right, Gravity.START)
                top += attributionView.layoutVerticalTop(top, left, right, Gravity.START)
                excerptTextView.layoutVerticalTop(top, left, right, Gravity.START)
                // Image and buttons both start at the top padding on the end side, so the buttons
                // sit over the image, while the credit is aligned to the bottom edge.
                imageView.layoutVerticalTop(paddingTop, left, right, Gravity.END)
                imageAttributionTextView.layoutVerticalBottom(bottom, left, right, Gravity.END)
                buttonsContainerView.layoutVerticalTop(paddingTop, left, right, Gravity.END)
            }
        }
    }

    override fun getView() = this

    /**
     * Chosen in onMeasure and read in onLayout; each value has its own margin, colour and
     * placement rules in both methods.
     */
    private enum class Layout {
        NO_IMAGE,
        FULL_BLEED,
        FULL_BLEED_ONE_UP,
        IMAGE_TOP,
        IMAGE_RIGHT,
        IMAGE_RIGHT_FULL_HEIGHT,
    }

    companion object
}
