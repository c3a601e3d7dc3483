/*
 * Puts a bounded in-memory LRU cache in front of another ObjectCache. Reads try memory first and
 * writes land there at once, then reach the wrapped store on an AsyncTask. pendingWrites, guarded
 * by its own lock, holds the newest object queued per key, so superseded or removed writes are
 * dropped.
 */
package flipboard.toolbox.cache

import android.os.AsyncTask
import android.util.LruCache
import java.lang.reflect.Type

class CachingPersister(
    val persister: ObjectCache,
    cacheSize: Int = 10
) : ObjectCache {
    private val cache = LruCache<String, Any>(cacheSize)
    private val pendingWrites = HashMap<String, Any>()

    override fun put(key: String, obj: Any) {
        cache.put(key, obj)
        synchronized(pendingWrites) { pendingWrites[key] = obj }
        object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg params: Void?): Void? {
                synchronized(pendingWrites) {
                    // Identity check: if a later put replaced this key, or remove/clear dropped it
                    // before the task ran, this write is skipped.
                    if (pendingWrites[key] === obj) {
                        pendingWrites.remove(key)
                        persister.put(key, obj)
                    }
                }
                return null
            }
        }.execute()
    }

    override fun <T> get(key: String, type: Class<T>): T? {
        // A memory miss falls back to the wrapped store, and a found value is put back in memory.
        // Null results are never cached.
        val value = cache.get(key) as T? ?: persister.get<T>(key, type)
        value?.let { cache.put(key, value) }
        return value
    }

    override fun <T> get(key: String, type: Type): T? {
        val value = cache.get(key) as T? ?: persister.get<T>(key, type)
        value?.let { cache.put(key, value) }
        return value
    }

    override fun remove(key: String) {
        synchronized(pendingWrites) {
            pendingWrites.remove(key)
            cache.remove(key)
            persister.remove(key)
        }
    }

    override fun clear() {
        synchronized(pendingWrites) {
            pendingWrites.clear()
            cache.evictAll()
            persister.clear()
        }
    }

    override fun getAll(): Map<String, Any> = persister.all
}
