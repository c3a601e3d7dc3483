/*
 * Forwards a list dialog's selection to the listener at the same index, passing along the
 * fragment's underlying dialog.
 */
package flipboard.util

import android.content.DialogInterface
import android.support.v4.app.DialogFragment
import flipboard.gui.dialog.DialogListenerAdapter

/**
 * Calls the click handler of the selected item.
 */
internal class DialogListClickHandler(private val listeners: ArrayList<DialogInterface.OnClickListener>) : DialogListenerAdapter() {
    override fun onItemSelected(dialog: DialogFragment, which: Int) {
        // which must be a valid index into listeners, with one listener for each row.
        listeners[which].onClick(dialog.dialog as DialogInterface, which)
    }
}
