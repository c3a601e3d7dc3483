/*
 * A bottom sheet view transformer whose transformView is empty, so sheet views stay unchanged at
 * every offset.
 */
package flipboard.gui.board

import android.view.View
import com.flipboard.bottomsheet.BaseViewTransformer
import com.flipboard.bottomsheet.BottomSheetLayout

class BoardSheetContent : BaseViewTransformer() {
    override fun transformView(offset: Float, sheetHeight: Float, maxHeight: Float, layout: BottomSheetLayout?, location: View?) {
    }
}
