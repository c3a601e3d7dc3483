/*
 * Declares a view wrapper that exposes its content, a collapse distance and progress, and a
 * dismiss listener.
 */
package flipboard.gui

import android.view.View

interface FloaterView<T : View> {
    val view: View
    val contentView: T
    val collapseDistance: Int

    fun setOnFloaterDismissListener(listener: ActionListener?)
    fun setCollapseProgress(progress: Float)
}
