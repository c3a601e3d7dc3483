/*
 * Builds a horizontal strip of page titles that follows a ViewPager: each page gets a text or
 * image item in a scrollable container, and an underline is scaled and the strip scrolled as the
 * pager moves. setPager must run before setElements, because setElements reads the pager's current
 * item while it builds items and reuses pooled text items. Pager callbacks go to updateStrip,
 * which stores position and offset so onLayout can replay them. applyScrollOffset separately
 * shrinks and slides the whole strip away, and also stores its arguments for that replay. Tapping
 * an item moves the pager to that item's index.
 */
package flipboard.gui.board

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import flipboard.gui.FLMediaView
import flipboard.gui.bindDimen
import flipboard.model.Image
import flipboard.resources.R
import flipboard.service.ConfigStore
import flipboard.service.Preferences
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.RecycleBin
import flipboard.toolbox.getColor
import flipboard.toolbox.lerp
import flipboard.toolbox.setTextOrHide
import flipboard.toolbox.events.EmptySubscriber
import flipboard.util.ActivityBinder
import flipboard.util.ImageLoader
import flipboard.util.LinkTextUtils

class SlidingTitleLayout : FrameLayout {

    /**
     * Positions run from 0 until getCount(); a non-null image yields an image item, otherwise a
     * text item; isWide can stretch a text item to screen width and makes the underline use
     * lastItemWidth when that page is next; isExcluded keeps an item at progress 0.
     */
    interface ElementProvider {
        fun getCount(): Int

        fun getImage(position: Int): Image?

        fun getTitle(position: Int): CharSequence

        fun isWide(position: Int): Boolean

        fun isExcluded(position: Int): Boolean
    }

    // configuration
    private val imageHeight by bindDimen(R.dimen.home_carousel_sliding_image_height)

    // singletons & adapters
    private lateinit var viewPager: ViewPager

    // current state, to restore posture
    private var currentPosition = 0
    /**
     * Stored with currentPosition on every updateStrip call, even out-of-range ones, and replayed
     * by onLayout.
     */
    private var positionOffset = 0f

    // scrolling variables
    private var scrollOffset = 0f
    /**
     * Kept together with scrollOffset and scrollDistance only so onLayout can call
     * applyScrollOffset again with the same values.
     */
    private var minScale = 0f
    private var scrollDistance = 0f

    // view tree access
    private val scrollView: View
    private val stripContainer: ViewGroup
    private val underline: View
    /**
     * Set in onLayout to the second-to-last child's width plus itemSpacing, and reset to 0 by
     * setElements; applyScrollOffset multiplies it by scrollOffset to slide the underline left.
     */
    private var underlineShift = 0f
    /**
     * Width of the second-to-last child, used as the underline width when the next page is wide or
     * there is no next page.
     */
    private var lastItemWidth = 0f
    private val itemSpacing = resources.getDimensionPixelSize(R.dimen.item_space_more)
    private val itemBorder = resources.getDimensionPixelSize(R.dimen.home_carousel_scrolling_item_border_inside)

