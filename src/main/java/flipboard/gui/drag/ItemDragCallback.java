/*
 * Before any drag starts, the layout manager's type and orientation fix which directions items may
 * move in. While a drag runs, onMove records the first source position and the latest target
 * position in fields. clearView then reports a single onItemMoved for the whole drag and resets
 * those fields. DragListener decides which holders can be dragged or dropped on.
 */
package flipboard.gui.drag;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import java.util.List;

/**
 * Drag callback for a vertical, horizontal or grid RecyclerView that reports
 * drag-overs and finished moves to a {@link DragListener}.
 */
public class ItemDragCallback extends ItemTouchHelper.Callback {
    /**
     * The swipe part of each flag set is 0, so these constants only allow dragging.
     */
    private static final int VERTICAL_DRAG_FLAGS = makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    private static final int HORIZONTAL_DRAG_FLAGS = makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
    private static final int GRID_DRAG_FLAGS = makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT | ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);

    private final DragListener listener;
    private final Rect tmpRect = new Rect(); // used in drop target selection
    private final int dragFlags;
    private final boolean longPressDragEnabled;
    /**
     * -1 means no move has been recorded yet in the current drag. fromPos and toPos go back to -1
     * when the drag ends.
     */
    private int fromPos = -1;
    private int toPos = -1;
    private RecyclerView.ViewHolder fromHolder;
    private RecyclerView.ViewHolder toHolder;

    public interface DragListener {
        boolean isItemDraggable(RecyclerView.ViewHolder holder);
        void onItemDragOver(RecyclerView.ViewHolder fromHolder, RecyclerView.ViewHolder overHolder);
        void onItemMoved(int fromPos, RecyclerView.ViewHolder fromHolder, int toPos, RecyclerView.ViewHolder toHolder);
        void onItemSwiped(int position);
    }

    /**
     * @param listener The listener that will listen to callbacks
     * @param linearLayoutManager The layout manager. Used to determine drag flags.
     */
    public ItemDragCallback(DragListener listener, LinearLayoutManager linearLayoutManager, boolean longPressDragEnabled) {
        this.listener = listener;
        // GridLayoutManager is a subclass of LinearLayoutManager, so it must be checked first.
        // Otherwise a grid would get vertical-only or horizontal-only flags from its orientation.
        if(linearLayoutManager instanceof GridLayoutManager) {
            dragFlags = GRID_DRAG_FLAGS;
        } else {
            dragFlags = linearLayoutManager.getOrientation() == LinearLayoutManager.VERTICAL ? VERTICAL_DRAG_FLAGS : HORIZONTAL_DRAG_FLAGS;
        }
        this.longPressDragEnabled = longPressDragEnabled;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return longPressDragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int actionState) {
        // we do nothing
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int direction) {
        super.onSelectedChanged(viewHolder, direction);
        // ItemTouchHelper calls this with the new action state, which this code names direction,
        // on each selection change. That includes the idle state when a drag ends, and the value
        // is passed straight to onItemSwiped.
        listener.onItemSwiped(direction);
    }

    /**
     * Picks the drop target that overlaps the dragged item the most.
     */
    @Override
    public RecyclerView.ViewHolder chooseDropTarget(RecyclerView.ViewHolder selected,
                                         List<RecyclerView.ViewHolder> dropTargets, int curX, int curY) {
        // curX and curY are the dragged view's current top-left, so this builds the dragged item's
        // rectangle at its current position.
        final int right = curX + selected.itemView.getWidth();
        final int bottom = curY + selected.itemView.getHeight();
        RecyclerView.ViewHolder winner = null;
        // Starting at -1 lets the first overlapping target win. If no target overlaps, null is
        // returned.
        int winnerScore = -1;
        for (final RecyclerView.ViewHolder target : dropTargets) {
            // Rect.intersect shrinks tmpRect to the overlap, so it must be reset to the dragged
            // rectangle before each target. For example, a 100x100 item at (0,0) over a target
            // spanning 50..150 by 0..100 leaves a 50x100 overlap, scored 5000.
            tmpRect.set(curX, curY, right, bottom);
            final View targetView = target.itemView;
            if (tmpRect.intersect(targetView.getLeft(), targetView.getTop(), targetView.getRight(),
                    targetView.getBottom())) {
                final int area = tmpRect.width() * tmpRect.height();
                if (area > winnerScore) {
                    winnerScore = area;
                    winner = target;
                }
            }
        }
        return winner;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder){
        // Returning 0 flags stops ItemTouchHelper from starting a drag on this holder.
        return listener.isItemDraggable(viewHolder) ? dragFlags : 0;
    }

    @Override
    public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return listener.isItemDraggable(target);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
        boolean canDrag = listener.isItemDraggable(to);
        if(!canDrag) {
            return false;
        }
        // Only the first onMove of a drag sets the start position, so a drag that passes over
        // several items still reports where it began.
        if(fromPos == -1) {
            // First over during this drag. Keep track of start item adapter position.
            fromPos = from.getAdapterPosition();
            fromHolder = from;
        }
        toPos = to.getAdapterPosition();
        toHolder = to;
        // Each accepted move is reported as a drag-over at once. The final move is only reported
        // from clearView.
        listener.onItemDragOver(from, to);
        return true;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // A drag that never passed over a valid target leaves toPos at -1 and reports nothing.
        if (fromPos != -1 && toPos != -1) {
            // Dragging ended.
            listener.onItemMoved(fromPos, fromHolder, toPos, toHolder);
        }
        fromPos = toPos = -1;
        fromHolder = toHolder = null;
    }
}
