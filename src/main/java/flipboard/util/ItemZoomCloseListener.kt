package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.gui.ItemZoomSheet

/**
 * When the item zoom is closed, notifies the activity's bottom sheet.
 */
internal class ItemZoomCloseListener(private val activity: FlipboardActivity) : ItemZoomSheet.ItemZoomListener {
    /**
     * Closing the zoom tells the bottom sheet through its a() call.
     */
    override fun onCommentaryActivated() {
        activity.bottomSheetLayout.a()
    }
}
