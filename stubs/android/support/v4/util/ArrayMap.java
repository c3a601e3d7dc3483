// Stands in for the support library's ArrayMap: a Map kept in the framework's android.util.ArrayMap.
package android.support.v4.util;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class ArrayMap<K, V> extends AbstractMap<K, V> {
    /**
     * Backed by the framework ArrayMap (API 19 and up), unlike the support ArrayMap, whose own
     * storage runs on older releases.
     */
    private final android.util.ArrayMap<K, V> map;

    public ArrayMap() {
        map = new android.util.ArrayMap<>();
    }

    public ArrayMap(int capacity) {
        map = new android.util.ArrayMap<>(capacity);
    }

    @Override public int size() { return map.size(); }
    @Override public boolean isEmpty() { return map.isEmpty(); }
    @Override public boolean containsKey(Object key) { return map.containsKey(key); }
    @Override public boolean containsValue(Object value) { return map.containsValue(value); }
    @Override public V get(Object key) { return map.get(key); }
    @Override public V put(K key, V value) { return map.put(key, value); }
    @Override public V remove(Object key) { return map.remove(key); }
    @Override public void putAll(Map<? extends K, ? extends V> m) { map.putAll(m); }
    @Override public void clear() { map.clear(); }
    @Override public Set<K> keySet() { return map.keySet(); }
    @Override public Collection<V> values() { return map.values(); }
    @Override public Set<Map.Entry<K, V>> entrySet() { return map.entrySet(); }
}
