// Stands in for recyclerview-v7's GridLayoutManager: a LinearLayoutManager whose rows (or columns)
// hold spanCount spans, each item taking the number of spans its SpanSizeLookup gives.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class GridLayoutManager extends LinearLayoutManager {

    public abstract static class SpanSizeLookup {
        public abstract int getSpanSize(int position);

        public int getSpanIndex(int position, int spanCount) {
            int positionSpanSize = getSpanSize(position);
            if (positionSpanSize == spanCount) {
                return 0;
            }
            int span = 0;
            for (int i = 0; i < position; i++) {
                int size = getSpanSize(i);
                span += size;
                if (span == spanCount) {
                    span = 0;
                } else if (span > spanCount) {
                    span = size;
                }
            }
            if (span + positionSpanSize <= spanCount) {
                return span;
            }
            return 0;
        }

        public int getSpanGroupIndex(int adapterPosition, int spanCount) {
            int span = 0;
            int group = 0;
            int positionSpanSize = getSpanSize(adapterPosition);
            for (int i = 0; i < adapterPosition; i++) {
                int size = getSpanSize(i);
                span += size;
                if (span == spanCount) {
                    span = 0;
                    group++;
                } else if (span > spanCount) {
                    span = size;
                    group++;
                }
            }
            if (span + positionSpanSize > spanCount) {
                group++;
            }
            return group;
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

    int mSpanCount;
    SpanSizeLookup mSpanSizeLookup = new DefaultSpanSizeLookup();
    // For each position of the last prepared pass: its row's first position and its span index.
    private int[] mRowFirst = new int[0];
    private int[] mSpanIndex = new int[0];

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        setSpanCount(spanCount);
    }

    public GridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        if (spanCount == mSpanCount) {
            return;
        }
        if (spanCount < 1) {
            throw new IllegalArgumentException("Span count should be at least 1. Provided " + spanCount);
        }
        mSpanCount = spanCount;
        requestLayout();
    }

    public int getSpanCount() {
        return mSpanCount;
    }

    public void setSpanSizeLookup(SpanSizeLookup spanSizeLookup) {
        mSpanSizeLookup = spanSizeLookup;
    }

    public SpanSizeLookup getSpanSizeLookup() {
        return mSpanSizeLookup;
    }

    private int spanSize(int position) {
        return Math.max(1, Math.min(mSpanCount, mSpanSizeLookup.getSpanSize(position)));
    }

    @Override
    void prepareChunks(RecyclerView.State state) {
        int count = state.getItemCount();
        mRowFirst = new int[count];
        mSpanIndex = new int[count];
        int span = 0;
        int rowFirst = 0;
        for (int i = 0; i < count; i++) {
            int size = spanSize(i);
            if (span + size > mSpanCount) {
                span = 0;
                rowFirst = i;
            }
            mRowFirst[i] = rowFirst;
            mSpanIndex[i] = span;
            span += size;
            if (span == mSpanCount) {
                span = 0;
                rowFirst = i + 1;
            }
        }
    }

    @Override
    int chunkFirst(int position) {
        return position < mRowFirst.length ? mRowFirst[position] : position;
    }

    @Override
    int chunkLast(int position, int itemCount) {
        int first = chunkFirst(position);
        int last = position;
        while (last + 1 < itemCount && last + 1 < mRowFirst.length && mRowFirst[last + 1] == first) {
            last++;
        }
        return last;
    }

    @Override
    int layoutChunk(RecyclerView.Recycler recycler, int first, int last, int edge, boolean forward) {
        boolean vertical = mOrientation == VERTICAL;
        int totalSpace = vertical
                ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom();
        int[] borders = new int[mSpanCount + 1];
        for (int i = 0; i <= mSpanCount; i++) {
            borders[i] = Math.round((float) totalSpace * i / mSpanCount);
        }
        int count = last - first + 1;
        View[] views = new View[count];
        int maxSize = 0;
        for (int i = 0; i < count; i++) {
            int position = first + i;
            View view = recycler.getViewForPosition(position);
            views[i] = view;
            addView(view, forward ? -1 : i);
            int spanIndex = mSpanIndex[position];
            int spanWidth = borders[spanIndex + spanSize(position)] - borders[spanIndex];
            measureInSpan(view, spanWidth, -1);
            maxSize = Math.max(maxSize, getDecoratedMeasurement(view));
        }
        int start = forward ? edge : edge - maxSize;
        int crossStart = vertical ? getPaddingLeft() : getPaddingTop();
        for (int i = 0; i < count; i++) {
            View view = views[i];
            int position = first + i;
            int spanIndex = mSpanIndex[position];
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
            int mainDimension = vertical ? lp.height : lp.width;
            if (getDecoratedMeasurement(view) != maxSize && mainDimension == ViewGroup.LayoutParams.MATCH_PARENT) {
                int spanWidth = borders[spanIndex + spanSize(position)] - borders[spanIndex];
                measureInSpan(view, spanWidth, maxSize);
            }
            layoutChild(view, start, crossStart + borders[spanIndex]);
        }
        return maxSize;
    }

    /** Measures a child into a span; a main size of -1 leaves the main axis to the child. */
    private void measureInSpan(View view, int spanWidth, int mainSize) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        android.graphics.Rect insets = new android.graphics.Rect();
        calculateItemDecorationsForChild(view, insets);
        boolean vertical = mOrientation == VERTICAL;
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
            mainSpec = getChildMeasureSpec(vertical ? getHeight() : getWidth(), getMainMode(), mainInsets,
                    vertical ? lp.height : lp.width, true);
        }
        if (vertical) {
            view.measure(crossSpec, mainSpec);
        } else {
            view.measure(mainSpec, crossSpec);
        }
    }
}
