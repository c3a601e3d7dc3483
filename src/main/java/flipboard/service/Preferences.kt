/*
 * Exposes two app-private SharedPreferences, "flipboard_settings" and "user_settings", each opened
 * lazily on first read through FlipboardManager's application context, so that context must exist
 * before either property is read.
 */
package flipboard.service

import android.content.Context
import android.content.SharedPreferences

object Preferences {
private val globalSharedPrefsLazy = lazy {
    FlipboardManager.instance.appContext.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)
}
val globalSharedPrefs: SharedPreferences by globalSharedPrefsLazy

private val globalUserSharedPrefsLazy = lazy {
    FlipboardManager.instance.appContext.getSharedPreferences("user_settings", Context.MODE_PRIVATE)
}

val globalUserSharedPrefs: SharedPreferences by globalUserSharedPrefsLazy
}
