// Stands in for the support library's ViewPager: shows the pages of its PagerAdapter side by side,
// one screen wide each, switched by dragging or setCurrentItem, and tells its listeners.
package android.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ViewPager extends ViewGroup {
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    private static final int DEFAULT_OFFSCREEN_PAGES = 1;
    private static final int SETTLE_BASE_MS = 120;
    private static final int SETTLE_MAX_MS = 500;

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    public static class SimpleOnPageChangeListener implements OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    public interface PageTransformer {
        void transformPage(View page, float position);
    }

    public interface OnAdapterChangeListener {
        void onAdapterChanged(ViewPager viewPager, PagerAdapter oldAdapter, PagerAdapter newAdapter);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public LayoutParams() {
            super(MATCH_PARENT, MATCH_PARENT);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }

    static class ItemInfo {
        Object object;
        int position;
    }

    private static final Comparator<ItemInfo> COMPARATOR = new Comparator<ItemInfo>() {
        @Override
        public int compare(ItemInfo lhs, ItemInfo rhs) {
            return lhs.position - rhs.position;
        }
    };

    private final ArrayList<ItemInfo> mItems = new ArrayList<>();
    private PagerAdapter mAdapter;
    private int mCurItem;
    private Scroller mScroller;
    private PagerObserver mObserver;
    private int mPageMargin;
    private Drawable mMarginDrawable;
    private int mOffscreenPageLimit = DEFAULT_OFFSCREEN_PAGES;
    private boolean mInLayout;
    private boolean mFirstLayout = true;
    private boolean mPopulatePending;

    private boolean mIsBeingDragged;
    private boolean mIsUnableToDrag;
    private final int mTouchSlop;
    private final int mMinimumVelocity;
    private final int mMaximumVelocity;
    private final int mFlingDistance;
    private float mLastMotionX;
    private float mLastMotionY;
    private float mInitialMotionX;
    private VelocityTracker mVelocityTracker;

    private OnPageChangeListener mOnPageChangeListener;
    private List<OnPageChangeListener> mOnPageChangeListeners;
    private List<OnAdapterChangeListener> mAdapterChangeListeners;
    private PageTransformer mPageTransformer;
    private int mScrollState = SCROLL_STATE_IDLE;

    private final Runnable mScrollStep = new Runnable() {
        @Override
        public void run() {
            stepScroll();
        }
    };

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setFocusable(true);
        // Settles with a DecelerateInterpolator, where the support library's ViewPager uses its
        // own quintic ease-out curve, so animations here slow down differently.
        mScroller = new Scroller(context, new DecelerateInterpolator());
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledPagingTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        // The minimum drag for a fling is the paging touch slop here, while the library uses 25 dp
        // scaled by screen density, so shorter flicks turn pages in this stub.
        mFlingDistance = mTouchSlop;
    }

    // ---- adapter

    public void setAdapter(PagerAdapter adapter) {
        PagerAdapter oldAdapter = mAdapter;
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
            mAdapter.startUpdate(this);
            for (ItemInfo ii : mItems) {
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
            mAdapter.finishUpdate(this);
            mItems.clear();
            removeAllViews();
            mCurItem = 0;
            scrollTo(0, 0);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            if (mObserver == null) {
                mObserver = new PagerObserver();
            }
            mAdapter.registerDataSetObserver(mObserver);
            mPopulatePending = false;
            boolean wasFirstLayout = mFirstLayout;
            mFirstLayout = true;
            if (!wasFirstLayout) {
                populate();
            } else {
                requestLayout();
            }
        }
        if (mAdapterChangeListeners != null) {
            for (OnAdapterChangeListener listener : new ArrayList<>(mAdapterChangeListeners)) {
                listener.onAdapterChanged(this, oldAdapter, adapter);
            }
        }
    }

    public PagerAdapter getAdapter() {
        return mAdapter;
    }

    public void addOnAdapterChangeListener(OnAdapterChangeListener listener) {
        if (mAdapterChangeListeners == null) {
            mAdapterChangeListeners = new ArrayList<>();
        }
        mAdapterChangeListeners.add(listener);
    }

    public void removeOnAdapterChangeListener(OnAdapterChangeListener listener) {
        if (mAdapterChangeListeners != null) {
            mAdapterChangeListeners.remove(listener);
        }
    }

    private class PagerObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            dataSetChanged();
        }

        @Override
        public void onInvalidated() {
            dataSetChanged();
        }
    }

    /** The adapter's pages changed: drops the pages it no longer has, moves the others, and keeps the current one. */
    void dataSetChanged() {
        int count = mAdapter.getCount();
        int current = mCurItem;
        boolean changed = false;
        List<ItemInfo> gone = new ArrayList<>();
        for (ItemInfo page : mItems) {
            int now = mAdapter.getItemPosition(page.object);
            if (now == PagerAdapter.POSITION_UNCHANGED || now == page.position) {
                continue;
            }
            changed = true;
            if (now == PagerAdapter.POSITION_NONE) {
                gone.add(page);
            } else {
                if (page.position == mCurItem) {
                    current = now;
                }
                page.position = now;
            }
        }
        if (!gone.isEmpty()) {
            mItems.removeAll(gone);
            mAdapter.startUpdate(this);
            for (ItemInfo page : gone) {
                mAdapter.destroyItem(this, page.position, page.object);
            }
            mAdapter.finishUpdate(this);
        }
        Collections.sort(mItems, COMPARATOR);
        if (current > count - 1) {
            current = Math.max(0, count - 1);
            changed = true;
        }
        // A grown adapter may also have pages to add around the current one.
        int wanted = Math.min(count - 1, current + mOffscreenPageLimit) - Math.max(0, current - mOffscreenPageLimit) + 1;
        if (changed || mItems.size() < wanted) {
            setCurrentItemInternal(current, false, true, 0);
            requestLayout();
        }
    }

    // ---- current item

    public void setCurrentItem(int item) {
        mPopulatePending = false;
        setCurrentItemInternal(item, !mFirstLayout, false, 0);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        mPopulatePending = false;
        setCurrentItemInternal(item, smoothScroll, false, 0);
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    void setCurrentItemInternal(int item, boolean smoothScroll, boolean always, int velocity) {
        if (mAdapter == null || mAdapter.getCount() <= 0) {
            return;
        }
        if (!always && mCurItem == item && mItems.size() != 0) {
            return;
        }
        if (item < 0) {
            item = 0;
        } else if (item >= mAdapter.getCount()) {
            item = mAdapter.getCount() - 1;
        }
        boolean dispatchSelected = mCurItem != item;
        if (mFirstLayout) {
            mCurItem = item;
            if (dispatchSelected) {
                dispatchOnPageSelected(item);
            }
            requestLayout();
        } else {
            populate(item);
            scrollToItem(item, smoothScroll, velocity, dispatchSelected);
        }
    }

    private void scrollToItem(int item, boolean smoothScroll, int velocity, boolean dispatchSelected) {
        int destX = item * pageStride();
        if (smoothScroll) {
            smoothScrollTo(destX, velocity);
            if (dispatchSelected) {
                dispatchOnPageSelected(item);
            }
        } else {
            if (dispatchSelected) {
                dispatchOnPageSelected(item);
            }
            completeScroll(false);
            scrollTo(destX, 0);
            pageScrolled(destX);
        }
    }

    public void setOffscreenPageLimit(int limit) {
        if (limit < DEFAULT_OFFSCREEN_PAGES) {
            limit = DEFAULT_OFFSCREEN_PAGES;
        }
        if (limit != mOffscreenPageLimit) {
            mOffscreenPageLimit = limit;
            populate();
        }
    }

    public int getOffscreenPageLimit() {
        return mOffscreenPageLimit;
    }

    public void setPageMargin(int marginPixels) {
        int oldMargin = mPageMargin;
        mPageMargin = marginPixels;
        if (oldMargin != marginPixels && !mFirstLayout) {
            recomputeScrollPosition();
        }
        requestLayout();
    }

    public void setPageMarginDrawable(Drawable d) {
        mMarginDrawable = d;
        if (d != null) {
            refreshDrawableState();
        }
        setWillNotDraw(d == null);
        invalidate();
    }

    public void setPageMarginDrawable(int resId) {
        setPageMarginDrawable(getContext().getDrawable(resId));
    }

    public void setPageTransformer(boolean reverseDrawingOrder, PageTransformer transformer) {
        mPageTransformer = transformer;
        setChildrenDrawingOrderEnabled(transformer != null && reverseDrawingOrder);
        if (!mFirstLayout) {
            pageScrolled(getScrollX());
        }
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // Draws children in reverse of their child order; the library first sorts pages by
        // position, so here the order follows when each page view was added rather than its page
        // index.
        return childCount - 1 - i;
    }

    // ---- listeners

    @Deprecated
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        if (mOnPageChangeListeners == null) {
            mOnPageChangeListeners = new ArrayList<>();
        }
        mOnPageChangeListeners.add(listener);
    }

    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        if (mOnPageChangeListeners != null) {
            mOnPageChangeListeners.remove(listener);
        }
    }

    private List<OnPageChangeListener> pageChangeListeners() {
        List<OnPageChangeListener> all = new ArrayList<>();
        if (mOnPageChangeListener != null) {
            all.add(mOnPageChangeListener);
        }
        if (mOnPageChangeListeners != null) {
            all.addAll(mOnPageChangeListeners);
        }
        return all;
    }

    private void dispatchOnPageScrolled(int position, float offset, int offsetPixels) {
        for (OnPageChangeListener listener : pageChangeListeners()) {
            listener.onPageScrolled(position, offset, offsetPixels);
        }
    }

    private void dispatchOnPageSelected(int position) {
        for (OnPageChangeListener listener : pageChangeListeners()) {
            listener.onPageSelected(position);
        }
    }

    private void setScrollState(int newState) {
        if (mScrollState == newState) {
            return;
        }
        mScrollState = newState;
        for (OnPageChangeListener listener : pageChangeListeners()) {
            listener.onPageScrollStateChanged(newState);
        }
    }

    // ---- pages

    private int clientWidth() {
        return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    }

    /**
     * Every page is one client width wide plus the margin, whereas the library scales each page by
     * PagerAdapter.getPageWidth, which plays no part here. With a 1080 px client width and a 20 px
     * margin, page 3 starts at 3 * 1100 = 3300 px.
     */
    private int pageStride() {
        return clientWidth() + mPageMargin;
    }

    void populate() {
        populate(mCurItem);
    }

    void populate(int newCurrentItem) {
        if (mCurItem != newCurrentItem) {
            mCurItem = newCurrentItem;
        }
        // Pages are made only while attached to a window, and not while a released drag settles.
        if (mAdapter == null || mPopulatePending || getWindowToken() == null) {
            return;
        }
        mAdapter.startUpdate(this);
        // The library throws IllegalStateException when the count differs from the one it recorded
        // at the last notifyDataSetChanged; this stub takes the new count silently.
        int count = mAdapter.getCount();
        int startPos = Math.max(0, mCurItem - mOffscreenPageLimit);
        int endPos = Math.min(count - 1, mCurItem + mOffscreenPageLimit);
        for (int i = mItems.size() - 1; i >= 0; i--) {
            ItemInfo ii = mItems.get(i);
            if (ii.position < startPos || ii.position > endPos) {
                mItems.remove(i);
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
        }
        ItemInfo current = null;
        for (int pos = startPos; pos <= endPos; pos++) {
            ItemInfo ii = infoForPosition(pos);
            if (ii == null) {
                ii = new ItemInfo();
                ii.position = pos;
                ii.object = mAdapter.instantiateItem(this, pos);
                mItems.add(ii);
            }
            if (pos == mCurItem) {
                current = ii;
            }
        }
        Collections.sort(mItems, COMPARATOR);
        mAdapter.setPrimaryItem(this, mCurItem, current != null ? current.object : null);
        mAdapter.finishUpdate(this);
    }

    private ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : mItems) {
            if (ii.position == position) {
                return ii;
            }
        }
        return null;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : mItems) {
            if (mAdapter.isViewFromObject(child, ii.object)) {
                return ii;
            }
        }
        return null;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (!checkLayoutParams(params)) {
            params = generateLayoutParams(params);
        }
        if (mInLayout) {
            addViewInLayout(child, index, params);
        } else {
            super.addView(child, index, params);
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams();
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return generateDefaultLayoutParams();
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams && super.checkLayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    // ---- measure, layout, draw

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int childWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int childHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        mInLayout = true;
        populate();
        mInLayout = false;
        int widthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, childWidth), MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, childHeight), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(widthSpec, heightSpec);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            recomputeScrollPosition();
        }
    }

    private void recomputeScrollPosition() {
        if (mScrollState == SCROLL_STATE_SETTLING) {
            completeScroll(false);
        }
        scrollTo(mCurItem * pageStride(), getScrollY());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            ItemInfo ii = infoForChild(child);
            if (ii == null) {
                continue;
            }
            int left = paddingLeft + ii.position * pageStride();
            child.layout(left, paddingTop, left + child.getMeasuredWidth(), paddingTop + child.getMeasuredHeight());
        }
        if (mFirstLayout) {
            scrollToItem(mCurItem, false, 0, false);
        }
        mFirstLayout = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mFirstLayout = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mScrollStep);
        if (mScroller != null && !mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPageMargin > 0 && mMarginDrawable != null && mAdapter != null) {
            int stride = pageStride();
            int top = getPaddingTop();
            int bottom = getHeight() - getPaddingBottom();
            for (ItemInfo ii : mItems) {
                int left = getPaddingLeft() + ii.position * stride + clientWidth();
                mMarginDrawable.setBounds(left, top, left + mPageMargin, bottom);
                mMarginDrawable.draw(canvas);
            }
        }
    }

    // ---- scrolling

    private void pageScrolled(int xpos) {
        int stride = pageStride();
        if (stride <= 0) {
            return;
        }
        int position = xpos / stride;
        int offsetPixels = xpos - position * stride;
        float offset = (float) offsetPixels / stride;
        if (xpos < 0) {
            position = 0;
            offset = 0;
            offsetPixels = 0;
        }
        dispatchOnPageScrolled(position, offset, offsetPixels);
        if (mPageTransformer != null) {
            int width = clientWidth();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                float transformPos = (float) (child.getLeft() - getPaddingLeft() - xpos) / width;
                mPageTransformer.transformPage(child, transformPos);
            }
        }
    }

    void smoothScrollTo(int x, int velocity) {
        if (getChildCount() == 0) {
            return;
        }
        int sx = mScroller != null && !mScroller.isFinished() ? mScroller.getCurrX() : getScrollX();
        if (mScroller != null && !mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        int dx = x - sx;
        if (dx == 0) {
            completeScroll(false);
            populate();
            setScrollState(SCROLL_STATE_IDLE);
            return;
        }
        setScrollState(SCROLL_STATE_SETTLING);
        // A fling settles at its own speed; a page set in code glides in, a little longer the farther it is.
        int distance = Math.abs(dx);
        int speed = Math.abs(velocity);
        // The library caps settling at 600 ms and uses another formula; here a 540 px glide
        // without velocity on a 1080 px stride takes 120 + 120 * 540 / 1080 = 180 ms, and the same
        // distance flung at 3000 px/s takes 60 + 1000 * 540 / 3000 = 240 ms, both then capped at
        // 500 ms.
        int duration = speed > 0
                ? SETTLE_BASE_MS / 2 + 1000 * distance / speed
                : SETTLE_BASE_MS + SETTLE_BASE_MS * distance / Math.max(1, pageStride());
        duration = Math.min(duration, SETTLE_MAX_MS);
        mScroller.startScroll(sx, 0, dx, 0, duration);
        postOnAnimation(mScrollStep);
    }

    private void stepScroll() {
        if (!mScroller.isFinished() && mScroller.computeScrollOffset()) {
            int x = mScroller.getCurrX();
            if (getScrollX() != x) {
                scrollTo(x, getScrollY());
                pageScrolled(x);
            }
            if (!mScroller.isFinished()) {
                postOnAnimation(mScrollStep);
                return;
            }
        }
        completeScroll(true);
    }

    private void completeScroll(boolean postEvents) {
        boolean needPopulate = mScrollState == SCROLL_STATE_SETTLING;
        removeCallbacks(mScrollStep);
        if (needPopulate) {
            mScroller.abortAnimation();
            int x = mScroller.getFinalX();
            if (getScrollX() != x) {
                scrollTo(x, getScrollY());
                pageScrolled(x);
            }
            mPopulatePending = false;
            populate();
            setScrollState(SCROLL_STATE_IDLE);
        }
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (mAdapter == null) {
            return false;
        }
        int scrollX = getScrollX();
        if (direction < 0) {
            return scrollX > 0;
        } else if (direction > 0) {
            return scrollX < (mAdapter.getCount() - 1) * pageStride();
        }
        return false;
    }

    // ---- touch

    /** Whether {@code v} or a child of it under (x, y) can scroll horizontally by {@code dx}. */
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            int scrollX = v.getScrollX();
            int scrollY = v.getScrollY();
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight()
                        && y + scrollY >= child.getTop() && y + scrollY < child.getBottom()
                        && canScroll(child, true, dx, x + scrollX - child.getLeft(), y + scrollY - child.getTop())) {
                    return true;
                }
            }
        }
        return checkV && v.canScrollHorizontally(-dx);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            resetTouch();
            return false;
        }
        if (action != MotionEvent.ACTION_DOWN) {
            if (mIsBeingDragged) {
                return true;
            }
            if (mIsUnableToDrag) {
                return false;
            }
        }
        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                float x = ev.getX();
                float dx = x - mLastMotionX;
                float xDiff = Math.abs(dx);
                float y = ev.getY();
                float yDiff = Math.abs(y - mLastMotionY);
                // The library skips this child check for a drag that starts near either edge and
                // moves inward, so such a drag pages even over a scrollable child; this stub
                // always leaves the gesture to a child that can scroll.
                if (dx != 0 && canScroll(this, false, (int) dx, (int) x, (int) y)) {
                    // A child can scroll here itself; the gesture is left to it.
                    mLastMotionX = x;
                    mLastMotionY = y;
                    mIsUnableToDrag = true;
                    return false;
                }
                if (xDiff > mTouchSlop && xDiff * 0.5f > yDiff) {
                    startDrag();
                    mLastMotionX = x;
                    mLastMotionY = y;
                } else if (yDiff > mTouchSlop) {
                    mIsUnableToDrag = true;
                }
                if (mIsBeingDragged) {
                    dragTo(x);
                }
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                mLastMotionX = mInitialMotionX = ev.getX();
                mLastMotionY = ev.getY();
                mIsUnableToDrag = false;
                // The library takes over a settling scroll when more than 2 dp remain; this stub
                // uses the touch slop, so a nearly settled page finishes instead of being caught.
                if (mScrollState == SCROLL_STATE_SETTLING
                        && Math.abs(mScroller.getFinalX() - mScroller.getCurrX()) > mTouchSlop) {
                    mScroller.abortAnimation();
                    removeCallbacks(mScrollStep);
                    mPopulatePending = false;
                    populate();
                    mIsBeingDragged = true;
                    requestParentDisallowInterceptTouchEvent(true);
                    setScrollState(SCROLL_STATE_DRAGGING);
                } else {
                    completeScroll(false);
                    mIsBeingDragged = false;
                }
                break;
            }
        }
        trackVelocity(ev);
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return false;
        }
        trackVelocity(ev);
        // Only the first pointer is tracked here, with no ACTION_POINTER_DOWN or ACTION_POINTER_UP
        // cases; the library follows an active pointer id, so a second finger can take over a
        // drag.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.abortAnimation();
                removeCallbacks(mScrollStep);
                mPopulatePending = false;
                populate();
                mLastMotionX = mInitialMotionX = ev.getX();
                mLastMotionY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged) {
                    float xDiff = Math.abs(ev.getX() - mLastMotionX);
                    float yDiff = Math.abs(ev.getY() - mLastMotionY);
                    if (xDiff > mTouchSlop && xDiff > yDiff) {
                        startDrag();
                        mLastMotionX = ev.getX() - mInitialMotionX > 0
                                ? mInitialMotionX + mTouchSlop : mInitialMotionX - mTouchSlop;
                    }
                }
                if (mIsBeingDragged) {
                    dragTo(ev.getX());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    int initialVelocity = (int) mVelocityTracker.getXVelocity();
                    mPopulatePending = true;
                    int stride = Math.max(1, pageStride());
                    int scrollX = getScrollX();
                    int currentPage = scrollX / stride;
                    float pageOffset = (float) (scrollX - currentPage * stride) / stride;
                    int totalDelta = (int) (ev.getX() - mInitialMotionX);
                    int nextPage = pageAfterRelease(currentPage, pageOffset, initialVelocity, totalDelta);
                    mPopulatePending = false;
                    setCurrentItemInternal(nextPage, true, true, initialVelocity);
                }
                resetTouch();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    scrollToItem(mCurItem, true, 0, false);
                }
                resetTouch();
                break;
        }
        return true;
    }

    private void startDrag() {
        mIsBeingDragged = true;
        requestParentDisallowInterceptTouchEvent(true);
        setScrollState(SCROLL_STATE_DRAGGING);
    }

    private void dragTo(float x) {
        float deltaX = mLastMotionX - x;
        mLastMotionX = x;
        // Scrolling is clamped to the first and last page without the library's EdgeEffect glow at
        // either end.
        int max = Math.max(0, (mAdapter.getCount() - 1) * pageStride());
        int scrollX = (int) Math.max(0, Math.min(max, getScrollX() + deltaX));
        scrollTo(scrollX, getScrollY());
        pageScrolled(scrollX);
    }

    /** A fling goes on in its direction; a slow release settles on the page that shows the most. */
    private int pageAfterRelease(int currentPage, float pageOffset, int velocity, int deltaX) {
        boolean fling = Math.abs(deltaX) > mFlingDistance && Math.abs(velocity) > mMinimumVelocity;
        int page;
        if (fling) {
            page = velocity > 0 ? currentPage : currentPage + 1;
        } else {
            // The library changes page only once 60 percent of the new page shows (offset 0.6
            // forward, below 0.4 back), while this stub splits at 0.5: a forward drag released at
            // offset 0.55 stays put in the library but moves to currentPage + 1 here.
            page = pageOffset > 0.5f ? currentPage + 1 : currentPage;
        }
        return Math.max(0, Math.min(page, mAdapter.getCount() - 1));
    }

    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void resetTouch() {
        mIsBeingDragged = false;
        mIsUnableToDrag = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private void requestParentDisallowInterceptTouchEvent(boolean disallowIntercept) {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallowIntercept);
        }
    }
}
