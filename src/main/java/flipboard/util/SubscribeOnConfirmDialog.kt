package flipboard.util

import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.gui.dialog.DialogListenerAdapter
import flipboard.service.Section
import flipboard.toolbox.events.EmptySubscriber
import rx.Observable

/**
 * Subscribes to the given observable once the user has confirmed the dialog.
 */
internal class SubscribeOnConfirmDialog(private val activity: FlipboardActivity, private val section: Section, private val observable: Observable<*>) : DialogListenerAdapter() {
    /**
     * The result and any error go to EmptySubscriber, so nothing here reacts to the outcome.
     */
    override fun onPositiveClick(dialog: DialogFragment) {
        observable.subscribe(EmptySubscriber())
    }
}
