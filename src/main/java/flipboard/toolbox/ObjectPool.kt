/*
 * Keeps up to maxSize released objects, dropping the oldest when another arrives.
 */
package flipboard.toolbox

class ObjectPool(private val maxSize: Int) {
    val pool = ArrayList<Any>(maxSize + 1)

    @Synchronized
    fun release(reusable: Any) {
        pool.add(reusable)
        if (pool.size > maxSize) {
            pool.removeAt(0)
        }
    }
}
