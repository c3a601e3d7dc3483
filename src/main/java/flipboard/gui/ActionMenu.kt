package flipboard.gui

import android.content.Context
import android.support.v4.view.MenuItemCompat
import android.support.v7.widget.PopupMenu
import android.view.MenuItem
import android.view.View

/**
 * Simplifies creating a popup menu by allowing a bit nicer syntax.
 */
class ActionMenu(context: Context, anchor: View) {
    private val popup = PopupMenu(context, anchor)
    /**
     * Handlers are looked up by the exact MenuItem returned from add, so each added item maps to
     * its own handler.
     */
    private val menuHandlers = linkedMapOf<MenuItem, () -> Unit>()

    init {
        popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                val handler = menuHandlers[item]
                handler?.invoke()
                // Reporting false for an unknown item lets the popup handle it in its default way.
                return handler != null
            }
        })
    }

    /**
     * Add an item to the bottom of the menu.
     */
    fun addItem(titleRes: Int, enabled: Boolean = true, clickHandler: () -> Unit) {
        // Items are appended in call order, so the menu shows them in the order they were added.
        val menuItem = popup.menu.add(titleRes).setEnabled(enabled)
        MenuItemCompat.setContentDescription(menuItem, menuItem.title)
        menuHandlers[menuItem] = clickHandler
    }

    /**
     * For actions with no title resource, but a title string.
     */
    fun addTitledItem(title: String, clickHandler: () -> Unit) {
        val menuItem = popup.menu.add(title)
        MenuItemCompat.setContentDescription(menuItem, menuItem.title)
        menuHandlers[menuItem] = clickHandler
    }

    /**
     * Show the menu.
     */
    fun show() {
        popup.show()
    }
}
