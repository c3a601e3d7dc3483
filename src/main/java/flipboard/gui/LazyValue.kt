package flipboard.gui

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Delegated property whose value is computed by the initializer on first access.
 */
internal class LazyValue<T, V>(private val initializer: (T, KProperty<*>) -> V) : ReadOnlyProperty<T,V> {

    /**
     * A private sentinel, not null, marks the unset state, so an initializer that returns null is
     * still cached and never runs twice.
     */
    private var value: Any? = Uninitialized

    override fun getValue(thisRef: T, property: KProperty<*>): V {
        if (value == Uninitialized) value = initializer(thisRef, property)
        return value as V
    }

    private object Uninitialized

}
