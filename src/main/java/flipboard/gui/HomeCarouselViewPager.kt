/*
 * A ViewPager for the home carousel that can move to a page with its own scroll length, block
 * touch until the move settles, and run a callback once the pager goes idle. The constructor swaps
 * the pager's internal scroller for CarouselScroller, which reads scrollDuration on each scroll
 * start; scrollToPage sets that duration and the callback, and the page-change listener resets
 * both when scrolling goes idle. It also acts as a Predicate that turns the current page's active
 * state on or off.
 */
package flipboard.gui

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.Interpolator
import android.widget.Scroller
import flipboard.flip.ViewTreeHelper
import flipboard.gui.board.HomeCarouselAdapter
import flipboard.toolbox.listeners.Predicate

/**
 * A [ViewPager] for the home carousel which can scroll to a page with a custom duration.
 */
class HomeCarouselViewPager : ViewPager, Predicate {
    /**
     * Quintic ease-out (t−1)^5+1: t=0 gives 0, t=0.5 gives 0.96875, t=1 gives 1, so most of the
     * motion happens early.
     */
    private val scrollInterpolator: Interpolator = Interpolator { t ->
        val t1 = t - 1.0f
        t1 * t1 * t1 * t1 * t1 + 1.0f
    }
    /**
     * -1 means no override, so the scroller keeps the duration it was asked for.
     */
    private var scrollDuration = -1
    /**
     * Runs once, on the next idle state; it is cleared before being called.
     */
    private var settledCallback: (() -> Unit)? = null
    private var touchEnabled = true
    private var scrollEnabled = true
    /**
     * Last value given to test.
     */
    var active: Boolean = false

    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        // Swap in a scroller whose duration can be overridden
        try {
            // Sets the pager's private scroller field by reflection; if the field is missing or
            // inaccessible the exception is swallowed, the default scroller stays and custom
            // durations have no effect.
            val scroller = ViewPager::class.java.getDeclaredField("mScroller")
            scroller.setAccessible(true)
            scroller.set(this, CarouselScroller(context, scrollInterpolator))
        } catch (e: NoSuchFieldException) {
        } catch (e: IllegalArgumentException) {
        } catch (e: IllegalAccessException) {
        }

        this.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    scrollDuration = -1
                    touchEnabled = true
                    val callback = settledCallback
                    // Cleared before the call so the callback can start another scrollToPage
                    // without losing its new callback.
                    settledCallback = null
                    if (callback != null) {
                        callback.invoke()
                    }
                }
            }
        })
    }

    /**
     * Stores the flag, then enables or disables the board creation page when on the last index,
     * otherwise sets the loading state of the selected page; returns its input unchanged.
     */
    override fun test(active: Boolean): Boolean {
        this.active = active
        (this.adapter as? HomeCarouselAdapter)?.let {
            val position = it.currentPosition
            if (position == it.lastIndex) {
                ViewTreeHelper.setEnabledRecursively(it.boardCreationPage?.contentView, active)
            } else {
                it.getSelectedPageAt(position)?.setLoadingState(active, true)
            }
        }
        return active
    }

    /**
     * Enables or disables touch scrolling of the pager itself.
     */
    fun setScrollEnabled(scrollEnabled: Boolean) {
        this.scrollEnabled = scrollEnabled
    }

    /**
     * While a programmatic scroll runs, every touch is refused, including touches on child views.
     */
    override fun dispatchTouchEvent(event: MotionEvent) = touchEnabled && super.dispatchTouchEvent(event)

    override fun onInterceptTouchEvent(event: MotionEvent) = scrollEnabled && super.onInterceptTouchEvent(event)

    override fun onTouchEvent(event: MotionEvent) = scrollEnabled && super.onTouchEvent(event)

    /**
     * Never defers to scrollable children, so horizontal drags always go to the pager.
     */
    override fun canScroll(v: View, checkV: Boolean, dx: Int, x: Int, y: Int) = false

    /**
     * Scrolls to the specified page with a given duration in milliseconds.
     *
     *
     * Touch interaction is ignored while the scroll is in progress.
     */
    fun scrollToPage(page: Int, duration: Int, delay: Long = 0, callback: (() -> Unit)? = null) {
        // Already on the page: the callback runs at once and touch stays enabled.
        if (currentItem == page) {
            callback?.invoke()
            return
        }

        scrollDuration = duration
        touchEnabled = false
        // An older pending callback fires before being replaced, so each callback runs exactly
        // once.
        settledCallback?.invoke()
        settledCallback = callback
        if (delay > 0) {
            // Touch stays disabled during the delay, before the scroll has even started.
            postDelayed({
                currentItem = page
            }, delay)
        } else {
            currentItem = page
        }
    }

    /**
     * A [Scroller] implementation which uses [scrollDuration], when set, for each scroll request.
     */
    private inner class CarouselScroller(
            context: Context,
            interpolator: Interpolator
    ) : Scroller(context, interpolator) {
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int) {
            if (scrollDuration != -1) {
                super.startScroll(startX, startY, dx, dy, scrollDuration)
            } else {
                super.startScroll(startX, startY, dx, dy)
            }
        }

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            // A set scrollDuration wins over the duration the pager passes, e.g. 800 replaces any
            // requested length.
            super.startScroll(startX, startY, dx, dy, scrollDuration.takeIf { it != -1 } ?: duration)
        }
    }
}
