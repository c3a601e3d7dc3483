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

/**
 * A carousel page that shows one feed item, optionally as a full-page image, with overlay images
 * and text placed over it according to the item's overlay customizations.
 */
class CarouselItemView(context: Context) : FrameLayout(context), CarouselPage, FeedItemView {
    private val horizontalPaddingDp = 12
    private val insetScale = 0.9
    lateinit private var feedItem: FeedItem
    lateinit private var section: Section
    private var topOffset = 0
    private var pageIndex = -1
    private var viewportHeight = DisplayUtil.getScreenHeight()

    private var mediaViews: List<FLMediaView> = listOf()

    init {
        background = ColorDrawable(Color.TRANSPARENT)
    }

    fun setOffsets(topOffset: Int, viewportHeight: Int) {
        this.topOffset = topOffset
        this.viewportHeight = viewportHeight
    }

    override fun bindItem(section: Section, item: FeedItem) {
        this.section = section
        this.feedItem = item
        if (item.isImage() && !item.isMultiPage()) {
            val image = item.getImage()
            val height = image?.getOriginal_height()
            val width = item.getImage()?.getOriginal_width()
            val maxHeight = viewportHeight + topOffset
            val maxWidth = DisplayUtil.getScreenWidth()
            val imageView = FLMediaView(context)
            val imageBuilder = ImageLoader.from(context).load(item.getImage())
            // Without known dimensions no image is loaded, but an empty view is still added.
            if (width != null && height != null) {
                val imageRatio = 1f * width / height
                val screenRatio = 1f * maxWidth / maxHeight
                // Scale factor that makes the image cover the page: wide images are scaled to the
                // height, tall ones to the width.
                val scale =
                        if (imageRatio > screenRatio) maxHeight / height.toFloat() else maxWidth / width.toFloat()
                val requiredPadding = DisplayUtil.dpToPx(25f, ActivityBinder.getActivity(this))
                // If the covering scale would crop the image beyond the allowed padding, it is
                // shown whole instead.
                if (!AdGeometry.isWithinBounds(width, height, maxWidth, maxHeight, scale, requiredPadding)) {
                    // Image is fitted instead of filling the page; the background takes its dominant color
                    imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                    imageBuilder.fitCenter()
                    val colors = item.getImage()?.getDominantColors() ?: IntArray(0)
                    // Without dominant colors the letterbox is black; otherwise the first dominant
                    // color is blended with a translucent black.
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
        // Reset before overlays are rebuilt, so only views created by this bind are toggled.
        mediaViews = emptyList()
        setOverlays(item.getOverlayCustomizations() ?: emptyList())
    }

    private fun setOverlays(overlays: List<OverlayCustomizations>) {
        for (overlay in overlays) {
            // Only overlays aimed at this page's index are drawn; pageIndex stays -1 until
            // setIndex is called, so it must be set before bindItem.
            if (overlay.getTargetMultipageIndex() == pageIndex) {
                val view: View? =
                        if (overlay.getImage() != null) {
                            FLMediaView(context).apply {
                                val ib = ImageLoader.from(context).load(overlay.getImage())
                                if (overlay.getImage().noCrop()) {
                                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                                    ib.into(this)
                                } else {
                                    scaleType = ImageView.ScaleType.FIT_CENTER
                                    ib.fitCenter().into(this)
                                }
                                // Collected so setCarouselPageActive can toggle these media views
                                // when the page gains or loses focus.
                                mediaViews = mediaViews.plus(this)
                            }
                        } else if (overlay.getText() != null) {
                                    FLStaticTextView(context).apply {
                                        text = overlay.getText()
                                        overlay.getFontWeight()?.let { weight ->
                                            overlay.getFontType()?.let { type ->
                                                typeface = FlipboardManager.getInstance().getTypefaceByWeightAndType(weight, type)
                                            }
                                        }
                                        setLineSpacingMultiplier(overlay.getLineHeightMultiple())
                                        setTextColor(getColor(context, R.color.text_white))
                                        // Font size is reduced by insetScale to leave room for the
                                        // page insets.
                                        setTextSize(TypedValue.COMPLEX_UNIT_DIP, (overlay.getFontSize() * insetScale).toInt())
                                    }
                        } else {
                                    null
                                }
                view?.let {
                    overlay.getClickOutURL()?.let { url ->
                        it.setOnClickListener {
                            // Ad items route the click through the ad manager and log it; other
                            // items try the in-app URL handler first and only fall back to an
                            // external viewer if it declines.
                            val flintAd = feedItem.getFlintAd()
                            if (flintAd != null) {
                                FLAdManager.handleAdClick(ActivityBinder.getActivity(this), section, flintAd, url)
                                FLAdManager.logAdClick(feedItem.getClickValue(), feedItem.getClickTrackingUrls(),
                                        flintAd, false)
                            } else if (!FlipboardUrlHandler.handleUrl(context, Uri.parse(url), "advertisement", null)) {
                                context.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)))
                            }
                        }
                    }

                    val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT)
                    val vGravity = when (overlay.getVerticalAlignment()) {
                        "top" -> Gravity.TOP
                        "bottom" -> Gravity.BOTTOM
                        "center" -> Gravity.CENTER_VERTICAL
                        else -> 0
                    }
                    val hGravity = when (overlay.getHorizontalAlignment()) {
                        "left" -> Gravity.LEFT
                        "right" -> Gravity.RIGHT
                        "center" -> Gravity.CENTER_HORIZONTAL
                        else -> 0
                    }
                    params.gravity = vGravity or hGravity

                    var leftInset = overlay.getLeftInset()
                    var rightInset = overlay.getRightInset()
                    // Centred images ignore side insets entirely; centred text gets equal insets
                    // on both sides, taken as the larger of the two, so it stays centred.
                    if (hGravity == Gravity.CENTER_HORIZONTAL &&
                            overlay.getImage() != null) {
                        leftInset = 0.0f
                        rightInset = 0.0f
                    } else if (hGravity == Gravity.CENTER_HORIZONTAL) {
                        if (rightInset > leftInset) leftInset = rightInset
                        else rightInset = leftInset
                    }
                    // Height of the page below the top offset, used as the reference height for
                    // scaling overlay insets.
                    val vPadding = viewportHeight - topOffset
                    // Overlay insets are given against the full screen height and scaled down to
                    // the visible part; with a 100 px offset on a 1000 px screen, zrHeight is 0.9.
                    val zrHeight = vPadding / DisplayUtil.getScreenHeight().toFloat()
                    params.leftMargin = DisplayUtil.toPixels(leftInset + horizontalPaddingDp)
                    params.rightMargin = DisplayUtil.toPixels(rightInset + horizontalPaddingDp)
                    var top = DisplayUtil.toPixelsForHeight(overlay.getTopInset() * zrHeight + horizontalPaddingDp, vPadding)
                    // A top-aligned overlay whose computed margin is above the offset is pushed
                    // down by the offset so it is not hidden under whatever occupies that space.
                    if (vGravity == Gravity.TOP && top < topOffset) {
                        top += topOffset
                    }
                    params.topMargin = top
                    params.bottomMargin =
                            DisplayUtil.toPixelsForHeight(overlay.getBottomInset() * zrHeight + horizontalPaddingDp, vPadding)

                    // An explicit maximum size wins; otherwise image overlays are sized from their
                    // original dimensions scaled for the display.
                    if (overlay.getImageMaxWidth() > 0 && overlay.getImageMaxHeight() > 0) {
                        params.width = DisplayUtil.toPixels(overlay.getImageMaxWidth())
                        params.height = DisplayUtil.toPixelsForHeight(overlay.getImageMaxHeight(), viewportHeight)
                    } else if (overlay.getImage() != null) {
                        val scale = DisplayUtil.getImageScale(overlay.getImage().getOriginal_width(),
                                overlay.getImage().getOriginal_height())
                        params.width = DisplayUtil.scaledToPixels(overlay.getImage().getOriginal_width() * scale)
                        params.height = DisplayUtil.scaledToPixelsForHeight(overlay.getImage().getOriginal_height() * scale, viewportHeight)
                    }

                    addView(it, params)
                }
            }
        }
    }

    override fun setCarouselPageActive(isActive: Boolean) {
        mediaViews.forEach { it.setActive(isActive) }
    }

    override fun getView(): CarouselItemView = this

    override fun getItem(): FeedItem = feedItem

    override fun isCollapsible(): Boolean = false

    override fun setActionClickListener(actionId: Int, clickListener: View.OnClickListener) {}

    override fun setTopOffset(topOffset: Int): Boolean = false

    fun setIndex(index: Int) {
        this.pageIndex = index
    }
}
