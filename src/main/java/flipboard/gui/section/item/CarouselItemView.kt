/*
 * Renders one carousel page for a feed item: an optional full-page image, plus overlay images and
 * text views placed from the item's overlay customizations. Callers set offsets and the page index
 * before bindItem, because bindItem sizes the main image from viewportHeight and topOffset, and
 * setOverlays keeps only overlays targeted at pageIndex. Each overlay is wrapped in FrameLayout
 * params whose gravity, margins and size come from the overlay's alignment, insets and image data.
 * Overlay image views are collected in mediaViews, so setCarouselPageActive can toggle them when
 * the carousel changes page.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import flipboard.ads.AdGeometry
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.section.CarouselPage
import flipboard.model.FeedItem
import flipboard.model.OverlayCustomizations
import flipboard.resources.R
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.Section
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.getColor
import flipboard.util.ActivityBinder
import flipboard.util.ImageLoader

class CarouselItemView(context: Context) : FrameLayout(context), CarouselPage, FeedItemView {
    /**
     * Extra margin added to every overlay inset, on the vertical margins as well as the horizontal
     * ones.
     */
    private val horizontalPaddingDp = 12
    /**
     * Shrinks each overlay's font size; for example, fontSize 20 becomes 18 after the Int
     * conversion.
     */
    private val insetScale = 0.9
    /**
     * Set in bindItem; getItem before any bind throws UninitializedPropertyAccessException.
     */
    lateinit private var feedItem: FeedItem
    lateinit private var section: Section
    private var topOffset = 0
    /**
     * Stays -1 until setIndex is called, so until then only overlays whose targetMultipageIndex is
     * -1 are shown.
     */
    private var pageIndex = -1
    private var viewportHeight = DisplayUtil.getScreenHeight()

    /**
     * Holds only overlay image views; the main page image built in bindItem is never added here.
     */
    private var mediaViews: List<FLMediaView> = listOf()

    init {
        background = ColorDrawable(Color.TRANSPARENT)
    }

    /**
     * Must be called before bindItem, because both values are read there and in the margin math of
     * setOverlays.
     */
    fun setOffsets(topOffset: Int, viewportHeight: Int) {
        this.topOffset = topOffset
        this.viewportHeight = viewportHeight
    }

    override fun bindItem(section: Section, item: FeedItem) {
        this.section = section
        this.feedItem = item
        // Only single-page image items get a main image; any other item shows just its overlays.
        if (item.isImage && !item.isMultiPage) {
            val image = item.image
            val height = image?.original_height
            val width = item.image?.original_width
            // The page height available to the image includes the top offset area.
            val maxHeight = viewportHeight + topOffset
            val maxWidth = DisplayUtil.getScreenWidth()
            val imageView = FLMediaView(context)
            val imageBuilder = ImageLoader.from(context).load(item.image)
            // The image is loaded only when both original dimensions are known; the view is added
            // either way.
            if (width != null && height != null) {
                val imageRatio = 1f * width / height
                val screenRatio = 1f * maxWidth / maxHeight
                // Example: a 1000x500 image on a 1080x1920 page gives imageRatio 2 and screenRatio
                // 0.5625, so scale is 1920/500 = 3.84, filling the height.
                val scale =
                        if (imageRatio > screenRatio) maxHeight / height.toFloat() else maxWidth / width.toFloat()
                val requiredPadding = DisplayUtil.dpToPx(25f, ActivityBinder.getActivity(this))
                if (!AdGeometry.isWithinBounds(width, height, maxWidth, maxHeight, scale, requiredPadding)) {
                    // Image is fitted instead of filling the page; the background takes its dominant color
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER)
                    imageBuilder.fitCenter()
                    // With no dominant colors the background is plain black; otherwise the first
                    // one is passed with translucent black to blendColors.
                    val colors = item.image?.dominantColors ?: IntArray(0)
                    val color =
                            if (colors.isEmpty()) Color.BLACK
                            else DisplayUtil.blendColors(getColor(context, R.color.translucent_black_30), colors[0])
                    background = ColorDrawable(color)
                }
                imageBuilder.into(imageView)
            }
            addView(imageView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT))
        }
        // Cleared before setOverlays refills it with this bind's overlay images.
        mediaViews = emptyList()
        setOverlays(item.overlayCustomizations ?: emptyList())
    }

    private fun setOverlays(overlays: List<OverlayCustomizations>) {
        for (overlay in overlays) {
            // Overlays aimed at other pages are skipped entirely.
            if (overlay.targetMultipageIndex == pageIndex) {
                // An image takes priority over text; an overlay with neither produces no view and
                // is skipped.
                val view: View? =
                        if (overlay.image != null) {
                            FLMediaView(context).apply {
                                val ib = ImageLoader.from(context).load(overlay.image)
                                // noCrop images are shown CENTER_INSIDE with no extra fit step;
                                // others are loaded with fitCenter.
                                if (overlay.image.noCrop()) {
                                    setScaleType(ImageView.ScaleType.CENTER_INSIDE)
                                    ib.into(this)
                                } else {
                                    setScaleType(ImageView.ScaleType.FIT_CENTER)
                                    ib.fitCenter().into(this)
                                }
                                mediaViews = mediaViews.plus(this)
                            }
                        } else if (overlay.text != null) {
                                    FLStaticTextView(context).apply {
                                        text = overlay.text
                                        overlay.fontWeight?.let { weight ->
                                            overlay.fontType?.let { type ->
                                                setTypeface(FlipboardManager.instance.getTypeface(weight, type))
                                            }
                                        }
                                        setLineSpacingMultiplier(overlay.lineHeightMultiple)
                                        setTextColor(getColor(context, R.color.text_white))
                                        setTextSize(TypedValue.COMPLEX_UNIT_DIP, (overlay.fontSize * insetScale).toInt())
                                    }
                        } else {
                                    null
                                }
                view?.let {
                    // A click handler is attached only when the overlay has a clickOutURL.
                    overlay.clickOutURL?.let { url ->
                        it.setOnClickListener {
                            val flintAd = feedItem.flintAd
                            // Ad items report the click through the ad manager and log it. Other
                            // items try the app's URL handler first, and fall back to an
                            // ACTION_VIEW intent only when it returns false.
                            if (flintAd != null) {
                                FLAdManager.handleAdClick(ActivityBinder.getActivity(this), section, flintAd, url)
                                FLAdManager.logAdClick(feedItem.clickValue, feedItem.clickTrackingUrls,
                                        flintAd, false)
                            } else if (!FlipboardUrlHandler.handleUrl(context, Uri.parse(url), "advertisement", null)) {
                                context.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)))
                            }
                        }
                    }

                    val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT)
                    // An unrecognized or missing alignment adds no gravity bit on that axis.
                    val vGravity = when (overlay.verticalAlignment) {
                        "top" -> Gravity.TOP
                        "bottom" -> Gravity.BOTTOM
                        "center" -> Gravity.CENTER_VERTICAL
                        else -> 0
                    }
                    val hGravity = when (overlay.horizontalAlignment) {
                        "left" -> Gravity.LEFT
                        "right" -> Gravity.RIGHT
                        "center" -> Gravity.CENTER_HORIZONTAL
                        else -> 0
                    }
                    params.gravity = vGravity or hGravity

                    var leftInset = overlay.leftInset
                    var rightInset = overlay.rightInset
                    // Centered images drop both insets. Centered text uses the larger inset on
                    // both sides so it stays centered; for example, left 10 and right 30 both
                    // become 30.
                    if (hGravity == Gravity.CENTER_HORIZONTAL &&
                            overlay.image != null) {
                        leftInset = 0.0f
                        rightInset = 0.0f
                    } else if (hGravity == Gravity.CENTER_HORIZONTAL) {
                        if (rightInset > leftInset) leftInset = rightInset
                        else rightInset = leftInset
                    }
                    // Insets are scaled by the visible height's share of the screen. Example:
                    // viewport 1600, topOffset 100 and screen 1920 give vPadding 1500 and zrHeight
                    // 0.78125, so topInset 40 becomes 40*0.78125+12 = 43.25 before conversion.
                    val vPadding = viewportHeight - topOffset
                    val zrHeight = vPadding / DisplayUtil.getScreenHeight().toFloat()
                    params.leftMargin = DisplayUtil.toPixels(leftInset + horizontalPaddingDp)
                    params.rightMargin = DisplayUtil.toPixels(rightInset + horizontalPaddingDp)
                    var top = DisplayUtil.toPixelsForHeight(overlay.topInset * zrHeight + horizontalPaddingDp, vPadding)
                    // A top-aligned overlay whose margin is smaller than the top offset is pushed
                    // down by the offset.
                    if (vGravity == Gravity.TOP && top < topOffset) {
                        top += topOffset
                    }
                    params.topMargin = top
                    params.bottomMargin =
                            DisplayUtil.toPixelsForHeight(overlay.bottomInset * zrHeight + horizontalPaddingDp, vPadding)

                    // Explicit max sizes win. An image without them is sized from its scaled
                    // original dimensions. Text keeps WRAP_CONTENT.
                    if (overlay.imageMaxWidth > 0 && overlay.imageMaxHeight > 0) {
                        params.width = DisplayUtil.toPixels(overlay.imageMaxWidth)
                        params.height = DisplayUtil.toPixelsForHeight(overlay.imageMaxHeight, viewportHeight)
                    } else if (overlay.image != null) {
                        val scale = DisplayUtil.getImageScale(overlay.image.original_width,
                                overlay.image.original_height)
                        params.width = DisplayUtil.scaledToPixels(overlay.image.original_width * scale)
                        params.height = DisplayUtil.scaledToPixelsForHeight(overlay.image.original_height * scale, viewportHeight)
                    }

                    addView(it, params)
                }
            }
        }
    }

    override fun setCarouselPageActive(isActive: Boolean) {
        // Only overlay image views are toggled.
        mediaViews.forEach { it.setActive(isActive) }
    }

    override fun getView(): CarouselItemView = this

    override fun getItem(): FeedItem = feedItem

    override fun isCollapsible(): Boolean = false

    override fun setActionClickListener(actionId: Int, clickListener: View.OnClickListener) {}

    /**
     * Returns false without using the offset; offsets reach this view through setOffsets instead.
     */
    override fun setTopOffset(topOffset: Int): Boolean = false

    /**
     * Must precede bindItem, since setOverlays filters on pageIndex at bind time.
     */
    fun setIndex(index: Int) {
        this.pageIndex = index
    }
}
