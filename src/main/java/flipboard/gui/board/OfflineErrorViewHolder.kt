/*
 * Drives a loading-failed view. bind picks the title and subtitle by network availability and
 * makes the view visible, and hide sets it to GONE. The action button hands clicks to the caller's
 * handler through a ClickForwarder set once in init.
 */
package flipboard.gui.board

import android.view.View
import android.widget.TextView
import flipboard.gui.ViewBindings
import flipboard.resources.R
import flipboard.service.FlipboardManager

internal class OfflineErrorViewHolder(
        private val itemView: View,
        onActionClick: (View) -> Unit) {

    /**
     * Each of the four strings is a ViewBindings.lazyString delegate over the item view and a
     * string resource.
     */
    private val offlineTitle: String by ViewBindings.lazyString(itemView, R.string.fl_account_login_failed_offline_message)
    private val offlineSubtitle: String by ViewBindings.lazyString(itemView, R.string.audio_error_message_check_internet_connection)
    private val errorTitle: String by ViewBindings.lazyString(itemView, R.string.compose_upload_failed_title)
    private val errorSubtitle: String by ViewBindings.lazyString(itemView, R.string.please_try_again_later)
    private val titleView: TextView = itemView.findViewById(R.id.loading_failed_title)
    private val subtitleView: TextView = itemView.findViewById(R.id.loading_failed_subtitle)
    private val actionButton: View = itemView.findViewById(R.id.loading_failed_action_button)

    init {
        actionButton.setOnClickListener(ClickForwarder(onActionClick))
    }

    fun bind() {
        // With a network the generic failure text shows; without one the offline text does.
        if (FlipboardManager.instance.networkManager.isNetworkAvailable) {
            titleView.text = errorTitle
            subtitleView.text = errorSubtitle
        } else {
            titleView.text = offlineTitle
            subtitleView.text = offlineSubtitle
        }
        itemView.visibility = View.VISIBLE
    }

    fun hide() {
        itemView.visibility = View.GONE
    }
}
