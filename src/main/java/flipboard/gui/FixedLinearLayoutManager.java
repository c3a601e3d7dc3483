/*
 * Lets a RecyclerView wrap its content by measuring the adapter's items itself whenever the width
 * and height specs are not both EXACTLY. onMeasure fetches each item's view from the Recycler and
 * measures it through measureChild, which writes its size into the shared measuredSizes array. It
 * adds those sizes along the scroll axis until the total reaches the bound, then sets the
 * manager's measured size. seedSizes fills measuredSizes with a default the first time, and
 * setOrientation clears it so a new default is chosen for the new axis. A static reflective helper
 * marks each child's layout params before and after it is measured.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.reflect.Field;

/**
 * LinearLayoutManager that measures its children itself when the measure specs are not both exact,
 * so that the RecyclerView can wrap its content.
 */
public class FixedLinearLayoutManager extends LinearLayoutManager {
    /**
     * Size of the most recently measured item, width at [0] and height at [1], with margins and
     * decorations included; it is reused across items and measure passes, so when a view can't be
     * fetched the item counts with the size left over from the previous item.
     */
    private final int[] measuredSizes = new int[2];
    private boolean skipMeasure;
    private int overScrollMode = RecyclerView.OVER_SCROLL_ALWAYS;
    private final Rect tempRect = new Rect();

    public FixedLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    private final RecyclerView recyclerView = null;

    private static int unspecifiedMeasureSpec() {
        return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state,
                                 int widthSpec, int heightSpec) {
        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        int widthSize = View.MeasureSpec.getSize(widthSpec);
        int heightSize = View.MeasureSpec.getSize(heightSpec);
        boolean widthBounded = widthMode != View.MeasureSpec.UNSPECIFIED;
        boolean heightBounded = heightMode != View.MeasureSpec.UNSPECIFIED;
        boolean widthExact = widthMode == View.MeasureSpec.EXACTLY;
        boolean heightExact = heightMode == View.MeasureSpec.EXACTLY;
        int unspec = unspecifiedMeasureSpec();
        // With both sizes fixed there is nothing to wrap, so the normal LinearLayoutManager
        // measuring is used.
        if (widthExact && heightExact) {
            super.onMeasure(recycler, state, widthSpec, heightSpec);
            return;
        }
        boolean vertical = this.getOrientation() == VERTICAL;
        seedSizes(widthSize, heightSize, vertical);
        // Discards the recycler's scrap views before this pass fetches fresh views for each
        // position.
        recycler.clear();
        int totalHeight = 0;
        int totalWidth = 0;
        // The state's count can differ from the adapter's count; positions at or past the state's
        // count are not measured, and they add whatever size measuredSizes still holds.
        int n = state.getItemCount();
        int itemCount = this.getItemCount();
        for (int index = 0; index < itemCount; ++index) {
            if (vertical) {
                if (!this.skipMeasure) {
                    if (index < n) {
                        this.measureChild(recycler, index, widthSize, unspec, this.measuredSizes);
                    } else {
                        this.skipPosition(index);
                    }
                }
                totalHeight += this.measuredSizes[1];
                // The cross-axis size comes from the first item only, so a vertical list is as
                // wide as its first row.
                if (index == 0) {
                    totalWidth = this.measuredSizes[0];
                }
                // Stops once the content fills the bound, e.g. AT_MOST 800 with 300px rows ends
                // after the third row at a total of 900, and the height below is then capped to
                // 800.
                if (heightBounded && totalHeight >= heightSize) {
                    break;
                }
            } else {
                if (!this.skipMeasure) {
                    if (index < n) {
                        this.measureChild(recycler, index, unspec, heightSize, this.measuredSizes);
                    } else {
                        this.skipPosition(index);
                    }
                }
                totalWidth += this.measuredSizes[0];
                if (index == 0) {
                    totalHeight = this.measuredSizes[1];
                }
                if (widthBounded && totalWidth >= widthSize) {
                    break;
                }
            }
        }
        int width;
        if (widthExact) {
            width = widthSize;
        } else {
            // Unless the width is EXACTLY, it is the content plus padding, and under AT_MOST it
            // never exceeds the given size.
            width = totalWidth + (getPaddingLeft() + getPaddingRight());
            if (widthBounded) {
                width = Math.min(width, widthSize);
            }
        }
        int height;
        if (heightExact) {
            height = heightSize;
        } else {
            height = totalHeight + (getPaddingTop() + getPaddingBottom());
            if (heightBounded) {
                height = Math.min(height, heightSize);
            }
        }
        this.setMeasuredDimension(width, height);
        if (recyclerView != null && overScrollMode == RecyclerView.OVER_SCROLL_IF_CONTENT_SCROLLS) {
            boolean fill;
            if (vertical) {
                if (!heightBounded || height < heightSize) {
                    fill = true;
                } else {
                    fill = false;
                }
            } else {
                if (!widthBounded || width < widthSize) {
                    fill = true;
                } else {
                    fill = false;
                }
            }
            recyclerView.setOverScrollMode(fill ? RecyclerView.OVER_SCROLL_NEVER : RecyclerView.OVER_SCROLL_ALWAYS);
        }
    }

