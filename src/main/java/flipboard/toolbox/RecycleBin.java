package flipboard.toolbox;

import android.util.Log;
import android.util.LruCache;

import java.util.LinkedList;

/**
 * Simple implementation of an object pool for recycling objects.
 * <p>
 * <b>Important:</b> This does not guarantee objects won't be leaked. The
 * recycle bin uses an LRU cache internally store objects so older objects may
 * eventually get evicted and garbage collected.
 */
public class RecycleBin<T> {
    /**
     * Each key maps to a FIFO list of pooled objects; the cache size counts keys, not objects.
     */
    private final LruCache<T, LinkedList<Object>> cache;
    private final int maxPerKey;

    /**
     * Never set true here, so logging stays off.
     */
    private boolean enabled = false;

    public RecycleBin(int maxSize, int maxPerKey) {
        this.cache = new LruCache<>(maxSize);
        this.maxPerKey = maxPerKey;
    }

    /**
     * Add an item to the recycle bin with an associated key. When that same key
     * is passed into the {@link #removeFromBin} you'll get the object back.
     *
     * @param key  A key uniquely identifying the object
     * @param item The object that needs recycling
     * @return true if the item was added to the bin, false if we decided not to add
     */
    public boolean addToBin(T key, Object item) {
        // All access locks on the cache, so lists are only touched under that lock.
        synchronized (cache) {
            LinkedList<Object> bin = cache.get(key);
            if (bin == null) {
                // No entries exist yet for this key
                bin = new LinkedList<>();
                // An empty list is created even when no item ends up stored.
                cache.put(key, bin);
            }

            boolean added = false;

            // Make sure our max per key constraint is met first, and that we don't have a duplicate
            if (bin.size() < maxPerKey && !bin.contains(item)) {
                // Store item in the LinkedList; only a true result counts as added
                if (bin.add(item)) {
                    log("[add] Added item: %s to recycle bin, new count: %d", item, bin.size());
                    added = true;
                }
            }

            // If the item is Recyclable always trigger the callback
            if (item instanceof Recyclable) {
                log("[add] object: %s is a Recyclable, calling onAddToBin callback", item);
                Recyclable rc = (Recyclable) item;
                rc.onAddToBin(this);
            }

            return added;
        }
    }

    /**
     * Get an object from the recycle bin with a certain key, or null if there
     * is no object available for that key. If there are multiple objects in the
     * bin it follows a FIFO (first in first out) approach.
     *
     * @param key  Unique key for this object
     * @param type The type of object you're expecting
     * @return The object cast to the class specified if it exists, null otherwise.
     */
    public <C> C removeFromBin(T key, Class<C> type) {
        if (key == null || type == null) {
            return null;
        }

        synchronized (cache) {
            LinkedList<Object> bin = cache.get(key);
            if (bin == null || bin.isEmpty()) {
                // No entries exist for this key anyway
                return null;
            }

            // Taking from the front gives FIFO order against add at the back.
            Object item = bin.removeFirst();
            log("[remove] Removed item: %s from recycle bin, new count: %d", item, bin.size());

            if (item instanceof Recyclable) {
                Recyclable rc = (Recyclable) item;
                rc.onRemoveFromBin(this);
            }

            try {
                // On a failed cast the item is already removed and its callback has run, so it is
                // dropped.
                return type.cast(item);
            } catch (ClassCastException e) {
                log("[remove] Invalid cast of object: %s to class: %s", item, type);
                return null;
            }
        }
    }

    private void log(String msg, Object... args) {
        if (enabled) {
            Log.d("RecycleBin", String.format(msg, args));
        }
    }

    /**
     * Callback interface for receiving events when objects are added to or
     * removed from the bin. If you need a place to do some cleanup or
     * setup for objects before they leave or enter the recycle bin, this is the
     * place to do it.
     */
    public interface Recyclable {
        void onAddToBin(RecycleBin bin);

        void onRemoveFromBin(RecycleBin bin);
    }
}
