/*
 * Overlays a floater view on a FrameLayout's content and keeps it lined up with a marker row of a
 * RecyclerView. Attach-state callbacks record the Marker view holder's view and adapter position.
 * Scroll callbacks copy that view's top into restingOffset, and updateFloaterPosition turns it
 * into a translationY. While followScroll holds, the floater pins at baseY minus its collapse
 * distance and reports collapse progress. The dismiss action clears followScroll and animates the
 * floater to its target. handleTouchEvent must receive the container's touches so a press can go
 * to the floater and to the content beneath.
 */
package flipboard.gui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import flipboard.flip.ViewTreeHelper
import flipboard.resources.Resources2
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.inverseLerp
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The container's first child is taken as the content view, so the floater view added later is
 * drawn over it.
 */
class FloaterController(private val containerFrameLayout: FrameLayout, recyclerView: RecyclerView) {
    private val context = containerFrameLayout.context
    private val contentView: View = containerFrameLayout.getChildAt(0)
    /**
     * Resolved lazily with an unchecked cast, so the RecyclerView must have a LinearLayoutManager
     * by the first position update.
     */
    private val layoutManager: LinearLayoutManager by lazy { recyclerView.layoutManager as LinearLayoutManager }
    private var floater: FloaterView<*>? = null

    private val shadowHeight = context.resources.getDimension(Resources2.Dimen.elevation_shadow_height)

    var baseY = 0f
        private set
    /**
     * True while the floater tracks scrolling and may pin at its collapsed position; the dismiss
     * action clears it and only setFloater sets it again.
     */
    private var followScroll = true
    private var floaterProgress = 0f
    /**
     * Top of the marker item view within the RecyclerView, refreshed on each vertical scroll while
     * the marker is attached; it keeps its last value after the marker detaches.
     */
    private var restingOffset = 0
    /**
     * Adapter position of the last attached Marker row; while it is NO_POSITION the floater stays
     * hidden.
     */
    private var attachedPosition = RecyclerView.NO_POSITION

    private var pressStarted = false
    private var downY = 0
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var pressedView: View? = null
    private val hitRect = Rect()

    var onHidden: () -> Unit = {}

    private var shown = false
    /**
     * Set by each position update; setShown enables the floater only when this and shown both
     * hold.
     */
    private var floaterVisible = false

