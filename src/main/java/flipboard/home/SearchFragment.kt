/*
 * Hosts a DiscoveryView in a tablet-sized dialog fragment. The view is built in onCreateView and
 * its caption is cleared once it exists. In onStart the window takes a fixed tablet width and full
 * height, and the presenter is told when the dialog is dismissed.
 */
package flipboard.home

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.gui.dialog.BaseDialogFragment
import flipboard.gui.discovery.DiscoveryView
import flipboard.resources.Resources2
import flipboard.toolbox.DisplayUtil

class SearchFragment : BaseDialogFragment() {
    lateinit var presenter: DiscoveryView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = DisplayUtil.findActivity(inflater.context) as FlipboardActivity
        presenter = DiscoveryView(context, container)
        return presenter.view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.setCaption(null)
    }

    override fun onStart() {
        super.onStart()
        // Applied in onStart, after the dialog window exists. The width is a fixed tablet row
        // width and the height fills the parent.
        dialog.window?.setLayout(
                resources.getDimensionPixelSize(Resources2.Dimen.content_drawer_right_row_width_tablet),
                ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onDismiss(di: DialogInterface?) {
        super.onDismiss(di)
        presenter.onDismiss()
    }
}
