/*
 * Bottom sheet dialog with a fixed theme whose sheet can be made hideable apart from
 * cancelability, with that choice kept across setCancelable calls.
 */
package flipboard.gui

import android.content.Context
import android.support.design.widget.BottomSheetBehavior
import android.view.View
import flipboard.resources.Resources2

class BottomSheetDialog(context: Context) : android.support.design.widget.BottomSheetDialog(context, Resources2.style.BottomSheetTheme) {

    /**
     * Looked up once on first use and then cached; if the sheet view is not present yet, the
     * non-null cast throws.
     */
    private val behaviorLazy = lazy { BottomSheetBehavior.from(findViewById(android.support.design.R.id.design_bottom_sheet) as View) }
    private var cancelable = true

    fun setHideable(cancelable: Boolean) {
        this.cancelable = cancelable
        getBottomSheetBehavior().setHideable(cancelable)
    }

    // Re-applies the stored flag, since the base class may change the behavior on cancelable updates
    override fun setCancelable(flag: Boolean) {
        super.setCancelable(flag)
        getBottomSheetBehavior().setHideable(cancelable)
    }


    fun getBottomSheetBehavior() : BottomSheetBehavior<View> = behaviorLazy.value
}
