/*
 * Rx action that dismisses its dialog, run after a stream terminates.
 */
package flipboard.gui

import flipboard.gui.dialog.ConfigurableDialogFragment
import rx.functions.Action0

class DismissProgressAction(val dialog: ConfigurableDialogFragment) : Action0 {
    override fun call() {
        dialog.dismiss()
    }
}