    /**
     * Keyed by class, but setElements only stores and takes TextItem instances; image items are
     * inflated fresh each time.
     */
    private val typedPool = RecycleBin<Class<*>>(1, 10)
    /**
     * Holds the items in the same order as stripContainer's children, so index i refers to the
     * same page in both.
     */
    private val titleItems = mutableListOf<TitleItem>()
    /**
     * Defaults to an empty provider so isWide and isExcluded return false if updateStrip runs
     * before setElements.
     */
    private var elementProvider: ElementProvider = EmptyElements()
    private val pageChangeListener = PageChangeListener()
    private val itemClickListener = ItemClickListener()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        LayoutInflater.from(context).inflate(R.layout.sliding_title_strip, this)
        scrollView = findViewById(R.id.sliding_title_strip_scroll_view)
        stripContainer = findViewById(R.id.sliding_title_strip_container)
        underline = findViewById<View>(R.id.sliding_title_strip_underline)
                .apply {
                    // A stored preference wins; the config value only supplies the default when
                    // the preference is absent.
                    setBackgroundResource(if (Preferences.globalSharedPrefs.getBoolean("pref_key_enable_rainbow_underline_in_home", ConfigStore.getConfig().enableRainbowUnderlineInHome))
                        R.drawable.rainbow_underline else R.color.brand_red)

                    val params = layoutParams as ViewGroup.MarginLayoutParams
                    // Starts the underline at the same inset as the first item's left margin.
                    params.marginStart = itemBorder
                    setLayoutParams(params)
                    // Pivot at the left edge makes scaleX stretch the underline rightwards from
                    // the item's start.
                    pivotX = 0f
                }
    }

    /**
     * Detaches the listener from any previous pager so only the newest pager drives the strip.
     */
    fun setPager(pager: ViewPager) {
        if (::viewPager.isInitialized) {
            viewPager.removeOnPageChangeListener(pageChangeListener)
        }
        pager.addOnPageChangeListener(pageChangeListener)
        viewPager = pager
    }

    fun setElements(elements: ElementProvider) {
        // recycle existing views
        stripContainer.removeAllViews()
        // Only text items are recycled; with three text titles and one image, three items go back
        // to the pool.
        titleItems
                .filterIsInstance<TextItem>()
                .forEach { item -> typedPool.addToBin(item.javaClass, item) }
        titleItems.clear()

        // reset the state from prior use
        underlineShift = 0f

        // populate the bar with fresh text
        val currentItem = viewPager.currentItem
        // Full width a wide text item may take, leaving room for the left border.
        val maxTextWidth = DisplayUtil.getScreenWidth() - itemBorder
        val elementCount = elements.getCount()
        for (i in 0 until elementCount) {
            var item: TitleItem
            val title = elements.getTitle(i)
            val width: Int
            val imageObject = elements.getImage(i)
            if (imageObject != null) {
                item = ImageItem2(context, stripContainer, itemClickListener)
                item.bind(title, imageObject)
                // Image items scale to the fixed image height, e.g. a 2.0 aspect ratio gives twice
                // imageHeight in pixels.
                width = (imageHeight * imageObject.aspectRatio()).toInt()
            } else {
                var textItem = typedPool.removeFromBin<TextItem>(TextItem::class.java, TextItem::class.java)
                if (textItem == null) {
                    textItem = TextItem(context, stripContainer, itemClickListener)
                }
                textItem.setTitle(title)
                item = textItem
                // A wide title only gets the full width if its measured text fits within it;
                // otherwise it wraps its content.
                width = if (LinkTextUtils.measureTextWidth(textItem.textView, title) <= maxTextWidth && elements.isWide(i)) maxTextWidth else ViewGroup.LayoutParams.WRAP_CONTENT
            }
            val itemView = item.view
            val lp = itemView.layoutParams as ViewGroup.MarginLayoutParams
            lp.width = width
            // The first item carries the border inset, and every item except the last gets
            // itemSpacing on its right.
            lp.leftMargin = if (i == 0) itemBorder else 0
            lp.rightMargin = if (i == elementCount - 1) 0 else itemSpacing
            itemView.layoutParams = lp
            // Starts the pager's current page fully highlighted and all others inactive.
            item.setProgress(if (i == currentItem) 1f else 0f)
            stripContainer.addView(item.view)
            titleItems.add(item)
        }
        elementProvider = elements
    }

    /**
     * Snaps the strip to the pager's current page with no offset whenever the view is reattached.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (::viewPager.isInitialized) {
            updateStrip(viewPager.currentItem, 0f)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // second to last is last actual title
        val lastView = stripContainer.getChildAt(stripContainer.childCount - 2)
        // getChildAt returns null for a negative index, so with fewer than two children the
        // previous widths are kept.
        if (lastView != null) {
            lastItemWidth = lastView.width.toFloat()
            underlineShift = lastItemWidth + itemSpacing
        }

        // retrace prior movement since view was detached and reset
        updateStrip(currentPosition, positionOffset)
        applyScrollOffset(scrollOffset, minScale, scrollDistance)
    }

    private fun updateStrip(position: Int, positionOffset: Float) {
        currentPosition = position
        this.positionOffset = positionOffset
        val elementCount = stripContainer.childCount
        // Stops after recording the values when there are no children or the position is out of
        // range.
        if (elementCount == 0 || position < 0 || position >= elementCount) return
        // page transitions
        val firstItem = stripContainer.getChildAt(position)
        // Subtracting itemBorder scrolls so the item lines up with the border inset rather than
        // the container's edge.
        var scrollLeft = firstItem.left - itemBorder
        val nextIndex = position + 1
        var lineWidth = firstItem.width.toFloat()
        if (nextIndex < elementCount) {
            val nextItem = stripContainer.getChildAt(nextIndex)
            // Blends scroll position and underline width between the current and next item
            // according to positionOffset.
            scrollLeft = lerp(positionOffset, scrollLeft.toFloat(), (nextItem.left - itemBorder).toFloat()).toInt()
            // A wide next page uses lastItemWidth instead of its own stretched width.
            lineWidth = if (elementProvider.isWide(nextIndex)) lastItemWidth else lerp(positionOffset, firstItem.width.toFloat(), nextItem.width.toFloat())
        } else {
            // On the final position there is no next item, so lastItemWidth is used.
            lineWidth = lastItemWidth
        }

        // this is closer to a scroller than anything else as it's purely a scrolling affordance
        scrollView.scrollTo(scrollLeft, 0)
        val underlineViewWidth = underline.measuredWidth
        // Scales relative to the underline's measured width, e.g. a line width of 120 over 60
        // measured gives scaleX 2; before measurement the width is 0 and scale stays 1.
        underline.scaleX = if (underlineViewWidth == 0) 1f else lineWidth / underlineViewWidth

        // highlight of items
        for (i in titleItems.indices) {
            val item = titleItems[i]
            val isExcluded = elementProvider.isExcluded(i)
            // At position 2 with offset 0.3, item 2 gets 0.7, item 3 gets 0.3, all others 0;
            // excluded items always get 0.
            val offset = if (isExcluded) 0f else if (i == position) 1f - positionOffset else if (i == nextIndex) positionOffset else 0f
            item.setProgress(offset)
        }
    }

    /**
     * scrollOffset - value from 0.0 to 1.0 where 0.0 is no scroll, yet and 1.0 is completely scrolled off
     */
    fun applyScrollOffset(scrollOffset: Float, minScale: Float, scrollDistance: Float) {
        // page scrolling on home screen
        this.scrollOffset = scrollOffset
        this.minScale = minScale
        this.scrollDistance = scrollDistance
        // Zero or negative offsets show the strip at full size; a negative value moves it right by
        // that fraction of its width. Offsets above 1 match neither branch and leave views as they
        // were.
        if (scrollOffset <= 0f) {
            scrollView.scaleX = 1f
            scrollView.scaleY = 1f
            scrollView.translationX = -scrollOffset * scrollView.width
            scrollView.visibility = View.VISIBLE
            underline.translationX = 0f
        } else if (0f < scrollOffset && scrollOffset <= 1f) {
            // scale strip from full width down to minimum (ideally, just the active item)
            val scale = lerp(scrollOffset, 1f, minScale)
            // Left pivot makes the strip shrink toward its left edge.
            scrollView.pivotX = 0f
            scrollView.scaleX = scale
            scrollView.scaleY = scale
            // move strip to its new location
            scrollView.translationX = scrollDistance * scrollOffset
            // The strip is hidden just before reaching 1 so it vanishes without waiting for an
            // exact float value.
            scrollView.visibility = if (scrollOffset >= 0.999f) View.INVISIBLE else View.VISIBLE
            // move underline offscreen by roughly same amount, so it's not visible anymore when
            // strip is off screen.
            underline.translationX = -scrollOffset * underlineShift
        }
    }

    /**
     * Finds the tapped view among the container's children by identity and uses its index as the
     * page.
     */
    private inner class ItemClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            val container = stripContainer
            val elementCount = container.childCount
            for (i in 0 until elementCount) {
                val child = container.getChildAt(i)
                if (v === child) {
                    if (viewPager.currentItem != i) viewPager.currentItem = i
                    return
                }
            }
        }
    }

    private inner class PageChangeListener : ViewPager.OnPageChangeListener {
        /**
         * Tracks the pager's last scroll state so onPageSelected only updates when no drag or
         * settle is in progress.
         */
        private var scrollState: Int = 0

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            val itemCount = stripContainer.childCount
            // Checked here so an out-of-range position never overwrites the stored position used
            // for replay.
            if (itemCount == 0 || position < 0 || position >= itemCount) return
            updateStrip(position, positionOffset)
        }

        override fun onPageScrollStateChanged(state: Int) {
            scrollState = state
        }

        override fun onPageSelected(position: Int) {
            // During a drag or settle onPageScrolled already drives the strip, so only idle
            // selections, such as direct jumps, update here.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) updateStrip(position, 0f)
        }
    }

    /**
     * Provider with no elements, returning neutral values for any position.
     */
    private class EmptyElements : ElementProvider {
        override fun getCount(): Int {
            return 0
        }

        override fun getImage(position: Int): Image? {
            return null
        }

        override fun getTitle(position: Int): CharSequence {
            return titleAt(position)
        }

        private fun titleAt(position: Int): String {
            return ""
        }

        override fun isWide(position: Int): Boolean {
            return false
        }

        override fun isExcluded(position: Int): Boolean {
            return false
        }
    }

    /**
     * Inflates without attaching so setElements can set layout params before adding the view;
     * every item forwards taps to the shared click listener.
     */
    private abstract class TitleItem internal constructor(context: Context, parent: ViewGroup, onTitleClickListener: View.OnClickListener, layoutResId: Int) {
        val view: View

        init {
            view = LayoutInflater.from(context).inflate(layoutResId, parent, false)
                    .apply { setOnClickListener(onTitleClickListener) }
        }

        /**
         * 0 means inactive and 1 fully active; values between are partly highlighted.
         */
        abstract fun setProgress(progress: Float)
    }

    private class TextItem internal constructor(context: Context, parent: ViewGroup, onTitleClickListener: View.OnClickListener) : TitleItem(context, parent, onTitleClickListener, R.layout.sliding_title) {
        val textView = view.findViewById<TextView>(R.id.sliding_title_text_view)
        private val activeColor = getColor(context, R.color.black)
        private val inactiveColor = getColor(context, R.color.gray_light)

        fun setTitle(title: CharSequence) {
            textView.text = title
        }

        /**
         * Exact 0 and 1 use the stored colors directly; anything else interpolates from inactive
         * to active.
         */
        override fun setProgress(progress: Float) {
            textView.setTextColor(when {
                progress == 0.0f -> inactiveColor
                progress == 1.0f -> activeColor
                else -> DisplayUtil.interpolateColor(inactiveColor, activeColor, progress)
            })
        }
    }

    /**
     * Shows the title as text until the image loads, then hides it.
     */
    private class ImageItem2 internal constructor(context: Context, parent: ViewGroup, onTitleClickListener: View.OnClickListener) : TitleItem(context, parent, onTitleClickListener, R.layout.sliding_image) {
        private val titleView = view.findViewById<TextView>(R.id.sliding_image_text_view)
        private val imageView = view.findViewById<FLMediaView>(R.id.sliding_image_image_view)
                .apply { setScaleType(ImageView.ScaleType.FIT_CENTER) }

        private val activeColor = getColor(context, R.color.black)
        private val inactiveColor = getColor(context, R.color.gray_light)

        /**
         * The text title is set or hidden first, and is set to GONE once the image load emits.
         */
        fun bind(title: CharSequence, image: Image) {
            setTextOrHide(titleView, title)
            val context = view.context
            // hide the title once the image has loaded
            ActivityBinder.bindToView(ImageLoader.with(context).load(image).into(imageView), imageView)
                    .doOnNext { titleView.visibility = View.GONE }
                    .subscribe(EmptySubscriber<Any>())
        }

        override fun setProgress(progress: Float) {
            titleView.setTextColor(when {
                progress == 0.0f -> inactiveColor
                progress == 1.0f -> activeColor
                else -> DisplayUtil.interpolateColor(inactiveColor, activeColor, progress)
            })
            // Image opacity runs from 0.25 at progress 0 to 0.625 at 0.5 and 1.0 at 1.
            imageView.getOrCreateImageView().alpha = 0.25f + 0.75f * progress
        }
    }

}
