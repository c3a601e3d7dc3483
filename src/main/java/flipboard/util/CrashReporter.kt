/*
 * Reports a caught throwable to Crashlytics, first storing the optional message under the
 * extraInfo key.
 */
package flipboard.util

import com.crashlytics.android.Crashlytics

object CrashReporter {
    @JvmStatic
    @JvmOverloads
    fun reportException(throwable: Throwable, message: String? = null) {
        Crashlytics.setString("extraInfo", message)
        Crashlytics.logException(throwable)
    }
}
