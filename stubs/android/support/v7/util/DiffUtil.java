// Stands in for recyclerview-v7's DiffUtil: matches two lists' items (common subsequence, then moves)
// and dispatches the removals, moves, insertions and changes between them, positions valid each step.
package android.support.v7.util;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class DiffUtil {
    private DiffUtil() {
    }

    public abstract static class Callback {
        public abstract int getOldListSize();

        public abstract int getNewListSize();

        public abstract boolean areItemsTheSame(int oldItemPosition, int newItemPosition);

        public abstract boolean areContentsTheSame(int oldItemPosition, int newItemPosition);

        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            return null;
        }
    }

    public static DiffResult calculateDiff(Callback cb) {
        return calculateDiff(cb, true);
    }

    public static DiffResult calculateDiff(Callback cb, boolean detectMoves) {
        int oldSize = cb.getOldListSize();
        int newSize = cb.getNewListSize();
        // Each old item's new position (-1: removed), and each new item's old position (-1: inserted).
        int[] oldToNew = new int[oldSize];
        int[] newToOld = new int[newSize];
        java.util.Arrays.fill(oldToNew, -1);
        java.util.Arrays.fill(newToOld, -1);

        int prefix = 0;
        while (prefix < oldSize && prefix < newSize && cb.areItemsTheSame(prefix, prefix)) {
            oldToNew[prefix] = prefix;
            newToOld[prefix] = prefix;
            prefix++;
        }
        int suffix = 0;
        while (suffix < oldSize - prefix && suffix < newSize - prefix
                && cb.areItemsTheSame(oldSize - 1 - suffix, newSize - 1 - suffix)) {
            oldToNew[oldSize - 1 - suffix] = newSize - 1 - suffix;
            newToOld[newSize - 1 - suffix] = oldSize - 1 - suffix;
            suffix++;
        }

        // Longest common subsequence of the middle parts.
        int n = oldSize - prefix - suffix;
        int m = newSize - prefix - suffix;
        // Filling this table costs time and memory in proportion to n times m; the library finds
        // the common items with Myers' algorithm, whose cost grows with the lists' lengths and
        // their differences.
        int[][] lcs = new int[n + 1][m + 1];
        for (int i = n - 1; i >= 0; i--) {
            for (int j = m - 1; j >= 0; j--) {
                if (cb.areItemsTheSame(prefix + i, prefix + j)) {
                    lcs[i][j] = lcs[i + 1][j + 1] + 1;
                } else {
                    lcs[i][j] = Math.max(lcs[i + 1][j], lcs[i][j + 1]);
                }
            }
        }
        int i = 0;
        int j = 0;
        while (i < n && j < m) {
            if (cb.areItemsTheSame(prefix + i, prefix + j) && lcs[i][j] == lcs[i + 1][j + 1] + 1) {
                oldToNew[prefix + i] = prefix + j;
                newToOld[prefix + j] = prefix + i;
                i++;
                j++;
            } else if (lcs[i + 1][j] >= lcs[i][j + 1]) {
                i++;
            } else {
                j++;
            }
        }

        if (detectMoves) {
            for (int o = 0; o < oldSize; o++) {
                if (oldToNew[o] != -1) {
                    continue;
                }
                for (int nw = 0; nw < newSize; nw++) {
                    if (newToOld[nw] == -1 && cb.areItemsTheSame(o, nw)) {
                        oldToNew[o] = nw;
                        newToOld[nw] = o;
                        break;
                    }
                }
            }
        }
        return new DiffResult(cb, oldToNew, newToOld);
    }

    public static class DiffResult {
        private final Callback mCallback;
        private final int[] mOldToNew;
        private final int[] mNewToOld;

        DiffResult(Callback callback, int[] oldToNew, int[] newToOld) {
            mCallback = callback;
            mOldToNew = oldToNew;
            mNewToOld = newToOld;
        }

        public void dispatchUpdatesTo(final RecyclerView.Adapter adapter) {
            dispatchUpdatesTo(new ListUpdateCallback() {
                @Override
                public void onInserted(int position, int count) {
                    adapter.notifyItemRangeInserted(position, count);
                }

                @Override
                public void onRemoved(int position, int count) {
                    adapter.notifyItemRangeRemoved(position, count);
                }

                @Override
                public void onMoved(int fromPosition, int toPosition) {
                    adapter.notifyItemMoved(fromPosition, toPosition);
                }

                @Override
                public void onChanged(int position, int count, Object payload) {
                    adapter.notifyItemRangeChanged(position, count, payload);
                }
            });
        }

        public void dispatchUpdatesTo(ListUpdateCallback updateCallback) {
            // The list as it stands after each step, as old positions (-1 for inserted items).
            List<Integer> current = new ArrayList<>();
            for (int o = 0; o < mOldToNew.length; o++) {
                current.add(o);
            }
            for (int o = mOldToNew.length - 1; o >= 0; o--) {
                if (mOldToNew[o] == -1) {
                    current.remove(o);
                    // Every update goes out for one item at a time here; the library merges
                    // adjacent updates of the same kind into ranges before sending them.
                    updateCallback.onRemoved(o, 1);
                }
            }
            // Insertions, moves and changes go out from the front of the new list here; the
            // library walks both lists from the end, so its calls come in another order.
            for (int nw = 0; nw < mNewToOld.length; nw++) {
                int o = mNewToOld[nw];
                if (o == -1) {
                    current.add(nw, -1);
                    updateCallback.onInserted(nw, 1);
                    continue;
                }
                int at = current.indexOf(o);
                if (at != nw) {
                    current.remove(at);
                    current.add(nw, o);
                    updateCallback.onMoved(at, nw);
                }
                if (!mCallback.areContentsTheSame(o, nw)) {
                    updateCallback.onChanged(nw, 1, mCallback.getChangePayload(o, nw));
                }
            }
        }
    }
}
