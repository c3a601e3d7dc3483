/*
 * Receives the result of the title and description save started by applyMagazineDetails, logging
 * edit_title_description with success 1 or 0 and then moving the UI work to the UI thread. Both
 * outcomes call finishEditProgress, which cancels the delayed progress runnable and dismisses the
 * loading dialog while the activity is resumed.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.gui.dialog.ConfigurableDialogFragment
import flipboard.model.Magazine
import flipboard.resources.Resources2
import flipboard.service.FeedUpdater
import flipboard.service.Flap
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.gui.board.BoardActions2.logSectionEdit

internal class EditMagazineCallback(private val section: Section, private val methodEventData: UsageEvent.MethodEventData, private val navFrom: String,
                                    private val magazine: Magazine, private val activity: FlipboardActivity, private val runnable: Runnable, private val loadingDialog: ConfigurableDialogFragment) : Flap.Callback<Map<String, Any>> {

    override fun onSuccess(result: Map<String, Any>) {
        logSectionEdit(section, UsageEvent.EventDataType.edit_title_description, methodEventData, navFrom, 1)
        FlipboardManager.instance.runOnUiThread {
            // The magazine already holds the edited title and description, so success stores it in
            // the user's list before the feed refresh.
            FlipboardManager.instance.user.replaceMagazine(magazine)
            finishEditProgress()
            activity.toast.showSuccess(activity.getString(Resources2.StringRes.done_button))
            FeedUpdater.refreshSection(section, true)
        }
    }

    override fun onError(error: String) {
        logSectionEdit(section, UsageEvent.EventDataType.edit_title_description, methodEventData, navFrom, 0)
        FlipboardManager.instance.runOnUiThread {
            finishEditProgress()
            activity.toast.showFailure(activity.getString(Resources2.StringRes.edit_magazine_error_message))
        }
    }

    fun finishEditProgress() {
        // Removing the runnable keeps the progress dialog from appearing after the save has
        // already ended.
        FlipboardManager.instance.removeCallbacks(runnable)
        if (activity.resumed) {
            loadingDialog.dismiss()
        }
    }
}
