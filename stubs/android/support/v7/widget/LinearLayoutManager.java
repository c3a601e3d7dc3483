// Stands in for recyclerview-v7's LinearLayoutManager: lays out a RecyclerView's items one after
// another in a vertical or horizontal list, filling the visible space and scrolling through them.
package android.support.v7.widget;

import android.content.Context;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;

public class LinearLayoutManager extends RecyclerView.LayoutManager implements ItemTouchHelper.ViewDropHandler {
    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;
    public static final int VERTICAL = RecyclerView.VERTICAL;
    public static final int NO_OFFSET = Integer.MIN_VALUE;

    int orientation = VERTICAL;
    int pendingPosition = RecyclerView.NO_POSITION;
    int pendingOffset = NO_OFFSET;

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    /** The app lays out every list from its start, so reverseLayout is always false. */
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        // The library would lay out a reversed list from its end, and runs a horizontal list from
        // the right in a right-to-left layout; this stub does neither.
        setOrientation(orientation);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        if (orientation != HORIZONTAL && orientation != VERTICAL) {
            throw new IllegalArgumentException("invalid orientation:" + orientation);
        }
        if (orientation != this.orientation) {
            this.orientation = orientation;
            requestLayout();
        }
    }

    @Override
    public boolean canScrollHorizontally() {
        return orientation == HORIZONTAL;
    }

    @Override
    public boolean canScrollVertically() {
        return orientation == VERTICAL;
    }

    // ---- the main axis

    int contentStart() {
        return orientation == VERTICAL ? getPaddingTop() : getPaddingLeft();
    }

    int contentEnd() {
        return orientation == VERTICAL ? getHeight() - getPaddingBottom() : getWidth() - getPaddingRight();
    }

    int mainMode() {
        return orientation == VERTICAL ? getHeightMode() : getWidthMode();
    }

    int startOf(View child) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        return orientation == VERTICAL ? getDecoratedTop(child) - lp.topMargin : getDecoratedLeft(child) - lp.leftMargin;
    }

    int endOf(View child) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        return orientation == VERTICAL ? getDecoratedBottom(child) + lp.bottomMargin : getDecoratedRight(child) + lp.rightMargin;
    }

    int mainSizeOf(View child) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        return orientation == VERTICAL
                ? getDecoratedMeasuredHeight(child) + lp.topMargin + lp.bottomMargin
                : getDecoratedMeasuredWidth(child) + lp.leftMargin + lp.rightMargin;
    }

    int crossSizeOf(View child) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        return orientation == VERTICAL
                ? getDecoratedMeasuredWidth(child) + lp.leftMargin + lp.rightMargin
                : getDecoratedMeasuredHeight(child) + lp.topMargin + lp.bottomMargin;
    }

    void offsetChildren(int amount) {
        if (orientation == VERTICAL) {
            offsetChildrenVertical(amount);
        } else {
            offsetChildrenHorizontal(amount);
        }
    }

    /** Places a measured child with its main-axis start at {@code start} and cross start at {@code other}. */
    void layoutChild(View child, int start, int other) {
        int main = mainSizeOf(child);
        int cross = crossSizeOf(child);
        if (orientation == VERTICAL) {
            layoutDecoratedWithMargins(child, other, start, other + cross, start + main);
        } else {
            layoutDecoratedWithMargins(child, start, other, start + main, other + cross);
        }
    }

    // ---- chunks: a list lays out one item at a time; a grid overrides these with its rows

    void prepareChunks(RecyclerView.State state) {
    }

    int chunkFirst(int position) {
        return position;
    }

    int chunkLast(int position, int itemCount) {
        return position;
    }

    /**
     * Lays out the items {@code first..last} as one chunk whose start (forward) or end (backward)
     * is {@code edge}; returns the chunk's extent along the main axis.
     */
    int layoutChunk(RecyclerView.Recycler recycler, int first, int last, int edge, boolean forward) {
        View view = recycler.getViewForPosition(first);
        addView(view, forward ? -1 : 0);
        measureChildWithMargins(view, 0, 0);
        int size = mainSizeOf(view);
        // Items sit against the left padding even in a right-to-left layout; the library puts the
        // items of a vertical list against the right there.
        int other = orientation == VERTICAL ? getPaddingLeft() : getPaddingTop();
        layoutChild(view, forward ? edge : edge - size, other);
        return size;
    }

    // ---- layout

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int itemCount = state.getItemCount();
        if (itemCount == 0) {
            removeAndRecycleAllViews(recycler);
            pendingPosition = RecyclerView.NO_POSITION;
            pendingOffset = NO_OFFSET;
            return;
        }
        prepareChunks(state);
        int start = contentStart();
        int end = contentEnd();
        boolean infinite = mainMode() == View.MeasureSpec.UNSPECIFIED;

        int anchorPos = 0;
        int anchorCoord = start;
        boolean fromEnd = false;
        if (pendingPosition != RecyclerView.NO_POSITION && pendingPosition < itemCount) {
            anchorPos = pendingPosition;
            if (pendingOffset != NO_OFFSET) {
                anchorCoord = start + pendingOffset;
            } else {
                View child = findViewByPosition(anchorPos);
                if (child != null) {
                    int childStart = startOf(child);
                    int childEnd = endOf(child);
                    if (childEnd - childStart > end - start || childStart < start) {
                        anchorCoord = start;
                    } else if (childEnd > end) {
                        anchorCoord = end;
                        fromEnd = true;
                    } else {
                        anchorCoord = childStart;
                    }
                } else {
                    View first = firstLaidOutChild();
                    if (first != null && anchorPos > getPosition(first)) {
                        anchorCoord = end;
                        fromEnd = !infinite;
                    }
                }
            }
        } else {
            // The first child anchors the new layout here; the library prefers the focused child
            // when there is one, keeping it in view.
            View first = firstLaidOutChild();
            if (first != null) {
                anchorPos = getPosition(first);
                anchorCoord = startOf(first);
            }
        }
        anchorPos = Math.max(0, Math.min(anchorPos, itemCount - 1));

        detachAndScrapAttachedViews(recycler);

        int firstPos;
        int lastPos;
        int firstStart;
        int lastEnd;
        if (!fromEnd) {
            int pos = chunkFirst(anchorPos);
            int edge = anchorCoord;
            firstPos = pos;
            firstStart = edge;
            do {
                int last = chunkLast(pos, itemCount);
                edge += layoutChunk(recycler, pos, last, edge, true);
                pos = last + 1;
            } while (pos < itemCount && (infinite || edge < end));
            lastPos = pos - 1;
            lastEnd = edge;
        } else {
            lastPos = chunkLast(anchorPos, itemCount);
            lastEnd = anchorCoord;
            firstPos = chunkFirst(anchorPos);
            firstStart = lastEnd - layoutChunk(recycler, firstPos, lastPos, lastEnd, false);
        }
        while (firstPos > 0 && firstStart > start) {
            int last = firstPos - 1;
            int first = chunkFirst(last);
            firstStart -= layoutChunk(recycler, first, last, firstStart, false);
            firstPos = first;
        }
        // Content that stops short of the end is moved down to it, as far as the first item allows.
        if (!infinite && lastPos == itemCount - 1 && lastEnd < end) {
            int gap = end - lastEnd;
            if (firstPos == 0) {
                gap = Math.min(gap, Math.max(0, start - firstStart));
            }
            if (gap > 0) {
                offsetChildren(gap);
                firstStart += gap;
                lastEnd += gap;
                while (firstPos > 0 && firstStart > start) {
                    int last = firstPos - 1;
                    int first = chunkFirst(last);
                    firstStart -= layoutChunk(recycler, first, last, firstStart, false);
                    firstPos = first;
                }
            }
        }
        // The first item never starts below the start.
        if (firstPos == 0 && firstStart > start) {
            int gap = firstStart - start;
            offsetChildren(-gap);
            lastEnd -= gap;
            while (lastPos < itemCount - 1 && (infinite || lastEnd < end)) {
                int first = lastPos + 1;
                int last = chunkLast(first, itemCount);
                lastEnd += layoutChunk(recycler, first, last, lastEnd, true);
                lastPos = last;
            }
        }
        if (!infinite) {
            recycleOutOfBounds(recycler);
        }
        pendingPosition = RecyclerView.NO_POSITION;
        pendingOffset = NO_OFFSET;
    }

    private View firstLaidOutChild() {
        View removed = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            RecyclerView.ViewHolder holder = RecyclerView.holderOf(child);
            if (holder == null) {
                continue;
            }
            if (!holder.isRemoved()) {
                return child;
            }
            if (removed == null) {
                removed = child;
            }
        }
        return removed;
    }

    private void recycleOutOfBounds(RecyclerView.Recycler recycler) {
        int start = contentStart();
        int end = contentEnd();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (endOf(child) <= start || startOf(child) >= end) {
                removeAndRecycleView(child, recycler);
            }
        }
    }

    // ---- scrolling

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return orientation == VERTICAL ? scrollBy(dy, recycler, state) : 0;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return orientation == HORIZONTAL ? scrollBy(dx, recycler, state) : 0;
    }

    int scrollBy(int delta, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0 || delta == 0) {
            return 0;
        }
        prepareChunks(state);
        int itemCount = state.getItemCount();
        int start = contentStart();
        int end = contentEnd();
        int consumed;
        if (delta > 0) {
            View last = getChildAt(getChildCount() - 1);
            int lastPos = getPosition(last);
            int lastEnd = endOf(last);
            while (lastEnd - delta < end && lastPos < itemCount - 1) {
                int first = lastPos + 1;
                int l = chunkLast(first, itemCount);
                lastEnd += layoutChunk(recycler, first, l, lastEnd, true);
                lastPos = l;
            }
            consumed = lastPos >= itemCount - 1 ? Math.min(delta, Math.max(0, lastEnd - end)) : delta;
        } else {
            View first = getChildAt(0);
            int firstPos = getPosition(first);
            int firstStart = startOf(first);
            while (firstStart - delta > start && firstPos > 0) {
                int l = firstPos - 1;
                int f = chunkFirst(l);
                firstStart -= layoutChunk(recycler, f, l, firstStart, false);
                firstPos = f;
            }
            consumed = firstPos <= 0 ? Math.max(delta, Math.min(0, firstStart - start)) : delta;
        }
        offsetChildren(-consumed);
        recycleOutOfBounds(recycler);
        return consumed;
    }

    @Override
    public void scrollToPosition(int position) {
        pendingPosition = position;
        pendingOffset = NO_OFFSET;
        requestLayout();
    }

    public void scrollToPositionWithOffset(int position, int offset) {
        pendingPosition = position;
        pendingOffset = offset;
        requestLayout();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        recyclerView.scrollSmoothlyTo(position);
    }

    /**
     * Called after the adapter has moved the dragged {@code view}'s item past {@code target}'s: the
     * next layout puts the dragged item where the target is now, so the rest of the list stays put.
     */
    @Override
    public void prepareForDrop(View view, View target, int x, int y) {
        int draggedPos = getPosition(view);
        boolean towardEnd = getPosition(target) < draggedPos;
        int offset = towardEnd
                ? endOf(target) - mainSizeOf(view)
                : startOf(target);
        scrollToPositionWithOffset(draggedPos, offset - contentStart());
    }

    // ---- visible items

    public int findFirstVisibleItemPosition() {
        return findVisible(true, false);
    }

    public int findLastVisibleItemPosition() {
        return findVisible(false, false);
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return findVisible(true, true);
    }

    public int findLastCompletelyVisibleItemPosition() {
        return findVisible(false, true);
    }

    private int findVisible(boolean first, boolean completely) {
        int start = contentStart();
        int end = contentEnd();
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(first ? i : count - 1 - i);
            int childStart = startOf(child);
            int childEnd = endOf(child);
            boolean visible = completely
                    ? childStart >= start && childEnd <= end
                    : childStart < end && childEnd > start;
            if (visible) {
                return getPosition(child);
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
