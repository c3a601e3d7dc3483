/*
 * Shows one, three or four media items in a grid whose cells are fractions of the group's size,
 * with a gap between neighbouring cells. setImages turns Image models into MediaItems, and
 * setItems trims the list, picks a layout, and creates and binds one FLMediaView per item.
 * onMeasure sizes each child from its layout rectangle, taking half the margin off every inner
 * edge. onLayout then places each child at its rectangle's origin plus half the margin, so the two
 * steps must use the same layoutRects. The flag stored by test() is read only while binding, so it
 * must be set before setItems to reach those views.
 */
package flipboard.gui

import android.content.Context
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import flipboard.flip.ViewTreeHelper
import flipboard.model.Image
import flipboard.model.ValidImage
import flipboard.model.toValidImage
import flipboard.resources.Resources2
import flipboard.toolbox.getDrawableOrThrow
import flipboard.toolbox.listeners.Predicate
import flipboard.util.ImageLoader

/**
 * View group that renders up to four images in a fixed grid layout.
 */

class FLMediaViewGroup : ViewGroup, Predicate {
    /**
     * Passed to ViewTreeHelper.testFlipOrModal for each ValidImageItem when it is bound.
     */
    private var flipEnabled: Boolean = false
    /**
     * Full gap between two neighbouring cells; each side of an inner edge gives up half of it.
     */
    private val photoMargin = resources.getDimensionPixelSize(Resources2.Dimen.section_item_album_photo_margin)
    private val mediaViews = mutableListOf<FLMediaView>()
    /**
     * Fractional cell rectangles, indexed in step with mediaViews and items; left unchanged when
     * an empty list is set, but then no children exist.
     */
    private var layoutRects = arrayOf<RectF>()
    /**
     * Shown only while loading images that carry no dominant colors.
     */
    private val placeholderDrawable = getDrawableOrThrow(context, Resources2.ColorRes.lightgray_background)
    private val items = mutableListOf<MediaItem>()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setImages(images: List<Image>, onClickListener: OnClickListener?, onLongClickListener: OnLongClickListener?) {
        // Each image becomes a DrawableItem if it has a drawable, otherwise a ValidImageItem if
        // toValidImage returns one, otherwise it is dropped.
        val menuItems = images.mapNotNull { image -> image.drawable?.let(MediaItem::DrawableItem) ?: image.toValidImage()?.let(MediaItem::ValidImageItem) }
        setItems(menuItems, onClickListener, onLongClickListener)
    }

    fun setItems(images: List<MediaItem>, onClickListener: OnClickListener?, onLongClickListener: OnLongClickListener?) {

        // Fast path for setting a single image: if we have an existing view where we can
        // set the image on then just do that instead of creating a new view from scratch.
        if (images.size == 1 && mediaViews.size == 1) {
            val view = mediaViews.single()
            // Clears what the view showed before, so state such as a FIT_CENTER scale type is not
            // carried over to the new item.
            view.reset()
            bindItem(view, images.single())
        } else {
            removeAllViews()
            mediaViews.clear()
            items.clear()

            if (images.isNotEmpty()) {
                // Two items show only the first, full size; three or more show at most four, so
                // six items fill the four-cell grid.
                val maxImages = when (images.size) {
                    1, 2 -> 1
                    else -> images.size.coerceAtMost(4)
                }

                items.addAll(images.subList(0, maxImages))

                layoutRects = when (maxImages) {
                    1 -> singleLayout
                    // With three items, a wide first item spans the top half and the other two
                    // share the bottom; otherwise it fills the left half.
                    3 -> when {
                        items[0].isWide() -> threeTopLayout
                        else -> threeLeftLayout
                    }
                    else -> fourGridLayout
                }
            }

            // Create and set up each image view
            for (i in items.indices) {
                val mediaView = FLMediaView(context).apply {
                    foreground = getDrawableOrThrow(context, Resources2.DrawableRes.rich_item_white_selector)
                    onClickListener?.let(::setOnClickListener)
                    onLongClickListener?.let(::setOnLongClickListener)
                }
                addView(mediaView)
                mediaViews += mediaView
                bindItem(mediaView, items[i])
            }
        }
    }