    private val dismissListener = object : ActionListener {
        override fun onAction() {
            followScroll = false
            val floater = floater ?: return
            val floaterView = floater.view
            // Captured so the animation can scale the collapse progress from its current value
            // down to zero.
            val startProgress = floaterProgress
            // Slides off screen above or below when the marker row is outside the visible range,
            // otherwise onto the marker's last known top.
            floaterView.animate()
                    .setDuration(300)
                    .translationY((computeTargetOffset() - floaterView.top).toFloat())
                    .setUpdateListener { animator ->
                        floaterProgress = startProgress * (1 - animator.animatedFraction)
                        floater.setCollapseProgress(floaterProgress)
                    }
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                floaterView.elevation = 0f
                            }
                            // hide floater view completely if dismissed
                            if (floaterView.translationY <= -floaterView.height + baseY) {
                                // Example: with baseY 0 and a 120 px tall floater, it is hidden
                                // only once translationY reaches -120, which the -screenHeight
                                // target gives when the marker row is above the first visible
                                // item.
                                ViewTreeHelper.setEnabledRecursively(floaterView, false)
                                floaterView.visibility = View.INVISIBLE
                            }
                            onHidden()
                        }
                    })
                    .start()
        }
    }

    init {
        // update floater when page scrolls
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Only vertical movement changes the marker's top, so horizontal-only scrolls are
                // ignored.
                if (dy != 0) {
                    val pressed = pressedView
                    if (pressed != null) {
                        restingOffset = pressed.top
                    }
                    updateFloaterPosition()
                }
            }
        })

        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                val vh = recyclerView.getChildViewHolder(view)
                if (vh is Marker) {
                    pressedView = vh.itemView
                    attachedPosition = vh.adapterPosition
                }
            }

            override fun onChildViewDetachedFromWindow(view: View) {
                val vh = recyclerView.getChildViewHolder(view)
                if (vh is Marker) {
                    // attachedPosition is kept so computeTargetOffset can still tell whether the
                    // marker lies above or below the visible rows.
                    pressedView = null
                }
            }
        })
    }

    fun setShown(shown: Boolean) {
        floater?.view?.let { floaterView ->
            ViewTreeHelper.setEnabledRecursively(floaterView, shown && floaterVisible)
        }
        this.shown = shown
    }

    /**
     * A marker row above the first visible item gives one screen height upward, and one below the
     * last visible item gives one screen height downward.
     */
    private fun computeTargetOffset() = when {
        attachedPosition < layoutManager.findFirstVisibleItemPosition() -> -DisplayUtil.getScreenHeight()
        attachedPosition > layoutManager.findLastVisibleItemPosition() -> DisplayUtil.getScreenHeight()
        else -> restingOffset
    }

    private fun updateFloaterPosition() {
        val floater = floater ?: return
        val floaterView = floater.view
        // Shows while the marker row is visible, and also after it scrolls off the top if
        // followScroll holds; the -screenHeight target is then clamped to endY, so the floater
        // stays pinned.
        if (attachedPosition != RecyclerView.NO_POSITION &&
                attachedPosition <= layoutManager.findLastVisibleItemPosition() &&
                (attachedPosition >= layoutManager.findFirstVisibleItemPosition() || followScroll)) {
            // Example: baseY 0 and collapseDistance 100 give endY -100; a marker top 40 px above
            // the floater's layout top yields translationY -40, part way to collapsed, while
            // anything further up pins at -100.
            val endY = baseY - floater.collapseDistance
            val targetOffset = (computeTargetOffset() - floaterView.top).toFloat()
            floaterView.translationY = if (followScroll) targetOffset.coerceAtLeast(endY) else targetOffset

            if (followScroll) {
                floaterProgress = floaterView.translationY.coerceAtMost(baseY).inverseLerp(baseY, endY)
                floater.setCollapseProgress(floaterProgress)
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The shadow shows only while the floater is pinned at its fully collapsed
                // position.
                floaterView.elevation = if (followScroll && floaterView.translationY == endY) shadowHeight else 0f
            }
            ViewTreeHelper.setEnabledRecursively(floaterView, shown)
            floaterVisible = true
            floaterView.visibility = View.VISIBLE
        } else {
            ViewTreeHelper.setEnabledRecursively(floaterView, false)
            floaterVisible = false
            floaterView.visibility = View.INVISIBLE
        }
    }

    fun setFloater(floater: FloaterView<*>) {
        // The old floater loses the dismiss listener and its view before the new one is added, so
        // the container holds one floater at a time.
        this.floater?.setOnFloaterDismissListener(null)
        this.floater?.view?.let { floaterView ->
            ViewTreeHelper.setEnabledRecursively(floaterView, false)
            containerFrameLayout.removeView(floaterView)
        }
        containerFrameLayout.addView(floater.view)
        floater.setOnFloaterDismissListener(dismissListener)
        // A new floater follows scroll again even if the previous one was dismissed, and it is
        // positioned at once rather than on the next scroll.
        followScroll = true
        this.floater = floater
        updateFloaterPosition()
    }

    /**
     * Resets the marker state along with the floater, so a later floater stays hidden until a
     * Marker row attaches again; followScroll is left for setFloater to reset.
     */
    fun clearFloater() {
        floater?.setOnFloaterDismissListener(null)
        floater?.view?.let { floaterView ->
            ViewTreeHelper.setEnabledRecursively(floaterView, false)
            containerFrameLayout.removeView(floaterView)
        }
        floater = null
        floaterProgress = 0f
        pressedView = null
        attachedPosition = RecyclerView.NO_POSITION
        restingOffset = 0
        floaterVisible = false
    }

    fun hasFloater() = floater != null

    /**
     * @return Whether the touch event was handled.
     */
    fun handleTouchEvent(ev: MotionEvent): Boolean {
        val x = ev.x.roundToInt()
        val y = ev.y.roundToInt()
        val floaterView = floater?.view
        return when (ev.actionMasked) {
            // A down counts as a floater press only inside the visible floater's hit rect; the
            // content still gets every down so it can start scrolling, and its result is returned.
            MotionEvent.ACTION_DOWN -> {
                pressStarted = isPointInView(floaterView, x, y)
                if (pressStarted) {
                    downY = y
                    floaterView?.let { dispatchToView(it, ev) }
                }
                dispatchToView(contentView, ev)
            }

            MotionEvent.ACTION_MOVE -> {
                // Once the finger moves by the touch slop the gesture counts as a scroll, so the
                // floater gets a cancel and later events go only to the content.
                if (pressStarted && abs(y - downY) >= touchSlop) {
                    pressStarted = false
                    floaterView?.let {
                        cancelTouch(it, ev)
                    }
                }
                dispatchToView(contentView, ev)
            }

            MotionEvent.ACTION_UP -> {
                // A release inside the floater after an unbroken press goes to the floater, the
                // content gets a cancel so it does not react as well, and the event is reported as
                // handled.
                if (!pressStarted || !isPointInView(floaterView, x, y)) {
                    dispatchToView(contentView, ev)
                } else {
                    floaterView?.let { dispatchToView(it, ev) }
                    cancelTouch(contentView, ev)
                    true
                }
            }

            else -> dispatchToView(contentView, ev)
        }
    }

    private fun isPointInView(view: View?, x: Int, y: Int): Boolean {
        view ?: return false
        if (view.visibility != View.VISIBLE) return false
        view.getHitRect(hitRect)
        return hitRect.contains(x, y)
    }

    private fun dispatchToView(view: View, event: MotionEvent): Boolean {
        // Shifts the shared event into the view's local coordinates and back, so the same event
        // can then be sent to another view unchanged.
        event.offsetLocation(-view.x, -view.y)
        val handled = view.dispatchTouchEvent(event)
        event.offsetLocation(view.x, view.y)
        return handled
    }

    private fun cancelTouch(view: View, event: MotionEvent) {
        // The action is changed on a copy, so the caller's event keeps its own action; the copy is
        // recycled after use.
        val cancelEvent = MotionEvent.obtain(event)
        cancelEvent.action = MotionEvent.ACTION_CANCEL
        view.dispatchTouchEvent(cancelEvent)
        cancelEvent.recycle()
    }
}