    /**
     * Sets a starting size only when both values are 0, meaning nothing has been measured since
     * construction or the last orientation change: the full cross-axis size by 100px along the
     * scroll axis, e.g. (500, 100) for a vertical list 500px wide.
     */
    private void seedSizes(int width, int height, boolean vertical) {
        if (this.measuredSizes[0] == 0 && this.measuredSizes[1] == 0) {
            if (vertical) {
                this.measuredSizes[0] = width;
                this.measuredSizes[1] = 100;
            } else {
                this.measuredSizes[0] = 100;
                this.measuredSizes[1] = height;
            }
        }

    }

    @Override
    public void setOrientation(int orientation) {
        // The super constructor calls setOrientation before this class's field initializers run,
        // so measuredSizes is still null during that first call and the check avoids a crash
        // there.
        if (this.measuredSizes != null && this.getOrientation() != orientation) {
            this.measuredSizes[0] = 0;
            this.measuredSizes[1] = 0;
        }

        super.setOrientation(orientation);
    }

    private void skipPosition(int position) {
    }

    /**
     * Fetches the view for a position, measures it as RecyclerView would, writes its decorated
     * size plus margins into measuredDimensions, and then recycles it; if the position has no
     * view, the array is left unchanged.
     */
    private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] measuredDimensions) {
        View child;
        try {
            child = recycler.getViewForPosition(position);
        } catch (IndexOutOfBoundsException e) {
            return;
        }
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();
        int hMargin = lp.leftMargin + lp.rightMargin;
        int vMargin = lp.topMargin + lp.bottomMargin;
        // Marks the params' insets as dirty so that the decoration insets below are calculated
        // again for this child; the call after measuring leaves them marked for the next layout
        // pass.
        setIgnoreMarginsFlag(lp);
        calculateItemDecorationsForChild(child, tempRect);
        int hDecorations = getRightDecorationWidth(child) + getLeftDecorationWidth(child);
        int vDecorations = getTopDecorationHeight(child) + getBottomDecorationHeight(child);
        // Subtracts padding, margins and decorations from the available size; passing the scroll
        // direction lets the child take its wrapped size along the axis that scrolls.
        final int childWidthSpec = getChildMeasureSpec(widthSpec, hPadding + hMargin + hDecorations, lp.width, canScrollHorizontally());
        final int childHeightSpec = getChildMeasureSpec(heightSpec, vPadding + vMargin + vDecorations, lp.height, canScrollVertically());
        child.measure(childWidthSpec, childHeightSpec);
        measuredDimensions[0] = getDecoratedMeasuredWidth(child) + lp.leftMargin + lp.rightMargin;
        measuredDimensions[1] = getDecoratedMeasuredHeight(child) + lp.bottomMargin + lp.topMargin;
        setIgnoreMarginsFlag(lp);
        // Returns the measured view to the recycler so that a later layout can reuse it.
        recycler.recycleView(child);
    }

    /**
     * Static, so it is shared by every instance; after one reflection failure no instance tries
     * again while the process lives.
     */
    private static boolean reflectionEnabled = true;

    private static Field ignoreMarginsField;

    // Sets a hidden flag of the layout params through reflection; stops trying after the first failure.
    private static void setIgnoreMarginsFlag(RecyclerView.LayoutParams lp) {
        // The Field is looked up once and cached; a missing field or denied access turns the
        // feature off rather than throwing.
        if (!reflectionEnabled) return;
        try {
            if (ignoreMarginsField == null) {
                ignoreMarginsField = RecyclerView.LayoutParams.class.getDeclaredField("mInsetsDirty");
                ignoreMarginsField.setAccessible(true);
            }
            ignoreMarginsField.set(lp, true);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            disableReflection();
        }
    }

    private static void disableReflection() {
        reflectionEnabled = false;
    }
}
