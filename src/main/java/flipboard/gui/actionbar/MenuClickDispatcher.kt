/*
 * Dispatches each toolbar menu click to the toolbar's listeners in list order, stopping at the
 * first that returns true; with none handling it, it returns false.
 */
package flipboard.gui.actionbar

import android.support.v7.widget.Toolbar
import android.view.MenuItem

internal class MenuClickDispatcher(private val toolbar: FLToolbar) : Toolbar.OnMenuItemClickListener {

    override fun onMenuItemClick(item: MenuItem): Boolean {
        var result = false
        for (listener in toolbar.menuListeners) {
            result = listener.onMenuItemClick(item)
            if (result) {
                break
            }
        }
        return result
    }
}
