package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.gui.ItemZoomSheet

/**
 * When the item is zoomed, notifies the activity's bottom sheet.
 */
internal class ItemZoomExpandCallback(private val activity: FlipboardActivity) : ItemZoomSheet.ItemZoomCallback {
    /**
     * Zooming the item notifies the bottom sheet through its dismissSheet() call.
     */
    override fun onFlip() {
        activity.bottomSheetLayout.dismissSheet()
    }
}
