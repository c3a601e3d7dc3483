// Stands in for recyclerview-v7's ItemTouchHelper: lets the user drag a RecyclerView item (after a
// long press or startDrag) over the others, asking its Callback to move it, or swipe it away.
package android.support.v7.widget.helper;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

public class ItemTouchHelper extends RecyclerView.ItemDecoration {
    public static final int UP = 1;
    public static final int DOWN = 1 << 1;
    public static final int LEFT = 1 << 2;
    public static final int RIGHT = 1 << 3;

    public static final int ACTION_STATE_IDLE = 0;
    public static final int ACTION_STATE_SWIPE = 1;
    public static final int ACTION_STATE_DRAG = 2;

    // Movement flags hold four direction bits for each action: swipe in the low bits, drag above them.
    private static final int ALL_DIRECTIONS = UP | DOWN | LEFT | RIGHT;
    private static final int DRAG_SHIFT = 4;

    /** A layout manager that keeps the list still while a dragged item moves past another. */
    public interface ViewDropHandler {
        void prepareForDrop(View view, View target, int x, int y);
    }

    public abstract static class Callback {
        public static int makeMovementFlags(int dragFlags, int swipeFlags) {
            // Flags are packed as four swipe bits followed by four drag bits. The library instead
            // packs idle, swipe and drag into eight-bit groups and also accepts START and END, so
            // flags built by hand must follow this stub's layout.
            return (swipeFlags & ALL_DIRECTIONS) | (dragFlags & ALL_DIRECTIONS) << DRAG_SHIFT;
        }

        public abstract int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);

