// Stands in for the design library's CoordinatorLayout: a frame layout whose children may carry a
// Behavior that lays them out and takes their touches and nested scrolls.
package android.support.design.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays children out like a frame, by gravity and margins, and lets a child's behavior take its
 * layout, touches and pre-scrolls. Unlike the design library's CoordinatorLayout, it has no
 * dependencies between children, anchors, keylines, window insets or behavior-driven measuring.
 */
public class CoordinatorLayout extends ViewGroup {

    /**
     * Only these six callbacks exist, with no constructor from Context and AttributeSet and no
     * layoutDependsOn or onDependentViewChanged as in the design library, so a behavior here can
     * never react to a sibling moving.
     */
    public abstract static class Behavior<V extends View> {
        public Behavior() {
        }

        public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent ev) {
            return false;
        }

        public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent ev) {
            return false;
        }

        public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
            return false;
        }

        public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild,
                View target, int axes) {
            return false;
        }

        public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy,
                int[] consumed) {
        }

        public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target) {
        }
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public int gravity = Gravity.NO_GRAVITY;
        Behavior mBehavior;
        boolean mNestedScrollAccepted;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        /**
         * Reads only layout_gravity, while the design library's LayoutParams also read
         * layout_behavior, layout_anchor and keylines, so a behavior named in XML is never
         * attached here and must be set in code with setBehavior.
         */
        LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.layout_gravity});
            gravity = a.getInt(0, Gravity.NO_GRAVITY);
            a.recycle();
        }

        public LayoutParams(ViewGroup.MarginLayoutParams p) {
            super(p);
        }

        public LayoutParams(ViewGroup.LayoutParams p) {
            super(p);
        }

        public LayoutParams(LayoutParams p) {
            super(p);
            gravity = p.gravity;
        }

        public Behavior getBehavior() {
            return mBehavior;
        }

        public void setBehavior(Behavior behavior) {
            mBehavior = behavior;
        }
    }

    public CoordinatorLayout(Context context) {
        this(context, null);
    }

    public CoordinatorLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    static LayoutParams layoutParams(View child) {
        return (LayoutParams) child.getLayoutParams();
    }

    @SuppressWarnings("unchecked")
    private static Behavior<View> behaviorOf(View child) {
        return layoutParams(child).mBehavior;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof LayoutParams) {
            return new LayoutParams((LayoutParams) p);
        } else if (p instanceof MarginLayoutParams) {
            return new LayoutParams((MarginLayoutParams) p);
        }
        return new LayoutParams(p);
    }

    // ---- measure and layout

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int padH = getPaddingLeft() + getPaddingRight();
        int padV = getPaddingTop() + getPaddingBottom();
        int widthUsed = 0;
        int heightUsed = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Every child is measured here directly; the design library first offers the child to
            // its behavior's onMeasureChild, which this stub's Behavior lacks.
            onMeasureChild(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            widthUsed = Math.max(widthUsed, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
            heightUsed = Math.max(heightUsed, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }
        setMeasuredDimension(resolveSize(Math.max(widthUsed + padH, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(heightUsed + padV, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    public void onMeasureChild(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec,
            int heightUsed) {
        measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            Behavior<View> behavior = behaviorOf(child);
            // A behavior's onLayoutChild is honoured, but without anchors the fallback below
            // places a child by gravity alone, as a frame would.
            if (behavior == null || !behavior.onLayoutChild(this, child, getLayoutDirection())) {
                onLayoutChild(child, getLayoutDirection());
            }
        }
    }

    /** Lays a child out like a FrameLayout would, by its gravity and margins. */
    public void onLayoutChild(View child, int layoutDirection) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        int width = child.getMeasuredWidth();
        int height = child.getMeasuredHeight();
        int parentLeft = getPaddingLeft();
        int parentRight = getWidth() - getPaddingRight();
        int parentTop = getPaddingTop();
        int parentBottom = getHeight() - getPaddingBottom();
        int gravity = lp.gravity == Gravity.NO_GRAVITY ? Gravity.TOP | Gravity.START : lp.gravity;
        int absolute = Gravity.getAbsoluteGravity(gravity, layoutDirection);
        int left;
        switch (absolute & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
                left = parentLeft + (parentRight - parentLeft - width) / 2 + lp.leftMargin - lp.rightMargin;
                break;
            case Gravity.RIGHT:
                left = parentRight - width - lp.rightMargin;
                break;
            default:
                left = parentLeft + lp.leftMargin;
        }
        int top;
        switch (absolute & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.CENTER_VERTICAL:
                top = parentTop + (parentBottom - parentTop - height) / 2 + lp.topMargin - lp.bottomMargin;
                break;
            case Gravity.BOTTOM:
                top = parentBottom - height - lp.bottomMargin;
                break;
            default:
                top = parentTop + lp.topMargin;
        }
        child.layout(left, top, left + width, top + height);
    }

    // ---- touches: a behavior may take them

    private View mBehaviorTouchView;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mBehaviorTouchView = null;
        }
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            Behavior<View> behavior = behaviorOf(child);
            if (behavior != null && behavior.onInterceptTouchEvent(this, child, ev)) {
                mBehaviorTouchView = child;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = false;
        if (mBehaviorTouchView != null) {
            Behavior<View> behavior = behaviorOf(mBehaviorTouchView);
            if (behavior != null) {
                handled = behavior.onTouchEvent(this, mBehaviorTouchView, ev);
            }
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mBehaviorTouchView = null;
        }
        return handled || super.onTouchEvent(ev);
    }

    // ---- nested scrolling from scrolling descendants goes to the behaviors

    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        boolean handled = false;
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            LayoutParams lp = layoutParams(view);
            lp.mNestedScrollAccepted = lp.mBehavior != null
                    && lp.mBehavior.onStartNestedScroll(this, view, child, target, nestedScrollAxes);
            handled |= lp.mNestedScrollAccepted;
        }
        return handled;
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        int xConsumed = 0;
        int yConsumed = 0;
        int[] tmp = new int[2];
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            LayoutParams lp = layoutParams(view);
            if (!lp.mNestedScrollAccepted) {
                continue;
            }
            tmp[0] = tmp[1] = 0;
            lp.mBehavior.onNestedPreScroll(this, view, target, dx, dy, tmp);
            xConsumed = dx > 0 ? Math.max(xConsumed, tmp[0]) : Math.min(xConsumed, tmp[0]);
            yConsumed = dy > 0 ? Math.max(yConsumed, tmp[1]) : Math.min(yConsumed, tmp[1]);
        }
        consumed[0] = xConsumed;
        consumed[1] = yConsumed;
    }

    @Override
    public void onStopNestedScroll(View target) {
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            LayoutParams lp = layoutParams(view);
            if (lp.mNestedScrollAccepted) {
                lp.mBehavior.onStopNestedScroll(this, view, target);
                lp.mNestedScrollAccepted = false;
            }
        }
        super.onStopNestedScroll(target);
    }
}
