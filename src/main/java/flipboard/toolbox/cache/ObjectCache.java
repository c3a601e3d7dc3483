/*
 * Keyed object store; FileObjectCache implements it with one file per URL-encoded key.
 */
package flipboard.toolbox.cache;

import java.lang.reflect.Type;
import java.util.Map;

public interface ObjectCache {
    <T> T get(String key, Class<T> type);
    <T> T get(String key, Type type);
    void remove(String key);
    void put(String key, Object data);
    void clear();
    Map<String, Object> getAll();
}
