/*
 * A grid layout manager that sizes the RecyclerView from its items. It measures every adapter
 * position with a view taken from the recycler. Along the scroll axis it adds up the size of the
 * first item in each line, and it takes the cross-axis size from the first item.
 */
package flipboard.gui;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class FixedGridLayoutManager extends GridLayoutManager {
    /**
     * Scratch buffer that measureChild fills with a width and height that include margins.
     */
    private int[] childSize = new int[2];

    protected FixedGridLayoutManager() {
        // Passes no context; starts with a span count of 1, horizontal orientation (0) and no
        // reversal.
        super(null, 1, 0, false);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int meWidth;
        int meHeight;
        meWidth = 0;
        meHeight = 0;
        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        int widthSize = View.MeasureSpec.getSize(widthSpec);
        int heightSize = View.MeasureSpec.getSize(heightSpec);

        // Every position is measured, so the cost grows with the item count. With no items the
        // size is 0 unless a side is EXACTLY.
        for (int i = 0; i < getItemCount(); i++) {
            measureChild(recycler, i, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), childSize);

            if (getOrientation() == HORIZONTAL) {
                // Only the first item of each line adds to the total. For example, 7 items with a
                // span count of 3 add items 0, 3 and 6.
                if (i % getSpanCount() == 0) {
                    meWidth += childSize[0];
                }
                if (i == 0) {
                    meHeight = childSize[1];
                }
            } else {
                if (i % getSpanCount() == 0) {
                    meHeight += childSize[1];
                }
                if (i == 0) {
                    meWidth = childSize[0];
                }
            }
        }


        // EXACTLY modes override the computed size; AT_MOST and UNSPECIFIED keep the computed
        // value.
        if (widthMode == View.MeasureSpec.EXACTLY) {
            meWidth = widthSize;
        }
        if (heightMode == View.MeasureSpec.EXACTLY) {
            meHeight = heightSize;
        }

        setMeasuredDimension(meWidth, meHeight);
    }

    private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] childSize) {
        // The view comes from the recycler and is handed back with recycleView once measured.
        View child = recycler.getViewForPosition(position);
        if (child != null) {
            RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) child.getLayoutParams();
            int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                    getPaddingLeft() + getPaddingRight(), p.width);
            int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                    getPaddingTop() + getPaddingBottom(), p.height);
            child.measure(childWidthSpec, childHeightSpec);
            // Margins are added so the stored size is the full space the item takes.
            childSize[0] = child.getMeasuredWidth() + p.leftMargin + p.rightMargin;
            childSize[1] = child.getMeasuredHeight() + p.bottomMargin + p.topMargin;
            recycler.recycleView(child);
        }
    }

}
