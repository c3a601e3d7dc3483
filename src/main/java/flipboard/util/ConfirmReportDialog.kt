package flipboard.util

import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.gui.dialog.DialogListenerAdapter
import flipboard.service.Section

/**
 * This handles reporting a user for inappropriate behavior. This is the action to confirm that
 * they want to report the user.
 */
internal class ConfirmReportDialog(private val activity: FlipboardActivity, private val userId: String, private val section: Section, private val reason: String) : DialogListenerAdapter() {
    /**
     * Passes the reason chosen earlier along with the reported user and section.
     */
    override fun onPositiveClick(dialog: DialogFragment) {
        SocialHelper.ReportActions.flagAuthor(userId, section, activity, reason)
    }
}
