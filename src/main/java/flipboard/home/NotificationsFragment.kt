/*
 * Shows the notification sub-tabs in a dialog fragment. onCreateView builds a
 * NotificationSubTabsView for the host FlipboardActivity and returns its view as the fragment's
 * content.
 */
package flipboard.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.gui.dialog.BaseDialogFragment
import flipboard.gui.notifications.NotificationSubTabsView
import flipboard.toolbox.DisplayUtil

class NotificationsFragment : BaseDialogFragment() {
    lateinit var presenter: NotificationSubTabsView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val context = DisplayUtil.findActivity(inflater.context) as FlipboardActivity
        // Reassigned on every onCreateView call, so the field holds the presenter of the current
        // view.
        presenter = NotificationSubTabsView(context, true, false)
        presenter.setCaption(null)
        return presenter.view
    }
}
