// Stands in for recyclerview-v7's GridLayoutManager: a LinearLayoutManager whose rows (or columns)
// hold spanCount spans, each item taking the number of spans its SpanSizeLookup gives.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class GridLayoutManager extends LinearLayoutManager {

    public abstract static class SpanSizeLookup {
        public abstract int getSpanSize(int position);

        /** The first span the item takes, with items filling rows in order and a row ending where the next one does not fit. */
        public int getSpanIndex(int position, int spanCount) {
            int used = 0;
            for (int item = 0; ; item++) {
                int size = getSpanSize(item);
                if (used + size > spanCount) {
                    used = 0;
                }
                if (item == position) {
                    return used;
                }
                used += size;
            }
        }
    }

    public static final class DefaultSpanSizeLookup extends SpanSizeLookup {
        @Override
        public int getSpanSize(int position) {
            return 1;
        }

        @Override
        public int getSpanIndex(int position, int spanCount) {
            return position % spanCount;
        }
    }

    int spanCount;
    SpanSizeLookup spanSizeLookup = new DefaultSpanSizeLookup();
    // For each position of the last prepared pass: its row's first position and its span index.
    private int[] rowStarts = new int[0];
    private int[] spanStarts = new int[0];

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        setSpanCount(spanCount);
    }

    public GridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        if (spanCount == this.spanCount) {
            return;
        }
        if (spanCount < 1) {
            throw new IllegalArgumentException("Span count should be at least 1. Provided " + spanCount);
        }
        this.spanCount = spanCount;
        requestLayout();
    }

    public int getSpanCount() {
        return spanCount;
    }

    public void setSpanSizeLookup(SpanSizeLookup spanSizeLookup) {
        this.spanSizeLookup = spanSizeLookup;
    }

    public SpanSizeLookup getSpanSizeLookup() {
        return spanSizeLookup;
    }

    private int spanSize(int position) {
        // A size above the span count is cut down to it here, where the library throws an
        // IllegalArgumentException when it lays that item out.
        return Math.max(1, Math.min(spanCount, spanSizeLookup.getSpanSize(position)));
    }

    @Override
    void prepareChunks(RecyclerView.State state) {
        int count = state.getItemCount();
        rowStarts = new int[count];
        spanStarts = new int[count];
        int span = 0;
        int rowFirst = 0;
        for (int i = 0; i < count; i++) {
            int size = spanSize(i);
            if (span + size > spanCount) {
                span = 0;
                rowFirst = i;
            }
            rowStarts[i] = rowFirst;
            spanStarts[i] = span;
            span += size;
            if (span == spanCount) {
                span = 0;
                rowFirst = i + 1;
            }
        }
    }

    @Override
    int chunkFirst(int position) {
        return position < rowStarts.length ? rowStarts[position] : position;
    }

    @Override
    int chunkLast(int position, int itemCount) {
        int first = chunkFirst(position);
        int last = position;
        while (last + 1 < itemCount && last + 1 < rowStarts.length && rowStarts[last + 1] == first) {
            last++;
        }
        return last;
    }

    @Override
    int layoutChunk(RecyclerView.Recycler recycler, int first, int last, int edge, boolean forward) {
        boolean vertical = orientation == VERTICAL;
        int totalSpace = vertical
                ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom();
        int[] borders = new int[spanCount + 1];
        for (int i = 0; i <= spanCount; i++) {
            borders[i] = Math.round((float) totalSpace * i / spanCount);
        }
        int count = last - first + 1;
        View[] views = new View[count];
        int maxSize = 0;
        for (int i = 0; i < count; i++) {
            int position = first + i;
            View view = recycler.getViewForPosition(position);
            views[i] = view;
            addView(view, forward ? -1 : i);
            int spanIndex = spanStarts[position];
            int spanWidth = borders[spanIndex + spanSize(position)] - borders[spanIndex];
            measureInSpan(view, spanWidth, -1);
            maxSize = Math.max(maxSize, mainSizeOf(view));
        }
        int start = forward ? edge : edge - maxSize;
        int crossStart = vertical ? getPaddingLeft() : getPaddingTop();
        for (int i = 0; i < count; i++) {
            View view = views[i];
            int position = first + i;
            int spanIndex = spanStarts[position];
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
            int mainDimension = vertical ? lp.height : lp.width;
            // Only items that match the parent on the main axis are stretched to the row's size
            // here; the library remeasures every shorter item to exactly that size.
            if (mainSizeOf(view) != maxSize && mainDimension == ViewGroup.LayoutParams.MATCH_PARENT) {
                int spanWidth = borders[spanIndex + spanSize(position)] - borders[spanIndex];
                measureInSpan(view, spanWidth, maxSize);
            }
            // Span 0 always sits at the left or top here; the library mirrors the spans of a
            // vertical grid in a right-to-left layout.
            layoutChild(view, start, crossStart + borders[spanIndex]);
        }
        return maxSize;
    }

    /** Measures a child into a span; a main size of -1 leaves the main axis to the child. */
    private void measureInSpan(View view, int spanWidth, int mainSize) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        android.graphics.Rect insets = new android.graphics.Rect();
        calculateItemDecorationsForChild(view, insets);
        boolean vertical = orientation == VERTICAL;
        int crossInsets = vertical
                ? insets.left + insets.right + lp.leftMargin + lp.rightMargin
                : insets.top + insets.bottom + lp.topMargin + lp.bottomMargin;
        int mainInsets = vertical
                ? insets.top + insets.bottom + lp.topMargin + lp.bottomMargin
                : insets.left + insets.right + lp.leftMargin + lp.rightMargin;
        int crossSpec = getChildMeasureSpec(spanWidth, View.MeasureSpec.EXACTLY, crossInsets,
                vertical ? lp.width : lp.height, false);
        int mainSpec;
        if (mainSize >= 0) {
            mainSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0, mainSize - mainInsets), View.MeasureSpec.EXACTLY);
        } else {
            mainSpec = getChildMeasureSpec(vertical ? getHeight() : getWidth(), mainMode(), mainInsets,
                    vertical ? lp.height : lp.width, true);
        }
        if (vertical) {
            view.measure(crossSpec, mainSpec);
        } else {
            view.measure(mainSpec, crossSpec);
        }
    }
}
