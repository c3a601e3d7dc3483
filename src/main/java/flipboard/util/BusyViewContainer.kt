/*
 * A FrameLayout holding one FLBusyView, centred at the toolbar busy-view size and tinted brand
 * red; ActionSheet.setBusy adds and removes it as a list entry.
 */
package flipboard.util

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import flipboard.gui.FLBusyView
import flipboard.resources.Resources2
import flipboard.toolbox.ColorUtils

class BusyViewContainer(context: Context) : FrameLayout(context) {
    init {
        run {
            val busyView = FLBusyView(context)
            val busyViewSize = busyView.resources.getDimensionPixelSize(Resources2.Dimen.fltoolbar_busyview_size)
            val layoutParams = FrameLayout.LayoutParams(busyViewSize, busyViewSize, Gravity.CENTER)
            busyView.layoutParams = layoutParams
            val colorFilter = ColorUtils.colorFilterFromResource(busyView.context, Resources2.ColorRes.brand_red)
            // Tints only the indeterminate drawable, the one a spinner shows.
            busyView.indeterminateDrawable.colorFilter = colorFilter
            addView(busyView)
        }
    }
}
