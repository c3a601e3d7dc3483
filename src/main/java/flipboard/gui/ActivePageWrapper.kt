package flipboard.gui

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import flipboard.app.R
import flipboard.flip.ViewTreeHelper
import flipboard.toolbox.listeners.KeyValueStore
import flipboard.util.ShareHelper

/**
 * Wraps the page RecyclerView and enables only the item views on screen, disabling the rest.
 */
class ActivePageWrapper(context: Context)
    : FrameLayout(context), KeyValueStore {
    /**
     * The SwipeRefreshLayout that keeps the inner [RecyclerView] as a child.
     */
    val swipeRefreshLayout = ToggleSwipeRefreshLayout(context).also { addView(it) }

    /**
     * The inner RecyclerView that contains the real page views.
     */
    val recyclerView = RecyclerView(context).apply {
        id = R.id.activepage_wrapper_recyclerview_id
        swipeRefreshLayout.addView(this)
    }

    /**
     * Lazy because the layout manager is set after construction; init() checks that it exists
     * first.
     */
    private val layoutManager by lazy { recyclerView.layoutManager as LinearLayoutManager }
    private val visibleHolders = mutableSetOf<RecyclerView.ViewHolder>()
    private var scrollEnabled = false

    val floatingViewCoordinator = FloaterController(this, recyclerView)

    /**
     * Must be called after the RecyclerView's layout manager and adapter are set, otherwise it
     * throws IllegalStateException.
     */
    fun init() {
        val layoutManager = recyclerView.layoutManager
        val adapter = recyclerView.adapter
        if (layoutManager == null || adapter == null) {
            throw IllegalStateException("Calling init() before setting RecyclerView's Layout Manager and Adapter")
        } else {
            adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onChanged() {
                    updateVisibleViews(false)
                }

                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                    // Changes wholly after the last visible position do not affect the views
                    // on screen, so they are ignored.
                    if (positionStart < visibleViewsRange.second) {
                        updateVisibleViews(false)
                    }
                }

                override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                    if (positionStart < visibleViewsRange.second) {
                        updateVisibleViews(false)
                    }
                }

                override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                    if (positionStart < visibleViewsRange.second) {
                        updateVisibleViews(false)
                    }
                }
            })
        }

        recyclerView.viewTreeObserver.addOnGlobalLayoutListener {
            updateVisibleViews(true)
        }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Horizontal-only scrolls do not change the vertical visible range and are
                // skipped.
                if (dy != 0) {
                    updateVisibleViews(true)
                }
            }
        })

        // A view detached from the RecyclerView is no longer visible.
        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {}

            override fun onChildViewDetachedFromWindow(view: View) {
                // Disables and forgets the holder so a recycled view is not left enabled.
                val holder = recyclerView.getChildViewHolder(view)
                notifyViewInvisible(holder)
            }
        })
    }

    /**
     * @return [Pair] where the first member is the index of the first
     * visible view, and the second member is the last visible view.
     */
    private val visibleViewsRange
        get() = layoutManager.findFirstVisibleItemPosition() to
                layoutManager.findLastVisibleItemPosition()

    /**
     * Notifies the given [holder] that its view is visible. Sets the
     * `enabled` param of [holder]'s view to `true` and adds it to our pool
     * of visible views, unless it is already tracked there.
     *
     * **MAIN THREAD ONLY**
     */
    private fun notifyViewVisible(holder: RecyclerView.ViewHolder) {
        ShareHelper.assertUiThread("ActivePageRecyclerViewWrapper:notifyViewVisible")

        // Already tracked holders are skipped, so the recursive enable runs only when the state
        // changes.
        if (visibleHolders.contains(holder)) {
            return
        }

        ViewTreeHelper.setEnabledRecursively(holder.itemView, true)
        visibleHolders.add(holder)
    }

    /**
     * Notifies the given [holder] that its view is no longer visible. Sets the
     * `enabled` param of [holder]'s view to `false` and removes it from our
     * pool of visible views.
     *
     * **MAIN THREAD ONLY**
     */
    private fun notifyViewInvisible(holder: RecyclerView.ViewHolder) {
        ShareHelper.assertUiThread("ActivePageRecyclerViewWrapper:notifyViewInvisible")

        if (!visibleHolders.contains(holder)) {
            return
        }

        ViewTreeHelper.setEnabledRecursively(holder.itemView, false)
        visibleHolders.remove(holder)
    }

    /**
     * Updates the views in the visible range. With [setVisibilities] `false`
     * every view in the range is marked invisible; otherwise, while
     * [scrollEnabled] is `true`, views with any part on screen are marked
     * visible and the others invisible.
     *
     * This method must be called on the main thread since it may affect UI
     * elements.
     */
    private fun updateVisibleViews(setVisibilities: Boolean) {
        val (firstVisibleIndex, lastVisibleIndex) = visibleViewsRange
        // -1 means no item is visible, for example during layout, so nothing is
        // changed.
        if (firstVisibleIndex == -1 || lastVisibleIndex == -1) {
            return
        } else if (firstVisibleIndex <= lastVisibleIndex) {
            // Every visible position is walked, including partly visible edge items.
            for (index in firstVisibleIndex..lastVisibleIndex) {
                val view = layoutManager.findViewByPosition(index) ?: continue
                val holder = recyclerView.getChildViewHolder(view)

                // With false, every view in range is disabled even when scrolling is enabled.
                if (!setVisibilities) {
                    notifyViewInvisible(holder)
                } else if (scrollEnabled) {
                    val rect = Rect()
                    view.getLocalVisibleRect(rect)
                    // getLocalVisibleRect gives the visible part in the view's own coordinates. A
                    // top above 0 means the top is clipped.
                    val topVisible = rect.top > 0 && rect.top < view.height
                    val bottomVisible = rect.bottom in 1..view.height - 1
                    val fullyVisible = rect.top == 0 && rect.bottom == view.height
                    // Percentage shown: a 200px view with 50px visible gives 25. Any value above 0
                    // counts as visible.
                    val onScreen = if (topVisible || bottomVisible) {
                        (rect.height() * 100) / view.height
                    } else if (fullyVisible) {
                        100
                    } else {
                        0
                    }

                    if (onScreen > 0) {
                        notifyViewVisible(holder)
                    } else {
                        notifyViewInvisible(holder)
                    }
                }
            }
        }
    }

    /**
     * Sets [scrollEnabled], updates the visible views accordingly and passes
     * the value on to [floatingViewCoordinator].
     */
    override fun test(value: Boolean): Boolean {
        scrollEnabled = value
        // Enabling re-checks and enables on-screen views; disabling turns off every view in range.
        updateVisibleViews(value)
        floatingViewCoordinator.setShown(value)
        return value
    }

    /**
     * Every touch goes to the coordinator, which decides whether children receive it.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean = floatingViewCoordinator.handleTouchEvent(ev)
}
