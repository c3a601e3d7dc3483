/*
 * Shows pages from a PagerAdapter as PageWrapper children of a FrameLayout and moves between them
 * by turning each wrapper through an angle from 0 to PI, driven by touch drags, arrow keys or
 * flipToPage calls. A drag passes through onInterceptTouchEvent, which decides whether it is a
 * flip, then through onTouchEvent, which turns finger travel into an angle with computeFlipAngle,
 * and ends in finishFlip, which animates the page to 0 or PI and moves the current index. Adapter
 * objects live in the items sparse array keyed by page index. createPage and recyclePage keep only
 * the window of offscreenPageLimit pages on each side of currentIndex, and applyCurrentIndex keeps
 * currentIndex, currentItem and currentPage in step. Adapter calls are bracketed by startUpdate
 * and finishUpdate, and updateChildDrawingOrder re-sorts the children after each change so the
 * fully visible page is drawn on top.
 */
package flipboard.flip

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.database.DataSetObserver
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.util.SparseArray
import android.util.SparseIntArray
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.toolbox.Util
import flipboard.toolbox.listeners.KeyValueStore

/**
 * FlipView implements a flipping page turn effect for navigating between pages of
 * contents. The pages can be flipped horizontally or vertically with the given
 * [Orientation] value.
 *
 * Pages are created on demand by the [PagerAdapter] set with [setAdapter].
 */
class FlipView : FrameLayout, KeyValueStore {

    /**
     * Chooses the axis that drags, arrow keys, velocity and canScrollHorizontally/Vertically are
     * read along.
     */
    enum class Orientation {
        HORIZONTAL, VERTICAL
    }

    /**
     * FLIPPING is set when a drag is taken over as a flip. ANIMATING is set when finishFlip or an
     * animated flipToPage starts page animators. IDLE is set when finishFlip needs no animation,
     * or when FlipAnimatorListener finds no page animator still running.
     */
    enum class FlipState {
        FLIPPING, ANIMATING, IDLE
    }

    /**
     * Reports drags onto the extra pages before the first or after the last page. The distance is
     * an angle in radians from that page's resting side: PI minus the angle for the start page,
     * the angle itself for the end page.
     */
    interface OverFlipListener {
        fun onOverFlipDrag(distance: Float)
        fun onOverFlipRelease(distance: Float)
    }

    /**
     * Written only by test(). applyCurrentIndex uses it as the enabled state of each newly current
     * page, so while it is false every page made current there is left disabled.
     */
    private var backwards = false
    /**
     * True when the finger moves toward smaller coordinates (up or left), which turns to the next
     * page. At the first or last page it is forced toward the side that has a page.
     */
    private var forward = false
    /**
     * Whether the current gesture has been taken over as a flip. Until it is, onTouchEvent keeps
     * feeding events back through onInterceptTouchEvent.
     */
    private var flipping = false
    /**
     * Set by finishFlip so the rest of a released or flung gesture is dropped. Only the next
     * ACTION_DOWN in onInterceptTouchEvent clears it.
     */
    private var ignoreTouches = false
    private var blockParentTouchesAfterFirstPage = false
    /**
     * Angle of the current page when the flip began, or when a clamp re-anchored it.
     * computeFlipAngle adds the drag-derived change to this value.
     */
    private var startAngle = 0f
    private var minFlingVelocity = 0
    /**
     * Velocity in pixels per second, as computeCurrentVelocity(1000) reports it, above which
     * onTouchEvent ends a drag at once.
     */
    private var flipThreshold = 0
    private var touchSlop = 0f
    /**
     * Holds the adapter reference only. setAdapter is what registers the observer and builds the
     * first pages.
     */
    var flipAdapter: PagerAdapter? = null
    /**
     * Extra wrappers added by setOverFlipStart and setOverFlipEnd. findPageWrapper skips them, so
     * they never match an adapter item.
     */
    private var overFlipStartPage: PageWrapper? = null
    private var overFlipEndPage: PageWrapper? = null
    private var velocityTracker: VelocityTracker? = null
    private var overFlipStartListener: OverFlipListener? = null
    private var overFlipEndListener: OverFlipListener? = null
    /**
     * Receives errors that are reported instead of thrown, such as getFullyVisibleIndex finding no
     * page.
     */
    var exceptionOccured: ((exception: Exception) -> Unit)? = null
    /**
     * Copy of the adapter count, refreshed only by setAdapter and AdapterObserver.onChanged.
     */
    var pageCount = 0
    /**
     * Adapter objects keyed by page index. Only instantiated pages have entries, so lookups for
     * other indices return null.
     */
    var items: SparseArray<Any> = SparseArray<Any>()
    /**
     * currentItem, currentIndex and currentPage are set together by applyCurrentIndex. An index of
     * -1 makes the over-flip start page current, and -2 clears everything.
     */
    var currentItem: Any? = null
    var currentIndex = 0
    private var currentPage: PageWrapper? = null
    /**
     * Position of ACTION_DOWN, used for the slop test and the direction of the drag.
     */
    private var downX = 0f
    private var downY = 0f
    /**
     * Position where the flip was recognised. onTouchEvent moves it to the finger whenever the
     * angle is clamped.
     */
    private var flipStartX = 0f
    private var flipStartY = 0f

    /**
     * One instance is shared by every page added through addPage, so the end of any page animation
     * runs the same idle check.
     */
    private val animatorListener = FlipAnimatorListener()

    /**
     * The new axis is pushed to every child wrapper, over-flip pages included, before redrawing.
     * The loop casts each child to PageWrapper, as addPage and the over-flip setters add only
     * wrappers.
     */
    var orientation: Orientation = Orientation.VERTICAL
        set(orientation) {
            field = orientation
            val count = childCount
            for (i in 0..count - 1) {
                (getChildAt(i) as PageWrapper).setOrientation(orientation)
            }
            invalidate()
        }

    /**
     * Number of pages kept instantiated on each side of the current page. With 1 and current index
     * 5, pages 4 to 6 exist. Values below 1 are rejected.
     */
    var offscreenPageLimit: Int = 1
        set(value) {
            if (value < 1) {
                throw IllegalArgumentException("OffscreenPageLimit must be at least 1")
            }
            field = value
            if (flipAdapter != null) {
                setCurrentPageIndex(currentIndex)
            }
        }

