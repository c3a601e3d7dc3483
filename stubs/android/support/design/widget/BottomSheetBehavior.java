// Stands in for the design library's BottomSheetBehavior: keeps a CoordinatorLayout child as a sheet
// at the bottom, collapsed to its peek height, expanded or hidden, moved by drags and nested scrolls.
package android.support.design.widget;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

public class BottomSheetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    public abstract static class BottomSheetCallback {
        public abstract void onStateChanged(View bottomSheet, int newState);

        public abstract void onSlide(View bottomSheet, float slideOffset);
    }

    public static final int STATE_DRAGGING = 1;
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;
    public static final int STATE_HIDDEN = 5;
    // Below zero until set: the sheet then peeks at half its parent's height.
    private int mPeekHeight = -1;
    private boolean mHideable;
    private int mState = STATE_COLLAPSED;
    private int mMinOffset;
    private int mMaxOffset;
    private int mParentHeight;
    private WeakReference<V> mViewRef;
    private BottomSheetCallback mCallback;

    private boolean mDragging;
    private boolean mIgnoreEvents;
    private float mInitialY;
    private float mLastY;
    private VelocityTracker mVelocityTracker;
    private int mLastNestedScrollDy;

    public BottomSheetBehavior() {
    }

    public static <V extends View> BottomSheetBehavior<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
        if (!(behavior instanceof BottomSheetBehavior)) {
            throw new IllegalArgumentException("The view is not associated with BottomSheetBehavior");
        }
        @SuppressWarnings("unchecked")
        BottomSheetBehavior<V> result = (BottomSheetBehavior<V>) behavior;
        return result;
    }

    // ---- settings

    public final void setPeekHeight(int peekHeight) {
        mPeekHeight = Math.max(0, peekHeight);
        V child = mViewRef != null ? mViewRef.get() : null;
        if (child != null) {
            child.requestLayout();
        }
    }

    public void setHideable(boolean hideable) {
        mHideable = hideable;
    }

    public void setBottomSheetCallback(BottomSheetCallback callback) {
        mCallback = callback;
    }

    public final int getState() {
        return mState;
    }

    public final void setState(int state) {
        if (state == mState) {
            return;
        }
        if (state != STATE_EXPANDED && state != STATE_COLLAPSED && state != STATE_HIDDEN) {
            throw new IllegalArgumentException("Illegal state argument: " + state);
        }
        if (state == STATE_HIDDEN && !mHideable) {
            return;
        }
        V child = mViewRef != null ? mViewRef.get() : null;
        if (child == null) {
            mState = state;
            return;
        }
        settle(child, state);
    }

    // ---- layout and moving

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        int savedTop = child.getTop();
        parent.onLayoutChild(child, layoutDirection);
        mParentHeight = parent.getHeight();
        int peekHeight = mPeekHeight < 0 ? mParentHeight / 2 : mPeekHeight;
        mMinOffset = Math.max(0, mParentHeight - child.getHeight());
        mMaxOffset = Math.max(mParentHeight - peekHeight, mMinOffset);
        int top;
        if (mState == STATE_EXPANDED) {
            top = mMinOffset;
        } else if (mState == STATE_HIDDEN) {
            top = mParentHeight;
        } else if (mState == STATE_COLLAPSED) {
            top = mMaxOffset;
        } else {
            top = savedTop;
        }
        child.offsetTopAndBottom(top - child.getTop());
        mViewRef = new WeakReference<>(child);
        return true;
    }

    private int topFor(int state) {
        if (state == STATE_EXPANDED) {
            return mMinOffset;
        } else if (state == STATE_HIDDEN) {
            return mParentHeight;
        }
        return mMaxOffset;
    }

    /**
     * Jumps the sheet straight to the top for the state and reports that state at once. The
     * library's BottomSheetBehavior animates there with a ViewDragHelper and reports
     * STATE_SETTLING on the way, a state this stub does not define.
     */
    private void settle(V child, int state) {
        moveTo(child, topFor(state));
        setStateInternal(state);
    }

    private void moveTo(V child, int top) {
        if (child.getTop() != top) {
            child.offsetTopAndBottom(top - child.getTop());
            dispatchOnSlide(child);
        }
    }

    private void setStateInternal(int state) {
        if (mState == state) {
            return;
        }
        mState = state;
        V child = mViewRef != null ? mViewRef.get() : null;
        if (child != null && mCallback != null) {
            mCallback.onStateChanged(child, state);
        }
    }

    private void dispatchOnSlide(V child) {
        if (mCallback == null) {
            return;
        }
        int top = child.getTop();
        float offset;
        if (top > mMaxOffset) {
            offset = (float) (mMaxOffset - top) / Math.max(1, mParentHeight - mMaxOffset);
        } else {
            offset = (float) (mMaxOffset - top) / Math.max(1, mMaxOffset - mMinOffset);
        }
        mCallback.onSlide(child, offset);
    }

    private int clampTop(int top) {
        return Math.max(mMinOffset, Math.min(top, mHideable ? mParentHeight : mMaxOffset));
    }

    /** The state a sheet released at its current place with this velocity comes to rest in. */
    private int restingState(V child, float yvel) {
        int top = child.getTop();
        if (yvel < 0) {
            return STATE_EXPANDED;
        }
        // A hideable sheet goes when flung down, or when more than half of its peek is out of sight.
        if (mHideable && top >= mMaxOffset) {
            boolean flungDown = yvel > ViewConfiguration.get(child.getContext()).getScaledMinimumFlingVelocity();
            boolean mostlyGone = top - mMaxOffset > (mParentHeight - mMaxOffset) / 2;
            if (flungDown || mostlyGone) {
                return STATE_HIDDEN;
            }
        }
        if (yvel == 0) {
            return Math.abs(top - mMinOffset) < Math.abs(top - mMaxOffset) ? STATE_EXPANDED : STATE_COLLAPSED;
        }
        return STATE_COLLAPSED;
    }

    // ---- dragging the sheet itself

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent ev) {
        if (!child.isShown()) {
            return false;
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            resetTouch();
            mInitialY = mLastY = ev.getY();
            mIgnoreEvents = ev.getY() < child.getTop() || ev.getY() > child.getBottom()
                    || ev.getX() < child.getLeft() || ev.getX() > child.getRight();
        }
        trackVelocity(ev);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            boolean wasDragging = mDragging;
            resetTouch();
            return wasDragging;
        }
        if (action == MotionEvent.ACTION_MOVE && !mIgnoreEvents && !mDragging) {
            float dy = ev.getY() - mInitialY;
            if (Math.abs(dy) > ViewConfiguration.get(parent.getContext()).getScaledTouchSlop()) {
                mDragging = true;
                mLastY = ev.getY();
            }
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent ev) {
        if (!child.isShown()) {
            return false;
        }
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (mDragging) {
                    int dy = (int) (ev.getY() - mLastY);
                    mLastY = ev.getY();
                    moveTo(child, clampTop(child.getTop() + dy));
                    setStateInternal(STATE_DRAGGING);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    settle(child, restingState(child, mVelocityTracker.getYVelocity()));
                }
                resetTouch();
                break;
            case MotionEvent.ACTION_CANCEL:
                resetTouch();
                break;
        }
        return !mIgnoreEvents;
    }

    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void resetTouch() {
        mDragging = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    // ---- a scrolling list inside the sheet moves the sheet first

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild,
            View target, int axes) {
        mLastNestedScrollDy = 0;
        return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy,
            int[] consumed) {
        // Any nested scroll target moves the sheet here, whereas the library responds only to the
        // scrolling child it found when laying out the sheet.
        int currentTop = child.getTop();
        int newTop = currentTop - dy;
        if (dy > 0) {
            if (newTop < mMinOffset) {
                consumed[1] = currentTop - mMinOffset;
                moveTo(child, mMinOffset);
                setStateInternal(STATE_EXPANDED);
            } else {
                consumed[1] = dy;
                moveTo(child, newTop);
                setStateInternal(STATE_DRAGGING);
            }
        } else if (dy < 0 && !target.canScrollVertically(-1)) {
            if (newTop <= mMaxOffset || mHideable) {
                consumed[1] = dy;
                moveTo(child, clampTop(newTop));
                setStateInternal(STATE_DRAGGING);
            } else {
                consumed[1] = currentTop - mMaxOffset;
                moveTo(child, mMaxOffset);
                setStateInternal(STATE_COLLAPSED);
            }
        }
        mLastNestedScrollDy = dy;
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target) {
        if (mState != STATE_DRAGGING) {
            return;
        }
        int top = child.getTop();
        int state;
        if (mLastNestedScrollDy > 0) {
            state = STATE_EXPANDED;
        } else if (mHideable && restingState(child, 0) == STATE_HIDDEN) {
            state = STATE_HIDDEN;
        } else if (mLastNestedScrollDy == 0) {
            state = Math.abs(top - mMinOffset) < Math.abs(top - mMaxOffset) ? STATE_EXPANDED : STATE_COLLAPSED;
        } else {
            state = top > mMaxOffset && mHideable ? STATE_HIDDEN : STATE_COLLAPSED;
        }
        settle(child, state);
    }
}
