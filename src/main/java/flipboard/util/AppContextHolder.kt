package flipboard.util

import android.content.Context

/**
 * The application context, set by the application as it starts, for code that has no context of
 * its own.
 */
object AppContextHolder {
    /**
     * Null until the application sets it, so readers must handle null.
     */
    @JvmField
    var context: Context? = null
}