    private fun bindItem(mediaView: FLMediaView, item: MediaItem) {
        when (item) {
            is MediaItem.ValidImageItem -> {
                val validImage = item.validImage
                // Uncropped images are scaled to fit inside the cell instead of using the view's
                // default scale type.
                if (validImage.noCrop) {
                    mediaView.setScaleType(ImageView.ScaleType.FIT_CENTER)
                }
                mediaView.setMediaSize(validImage.originalWidth, validImage.originalHeight)
                ViewTreeHelper.testFlipOrModal(mediaView, flipEnabled)
                ImageLoader.with(mediaView.context)
                        .load(validImage)
                        .apply { if (validImage.dominantColors.isEmpty()) placeholder(placeholderDrawable) }
                        .into(mediaView)
            }
            is MediaItem.DrawableItem -> mediaView.setDrawable(item.drawable)
        }
    }

    /**
     * Passes the active state on to every image of the grid.
     */
    fun setActive(active: Boolean) {
        mediaViews.forEach { it.setActive(active) }
    }

    fun setMediaViewGroupForeground(drawable: Drawable?) {
        mediaViews.forEach { it.foreground = drawable }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // A single child measures itself with the group's own specs, and the group takes on its
        // size.
        if (mediaViews.size == 1) {
            val mediaView = mediaViews[0]
            mediaView.measure(widthMeasureSpec, heightMeasureSpec)
            setMeasuredDimension(mediaView.measuredWidth, mediaView.measuredHeight)
        } else {
            val maxWidth = View.MeasureSpec.getSize(widthMeasureSpec)
            val maxHeight = View.MeasureSpec.getSize(heightMeasureSpec)
            val halfMargin = photoMargin / 2
            for (i in mediaViews.indices) {
                val rect = layoutRects[i]
                // For example, with width 1000, height 600 and margin 8, the left cell of
                // threeLeftLayout gets 500 - 4 = 496 by 600, and the top-right cell gets 496 by
                // 300 - 4 = 296.
                var itemWidth = maxWidth * rect.width()
                if (rect.left != 0f) itemWidth -= halfMargin
                if (rect.right != 1f) itemWidth -= halfMargin

                var itemHeight = maxHeight * rect.height()
                if (rect.top != 0f) itemHeight -= halfMargin
                if (rect.bottom != 1f) itemHeight -= halfMargin
                mediaViews[i].measure(View.MeasureSpec.makeMeasureSpec(itemWidth.toInt(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(itemHeight.toInt(), View.MeasureSpec.EXACTLY))
            }

            setMeasuredDimension(maxWidth, maxHeight)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val height = bottom - top
        val halfMargin = photoMargin / 2


        for (i in items.indices) {
            val rect = layoutRects[i]
            // Cells at the outer edge start at 0; inner cells move half a margin past their edge,
            // so with width 1000 and margin 8 a cell at 0.5 starts at 504, leaving an 8-pixel gap
            // after a 496-wide neighbour.
            val l = if (rect.left == 0f) 0 else (rect.left * width + halfMargin).toInt()
            val t = if (rect.top == 0f) 0 else (rect.top * height + halfMargin).toInt()
            val itemView = mediaViews[i]
            itemView.layout(l, t, l + itemView.measuredWidth, t + itemView.measuredHeight)
        }
    }

    /**
     * Stores the flag that is passed on to the flip helper for each bound image.
     */
    override fun test(enable: Boolean): Boolean {
        flipEnabled = enable
        // Returns the flag unchanged; views that are already bound keep the value they were bound
        // with.
        return enable
    }

    sealed class MediaItem {
        abstract fun isWide(): Boolean
        class ValidImageItem(val validImage: ValidImage) : MediaItem() {
            override fun isWide(): Boolean {
                return validImage.isLandscape()
            }
        }

        class DrawableItem(val drawable: Drawable) : MediaItem() {
            override fun isWide(): Boolean {
                // Wide when the width is at least 1.6 times the height, so 320 by 200 is wide and
                // 300 by 200 is not.
                return drawable.intrinsicWidth.toFloat() / drawable.intrinsicHeight.toFloat() >= 1.6f
            }
        }
    }

    companion object {
        private val singleLayout = arrayOf(RectF(0f, 0f, 1f, 1f))
        private val threeLeftLayout = arrayOf(RectF(0f, 0f, 0.5f, 1f), RectF(0.5f, 0f, 1f, 0.5f), RectF(0.5f, 0.5f, 1f, 1f))
        private val threeTopLayout = arrayOf(RectF(0f, 0f, 1f, 0.5f), RectF(0f, 0.5f, 0.5f, 1f), RectF(0.5f, 0.5f, 1f, 1f))
        private val fourGridLayout = arrayOf(RectF(0f, 0f, 0.5f, 0.5f), RectF(0.5f, 0f, 1f, 0.5f), RectF(0f, 0.5f, 0.5f, 1f), RectF(0.5f, 0.5f, 1f, 1f))
    }
}
