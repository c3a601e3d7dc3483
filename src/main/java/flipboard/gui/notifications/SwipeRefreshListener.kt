/*
 * Turns a Kotlin callback into a SwipeRefreshLayout refresh listener, calling it on every refresh.
 */
package flipboard.gui.notifications

import android.support.v4.widget.SwipeRefreshLayout

internal class SwipeRefreshListener(val onRefresh: () -> Unit) : SwipeRefreshLayout.OnRefreshListener {

    override fun onRefresh() {
        onRefresh.invoke()
    }
}
