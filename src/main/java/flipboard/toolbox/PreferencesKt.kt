/*
 * Builds property delegates that read and write one SharedPreferences entry each, passing the
 * getter and putter as function references so one PrefDelegate class serves both Boolean and Long.
 * The key falls back to the property's own name.
 */
package flipboard.toolbox

import android.content.SharedPreferences
import kotlin.reflect.KProperty

fun SharedPreferences.booleanPref(key: String? = null, default: Boolean = false): PrefProperty<Boolean> =
        PrefDelegate(this, key, default, SharedPreferences::getBoolean, SharedPreferences.Editor::putBoolean)

fun SharedPreferences.longPref(key: String? = null, default: Long = -1L): PrefProperty<Long> =
        PrefDelegate(this, key, default, SharedPreferences::getLong, SharedPreferences.Editor::putLong)

private class PrefDelegate<T>(private val sharedPreferences: SharedPreferences,
                              private val key: String?,
                              private val default: T,
                              private val get: (SharedPreferences, String, T) -> T,
                              private val set: (SharedPreferences.Editor, String, T) -> SharedPreferences.Editor) : PrefProperty<T> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = get(sharedPreferences, key ?: property.name, default)
    // Each assignment is saved with apply(), which updates memory at once and writes to disk in
    // the background.
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        set(sharedPreferences.edit(), key ?: property.name, value).apply()
    }
}