        public abstract boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                RecyclerView.ViewHolder target);

        public abstract void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);

        public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current,
                RecyclerView.ViewHolder target) {
            return true;
        }

        public boolean isLongPressDragEnabled() {
            return true;
        }

        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
            return .5f;
        }

        /** Of the targets under the dragged item, the one whose centre is nearest to the item's centre. */
        public RecyclerView.ViewHolder chooseDropTarget(RecyclerView.ViewHolder selected,
                List<RecyclerView.ViewHolder> dropTargets, int curX, int curY) {
            // The library prefers targets lying beyond the item in its direction of motion and
            // scores them by edge distance, while this stub simply takes the target whose centre
            // is nearest.
            View dragged = selected.itemView;
            int centerX = curX + dragged.getWidth() / 2;
            int centerY = curY + dragged.getHeight() / 2;
            RecyclerView.ViewHolder nearest = null;
            long nearestDistance = Long.MAX_VALUE;
            for (RecyclerView.ViewHolder target : dropTargets) {
                View view = target.itemView;
                long dx = (view.getLeft() + view.getRight()) / 2 - centerX;
                long dy = (view.getTop() + view.getBottom()) / 2 - centerY;
                long distance = dx * dx + dy * dy;
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearest = target;
                }
            }
            return nearest;
        }

        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        }

        public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos,
                RecyclerView.ViewHolder target, int toPos, int x, int y) {
            // When the layout manager is not a ViewDropHandler, the library scrolls the list to
            // keep the moved item in view, but this stub does nothing.
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof ViewDropHandler) {
                ((ViewDropHandler) layoutManager).prepareForDrop(viewHolder.itemView, target.itemView, x, y);
            }
        }

        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            viewHolder.itemView.setTranslationX(0);
            viewHolder.itemView.setTranslationY(0);
        }
    }

    private final Callback mCallback;
    private RecyclerView mRecyclerView;
    private RecyclerView.ViewHolder mSelected;
    private int mActionState = ACTION_STATE_IDLE;
    private int mSelectedFlags;
    private float mInitialTouchX;
    private float mInitialTouchY;
    private float mDx;
    private float mDy;
    private float mSelectedStartX;
    private float mSelectedStartY;
    private float mLastX;
    private float mLastY;
    private int mSlop;
    private GestureDetector mGestureDetector;
    private RecyclerView.ViewHolder mPressed;

    private final RecyclerView.OnItemTouchListener mOnItemTouchListener = new RecyclerView.OnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
            mGestureDetector.onTouchEvent(event);
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                mInitialTouchX = mLastX = event.getX();
                mInitialTouchY = mLastY = event.getY();
                if (mSelected == null) {
                    View child = mRecyclerView.findChildViewUnder(event.getX(), event.getY());
                    mPressed = child != null ? mRecyclerView.getChildViewHolder(child) : null;
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mPressed = null;
                select(null, ACTION_STATE_IDLE);
            } else if (action == MotionEvent.ACTION_MOVE && mSelected == null && mPressed != null) {
                checkSwipe(event);
            }
            return mSelected != null;
        }

        @Override
        public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
            mGestureDetector.onTouchEvent(event);
            if (mSelected == null) {
                return;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    mLastX = event.getX();
                    mLastY = event.getY();
                    // Unlike the library, this stub does not auto-scroll the list while an item is
                    // dragged near its edges.
                    updateDxDy();
                    if (mActionState == ACTION_STATE_DRAG) {
                        moveIfNecessary(mSelected);
                    }
                    updateTranslation();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mPressed = null;
                    select(null, ACTION_STATE_IDLE);
                    break;
            }
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            if (disallowIntercept) {
                select(null, ACTION_STATE_IDLE);
            }
        }
    };

    public ItemTouchHelper(Callback callback) {
        mCallback = callback;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        if (mRecyclerView == recyclerView) {
            return;
        }
        if (mRecyclerView != null) {
            mRecyclerView.removeItemDecoration(this);
            mRecyclerView.removeOnItemTouchListener(mOnItemTouchListener);
        }
        mRecyclerView = recyclerView;
        if (recyclerView != null) {
            mSlop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
            recyclerView.addItemDecoration(this);
            recyclerView.addOnItemTouchListener(mOnItemTouchListener);
            mGestureDetector = new GestureDetector(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    View child = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child == null || !mCallback.isLongPressDragEnabled()) {
                        return;
                    }
                    RecyclerView.ViewHolder vh = mRecyclerView.getChildViewHolder(child);
                    if (directions(vh, ACTION_STATE_DRAG) != 0) {
                        mInitialTouchX = mLastX = e.getX();
                        mInitialTouchY = mLastY = e.getY();
                        select(vh, ACTION_STATE_DRAG);
                    }
                }
            });
        }
    }

    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        if (directions(viewHolder, ACTION_STATE_DRAG) != 0 && viewHolder.itemView.getParent() == mRecyclerView) {
            mInitialTouchX = mLastX;
            mInitialTouchY = mLastY;
            select(viewHolder, ACTION_STATE_DRAG);
        }
    }

    /** The directions the callback allows the holder to move in for a swipe or a drag. */
    private int directions(RecyclerView.ViewHolder vh, int actionState) {
        int flags = mCallback.getMovementFlags(mRecyclerView, vh);
        return (actionState == ACTION_STATE_DRAG ? flags >> DRAG_SHIFT : flags) & ALL_DIRECTIONS;
    }

    private void checkSwipe(MotionEvent event) {
        // Unlike the library, this does not refuse a swipe along an axis that the layout manager
        // itself scrolls.
        if (!mCallback.isItemViewSwipeEnabled() || mRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING) {
            return;
        }
        float dx = event.getX() - mInitialTouchX;
        float dy = event.getY() - mInitialTouchY;
        if (Math.abs(dx) < mSlop && Math.abs(dy) < mSlop) {
            return;
        }
        int swipeFlags = directions(mPressed, ACTION_STATE_SWIPE);
        boolean horizontal = Math.abs(dx) > Math.abs(dy);
        int direction = horizontal ? (dx < 0 ? LEFT : RIGHT) : (dy < 0 ? UP : DOWN);
        if ((swipeFlags & direction) != 0) {
            mLastX = event.getX();
            mLastY = event.getY();
            select(mPressed, ACTION_STATE_SWIPE);
        }
    }

    private void select(RecyclerView.ViewHolder selected, int actionState) {
        if (selected == mSelected && actionState == mActionState) {
            return;
        }
        RecyclerView.ViewHolder previous = mSelected;
        int previousState = mActionState;
        if (previous != null) {
            if (previousState == ACTION_STATE_SWIPE) {
                int direction = swipeDirection(previous);
                if (direction != 0) {
                    mCallback.onSwiped(previous, direction);
                }
            }
            mSelected = null;
        }
        mActionState = actionState;
        if (selected != null) {
            mSelectedFlags = directions(selected, actionState);
            mSelectedStartX = selected.itemView.getLeft();
            mSelectedStartY = selected.itemView.getTop();
            mSelected = selected;
            mDx = mDy = 0;
            if (mRecyclerView.getParent() != null) {
                mRecyclerView.getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        mCallback.onSelectedChanged(mSelected, mActionState);
        if (previous != null) {
            mCallback.clearView(mRecyclerView, previous);
        }
        mRecyclerView.invalidate();
    }

    private int swipeDirection(RecyclerView.ViewHolder vh) {
        float threshold = mCallback.getSwipeThreshold(vh);
        // Only the distance moved counts here. The library also accepts a fast enough fling and
        // animates the item away before calling onSwiped, where this stub calls onSwiped at once
        // on release.
        if ((mSelectedFlags & (LEFT | RIGHT)) != 0 && Math.abs(mDx) > mRecyclerView.getWidth() * threshold) {
            int direction = mDx > 0 ? RIGHT : LEFT;
            return (mSelectedFlags & direction) != 0 ? direction : 0;
        }
        if ((mSelectedFlags & (UP | DOWN)) != 0 && Math.abs(mDy) > mRecyclerView.getHeight() * threshold) {
            int direction = mDy > 0 ? DOWN : UP;
            return (mSelectedFlags & direction) != 0 ? direction : 0;
        }
        return 0;
    }

    private void updateDxDy() {
        mDx = mLastX - mInitialTouchX;
        mDy = mLastY - mInitialTouchY;
        if ((mSelectedFlags & LEFT) == 0) {
            mDx = Math.max(0, mDx);
        }
        if ((mSelectedFlags & RIGHT) == 0) {
            mDx = Math.min(0, mDx);
        }
        if ((mSelectedFlags & UP) == 0) {
            mDy = Math.max(0, mDy);
        }
        if ((mSelectedFlags & DOWN) == 0) {
            mDy = Math.min(0, mDy);
        }
    }

    private void updateTranslation() {
        if (mSelected != null) {
            View view = mSelected.itemView;
            view.setTranslationX(mSelectedStartX + mDx - view.getLeft());
            view.setTranslationY(mSelectedStartY + mDy - view.getTop());
        }
    }

    private void moveIfNecessary(RecyclerView.ViewHolder viewHolder) {
        if (mRecyclerView.isLayoutRequested()) {
            return;
        }
        int curX = (int) (mSelectedStartX + mDx);
        int curY = (int) (mSelectedStartY + mDy);
        View selectedView = viewHolder.itemView;
        // The half-size threshold is fixed here, while the library takes it from the callback's
        // move threshold.
        if (Math.abs(curY - selectedView.getTop()) < selectedView.getHeight() * .5f
                && Math.abs(curX - selectedView.getLeft()) < selectedView.getWidth() * .5f) {
            return;
        }
        List<RecyclerView.ViewHolder> swapTargets = new ArrayList<>();
        int right = curX + selectedView.getWidth();
        int bottom = curY + selectedView.getHeight();
        for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
            View other = mRecyclerView.getChildAt(i);
            if (other == selectedView) {
                continue;
            }
            if (other.getBottom() < curY || other.getTop() > bottom
                    || other.getRight() < curX || other.getLeft() > right) {
                continue;
            }
            RecyclerView.ViewHolder otherVh = mRecyclerView.getChildViewHolder(other);
            if (mCallback.canDropOver(mRecyclerView, mSelected, otherVh)) {
                swapTargets.add(otherVh);
            }
        }
        if (swapTargets.isEmpty()) {
            return;
        }
        RecyclerView.ViewHolder target = mCallback.chooseDropTarget(viewHolder, swapTargets, curX, curY);
        if (target == null) {
            return;
        }
        int toPosition = target.getAdapterPosition();
        int fromPosition = viewHolder.getAdapterPosition();
        if (mCallback.onMove(mRecyclerView, viewHolder, target)) {
            mCallback.onMoved(mRecyclerView, viewHolder, fromPosition, target, toPosition, curX, curY);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The library draws the item through the callback's onChildDraw, but this stub only
        // reapplies the translation, so a callback cannot change how the item is drawn.
        updateTranslation();
    }
}
