/*
 * Property delegate that computes its value on first read, unless one was set before, and keeps
 * it; both accessors lock the delegate, so the initializer runs at most once.
 */
package flipboard.toolbox

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class LazyValue<T : Any>(private val initializer: () -> T) : ReadWriteProperty<Any, T> {
    private var initialized = false
    private lateinit var value: T

    @Synchronized
    override fun getValue(thisRef: Any, property: KProperty<*>): T {
        if (!initialized) {
            setValue(thisRef, property, initializer())
        }
        return value
    }

    @Synchronized
    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        this.value = value
        initialized = true
    }
}
