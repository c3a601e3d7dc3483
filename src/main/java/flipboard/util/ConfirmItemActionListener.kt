package flipboard.util

import android.content.DialogInterface
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Actually share the item that the user confirmed they wanted to share.
 */
internal class ConfirmItemActionListener(
        private val section: Section,
        private val item: FeedItem,
        private val callback: ShareItemCallback
) : DialogInterface.OnClickListener {
    /**
     * Any button routed here shares the item; `which` is not checked.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        SocialHelper.flipboardManager.flap.shareItem(FlipboardManager.instance.user, section, item, callback)
    }
}
