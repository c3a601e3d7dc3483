/*
 * Adds top spacing only to items whose adapter position is below the threshold.
 */
package flipboard.gui

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

class TopSpacingDecoration(private val thresholdPosition: Int, private val topSpacing: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // With threshold 2, positions 0 and 1 get topSpacing; NO_POSITION (-1) also qualifies.
        val top = if (position < thresholdPosition) topSpacing else 0
        outRect.set(0, top, 0, 0)
    }
}
