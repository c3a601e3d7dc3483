package flipboard.util

import android.support.v4.app.DialogFragment
import android.view.View
import flipboard.gui.dialog.DialogListenerAdapter
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * When the user confirms flagging the commentary, this reports the commentary and informs the
 * callback.
 */
internal class CommentaryActionDialog(
        private val commentary: Commentary,
        private val section: Section,
        private val item: FeedItem,
        private val view: View,
        private val callback: SocialHelper.ActionCallback)
: DialogListenerAdapter() {

    /**
     * Reports first, then tells the callback; onFlagComplete runs right after reportComment is
     * called.
     */
    override fun onPositiveClick(dialog: DialogFragment) {
        SocialHelper.reportComment(commentary, section, item, view)
        callback.onFlagComplete()
    }
}
