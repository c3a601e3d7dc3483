/*
 * Lets the user reorder list rows while editing by pressing near a row's right edge and dragging a
 * translucent floating copy of it. onTouchEvent drives the flow. A press in the rightmost tenth
 * calls startDrag, which snapshots the row's drawing cache into an ImageView added through the
 * WindowManager. Moves reposition that image with moveDragView, clamped between getMinTopY and
 * getMaxTopY, and start a timed auto-scroll when the finger passes those limits. Any other action
 * ends the drag and reports the from and to positions to the DragListener. The drag state lives in
 * fields shared by these methods and is reset whenever editing mode toggles.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import flipboard.model.ContentDrawerListItem;
import flipboard.service.FlipboardManager;

import java.util.TimerTask;

/**
 * A list view whose rows can be reordered while editing. Touching the right
 * edge of a row and dragging moves the entire row around.
 */
public class EditableListView extends ListView {
    /**
     * onItemMoved receives the adapter position under the initial press and the position resolved
     * at release; onDragStarted and onDragEnded receive the adapter item at the drag position.
     */
    public interface DragListener {
        void onItemMoved(int from, int to);

        void onDragStarted(Object item);

        void onDragEnded(Object item);
    }

    /**
     * When false, every touch goes straight to the plain ListView handling.
     */
    private boolean editing;
    private int dragViewGravity = Gravity.TOP | Gravity.RIGHT;
    /**
     * On-screen row child whose drawing cache stays enabled for the length of a drag; endDrag
     * disables the cache and clears this field.
     */
    private View draggedView;
    /**
     * Floating image in its own window; it is non-null only while that window is added, and moves
     * and auto-scroll ticks do nothing when it is null.
     */
    ImageView dragView;

    private DragListener dragListener;

    /**
     * Adapter position under the press that began the drag; dropPosition is the position resolved
     * from the release y.
     */
    private int dragPosition;
    private int dropPosition;

    /* The offset from the top of the row to where the user touched in order
     * to drag the row */
    int touchOffsetY;

    /* The difference between the screen-space y and the view-space y of the
     * touch that started the drag */
    private int rawTouchOffsetY;

    /**
     * True while a touch that started on the drag handle area is being tracked.
     */
    private boolean dragHandleActive;

    /**
     * At most one pending auto-scroll task; null when none is scheduled.
     */
    private TimerTask scrollTask;

    public EditableListView(Context context) {
        super(context);
        setVerticalFadingEdgeEnabled(false);
    }

