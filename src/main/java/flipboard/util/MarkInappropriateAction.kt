package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.resources.Resources2
import rx.functions.Action0

/**
 * Lets the user know that a post was marked as inappropriate by showing a snackbar message.
 */
internal class MarkInappropriateAction(private val activity: FlipboardActivity) : Action0 {

    /**
     * A null callback means the snackbar offers no follow-up action.
     */
    override fun call() {
        ShareHelper.showSnackbarWithCallback(activity.rootView, activity, Resources2.StringRes.hidden_item_text_marked_inappropriate, null)
    }
}
