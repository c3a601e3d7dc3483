/*
 * Shows a child feed item view with a horizontal RecyclerView of the item's similar items beneath
 * it. onMeasure measures the recycler first and gives the child exactly the height that remains.
 * onLayout stacks the child, then the recycler, and records the recycler's top-left corner.
 * onInterceptTouchEvent uses that corner to leave touches inside the recycler's area alone so it
 * can scroll sideways. Action clicks are forwarded to the child, and test locks or unlocks the
 * activity's interaction depending on focus.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import flipboard.gui.MarginViewGroup
import flipboard.gui.ViewBindings
import flipboard.gui.section.SectionViewTracker
import flipboard.gui.section.SimilarStoriesAdapter
import flipboard.model.FeedItem
import flipboard.resources.R
import flipboard.service.Section
import flipboard.toolbox.listeners.Predicate
import flipboard.util.ActivityBinder

/**
 * Wraps a child item view and shows the item's similar items in a horizontal list at the bottom
 */
class RoundUpItemView(context: Context) : MarginViewGroup(context), FeedItemView, Predicate {

    lateinit var section: Section

    lateinit var feedItem: FeedItem

    var sectionViewUsageTracker: SectionViewTracker? = null

    private var childView: FeedItemView? = null

    private var recyclerTop = 0

    private var recyclerLeft = 0

    private val recyclerView: RecyclerView by ViewBindings.bind(this, R.id.similar_items_recycler_view)

    /**
     * Replaced on every bindItem with an adapter over the item's similar items.
     */
    internal var adapter: SimilarStoriesAdapter? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.item_round_up, this)
        recyclerView.addItemDecoration(SpacingItemDecoration(getResources().getDimensionPixelSize(R.dimen.item_space)))
    }

    override fun bindItem(section: Section, item: FeedItem) {
        this.section = section
        this.feedItem = item

        val context = getContext()
        // A null similarItems list becomes an empty list, so the recycler shows nothing.
        adapter = SimilarStoriesAdapter(context, section, item.similarItems ?: emptyList())
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.adapter = adapter
    }

    /**
     * The child is added after the inflated layout and is what onMeasure and onLayout place above
     * the recycler.
     */
    fun setChildView(childViewHolder: FeedItemView) {
        childView = childViewHolder
        addView(childViewHolder.getView())
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Down and move events at or below recyclerTop and at or right of recyclerLeft are not
        // intercepted. For example, with recyclerTop 800, a touch at y 850 goes to the recycler.
        // Before the first layout both bounds are 0, so no down or move at non-negative
        // coordinates is intercepted.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN &&
                ev.x >= recyclerLeft && ev.y >= recyclerTop) {
            return false
        }
        if (ev.actionMasked == MotionEvent.ACTION_MOVE &&
                ev.x >= recyclerLeft && ev.y >= recyclerTop) {
            return false
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun getItem(): FeedItem = feedItem

    override fun setActionClickListener(actionId: Int, clickListener: View.OnClickListener) {
        childView?.setActionClickListener(actionId, clickListener)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(w, h)
        measureChildNoMargins(recyclerView, widthMeasureSpec, heightMeasureSpec)
        // Example: h 1920 with a recycler that takes 400 including margins leaves the child
        // exactly 1520.
        val height = h - MarginViewGroup.getHeightWithMargins(recyclerView)
        measureChildNoMargins(childView?.getView(),
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val hpad = paddingLeft
        val pr = right - left - paddingRight
        var y = paddingTop
        // layoutVerticalTop returns the next y, so the recycler starts right under the child.
        y = MarginViewGroup.layoutVerticalTop(childView?.getView(), y, hpad, pr,
                Gravity.CENTER)
        MarginViewGroup.layoutVerticalTop(recyclerView, y, hpad, pr,
                Gravity.CENTER)
        // Recorded for onInterceptTouchEvent; these are in this view's own coordinates, as touch
        // events are.
        recyclerTop = recyclerView.top
        recyclerLeft = recyclerView.left
    }

    override fun isCollapsible(): Boolean {
        return false
    }

    override fun setTopOffset(topOffset: Int): Boolean {
        return false
    }

    override fun getView(): RoundUpItemView = this

    /**
     * Focus locks interaction with lockInteraction(false); losing focus unlocks it. The input is
     * returned unchanged.
     */
    override fun test(focused: Boolean): Boolean {
        if (focused) {
            ActivityBinder.getActivity(this).lockInteraction(false)
        } else {
            ActivityBinder.getActivity(this).unlockInteraction()
        }
        return focused
    }

    /**
     * Every item gets the spacing on both sides, so adjacent items end up twice the spacing apart.
     */
    class SpacingItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            outRect.right = spacing
            outRect.left = spacing
        }
    }
}
