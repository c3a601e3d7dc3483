/*
 * Delegate type that PrefDelegate implements for SharedPreferences-backed values.
 */
package flipboard.toolbox

import kotlin.properties.ReadWriteProperty

interface PrefProperty<T> : ReadWriteProperty<Any?, T>
