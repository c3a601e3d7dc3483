/*
 * Handles sheet state changes for one showing of the bottom sheet: any state other than expanded
 * restores the status bar.
 */
package flipboard.util

import android.graphics.drawable.Drawable
import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.activities.FlipboardActivity
import flipboard.toolbox.DisplayUtil

internal class BottomSheetStateListener(
        private val activity: FlipboardActivity,
        private val view: View,
        private val drawable: Drawable
) : BottomSheetLayout.OnSheetStateChangeListener {

    override fun onSheetStateChanged(state: BottomSheetLayout.State) {
        if (state != BottomSheetLayout.State.EXPANDED) {
            DisplayUtil.restoreStatusBar(activity)
        }
        if (state == BottomSheetLayout.State.HIDDEN) {
            // Because the listener removes itself once the sheet is hidden, later state changes no
            // longer reach it.
            activity.bottomSheetLayout.removeOnSheetStateChangeListener(this)
            view.background = drawable // restore the view's original background
        }
    }
}
