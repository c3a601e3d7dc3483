/*
 * Reads a "locale_override" preference stored as language_country and applies it.
 * applyLocaleOverride sets it as the JVM default and returns a context whose configuration carries
 * it. getLocaleTag reports the override, or the default locale when none is stored. A separate
 * preference holds the content guide locale.
 */
package flipboard.app

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import flipboard.service.Preferences
import java.util.Locale

object AppInfo {


    @JvmStatic
    fun applyLocaleOverride(context: Context, sharedPreferences: SharedPreferences): Context {
        val locale = parseLocale(sharedPreferences)
        if (locale != null) {
            Locale.setDefault(locale)
            val resources = context.resources
            val config = Configuration(resources.configuration)
            config.setLocale(locale)
            // Returns a new context rather than changing the given one, so callers must use the
            // returned context for resources to resolve in the overridden locale.
            return context.createConfigurationContext(config)
        }
        return context
    }

    private fun parseLocale(sp: SharedPreferences): Locale? {
        val locale = sp.getString("locale_override", null)
        if (locale != null) {
            val parts = locale.split('_')
            return Locale(parts[0], parts[1])
        }
        return null
    }

    @JvmStatic
    fun getLocaleTag(): String =
        Preferences.globalSharedPrefs.getString("locale_override", null) ?: Locale.getDefault().toString()

    @JvmStatic
    fun getContentGuideLocale(): String? =
        Preferences.globalSharedPrefs.getString("content_guide_locale", null)
}
