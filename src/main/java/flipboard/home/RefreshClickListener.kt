/*
 * Click listener that asks the given TocPresenter to refresh.
 */
package flipboard.home

import android.view.View
import flipboard.gui.personal.TocPresenter

internal class RefreshClickListener(private val presenter: TocPresenter) : View.OnClickListener {
    override fun onClick(v: View) {
        presenter.refresh()
    }
}
