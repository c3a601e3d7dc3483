package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.gui.ProgressToast
import flipboard.resources.Resources2
import rx.functions.Action1

/**
 * When composing a post fails to upload this is the error message that will show.
 */
internal class ComposeUploadErrorHandler(private val activity: FlipboardActivity) : Action1<Throwable> {
    /**
     * Every failure shows the same generic upload warning; the throwable's details are not shown
     * to the user.
     */
    override fun call(throwable: Throwable) {
        showUploadError(throwable)
    }

    private fun showUploadError(throwable: Throwable) {
        ProgressToast.showWarning(activity, activity.getString(Resources2.StringRes.compose_upload_failed_title))
    }
}
