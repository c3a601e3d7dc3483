/*
 * Exposes an array as a fixed-size List: get and size read the array directly, and contains scans
 * the elements in order using equals.
 */
package flipboard.toolbox;

import java.util.AbstractList;
import java.util.RandomAccess;

/**
 * Read-only list view over an array.
 */
public final class ArrayBackedList<T> extends AbstractList<T> implements RandomAccess {
    /**
     * Kept by reference, so later writes to the passed array show through this list.
     */
    private final T[] items;
    public ArrayBackedList(T[] items) {
        this.items = items;
    }

    @Override
    public T get(int location) {
        return items[location];
    }

    @Override
    public int size() {
        return items.length;
    }

    @Override
    public boolean contains(Object o) {
        for (T thisItem : items)
            if (thisItem.equals(o))
                return true;
        return false;
    }
}
