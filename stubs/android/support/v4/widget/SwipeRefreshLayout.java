// Stands in for the support library's SwipeRefreshLayout: wraps one scrolling child; pulling down
// while the child is at its top, past a distance, shows a spinner and calls the refresh listener.
package android.support.v4.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ProgressBar;

public class SwipeRefreshLayout extends ViewGroup {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final float DRAG_RATE = .5f;
    private static final int SPINNER_SIZE_DP = 40;
    private static final int DRAG_DISTANCE_DP = 64;

    private final ProgressBar mSpinner;
    private final int mSpinnerSize;
    private final int mTotalDragDistance;
    private final int mTouchSlop;
    private View mTarget;
    private OnRefreshListener mListener;
    private boolean mRefreshing;
    private boolean mIsBeingDragged;
    private float mInitialDownY;
    private float mInitialMotionY;
    // The spinner's top while hidden, and while refreshing; its top follows a pull in between.
    private int mOriginalOffsetTop;
    private int mSpinnerOffsetEnd;
    private int mSpinnerTop;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mSpinnerSize = (int) (SPINNER_SIZE_DP * density);
        mTotalDragDistance = (int) (DRAG_DISTANCE_DP * density);
        mOriginalOffsetTop = mSpinnerTop = -mSpinnerSize;
        mSpinnerOffsetEnd = mTotalDragDistance;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mSpinner = new ProgressBar(context);
        mSpinner.setIndeterminate(true);
        mSpinner.setVisibility(View.GONE);
        addView(mSpinner);
        setChildrenDrawingOrderEnabled(true);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    /** Shows or hides the spinner; the listener is not called. */
    public void setRefreshing(boolean refreshing) {
        setRefreshing(refreshing, false);
    }

    private void setRefreshing(boolean refreshing, boolean notify) {
        if (mRefreshing != refreshing) {
            mRefreshing = refreshing;
            moveSpinner(refreshing ? mSpinnerOffsetEnd : mOriginalOffsetTop);
            if (refreshing && notify && mListener != null) {
                mListener.onRefresh();
            }
        }
    }

    /** Sets where the spinner starts (hidden) and where it rests while refreshing. */
    public void setProgressViewOffset(boolean scale, int start, int end) {
        // The scale flag is ignored here; in the library it makes the spinner scale up as it
        // appears instead of being clipped.
        mOriginalOffsetTop = start;
        mSpinnerOffsetEnd = end;
        mRefreshing = false;
        moveSpinner(mOriginalOffsetTop);
    }

    public void setColorSchemeResources(int... colorResIds) {
        int[] colors = new int[colorResIds.length];
        for (int i = 0; i < colorResIds.length; i++) {
            colors[i] = getContext().getColor(colorResIds[i]);
        }
        setColorSchemeColors(colors);
    }

    public void setColorSchemeColors(int... colors) {
        // Only the first colour is used here; the library's spinner cycles through all the colours
        // it is given.
        if (colors.length > 0) {
            mSpinner.setIndeterminateTintList(ColorStateList.valueOf(colors[0]));
        }
    }

    private void ensureTarget() {
        if (mTarget == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != mSpinner) {
                    mTarget = child;
                    break;
                }
            }
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        if (child == mTarget) {
            mTarget = null;
        }
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // The spinner is drawn last, over the content.
        int spinnerIndex = indexOfChild(mSpinner);
        if (spinnerIndex < 0) {
            return i;
        }
        if (i == childCount - 1) {
            return spinnerIndex;
        }
        return i >= spinnerIndex ? i + 1 : i;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ensureTarget();
        if (mTarget != null) {
            mTarget.measure(
                    MeasureSpec.makeMeasureSpec(Math.max(0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY));
        }
        mSpinner.measure(MeasureSpec.makeMeasureSpec(mSpinnerSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mSpinnerSize, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = getMeasuredWidth();
        ensureTarget();
        if (mTarget != null) {
            int childLeft = getPaddingLeft();
            int childTop = getPaddingTop();
            mTarget.layout(childLeft, childTop, childLeft + mTarget.getMeasuredWidth(),
                    childTop + mTarget.getMeasuredHeight());
        }
        int spinnerLeft = (width - mSpinnerSize) / 2;
        mSpinner.layout(spinnerLeft, mSpinnerTop, spinnerLeft + mSpinnerSize, mSpinnerTop + mSpinnerSize);
    }

    private void moveSpinner(int top) {
        // The spinner jumps to its place at once here; the library animates it there and back.
        mSpinnerTop = top;
        mSpinner.setVisibility(top > mOriginalOffsetTop ? View.VISIBLE : View.GONE);
        requestLayout();
    }

    /** Whether the child can still scroll up, in which case a pull scrolls it instead. */
    public boolean canChildScrollUp() {
        ensureTarget();
        return mTarget != null && mTarget.canScrollVertically(-1);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean b) {
        // A target that does not take part in nested scrolling cannot keep the pull from this
        // layout.
        if (mTarget == null || mTarget.isNestedScrollingEnabled()) {
            super.requestDisallowInterceptTouchEvent(b);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only pulls seen through touch interception count here; the library also takes them from
        // nested scrolling children.
        if (!isEnabled() || mRefreshing || canChildScrollUp()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mIsBeingDragged = false;
                mInitialDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                startDragging(ev.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
        }
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mRefreshing || canChildScrollUp()) {
            return false;
        }
        // Only the event's first pointer is followed here; the library tracks the active pointer
        // as other pointers go down or up.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mIsBeingDragged = false;
                mInitialDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                startDragging(ev.getY());
                if (mIsBeingDragged) {
                    float overscroll = (ev.getY() - mInitialMotionY) * DRAG_RATE;
                    if (overscroll > 0) {
                        int range = mSpinnerOffsetEnd - mOriginalOffsetTop;
                        // The spinner follows the pull in a straight line, capped at twice its
                        // travel; the library eases it with a tension curve once it passes the
                        // target.
                        moveSpinner(mOriginalOffsetTop + (int) Math.min(overscroll, range * 2));
                    } else {
                        return false;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (mIsBeingDragged) {
                    float overscroll = (ev.getY() - mInitialMotionY) * DRAG_RATE;
                    mIsBeingDragged = false;
                    if (overscroll > mTotalDragDistance) {
                        setRefreshing(true, true);
                    } else {
                        moveSpinner(mOriginalOffsetTop);
                    }
                }
                return false;
            }
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                moveSpinner(mOriginalOffsetTop);
                return false;
        }
        return true;
    }

    private void startDragging(float y) {
        float yDiff = y - mInitialDownY;
        if (yDiff > mTouchSlop && !mIsBeingDragged) {
            mInitialMotionY = mInitialDownY + mTouchSlop;
            mIsBeingDragged = true;
        }
    }
}
