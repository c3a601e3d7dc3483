/*
 * Adapts a Kotlin lambda to View.OnClickListener, passing each clicked view.
 */
package flipboard.gui.board

import android.view.View

internal class ClickForwarder(private val callback: (view: View) -> Unit) : View.OnClickListener {
    override fun onClick(view: View) {
        callback(view)
    }
}
