/*
 * Shows a section's empty state in a feed. It acts as a FeedItemView that has no item of its own.
 * setLoading picks one message from several cases, in priority order, and shows or hides the
 * title, subtitle, spinner and button children to match. The section field must be assigned before
 * setLoading runs with busy false and the network available, because only that branch reads it.
 * The buttons open people search, the mute screen or the magazine, and the mute path refreshes the
 * section once that screen returns a result.
 */
package flipboard.gui

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.activities.MuteActivity
import flipboard.gui.board.BoardActions2
import flipboard.gui.section.item.FeedItemView
import flipboard.gui.section.removePromptRemoteId
import flipboard.model.FeedItem
import flipboard.resources.R
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.activityFromContext
import flipboard.util.NavigationHelper

class NoContentView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), FeedItemView {
    /**
     * Read only by the not-busy branch of setLoading and by the click handlers it installs.
     * Reading it before it is assigned throws.
     */
    lateinit var section: Section

    override fun getView(): View = this

    override fun isCollapsible() = false
    /**
     * There is never a feed item behind this view, so the return type is Nothing? and the value is
     * always null.
     */
    override fun getItem(): Nothing? = null
    override fun setActionClickListener(actionClickTarget: Int, listener: OnClickListener) {}

    override fun setTopOffset(topOffset: Int): Boolean = false

    /**
     * Binding does nothing and does not store the passed section; content comes only from
     * setLoading and the section field.
     */
    override fun bindItem(section: Section, item: FeedItem) {}

    /**
     * The checks run in a fixed order: no network wins over busy, and the section decides the
     * message only when neither applies. The four children are looked up by id on every call, so
     * the inflated layout must contain all of them.
     */
    fun setLoading(busy: Boolean) {
        val text = findViewById<TextView>(R.id.no_content_text)
        val subtitle = findViewById<TextView>(R.id.no_content_subtitle)
        val busyView = findViewById<View>(R.id.no_content_busy)
        val button = findViewById<FLButton>(R.id.no_content_button)

        // The offline case changes only the title and hides the spinner. The subtitle and button
        // keep whatever visibility an earlier call gave them.
        if (!FlipboardManager.instance.networkManager.isNetworkAvailable) {
            text.setText(R.string.network_not_available)
            busyView.visibility = View.GONE
        } else if (busy) {
            // Loading hides the subtitle and shows the spinner, but leaves the button's visibility
            // as it was.
            text.setText(R.string.loading)
            subtitle.visibility = View.GONE
            busyView.visibility = View.VISIBLE
        } else {
            // This case hides the button but does not touch the subtitle, so the subtitle keeps
            // its earlier visibility.
            if (section.isFeedType("sharedWithYou")) {
                text.setText(R.string.no_shared_articles_title)
                button.visibility = View.GONE
            } else if (section.isFeedType("flipsByFriends")) {
                text.setText(R.string.flip_feed_empty_placeholder)
                subtitle.visibility = View.GONE
                button.visibility = View.VISIBLE
                button.setText(R.string.find_people_to_follow_button)
                button.setOnClickListener(object : OnClickListener {
                    override fun onClick(v: View) {
                        NavigationHelper.openFindPeople(context, FlipboardManager.instance.user.uid, "flip_feed")
                    }
                })
            } else if (section.hasNonCoverItemsAllOwned()) {
                text.setText(R.string.hidden_items_alert_title)
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.no_content_title_text_size_small))
                subtitle.visibility = View.VISIBLE
                subtitle.setText(R.string.hidden_items_message)
                button.visibility = View.VISIBLE
                button.setText(R.string.manage_muted_sources_button)
                button.setOnClickListener(object : OnClickListener {
                    // Casts the context to FlipboardActivity, so this view must be hosted by one.
                    // The section is refreshed whatever result code the mute screen returns.
                    override fun onClick(v: View) {
                        (context as FlipboardActivity).startActivityForCallback(
                                Intent(context, MuteActivity::class.java),
                                4,
                                object : FlipboardActivity.ActivityResultListener {
                                    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
                                        FeedUpdater.refreshSection(section, false)
                                    }
                                }
                        )
                    }
                })
            } else if (section.isMagazine && FlipboardManager.instance.user.allMagazines.any { it.remoteid == section.remoteId }) {
                text.setText(R.string.magazine_empty_state_title)
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.no_content_title_text_size_small))
                subtitle.visibility = View.VISIBLE
                subtitle.setText(R.string.magazine_empty_state_description)
                button.visibility = View.VISIBLE
                button.setText(R.string.view)
                button.setOnClickListener(object : OnClickListener {
                    override fun onClick(v: View) {
                        // Opens the magazine from the activity found through this view, logs the
                        // view, then passes the section's remote id to removePromptRemoteId.
                        BoardActions2.openMagazineView(activityFromContext(this@NoContentView), section)

                        BoardActions2.logMagazineView(section)
                        removePromptRemoteId(this@NoContentView.section.remoteId)
                    }
                })
            } else if (section.meta.noItemsText != null) {
                text.text = section.meta.noItemsText
                button.visibility = View.GONE
                subtitle.visibility = View.GONE
            } else {
                // no custom empty-state text
                text.setText(R.string.toc_no_items_error_msg)
                button.visibility = View.GONE
                subtitle.visibility = View.GONE
            }
            // Every not-busy case ends with the spinner hidden.
            busyView.visibility = View.GONE
        }
    }
}
