/*
 * Restores the screen once the bottom sheet is dismissed: the view goes back under the activity's
 * root view, each listed view returns to normal rendering, and the sheet background is cleared.
 */
package flipboard.util

import android.graphics.Color
import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener
import flipboard.activities.FlipboardActivity
import flipboard.toolbox.DisplayUtil

internal class BottomSheetDismissListener(
        private val activity: FlipboardActivity,
        private val view: View,
        private val views: List<View>
) : OnSheetDismissedListener {

    override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
        // The comparison is by identity, so when the view itself is the root there is nowhere to
        // move it.
        if (activity.rootView !== view) {
            DisplayUtil.moveViewToRoot(view, activity.rootView, true)
        }
        for(v in views) {
            // Clearing the layer type and resetting alpha to 1 undoes any fade set on these views,
            // such as the one BottomSheetSlideCallback applies.
            v.setLayerType(View.LAYER_TYPE_NONE, null)
            v.alpha = 1.0f
        }
        bottomSheetLayout.setBackgroundColor(Color.TRANSPARENT)
        bottomSheetLayout.b(this)
    }
}