    /**
     * Adding or removing a listener replaces the whole list rather than changing it, so a
     * notification loop already running keeps iterating the old list.
     */
    private var pageSelectedListeners = listOf<(index: Int, animate: Boolean) -> Unit>()
    private var flipStateListeners = listOf<(state: FlipState) -> Unit>()
    private var flipProgressListeners = listOf<(progress: Float, currentIndex: Int, nextIndex: Int) -> Unit>()
    /**
     * Maps each drawing position to a child index. updateChildDrawingOrder fills it, and
     * getChildDrawingOrder reads it.
     */
    private val childDrawingOrder = SparseIntArray()
    /**
     * Listeners are told only on a real change, so setting the same state twice notifies once.
     */
    var flipState: FlipState = FlipState.IDLE
        set(value) {
            if (field != value) {
                field = value
                for (listener in flipStateListeners) {
                    listener(value)
                }
            }
        }

    private val adapterObserver = AdapterObserver()

    constructor(context: Context) : super(context) {
        initialize()
    }

    /**
     * Delegates to the three-argument constructor, so every path runs initialize.
     */
    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initialize()
    }

    /**
     * Scans instantiated pages in index order and returns the first one whose angle range
     * straddles PI/2. A page with minAngle 0 and maxAngle PI qualifies; a page turned over with
     * minAngle PI does not. If none qualifies, the error is reported through exceptionOccured and
     * currentIndex is returned.
     */
    private fun getFullyVisibleIndex(): Int {
        val count = pageCount
        for (i in 0..count - 1) {
            val item = items[i]
            if (item != null) {
                val page = findPageWrapper(item)
                if (page != null && page.minAngle <= (Math.PI / 2).toFloat() && page.maxAngle >= (Math.PI / 2).toFloat()) {
                    return i
                }
            }
        }

        exceptionOccured?.invoke(IllegalStateException("There was no full visible page in $pageCount pages"))
        return currentIndex
    }

    /**
     * Overrides the KeyValueStore member. It stores the value in backwards, applies it recursively
     * as the enabled state of the current page's views, and returns it unchanged.
     */
    override fun test(value: Boolean): Boolean {
        backwards = value
        val page = currentPage
        if (page != null) {
            ViewTreeHelper.setEnabledRecursively(page, value)
        }
        return value
    }

    /**
     * Custom drawing order must be enabled for getChildDrawingOrder to be consulted. Slop and
     * fling velocity are read scaled for the display. The flip threshold scales with density, so
     * at density 2 a drag faster than 6000 px/s ends the flip.
     */
    private fun initialize() {
        setChildrenDrawingOrderEnabled(true)
        val viewConfig = ViewConfiguration.get(getContext())
        minFlingVelocity = viewConfig.scaledMinimumFlingVelocity
        touchSlop = viewConfig.scaledTouchSlop.toFloat()
        flipThreshold = (3000 * getResources().getDisplayMetrics().density).toInt()
    }

    /**
     * The super state is always stored. The adapter's state, its class name and the current index
     * are stored only when an adapter is set.
     */
    public override fun onSaveInstanceState(): Parcelable {
        val bundle = Bundle()
        bundle.putParcelable("super", super.onSaveInstanceState())
        val adapter = flipAdapter
        if (adapter != null) {
            bundle.putParcelable("adapter", adapter.saveState())
            bundle.putString("adapterClass", adapter.javaClass.getName())
            bundle.putInt("currentIndex", currentIndex)
        }
        return bundle
    }

    /**
     * Expects the Bundle written by onSaveInstanceState. Adapter state is restored only when an
     * adapter of the same class is already set. The saved index is re-applied only if it falls
     * inside the current pageCount.
     */
    public override fun onRestoreInstanceState(parcelable: Parcelable) {
        val bundle: Bundle = parcelable as Bundle
        super.onRestoreInstanceState(bundle.getParcelable<Parcelable>("super"))
        val adapter = flipAdapter
        if (adapter != null) {
            val adapterClass = bundle.getString("adapterClass")
            if (adapter.javaClass.getName() == adapterClass) {
                val adapterState = bundle.getParcelable<Parcelable>("adapter")
                val classLoader = this.javaClass.getClassLoader()
                if (adapterState != null && classLoader != null) {
                    adapter.restoreState(adapterState, classLoader)
                    val index = bundle.getInt("currentIndex")
                    val count = pageCount
                    if (index >= 0 && count > index) {
                        setCurrentPageIndex(index)
                    }
                }
            }
        }
    }

    protected override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The tracker exists only while the view is attached. While detached it is null, and
        // currentVelocity returns 0.
        velocityTracker = VelocityTracker.obtain()
    }

    protected override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        val tracker = velocityTracker
        tracker?.recycle()
        velocityTracker = null
    }

    /**
     * When true, onInterceptTouchEvent asks the parent not to intercept once the view is past the
     * first page or in the middle of a flip.
     */
    fun setBlockParentTouchesAfterFirstPage(block: Boolean) {
        blockParentTouchesAfterFirstPage = block
    }

    /**
     * Rebuilds the drawing order from page angles rather than from currentIndex. Over-flip pages
     * come first, then pages before the visible one in ascending order, then pages after it in
     * descending order, and the visible page comes last, on top. For instantiated pages 3 to 5
     * with 4 visible, the order is 3, 5, 4. The view is invalidated only when an entry differs.
     */
    fun updateChildDrawingOrder() {
        val currentPageIndex = getFullyVisibleIndex()
        var position = 0
        var needsInvalidation = false
        childDrawingOrder.clear()
        if (overFlipStartPage != null) {
            val child = indexOfChild(overFlipStartPage)
            if (child != childDrawingOrder.get(position)) {
                childDrawingOrder.put(position, child)
                needsInvalidation = true
            }
            position++
        }

        if (overFlipEndPage != null) {
            val child = indexOfChild(overFlipEndPage)
            if (child != childDrawingOrder.get(position)) {
                childDrawingOrder.put(position, child)
                needsInvalidation = true
            }
            position++
        }

        // Ascending order puts each earlier page beneath later ones, so the page nearest the
        // visible one is drawn above the farther ones.
        for (pageIndex in 0..currentPageIndex - 1) {
            if (items[pageIndex] != null) {
                val child = indexOfChild(findPageWrapper(items[pageIndex]))
                if (child != childDrawingOrder.get(position)) {
                    childDrawingOrder.put(position, child)
                    needsInvalidation = true
                }
                position++
            }
        }

        // Walking down from the last page draws farther pages first, so the page just after the
        // visible one sits on top of them.
        run {
            var pageIndex = pageCount - 1
            while (pageIndex >= currentPageIndex + 1) {
                if (items[pageIndex] != null) {
                    val child = indexOfChild(findPageWrapper(items[pageIndex]))
                    if (child != childDrawingOrder.get(position)) {
                        childDrawingOrder.put(position, child)
                        needsInvalidation = true
                    }
                    position++
                }
                pageIndex--
            }
        }
        // The fully visible page takes the final slot and is drawn over everything else.
        val child = indexOfChild(findPageWrapper(items[currentPageIndex]))
        if (child != childDrawingOrder.get(position)) {
            childDrawingOrder.put(position, child)
            needsInvalidation = true
        }
        position++
        for (i in position..childDrawingOrder.size() - 1) {
            childDrawingOrder.removeAt(i)
            needsInvalidation = true
        }
        if (needsInvalidation) {
            invalidate()
        }
    }

    /**
     * The framework asks which child index to draw at each drawing position, and the answer comes
     * from the table built above.
     */
    protected override fun getChildDrawingOrder(childCount: Int, drawingIndex: Int): Int {
        return childDrawingOrder.get(drawingIndex)
    }

    /**
     * Animated step to the next page. Nothing happens on the last page.
     */
    fun flipNext() {
        if (currentIndex < pageCount - 1) {
            flipToPage(currentIndex + 1, true)
        }
    }

    /**
     * Animated step to the previous page. Nothing happens on the first page.
     */
    fun flipPrevious() {
        if (currentIndex > 0) {
            flipToPage(currentIndex - 1, true)
        }
    }

    /**
     * Only key-up events (action 1) turn pages. Arrows along the current orientation are consumed,
     * and all other keys, and all key-down events, go to the default handling.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val keyCode = event.keyCode
        if (event.action == 1) {
            if (orientation == Orientation.VERTICAL) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        flipPrevious()
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        flipNext()
                        return true
                    }
                }
            } else {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        flipPrevious()
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        flipNext()
                        return true
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Decides whether a drag becomes a flip. A disabled view swallows every event. With one page
     * or none and no over-flip pages, everything is left to the children.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val currentPage = currentPage
        if (flipAdapter != null && currentPage != null) {
            if (!isEnabled()) {
                return true
            }
            if (pageCount <= 1 && overFlipEndPage == null && overFlipStartPage == null) {
                return false
            }
            // False only while sitting idle on the first page, or on the over-flip start page at
            // index -1. That is the one case where the parent may still take the gesture when
            // blocking is on.
            val hasContent = !(currentIndex <= 0 && flipState === FlipState.IDLE)
            // A second finger going down (masked action 5) releases the block for that event.
            if (blockParentTouchesAfterFirstPage && hasContent && ev.actionMasked != 5) {
                getParent().requestDisallowInterceptTouchEvent(true)
            } else {
                getParent().requestDisallowInterceptTouchEvent(false)
            }
            // ACTION_DOWN resets the gesture, records its origin and clears the tracker. It is
            // never intercepted, so the children still get the touch.
            if (ev.action == 0) {
                ignoreTouches = false
                flipping = false
                downX = ev.x
                downY = ev.y
                val tracker = velocityTracker
                if (tracker != null) {
                    tracker.clear()
                }
                return false
            }
            // After finishFlip ends a gesture, its remaining events are ignored until the next
            // ACTION_DOWN.
            if (ignoreTouches) {
                return false
            }
            val distanceX: Float
            val distanceY: Float
            when (ev.action) {
                // Releasing or cancelling before a flip starts still runs finishFlip, so a page
                // left part-way by an interrupted animation settles by its angle.
                MotionEvent.ACTION_CANCEL -> {
                    finishFlip(false)
                    return false
                }
                MotionEvent.ACTION_UP -> {
                    val tracker = velocityTracker
                    if (tracker != null) {
                        tracker.clear()
                    }
                    finishFlip(false)
                    return false
                }
            }
            val vertical = orientation === Orientation.VERTICAL
            forward = when (orientation) {
                FlipView.Orientation.VERTICAL -> ev.y < downY
                FlipView.Orientation.HORIZONTAL -> ev.x < downX
            }
            distanceX = Math.abs(ev.x - downX)
            distanceY = Math.abs(ev.y - downY)
            // The distance is positive when the finger moved up or left. If the child under the
            // finger can still scroll that way, the drag is left to the child.
            val canChildScroll = canScrollRecursive(
                    currentPage,
                    vertical,
                    if (vertical) (downY - ev.y).toInt() else (downX - ev.x).toInt(),
                    ev.x.toInt(),
                    ev.y.toInt())

            // A flip needs three things: the child cannot scroll, travel past the slop on the main
            // axis, and a main axis that dominates. With vertical orientation and a slop of 16, dy
            // 20 and dx 5 flips, but dy 20 and dx 25 does not.
            flipping = when (orientation) {
                FlipView.Orientation.VERTICAL -> !canChildScroll && distanceY > touchSlop && distanceX < distanceY
                FlipView.Orientation.HORIZONTAL -> !canChildScroll && distanceX > touchSlop && distanceY < distanceX
            }

            if (flipping) {
                flipState = FlipState.FLIPPING
                flipStartX = ev.x
                flipStartY = ev.y
                forward = when (orientation) {
                    FlipView.Orientation.VERTICAL -> flipStartY < downY
                    FlipView.Orientation.HORIZONTAL -> flipStartX < downX
                }

                // At either end without an over-flip page, the direction is forced toward the
                // existing page, so a backward drag on page 0 starts a forward flip.
                if (currentIndex == 0 && overFlipStartPage == null) {
                    forward = true
                } else if (currentIndex == pageCount - 1 && overFlipEndPage == null) {
                    forward = false
                }
                val adapter = flipAdapter
                if (adapter != null) {
                    adapter.startUpdate(this)
                    // For a backward flip the index first moves to the previous page. The page
                    // being turned is then always currentPage, and it comes back from PI. The
                    // window around the new index is rebuilt inside one update batch.
                    if (!forward) {
                        applyCurrentIndex(currentIndex - 1, true)
                        recycleDistantPages()
                        ensurePagesAroundCurrent()
                    } else {
                        recycleDistantPages()
                        ensurePagesAroundCurrent()
                    }
                    adapter.finishUpdate(this)
                }
                val pageWrapper = this.currentPage
                if (pageWrapper != null) {
                    // On a page's first flip its angle starts from the resting side: 0 going
                    // forward, PI going back. If the page was already started, its running
                    // animator is cancelled so the finger takes over from the angle it has
                    // reached.
                    if (!pageWrapper.started) {
                        pageWrapper.setEndAngle(if (forward) 0.0f else Math.PI.toFloat())
                        pageWrapper.started = true
                    } else {
                        pageWrapper.angleAnimator().cancel()
                    }
                    // Anchors computeFlipAngle to the angle at the moment the finger takes over.
                    startAngle = pageWrapper.minAngle
                }
                updateChildDrawingOrder()
            }
            // Every intercepted event, flip or not, is added to the tracker, so velocity covers
            // the whole drag.
            val tracker = velocityTracker
            tracker?.addMovement(ev)
            return flipping
        }
        return false
    }

    /**
     * Until a flip is recognised, events are pushed back through interception and consumed, so the
     * gesture stays with this view. During a flip, a drag faster than flipThreshold ends the flip
     * at once in the direction of the velocity.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (ignoreTouches) {
            return false
        }
        if (!isEnabled()) {
            return true
        }
        if (!flipping) {
            onInterceptTouchEvent(ev)
            return true
        }
        val tracker = velocityTracker
        if (tracker != null) {
            tracker.addMovement(ev)
        }
        if (Math.abs(currentVelocity()) > flipThreshold) {
            finishFlip(true)
            return false
        } else {
            val page = this.currentPage
            if (page != null) {
                when (ev.action) {
                    MotionEvent.ACTION_CANCEL -> {
                        finishFlip(false)
                        return false
                    }
                    MotionEvent.ACTION_UP -> {
                        val startListener = overFlipStartListener
                        val endListener = overFlipEndListener
                        // On release, the over-flip listener learns how far its page was pulled.
                        // The end page is detected by being the current page's next.
                        if (page === overFlipStartPage && startListener != null) {
                            startListener.onOverFlipRelease(Math.PI.toFloat() - page.getEndAngle())
                        } else if (page.next === overFlipEndPage && endListener != null) {
                            endListener.onOverFlipRelease(page.getEndAngle())
                        }
                        finishFlip(true)
                        return false
                    }
                }
                // Drags onto the over-flip pages are damped with log1p and stopped at a fixed
                // bound. On the end page a raw angle of 1.0 becomes log1p(1), about 0.69. On the
                // start page the same curve is mirrored around PI.
                var value = computeFlipAngle(ev)
                if (page === this.overFlipStartPage) {
                    value = Math.max(1.3962634404500325, Math.PI.toFloat().toDouble() - Math.log1p((Math.PI.toFloat() - value).toDouble())).toFloat()
                    val startListener = overFlipStartListener
                    if (startListener != null) {
                        startListener.onOverFlipDrag(Math.PI.toFloat() - value)
                    }
                } else if (page.next === this.overFlipEndPage) {
                    value = Math.min(1.3962634404500325, Math.log1p(value.toDouble())).toFloat()
                    val endListener = overFlipEndListener
                    if (endListener != null) {
                        endListener.onOverFlipDrag(value)
                    }
                }
                // When the drag overshoots 0 or PI, the angle is clamped and both startAngle and
                // the flip origin are moved to the finger. Reversing direction then moves the page
                // at once instead of first undoing the overshoot.
                if (value < 0 || value > Math.PI.toFloat()) {
                    value = Util.clamp(value, 0f, Math.PI.toFloat())
                    startAngle = value
                    flipStartX = ev.x
                    flipStartY = ev.y
                }
                // Progress runs from 0 to 1 in the direction of the flip. Going forward at angle
                // PI/2 it reports 0.5 from currentIndex to currentIndex + 1. Going back, the index
                // was already lowered, so both indices are currentIndex.
                for (listener in flipProgressListeners) {
                    listener((if (forward) value else Math.PI.toFloat() - value) / Math.PI.toFloat(), currentIndex, if (forward) currentIndex + 1 else currentIndex)
                }
                page.setEndAngle(value)
                return true
            } else {
                return false
            }
        }
    }

    /**
     * Maps finger travel along the main axis to a change of angle as acos(1 - d / max). So d = 0
     * gives 0, d = max gives PI/2, and d = 2 * max gives PI. The scale max is the distance to the
     * centre when the finger moves toward it from the far half, otherwise a quarter of the size,
     * and never less than 30% of the size. Moving up or left gives a positive change, and moving
     * down or right gives a negative one.
     */
    private fun computeFlipAngle(event: MotionEvent): Float {
        val vertical = orientation === Orientation.VERTICAL
        val position = if (vertical) event.y else event.x
        val start = if (vertical) flipStartY else flipStartX
        val distanceY = position - start
        val distance = Math.abs(distanceY)
        val half = (if (vertical) height else width) / 2
        val centerLimit = (half / 2).toFloat()
        val limit = if (vertical) (height * 0.3f).toFloat() else (width * 0.3f).toFloat()
        // Worked case: height 1000 and a start at 800 moving up. The divisor is 800 - 500 = 300
        // and the limit is 300, so 300 px of travel gives acos(0) = PI/2.
        val divisor: Float = when {
            distanceY < 0 && start > half -> start - half
            distanceY > 0 -> when {
                start < half -> {
                    // Moving from the first half of the page to the second half
                    half - start
                }
                else -> centerLimit
            }
            else -> centerLimit
        }
        val max = Math.max(divisor.toDouble(), limit.toDouble())
        var angle = Math.acos(Util.clamp((distance / (max * 2) * -2).toFloat() + 1, -1f, 1f).toDouble()).toFloat()
        if (distanceY > 0) {
            angle *= -1f
        }
        return startAngle + angle
    }

    /**
     * Settles the current page at 0 (stays) or PI (turned over, advancing the index) and blocks
     * the rest of the gesture. When limitUnit is true and the fling beats minFlingVelocity, a
     * positive velocity (down or right) keeps the page. Otherwise the angle decides: a release at
     * minAngle 1.2 goes back to 0, and one at 2.0 goes on to PI. The last page always returns to
     * 0, and index -1 always advances.
     */
    private fun finishFlip(limitUnit: Boolean) {
        ignoreTouches = true
        val velocity = currentVelocity()
        val absoluteVelocity = Math.abs(currentVelocity())
        val currentPage = currentPage
        var limitsToZero: Boolean
        if (currentIndex >= pageCount - 1) {
            limitsToZero = true
        } else if (currentIndex == -1) {
            limitsToZero = false
        } else if (limitUnit && absoluteVelocity > minFlingVelocity) {
            limitsToZero = velocity > 0
        } else {
            limitsToZero = currentPage != null && currentPage.minAngle < (Math.PI / 2).toFloat()
        }
        val endAngle = if (limitsToZero) 0.0f else Math.PI.toFloat()
        // If the page already rests at its target angle, nothing is animated and the state drops
        // straight to IDLE below.
        val isAnimating = currentPage != null && endAngle != currentPage.minAngle
        if (currentPage != null && isAnimating) {
            val anim = currentPage.angleAnimator()
            anim.setDuration(if (orientation === Orientation.VERTICAL) 350L else 550L)
            anim.setStartDelay(0)
            anim.setFloatValues(endAngle)
            // Progress listeners are attached to this run of the page's reused animator, replacing
            // any attached before.
            attachProgressUpdates(limitsToZero, anim, flipProgressListeners, currentIndex)
            anim.start()
            flipState = FlipState.ANIMATING
        }
        // The index advances as soon as the animation starts, so currentIndex already names the
        // destination page while the page is still turning.
        if (!limitsToZero) {
            applyCurrentIndex(currentIndex + 1, true)
        }
        if (!isAnimating) {
            flipState = FlipState.IDLE
        }
    }

    /**
     * Speed in pixels per second along the main axis, positive toward down or right. With no
     * tracker it is 0.
     */
    private fun currentVelocity(): Float {
        val tracker = velocityTracker
        if (tracker != null) {
            tracker.computeCurrentVelocity(1000)
            when (orientation) {
                FlipView.Orientation.VERTICAL -> return tracker.getYVelocity()
                FlipView.Orientation.HORIZONTAL -> return tracker.getXVelocity()
            }
        }
        return 0.0f
    }

    /**
     * The old adapter is unregistered, its items destroyed and the index set to -2, which clears
     * the current page. The new adapter is registered, its count read, and when it has pages the
     * first page and its neighbours are created in one update batch.
     */
    fun setAdapter(adapter: PagerAdapter?) {
        val existingAdapter = flipAdapter
        if (existingAdapter != null) {
            existingAdapter.unregisterDataSetObserver(adapterObserver)
            destroyAllItems()
            pageCount = 0
            applyCurrentIndex(-2, false)
        }
        flipAdapter = adapter
        if (adapter != null) {
            adapter.registerDataSetObserver(adapterObserver)
            pageCount = adapter.getCount()
            if (pageCount > 0) {
                adapter.startUpdate(this)
                applyCurrentIndex(0, false)
                ensurePagesAroundCurrent()
                adapter.finishUpdate(this)
            }
        }
    }

    /**
     * Each page's views are disabled before the page goes to destroyItem, and its entry is removed
     * from items.
     */
    private fun destroyAllItems() {
        val adapter = flipAdapter
        if (adapter != null) {
            adapter.startUpdate(this)
            val count = pageCount
            for (i in 0..count - 1) {
                val item = items[i]
                if (item != null) {
                    val v = findPageWrapper(item)
                    if (v != null) {
                        ViewTreeHelper.setEnabledRecursively(v, false)
                    }
                    adapter.destroyItem(this, i, item)
                    items.remove(i)
                }
            }
            adapter.finishUpdate(this)
        }
    }

    /**
     * Linear scan of the children, asking the adapter which wrapped view belongs to the item.
     * Over-flip wrappers are skipped. Returns null without an adapter, for a null item, or when
     * nothing matches.
     */
    private fun findPageWrapper(item: Any?): PageWrapper? {
        val adapter = flipAdapter
        if (adapter != null) {
            if (item != null) {
                val count = childCount
                for (i in 0..count - 1) {
                    val child = getChildAt(i)
                    if (child !== overFlipStartPage && child !== overFlipEndPage) {
                        val pageWrapper = child as PageWrapper
                        if (pageWrapper.page != null && adapter.isViewFromObject(pageWrapper.page, item)) {
                            return pageWrapper
                        }
                    }
                }
            }
            return null
        }
        return null
    }

    fun getCurrentPageIndex(): Int {
        return currentIndex
    }

    fun getCurrentView(): View? {
        val currentPage = currentPage
        return currentPage?.page
    }

    /**
     * Jumps to the page without animation, then reports progress 1 from the old index to the
     * target. Out-of-range targets throw from flipToPage.
     */
    fun setCurrentPageIndex(targetPageIndex: Int) {
        val currentPageIndex = currentIndex
        flipToPage(targetPageIndex, false)
        for (listener in flipProgressListeners) {
            listener(1f, currentPageIndex, targetPageIndex)
        }
    }

    /**
     * Throws for indices outside 0 until pageCount, and does nothing when the target is already
     * current.
     */
    fun flipToPage(item: Int, animate: Boolean) {
        if (item < 0 || item >= pageCount) {
            throw IndexOutOfBoundsException("$item is not between 0 and $pageCount")
        }
        if (item == currentIndex) {
            return
        }
        if (!animate) {
            val currentPageIndex = currentIndex
            val adapter = flipAdapter
            if (adapter != null) {
                adapter.startUpdate(this)
                applyCurrentIndex(item, false)
                recycleDistantPages()
                ensurePagesAroundCurrent()
                // A jump without animation sets every page passed over to PI going forward, or to 0
                // going backward, then lays the new current page flat.
                if (currentPageIndex < item) {
                    for (i in currentPageIndex..item - 1) {
                        setPageEndAngle(i, Math.PI.toFloat())
                    }
                } else if (currentPageIndex >= item + 1) {
                    for (i in currentPageIndex downTo item + 1) {
                        setPageEndAngle(i, 0f)
                    }
                }
                val page = this.currentPage
                page?.setEndAngle(0f)
                adapter.finishUpdate(this)
            }
            return
        }

        val adapter = flipAdapter
        if (adapter != null) {
            adapter.startUpdate(this)
            // True when the target lies after the current page. Pages then animate to PI, turning
            // away; otherwise they animate back to 0.
            val flipBackwards = item > currentIndex
            val min = if (flipBackwards) Math.PI.toFloat() else 0f
            // Collects the instantiated pages between the two indices in ascending order and
            // chains their next links. Pages are added while the list holds fewer than four, and
            // the current page and the target are always added. From 2 to 10 with all pages
            // present, the list would be 2, 3, 4, 5, 10.
            val pageAnimationList = ArrayList<Int>(3)
            var index = Math.min(currentIndex, item)
            val max = Math.max(currentIndex, item)
            createPage(item)
            if (index <= max) {
                while (true) {
                    if (pageAnimationList.size - 1 < 3 || index == item || index == currentIndex) {
                        // This page is animated
                        val page = findPageWrapper(items.get(index))
                        if (page != null) {
                            if (!pageAnimationList.isEmpty()) {
                                val previousIndex = pageAnimationList[pageAnimationList.size - 1]
                                val previousPage = findPageWrapper(items.get(previousIndex))
                                if (previousPage != null) {
                                    previousPage.next = page
                                }
                            }
                            pageAnimationList.add(index)
                        }
                    }
                    if (index == max) {
                        break
                    }
                    ++index
                }
            }
            // The highest index is dropped. Going forward that is the target, which stays flat
            // under the turning pages. Going back it is the current page, which stays flat while
            // the pages before it turn back over it. The list is reversed going back, so the
            // nearest page moves first.
            pageAnimationList.removeAt(pageAnimationList.size - 1)
            if (!flipBackwards) {
                pageAnimationList.reverse()
            }
            // Animations are staggered by 30 ms each, so the first starts at 0 ms and the third at
            // 60 ms, each lasting 600 ms.
            var offset: Long = 0
            for (pageIndex in pageAnimationList) {
                offset = startPageAnimation(item, offset, min, pageIndex)
            }

            // Update the current page
            applyCurrentIndex(item, true)
            // The index is applied at once and the state set to ANIMATING. FlipAnimatorListener
            // returns it to IDLE when the last animator ends.
            flipState = FlipState.ANIMATING
            adapter.finishUpdate(this)
        }
    }

    /**
     * Does nothing for indices that are not instantiated.
     */
    private fun setPageEndAngle(index: Int, endAngle: Float) {
        val item = items.get(index)
        if (item != null) {
            val page = findPageWrapper(item)
            page?.setEndAngle(endAngle)
        }
    }

    /**
     * Animates one page to the given angle and returns the delay for the next page, or 0 when the
     * page has no wrapper. For the selected target, a one-shot listener removes itself on end and
     * recycles pages left outside the window.
     */
    private fun startPageAnimation(selectedIndex: Int, startDelay: Long, min: Float, pageIndex: Int): Long {
        val page = findPageWrapper(items.get(pageIndex))
        if (page != null) {
            val anim = page.angleAnimator()
            anim.setStartDelay(startDelay)
            anim.setDuration(600)
            anim.setFloatValues(min)
            attachProgressUpdates(false, anim, flipProgressListeners, pageIndex)
            anim.start()
            val offset = startDelay + 30

            if (pageIndex == selectedIndex) {
                anim.addListener(object : AnimatorListenerAdapter() {
                    public override fun onAnimationEnd(animation: Animator) {
                        anim.removeListener(this)
                        val adapter = flipAdapter
                        if (adapter != null) {
                            adapter.startUpdate(this@FlipView)
                            recycleDistantPages()
                            adapter.finishUpdate(this@FlipView)
                        }
                    }
                })
            }
            return offset
        }
        return 0
    }

    /**
     * Creates every page within offscreenPageLimit of the current index, clipped to 0 until
     * pageCount. With current 0 and a limit of 1, only pages 0 and 1 are made.
     */
    fun ensurePagesAroundCurrent() {
        val currentIndex = currentIndex
        val start = currentIndex - offscreenPageLimit
        val end = currentIndex + offscreenPageLimit
        for (i in start..end) {
            val pageCount = pageCount
            if (i in 0..pageCount - 1) {
                createPage(i)
            }
        }
    }

    /**
     * Walks outward from both edges of the window to the ends of the list. recyclePage itself
     * rechecks the window and skips pages that are not instantiated.
     */
    fun recycleDistantPages() {
        val currentIndex = currentIndex
        var pageIndex = currentIndex - offscreenPageLimit - 1
        while (pageIndex >= 0) {
            recyclePage(pageIndex)
            --pageIndex
        }
        val pageCount = pageCount
        pageIndex = currentIndex + offscreenPageLimit + 1
        while (pageIndex < pageCount) {
            recyclePage(pageIndex)
            ++pageIndex
        }
    }

    /**
     * Throws for indices outside the list. An existing page is returned as is. A new one is
     * created by the adapter, which must add its view through addView(View) or addPage for
     * findPageWrapper to find it; otherwise null is returned. A new page before the current one
     * rests turned (minAngle PI), and one after rests flat (maxAngle 0). It is then linked between
     * its neighbours, or to an over-flip page at either end.
     */
    private fun createPage(pageIndex: Int): Any? {
        val adapter = flipAdapter
        if (adapter != null) {
            if (pageIndex < 0 || pageIndex > pageCount - 1) {
                throw IndexOutOfBoundsException("Invalid index: $pageIndex")
            }
            var page = items.get(pageIndex)
            val pageWrapper = findPageWrapper(page)
            if (pageWrapper == null) {
                page = adapter.instantiateItem(this, pageIndex)
                items.put(pageIndex, page)
                updateChildDrawingOrder()
                val pageWrapper2 = findPageWrapper(page) ?: return null
                pageWrapper2.setOrientation(orientation)
                if (pageIndex < currentIndex) {
                    pageWrapper2.minAngle = Math.PI.toFloat()
                } else if (pageIndex > currentIndex) {
                    pageWrapper2.maxAngle = 0f
                }

                val pageWrapper3 = findPageWrapper(items.get(pageIndex - 1))
                if (pageWrapper3 != null) {
                    pageWrapper3.next = pageWrapper2
                } else if (pageIndex == 0) {
                    overFlipStartPage?.next = pageWrapper2
                }

                // The following page's maxAngle is tied to this page's minAngle, so it cannot open
                // further than the page lying over it.
                val page2 = items.get(pageIndex + 1)
                if (page2 != null) {
                    pageWrapper2.next = findPageWrapper(page2)
                    val nextWrapper = pageWrapper2.next
                    if (nextWrapper != null) {
                        nextWrapper.maxAngle = pageWrapper2.minAngle
                    }
                } else if (pageIndex == pageCount - 1 && overFlipEndPage != null) {
                    pageWrapper2.next = overFlipEndPage
                }
            }
            return page
        }
        return null
    }

    /**
     * Only pages outside the window are removed. A page whose animator is still running is kept
     * until its animation ends, and FlipAnimatorListener retries then. Its predecessor's next link
     * is cut before the page is disabled, destroyed and removed.
     */
    private fun recyclePage(pageIndex: Int) {
        if (pageIndex < currentIndex - offscreenPageLimit || pageIndex > currentIndex + offscreenPageLimit) {
            val item = items.get(pageIndex)
            val page = if (item == null) null else findPageWrapper(item)
            if (page != null) {
                val animator = page.angleAnimator()
                if (animator.isRunning) {
                    return
                }
                if (overFlipStartPage?.next === page) {
                    overFlipStartPage?.next = null
                } else {
                    val prev = items[pageIndex - 1]
                    if (prev != null) {
                        findPageWrapper(prev)?.next = null
                    }
                }
                ViewTreeHelper.setEnabledRecursively(page, false)
                val adapter = flipAdapter
                if (adapter != null) {
                    adapter.destroyItem(this, pageIndex, item)
                }
                items.remove(pageIndex)
                updateChildDrawingOrder()
            }
        }
    }

    /**
     * The one place that moves the current index. -2 destroys all pages and clears the current
     * page. -1 makes the over-flip start page current, with no primary item and no selection
     * event. Any other index creates the page if needed, makes it the adapter's primary item, and
     * notifies page-selected listeners only when the index actually changed.
     */
    private fun applyCurrentIndex(index: Int, animate: Boolean) {
        val lastPage = currentPage
        val indexChanged = index != currentIndex
        this.currentIndex = index
        if (currentIndex == -2) {
            destroyAllItems()
            currentItem = null
            this.currentPage = null
            updateChildDrawingOrder()
        } else if (currentIndex == -1) {
            currentItem = overFlipStartPage
            this.currentPage = overFlipStartPage
            updateChildDrawingOrder()
        } else {
            currentItem = createPage(currentIndex)
            this.currentPage = findPageWrapper(currentItem)
            val primaryItem = currentItem
            if (primaryItem != null) {
                flipAdapter?.setPrimaryItem(this, currentIndex, primaryItem)
            }
            updateChildDrawingOrder()

            if (indexChanged) {
                for (listener in pageSelectedListeners) {
                    listener(index, animate)
                }
            }
        }

        // Only the current page is enabled, using the backwards flag. The previous page is
        // disabled first, so it cannot take input while hidden and stops before the next starts.
        if (lastPage !== this.currentPage) {
            ViewTreeHelper.setEnabledRecursively(lastPage, false)
            ViewTreeHelper.setEnabledRecursively(this.currentPage, backwards)
        }
    }

    /**
     * Replaces any earlier end page, using the superclass methods so the overridden add and remove
     * are bypassed. The new wrapper rests flat (maxAngle 0) and is linked after the last page if
     * that page exists.
     */
    fun setOverFlipEnd(overFlipEndPage: View, listener: OverFlipListener?) {
        val page = this.overFlipEndPage
        if (page != null) {
            super.removeView(page)
        }

        overFlipEndListener = listener
        this.overFlipEndPage = PageWrapper(overFlipEndPage, true)
        this.overFlipEndPage?.setOrientation(orientation)
        this.overFlipEndPage?.maxAngle = 0f
        super.addView(this.overFlipEndPage, -1, generateDefaultLayoutParams())
        val item = items.get(pageCount - 1)
        if (item != null) {
            val lastPage = findPageWrapper(item)
            lastPage?.next = this.overFlipEndPage
        }
        updateChildDrawingOrder()
    }

    /**
     * Mirror of setOverFlipEnd. The start wrapper rests turned over (minAngle PI) and links to
     * page 0 if that page exists.
     */
    fun setOverFlipStart(overFlipStartPage: View, listener: OverFlipListener?) {
        val start = this.overFlipStartPage
        if (start != null) {
            super.removeView(start)
        }

        overFlipStartListener = listener
        this.overFlipStartPage = PageWrapper(overFlipStartPage, true)
        this.overFlipStartPage?.setOrientation(orientation)
        this.overFlipStartPage?.minAngle = Math.PI.toFloat()
        super.addView(this.overFlipStartPage, -1, generateDefaultLayoutParams())
        val item = items.get(0)
        if (item != null) {
            this.overFlipStartPage?.next = findPageWrapper(item)
        }
        updateChildDrawingOrder()
    }

    fun addPageSelectedListener(onPageSelected:(index:Int, animate:Boolean) -> Unit) {
        pageSelectedListeners += onPageSelected
    }

    /**
     * Synchronized so concurrent adds and removes do not lose each other's list replacement.
     */
    @Synchronized fun addFlipStateListener(onFlipStateChanged:(state: FlipState) -> Unit) {
        flipStateListeners += onFlipStateChanged
    }

    @Synchronized fun removeFlipStateListener(onFlipStateChanged:(state: FlipState) -> Unit) {
        flipStateListeners -= onFlipStateChanged
    }

    @Synchronized fun addFlipProgressListener(onFlipProgressChanged:(progress:Float, currentIndex:Int, nextIndex:Int) -> Unit) {
        flipProgressListeners += onFlipProgressChanged
    }

    /**
     * Wraps the adapter's view and appends it. The shared animator listener lets the idle check
     * run when this page's animation ends. Over-flip wrappers do not get it.
     */
    fun addPage(child:View, requestLayout:Boolean) {
        val pageWrapper = PageWrapper(child, requestLayout)
        pageWrapper.angleAnimator().addListener(animatorListener)
        super.addView(pageWrapper, -1, generateDefaultLayoutParams())
    }

    /**
     * The single-argument addView is the only add overload that works, and it routes through
     * addPage. Every other overload throws.
     */
    override fun addView(child: View) {
        addPage(child, true)
    }

    override fun addView(child: View, index: Int): Nothing {
        throw UnsupportedOperationException("Only addView(View, boolean) is supported")
    }

    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams): Nothing {
        throw UnsupportedOperationException("Only addView(View, boolean) is supported")
    }

    override fun addView(child: View, params: ViewGroup.LayoutParams): Nothing {
        throw UnsupportedOperationException("Only addView(View, boolean) is supported")
    }

    override fun addView(child: View, width: Int, height: Int): Nothing {
        throw UnsupportedOperationException("Only addView(View, boolean) is supported")
    }

    /**
     * Finds the wrapper holding the view, stops its animation, empties it and removes it. Nothing
     * happens when no wrapper holds the view.
     */
    override fun removeView(view: View) {
        val count = childCount
        for (i in 0..count - 1) {
            val child = getChildAt(i)
            val pageWrapper = child as PageWrapper
            if (pageWrapper.page === view) {
                pageWrapper.angleAnimator().cancel()
                pageWrapper.removeAllViews()
                super.removeView(pageWrapper)
                return
            }
        }
    }

    override fun removeViewAt(index: Int): Nothing {
        throw UnsupportedOperationException("Only removeView(View, boolean) is supported")
    }

    override fun removeViewInLayout(view: View): Nothing {
        throw UnsupportedOperationException("Only removeView(View, boolean) is supported")
    }

    override fun removeViewsInLayout(start: Int, count: Int): Nothing {
        throw UnsupportedOperationException("Only removeView(View, boolean) is supported")
    }

    override fun removeViews(start: Int, count: Int): Nothing {
        throw UnsupportedOperationException("Only removeView(View, boolean) is supported")
    }

    override fun removeAllViewsInLayout(): Nothing {
        throw UnsupportedOperationException("Only removeView(View, boolean) is supported")
    }

    override fun removeAllViews(): Nothing {
        throw UnsupportedOperationException("Only removeView(View, boolean) is supported")
    }

    /**
     * Scrollability is reported only along the flip axis, so a parent checking the other axis sees
     * no scroll.
     */
    override fun canScrollHorizontally(direction: Int): Boolean {
        return this.orientation === Orientation.HORIZONTAL && canScrollInDirection(direction)
    }

    override fun canScrollVertically(direction: Int): Boolean {
        return this.orientation === Orientation.VERTICAL && canScrollInDirection(direction)
    }

    /**
     * A negative direction with a previous page, or a positive direction with a next page, returns
     * true at once. Otherwise, including a backward check on page 0, the answer comes from
     * currentPage.canFlip().
     */
    private fun canScrollInDirection(direction: Int): Boolean {
        if (direction < 0 && currentIndex > 0) {
            return true
        }
        return if (direction > 0 && currentIndex < pageCount - 1) true else {
            val currentPage = currentPage
            currentPage != null && currentPage.canFlip()
        }
    }

    /**
     * Children's pressed state is delayed, because a touch here may turn into a flip instead of a
     * tap.
     */
    override fun shouldDelayChildPressedState(): Boolean {
        return true
    }

    companion object {
        /**
         * Searches depth first for a view under the point that can scroll by the given signed
         * distance. Coordinates are shifted by the parent's scroll offset and the child's position
         * at each level. A null view returns false.
         */
        private fun canScrollRecursive(view: View?, vertical: Boolean, distance: Int, x: Int, y: Int): Boolean {
            if (view == null) {
                return false
            } else {
                if (view is ViewGroup) {
                    val scrollX = view.scrollX
                    val scrollY = view.scrollY
                    val count = view.childCount
                    // Children are walked from the highest index down, so the one added last,
                    // drawn on top by default, is asked first.
                    var index = count - 1
                    while (index >= 0) {
                        val child = view.getChildAt(index)
                        if (x + scrollX >= child.left && x + scrollX < child.right && y + scrollY >= child.top && y + scrollY < child.bottom && canScrollRecursive(child, vertical, distance, x + scrollX - child.left, y + scrollY - child.top)) {
                            return true
                        }
                        --index
                    }
                }
                // The view itself is asked after its children. The sign of the distance acts as
                // the scroll direction.
                return if (vertical) view.canScrollVertically(distance) else view.canScrollHorizontally(distance)
            }
        }

        /**
         * Turns the animated angle into a fraction of PI. With forward set it reports 1 - p, so an
         * angle of PI/4 gives 0.75, otherwise 0.25.
         */
        private class FlipProgressListener(private val listeners: List<(progress: Float, currentIndex: Int, nextIndex: Int) -> Unit>, private val forward: Boolean, private val startIndex: Int, private val endIndex: Int) : ValueAnimator.AnimatorUpdateListener {

            public override fun onAnimationUpdate(animation: ValueAnimator) {
                val p = (animation.animatedValue as Float) / Math.PI.toFloat()
                for (listener in listeners) {
                    listener((if (forward) 1 - p else p).toFloat(), startIndex, endIndex)
                }
            }
        }

        /**
         * Clears earlier update listeners first, because each page's animator is reused and would
         * otherwise report stale indices. The end index is the target itself when forward is set,
         * otherwise the target plus one. Nothing is attached when no listeners exist.
         */
        private fun attachProgressUpdates(forward: Boolean, animator: ObjectAnimator, listeners:List<(progress: Float, currentIndex: Int, nextIndex: Int) -> Unit>, targetIndex: Int) {
            animator.removeAllUpdateListeners()
            if (listeners.isNotEmpty()) {
                val index = if (forward) targetIndex else targetIndex + 1
                animator.addUpdateListener(FlipProgressListener(listeners, forward, targetIndex, index))
            }
        }
    }

    inner class AdapterObserver() : DataSetObserver() {

        /**
         * Rebuilds items keyed by the positions the adapter now reports. Items reported at -2 are
         * disabled and destroyed. The current index follows the current item's new position; when
         * that is -2 or -1, the old index is clamped to the new count, so index 5 with a new count
         * of 3 becomes 2.
         */
        override fun onChanged() {
            val adapter = flipAdapter
            if (adapter != null) {
                adapter.startUpdate(this@FlipView)
                val oldPageCount = pageCount
                val newPageCount = adapter.getCount()
                val sparseArray = SparseArray<Any>()
                for (pageIndex in 0..oldPageCount - 1) {
                    val page = items.get(pageIndex)
                    if (page != null) {
                        val itemPosition = adapter.getItemPosition(page)
                        if (itemPosition == -2) {
                            val pageWrapper = findPageWrapper(page)
                            if (pageWrapper != null) {
                                ViewTreeHelper.setEnabledRecursively(pageWrapper, false)
                            }
                            adapter.destroyItem(this@FlipView, pageIndex, page)
                            items.remove(pageIndex)
                        } else {
                            sparseArray.put(itemPosition, page)
                        }
                    }
                }
                items = sparseArray
                pageCount = newPageCount
                val currentItem = currentItem
                val currentItemPosition = if (currentItem != null) adapter.getItemPosition(currentItem) else -2
                val updatedIndex = if (currentItemPosition != -2 && currentItemPosition != -1) currentItemPosition else Math.min(currentIndex, this@FlipView.pageCount - 1)
                // With the new index applied, pages outside the window are dropped and missing
                // ones created before the links are rebuilt.
                applyCurrentIndex(updatedIndex, false)
                recycleDistantPages()
                ensurePagesAroundCurrent()

                var lastPage: PageWrapper? = null
                for (pageIndex in 0..pageCount) {
                    // relink the remaining pages and reset their angles around the current page
                    val page = items.get(pageIndex)
                    val pageWrapper = findPageWrapper(page)
                    if (pageWrapper != null) {
                        if (lastPage != null) {
                            lastPage.next = pageWrapper
                        }
                        if (pageIndex < currentIndex) {
                            pageWrapper.setEndAngle(Math.PI.toFloat())
                        } else {
                            pageWrapper.setEndAngle(0f)
                        }
                        lastPage = pageWrapper
                    }
                }
                adapter.finishUpdate(this@FlipView)
            }
        }

        /**
         * Detaches the adapter completely, as setAdapter(null) destroys every page.
         */
        override fun onInvalidated() {
            setAdapter(null)
        }
    }

    inner class FlipAnimatorListener() : AnimatorListenerAdapter() {

        /**
         * Ignored while a finger is dragging. Otherwise, if any other page's animator still runs,
         * the state stays as is. The last animator to finish sets IDLE and recycles the pages that
         * were kept for the animation.
         */
        override fun onAnimationEnd(animation: Animator) {
            if (flipState !== FlipView.FlipState.FLIPPING) {
                val count = childCount
                for (i in 0..count - 1) {
                    val page = getChildAt(i) as PageWrapper
                    if (page.angleAnimator() != animation) {
                        val animator = page.angleAnimator()
                        if (animator.isRunning()) {
                            return
                        }
                    }
                }
                flipState = FlipView.FlipState.IDLE
                recycleDistantPages()
            }
        }

    }
}
