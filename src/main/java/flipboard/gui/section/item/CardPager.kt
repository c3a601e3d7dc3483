/*
 * Runs a ViewPager as an endless loop of sections. The adapter gets a copy of the last section in
 * front and a copy of the first at the end, and when a scroll settles on a copy the page listener
 * jumps without animation to the matching real page. A posted task advances one page every five
 * seconds, and attaching, detaching and touches stop and restart it. The position field is shared
 * between the listener and the task. Reflection swaps ViewPager's scroller for one that makes
 * scrolls three times slower.
 */
package flipboard.gui.section.item

import android.annotation.SuppressLint
import android.content.Context
import android.support.v4.view.ViewPager
import android.view.MotionEvent
import android.view.animation.Interpolator
import android.widget.Scroller
import flipboard.gui.BrickPagerAdapter
import flipboard.model.ConfigSection
import java.util.ArrayList

/**
 * Auto-scrolling, infinite card viewpager.
 */
class CardPager(context: Context) : ViewPager(context) {

    /**
     * Adapter count including the two copies, zero until setCardSections runs.
     */
    private var realCount: Int = 0
    private var position = 1

    init {
        // Wrap around from the duplicated edge pages to the real ones
        addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {}

            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // Example with three sections: the pages are [s2, s0, s1, s2, s0], the count
                    // is 5 and lastPosition is 3. Settling on page 0 jumps to 3, and settling on
                    // page 4 jumps to 1.
                    val lastPosition = realCount - 2
                    position = when {
                        currentItem == 0 -> {
                            setCurrentItem(lastPosition, false)
                            lastPosition
                        }
                        currentItem > lastPosition -> {
                            setCurrentItem(1, false)
                            1
                        }
                        else -> currentItem
                    }
                }
            }
        })


        // Swap in a slower scroller through reflection
        try {
            // If either private field is missing, the exception is printed and the default
            // scroller stays in place.
            val mScroller = ViewPager::class.java.getDeclaredField("mScroller")
            mScroller.isAccessible = true
            val interpolatorField = ViewPager::class.java.getDeclaredField("sInterpolator")
            interpolatorField.isAccessible = true

            val sInterpolator = interpolatorField.get(null) as Interpolator
            val scroller = SpeedScroller(getContext(), sInterpolator)
            scroller.scaleFactor = 3.0
            mScroller.set(this, scroller)
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
    }

    /**
     * Sets the sections to display.
     */
    fun setCardSections(cardSections: List<ConfigSection>) {
        // The first lookup needs at least one section; an empty list throws
        // IndexOutOfBoundsException.
        val data = ArrayList<ConfigSection>()
        data.add(cardSections[cardSections.size - 1])
        data.addAll(cardSections)
        data.add(cardSections[0])
        val adapter = BrickPagerAdapter(getContext(), data)
        setAdapter(adapter)
        realCount = adapter.count
    }

    /**
     * Starts the auto scroll timer, moving to the next page after [delay] milliseconds
     * and every five seconds after that.
     */
    fun startAutoScroll(delay: Long) {
        // Removing first keeps only one pending task. Nothing is posted before any sections are
        // set.
        stopAutoScroll()
        if (realCount > 0) {
            setCurrentItem(position)
            postDelayed(autoScrollTask, delay)
        }
    }

    /**
     * Stops the auto scroll timer.
     */
    fun stopAutoScroll() {
        removeCallbacks(autoScrollTask)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAutoScroll(2000)
    }

    override fun onStartTemporaryDetach() {
        super.onStartTemporaryDetach()
        stopAutoScroll()
    }

    override fun onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach()
        startAutoScroll(2000)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAutoScroll()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // The finger drives paging while down. Auto scroll resumes five seconds after release, and
        // super still handles the swipe.
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_MOVE -> stopAutoScroll()
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> startAutoScroll(5000)
        }
        return super.onTouchEvent(ev)
    }

    private val autoScrollTask = object : Runnable {
        override fun run() {
            // This can step onto the trailing copy; the idle listener then resets to page 1.
            position++
            setCurrentItem(position, true)
            this@CardPager.postDelayed(this, 5000)
        }
    }

    private class SpeedScroller(context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {

        var scaleFactor = 1.0

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            // With scaleFactor 3.0, a 250 ms scroll becomes 750 ms.
            super.startScroll(startX, startY, dx, dy, (duration * scaleFactor).toInt())
        }
    }
}
