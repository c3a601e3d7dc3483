package flipboard.util

import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.gui.dialog.DialogListenerAdapter
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager

/**
 * Mutes the author of a section link when the dialog is confirmed.
 */
internal class RemoveSectionLinkDialog(private val activity: FlipboardActivity, private val link: FeedSectionLink) : DialogListenerAdapter() {
    /**
     * Confirming mutes the link's author; the activity is not used here.
     */
    override fun onPositiveClick(dialog: DialogFragment) {
        FlipboardManager.instance.user.muteAuthor(link)
    }
}
