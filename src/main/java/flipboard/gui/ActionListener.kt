/*
 * Declares a single callback, onAction, for reacting to an action.
 */
package flipboard.gui

interface ActionListener {
    fun onAction()
}
