// Stands in for the design library's AppBarLayout: a vertical LinearLayout atop a CoordinatorLayout
// whose scroll-flagged children scroll away with the content below, telling the offset to listeners.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class AppBarLayout extends LinearLayout implements CoordinatorLayout.AttachedBehavior {

    public interface OnOffsetChangedListener {
        void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset);
    }

    public static class LayoutParams extends LinearLayout.LayoutParams {
        public static final int SCROLL_FLAG_SCROLL = 0x1;

        int mScrollFlags;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("layout_scrollFlags".equals(attrs.getAttributeName(i))) {
                    mScrollFlags = attrs.getAttributeIntValue(i, 0);
                }
            }
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams p) {
            super(p);
        }

        public void setScrollFlags(int flags) {
            mScrollFlags = flags;
        }

        public int getScrollFlags() {
            return mScrollFlags;
        }
    }

    private final List<OnOffsetChangedListener> mListeners = new ArrayList<>();
    private final Behavior mBehavior = new Behavior();

    public AppBarLayout(Context context) {
        this(context, null);
    }

    public AppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    public CoordinatorLayout.Behavior getBehavior() {
        return mBehavior;
    }

    public void addOnOffsetChangedListener(OnOffsetChangedListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeOnOffsetChangedListener(OnOffsetChangedListener listener) {
        mListeners.remove(listener);
    }

    /** The height that scrolls away: the children from the top that have the scroll flag. */
    public final int getTotalScrollRange() {
        int range = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if ((lp.mScrollFlags & LayoutParams.SCROLL_FLAG_SCROLL) == 0) {
                break;
            }
            range += child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
        }
        return Math.max(0, range);
    }

    void dispatchOffsetUpdates(int offset) {
        for (OnOffsetChangedListener listener : new ArrayList<>(mListeners)) {
            listener.onOffsetChanged(this, offset);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    /** Moves the bar up by as much as the content below it scrolls, up to its scroll range. */
    public static class Behavior extends CoordinatorLayout.Behavior<AppBarLayout> {
        private int mOffset;

        public Behavior() {
        }

        public Behavior(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        void setOffset(AppBarLayout child, int offset) {
            offset = Math.max(-child.getTotalScrollRange(), Math.min(0, offset));
            if (offset != mOffset) {
                child.offsetTopAndBottom(offset - mOffset);
                mOffset = offset;
                child.dispatchOffsetUpdates(offset);
                if (child.getParent() instanceof CoordinatorLayout) {
                    ((CoordinatorLayout) child.getParent()).dispatchDependentViewsChanged(child);
                }
            }
        }

        @Override
        public boolean onLayoutChild(CoordinatorLayout parent, AppBarLayout child, int layoutDirection) {
            parent.onLayoutChild(child, layoutDirection);
            mOffset = Math.max(-child.getTotalScrollRange(), mOffset);
            child.offsetTopAndBottom(mOffset);
            child.dispatchOffsetUpdates(mOffset);
            return true;
        }

        @Override
        public boolean onStartNestedScroll(CoordinatorLayout parent, AppBarLayout child, View directTargetChild,
                View target, int axes) {
            return (axes & View.SCROLL_AXIS_VERTICAL) != 0 && child.getTotalScrollRange() > 0;
        }

        @Override
        public void onNestedPreScroll(CoordinatorLayout parent, AppBarLayout child, View target, int dx, int dy,
                int[] consumed) {
            if (dy > 0) {
                int before = mOffset;
                setOffset(child, mOffset - dy);
                consumed[1] = before - mOffset;
            }
        }

        @Override
        public void onNestedScroll(CoordinatorLayout parent, AppBarLayout child, View target, int dxConsumed,
                int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            if (dyUnconsumed < 0) {
                setOffset(child, mOffset - dyUnconsumed);
            }
        }
    }

    /** Lays the scrolling content out below the AppBarLayout, following it as it moves. */
    public static class ScrollingViewBehavior extends CoordinatorLayout.Behavior<View> {
        public ScrollingViewBehavior() {
        }

        public ScrollingViewBehavior(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
            return dependency instanceof AppBarLayout;
        }

        private static AppBarLayout findAppBar(CoordinatorLayout parent) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                if (parent.getChildAt(i) instanceof AppBarLayout) {
                    return (AppBarLayout) parent.getChildAt(i);
                }
            }
            return null;
        }

        @Override
        public boolean onMeasureChild(CoordinatorLayout parent, View child, int parentWidthMeasureSpec, int widthUsed,
                int parentHeightMeasureSpec, int heightUsed) {
            AppBarLayout header = findAppBar(parent);
            if (header == null || View.MeasureSpec.getMode(parentHeightMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
                return false;
            }
            if (header.getMeasuredHeight() == 0) {
                parent.onMeasureChild(header, parentWidthMeasureSpec, 0, parentHeightMeasureSpec, 0);
            }
            int available = View.MeasureSpec.getSize(parentHeightMeasureSpec) - header.getMeasuredHeight()
                    + header.getTotalScrollRange();
            int heightSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0, available), View.MeasureSpec.EXACTLY);
            parent.onMeasureChild(child, parentWidthMeasureSpec, widthUsed, heightSpec, heightUsed);
            return true;
        }

        @Override
        public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
            AppBarLayout header = findAppBar(parent);
            parent.onLayoutChild(child, layoutDirection);
            if (header != null) {
                child.offsetTopAndBottom(header.getBottom() - child.getTop());
            }
            return true;
        }

        @Override
        public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
            int delta = dependency.getBottom() - child.getTop();
            if (delta != 0) {
                child.offsetTopAndBottom(delta);
                return true;
            }
            return false;
        }
    }
}
