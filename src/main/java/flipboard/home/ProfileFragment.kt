/*
 * Shows a ProfilePageView in a full-height dialog. onCreateView builds the page for the host
 * activity, onStart sizes the window, and onDestroyView dismisses the page and drops the
 * reference.
 */
package flipboard.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.ProfilePageView
import flipboard.gui.dialog.BaseDialogFragment
import flipboard.toolbox.DisplayUtil

class ProfileFragment : BaseDialogFragment() {
    private var tocView: ProfilePageView? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val context = DisplayUtil.findActivity(inflater.context) as FlipboardActivity
        val tocView = ProfilePageView(context)
        this.tocView = tocView
        tocView.setCaption("toc")
        return tocView
    }

    override fun onStart() {
        super.onStart()
        // Runs in onStart, once the dialog window exists: the width wraps the content and the
        // height fills the parent.
        dialog.window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onDestroyView() {
        // Called before super.onDestroyView, and the field is then cleared so a later view starts
        // from a new page.
        tocView?.onDismiss()
        tocView = null
        super.onDestroyView()
    }
}