    public EditableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalFadingEdgeEnabled(false);
    }

    public EditableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setVerticalFadingEdgeEnabled(false);
    }

    /**
     * Acts only on a real change. Any drag in progress is torn down before the offsets are
     * cleared, and invalidateViews redraws the rows.
     */
    public void setEditing(boolean editing) {
        if (editing != this.editing) {
            this.editing = editing;

            // Must run while dragView is still set, because endDrag removes the floating window
            // only when dragView is non-null; nulling it first would leave the window on screen.
            endDrag();
            stopAutoScroll();
            dragView = null;
            dragHandleActive = false;
            dragPosition = 0;
            dropPosition = 0;
            touchOffsetY = 0;
            rawTouchOffsetY = 0;

            invalidateViews();
        }
    }

    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!editing) {
            return super.onTouchEvent(event);
        }

        final int action = event.getAction();
        final int x = (int) event.getX();
        final int y = (int) event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Only a press arms the handle, e.g. x > 972 on a 1080 px wide list. The flag then
                // stays set for the whole gesture, until the release branch clears it, so later
                // moves are routed here even if they leave the edge.
                if (x > getWidth() * .9) {
                    dragHandleActive = true;
                }
        }

        // Touches outside the handle keep normal scrolling and clicks.
        if (!dragHandleActive) {
            return super.onTouchEvent(event);
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                stopAutoScroll();

                // pointToPosition yields INVALID_POSITION for gaps or space below the last row; in
                // that case no drag starts, but the handle stays active until the gesture ends.
                dragPosition = pointToPosition(x, y);
                if (dragPosition != AdapterView.INVALID_POSITION) {
                    Object item = getAdapter().getItem(dragPosition);
                    // Items that report canEdit false are not draggable; clearing the flag hands
                    // the rest of the gesture to the ListView.
                    if (item instanceof ContentDrawerListItem && !((ContentDrawerListItem) item).canEdit()) {
                        dragHandleActive = false;
                    } else {
                        // Child index is the adapter position minus the first visible position,
                        // e.g. position 12 with first visible 10 is child 2.
                        int itemnum = dragPosition - getFirstVisiblePosition();
                        View selectedView = getChildAt(itemnum);
                        // touchOffsetY keeps the grab point fixed inside the image, and
                        // rawTouchOffsetY converts view-space y to the screen-space y that the
                        // window layout uses.
                        touchOffsetY = y - selectedView.getTop();
                        rawTouchOffsetY = (int) event.getRawY() - y;
                        startDrag(dragPosition, y);
                        moveDragView(y);
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (dragView != null) {
                    int minTopY = getMinTopY();
                    int maxTopY = getMaxTopY();

                    // The image top may not rise above minTopY, e.g. minTopY -60 and offset 30
                    // pins any y below -30 at the limit and starts scrolling up.
                    if (touchOffsetY + minTopY > y) {
                        moveDragView(minTopY + touchOffsetY);
                        startAutoScrollUp();
                    } else if (touchOffsetY + maxTopY < y) {
                        moveDragView(maxTopY + touchOffsetY);
                        startAutoScrollDown();
                    } else {
                        stopAutoScroll();
                        moveDragView(y);
                    }
                }
                break;

            // Release, cancel and any other action end the drag. The timer is stopped first, and
            // endDrag nulls dragView, so a tick already queued finds no image and does nothing.
            default:
                stopAutoScroll();

                dragHandleActive = false;
                endDrag();

                dropPosition = getPositionForY(y);
                // onItemMoved fires only when both positions are valid and may report equal
                // positions when the row is dropped in place.
                if (dragListener != null && dragPosition != AdapterView.INVALID_POSITION && dropPosition != AdapterView.INVALID_POSITION) {
                    dragListener.onItemMoved(dragPosition, dropPosition);
                }
                break;
        }

        // Every event is consumed while the handle is active.
        return true;
    }

    /**
     * Probes at x 0. A y that misses every row maps to the first visible position when it is at or
     * above the first child's top (or the view top), and to the last visible position when it is
     * at or below the last child's bottom (or the view height). Otherwise, for example in a gap
     * between rows, the result stays INVALID_POSITION.
     */
    private int getPositionForY(int y) {
        int position = pointToPosition(0, y);
        if (position == AdapterView.INVALID_POSITION) {
            if (y <= Math.max(getVisibleTop(), getChildAt(0).getTop())) {
                position = getFirstVisiblePosition();
            } else if (y >= Math.min(getVisibleBottom(), getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()).getBottom())) {
                position = getLastVisiblePosition();
            }
        }
        return position;
    }

    private void startDrag(int position, int y) {
        // Clears any earlier drag window before a new one is made.
        endDrag();

        draggedView = getChildAt(position - getFirstVisiblePosition());
        if (draggedView == null) {
            // must not be able to drag this item
            return;
        }

        // Enabling the cache lets getDrawingCache return a bitmap of the row for the floating
        // image.
        draggedView.setDrawingCacheEnabled(true);

        if (dragListener != null) {
            // For a position past the adapter's end, no window is made; draggedView is set anyway,
            // so endDrag later disables its cache.
            if (position >= getAdapter().getCount()) {
                return;
            }

            dragListener.onDragStarted(getAdapter().getItem(position));
        }

        Bitmap bm = draggedView.getDrawingCache();

        WindowManager.LayoutParams mWindowParams = new WindowManager.LayoutParams();
        mWindowParams.gravity = dragViewGravity;

        mWindowParams.alpha = 0.5f;
        mWindowParams.x = 0;
        // Screen y of the row's top, e.g. touch y 250, touchOffsetY 30 and rawTouchOffsetY 200
        // give 420.
        mWindowParams.y = y - touchOffsetY + rawTouchOffsetY;

        mWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // Not touchable and not focusable, so touch events keep reaching the list beneath;
        // FLAG_LAYOUT_NO_LIMITS lets the image extend past the screen edges.
        mWindowParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mWindowParams.format = PixelFormat.TRANSLUCENT;
        mWindowParams.windowAnimations = 0;

        Context context = getContext();
        ImageView v = new ImageView(context);
        v.setImageBitmap(bm);

        WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.addView(v, mWindowParams);

        dragView = v;
    }

    /**
     * Applies the same screen-y formula as startDrag and updates the existing window in place.
     */
    void moveDragView(int y) {
        if (dragView != null) {
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) dragView.getLayoutParams();
            layoutParams.y = y - touchOffsetY + rawTouchOffsetY;

            Context context = getContext();
            WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            mWindowManager.updateViewLayout(dragView, layoutParams);
        }
    }

    /**
     * Each half is guarded by a null check, so repeated calls do nothing; onDragEnded fires only
     * when a floating window existed.
     */
    private void endDrag() {
        if (dragView != null) {
            if (dragListener != null && dragPosition < getAdapter().getCount()) {
                dragListener.onDragEnded(getAdapter().getItem(dragPosition));
            }

            dragView.setVisibility(GONE);
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(dragView);
            dragView.setImageDrawable(null);
            dragView = null;
        }

        if (draggedView != null) {
            draggedView.destroyDrawingCache();
            draggedView.setDrawingCacheEnabled(false);
            draggedView = null;
        }
    }

    /**
     * Visible bounds are in the view's own coordinates, from 0 to its height.
     */
    private int getVisibleBottom() {
        return getHeight();
    }

    private int getVisibleTop() {
        return 0;
    }

    /**
     * Schedules one task on the shared timer every 20 ms. Each tick hands work to
     * FlipboardManager.post, re-pins the image at the top limit and scrolls 30 px up over 20 ms,
     * then stops once the list can scroll no further.
     */
    private void startAutoScrollUp() {
        if (scrollTask == null && canScrollUp()) {
            scrollTask = new TimerTask() {
                @Override
                public void run() {
                    FlipboardManager.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            if (dragView != null) {
                                moveDragView(getMinTopY() + touchOffsetY);

                                if (!canScrollUp()) {
                                    stopAutoScroll();
                                } else {
                                    smoothScrollBy(-30, 20);
                                }
                            }
                        }
                    });
                }
            };
            FlipboardManager.getInstance().getSharedTimer().schedule(scrollTask, 0, 20);
        }
    }

    /**
     * Mirror of startAutoScrollUp: it pins the image at the bottom limit and scrolls 30 px down
     * each tick.
     */
    private void startAutoScrollDown() {
        if (scrollTask == null && canScrollDown()) {
            scrollTask = new TimerTask() {
                @Override
                public void run() {
                    FlipboardManager.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            if (dragView != null) {
                                moveDragView(getMaxTopY() + touchOffsetY);

                                if (!canScrollDown()) {
                                    stopAutoScroll();
                                } else {
                                    smoothScrollBy(30, 20);
                                }
                            }
                        }
                    });
                }
            };
            FlipboardManager.getInstance().getSharedTimer().schedule(scrollTask, 0, 20);
        }
    }

    void stopAutoScroll() {
        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }
    }

    /**
     * True while rows lie above the first visible one or the first row is partly hidden above the
     * top.
     */
    boolean canScrollUp() {
        return getFirstVisiblePosition() != 0 || getVisibleTop() > getChildAt(0).getTop();
    }

    boolean canScrollDown() {
        return getLastVisiblePosition() != (getCount() - 1) || getVisibleBottom() < getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()).getBottom();
    }

    /**
     * Highest allowed top for the image is half its height above the view top, e.g. -60 for a 120
     * px image; when the first row is visible, that row's top is the limit instead if it is lower.
     */
    int getMinTopY() {
        int result = getVisibleTop() - dragView.getHeight() / 2;

        if (getFirstVisiblePosition() == 0) {
            // At the first item, keep the drag view from going above the first row's top
            result = Math.max(result, getChildAt(0).getTop());
        }

        return result;
    }

    /**
     * Lowest allowed top for the image is half its height above the view bottom, raised to the
     * last row's top when that row is visible.
     */
    int getMaxTopY() {
        int result = getVisibleBottom() - dragView.getHeight() / 2;

        if (getLastVisiblePosition() == (getCount() - 1)) {
            // At the last item, keep the drag view from going below the last row's top
            result = Math.min(result, getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()).getTop());
        }

        return result;
    }
}
