/*
 * Used as an Rx error action: whatever the throwable, it shows the same generic social error
 * string as a ProgressToast warning on the given activity.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.gui.ProgressToast
import flipboard.resources.Resources2
import rx.functions.Action1

/**
 * Shows the user that the action they just performed failed.
 */
internal class SocialErrorHandler(private val activity: FlipboardActivity) : Action1<Throwable> {
    override fun call(throwable: Throwable) {
        showSocialError(throwable)
    }

    private fun showSocialError(throwable: Throwable?) {
        ProgressToast.showWarning(activity, activity.resources.getString(Resources2.StringRes.generic_social_error_message_generic))
    }
}
