/*
 * Adds spacing around items laid out by a GridLayoutManager: the horizontal gap is split across
 * columns and space is added above items outside the first row.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import flipboard.toolbox.DisplayUtil

class GridItemDecoration(
        context: Context,
        private val spanCount: Int,
        private val spacing: Int = DisplayUtil.dpToPx(context, 2f),
        private val topSpacing: Int = DisplayUtil.dpToPx(context, 2f))
    : RecyclerView.ItemDecoration() {

    companion object {}

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)

        val layoutManager = parent.layoutManager
        // Other layout managers leave the offsets untouched.
        if (layoutManager !is GridLayoutManager) return

        val spanIndex = layoutManager.spanSizeLookup.getSpanIndex(position, spanCount)
        val spanSize = layoutManager.spanSizeLookup.getSpanSize(position)

        // The first and last columns the item covers, so a wide item takes the outer insets of its
        // whole span.
        val left = spanIndex % spanCount
        val right = (spanIndex + spanSize - 1) % spanCount

        // split the spacing between neighbouring columns so every column keeps the same width
        val leftSpacing = left * spacing / spanCount
        // Example: spanCount 3 and spacing 6 give left/right insets of 0/4, 2/2 and 4/0, so each
        // column loses 4 px.
        val rightSpacing = spacing - (right + 1) * spacing / spanCount

        // Under right-to-left layout the columns are mirrored, so the two insets swap.
        if (parent.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            outRect.left = rightSpacing
            outRect.right = leftSpacing
        } else {
            outRect.left = leftSpacing
            outRect.right = rightSpacing
        }

        // First-row items never have a position greater than their span index, so they get no top
        // spacing.
        if (position > spanIndex) {
            outRect.top = topSpacing
        }
    }
}
