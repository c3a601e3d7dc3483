/*
 * Confirming launches ReadLaterActivity with request code 1 and a callback. Only an OK result
 * leads to SocialHelper.saveForLater for the captured section and item.
 */
package flipboard.util

import android.app.Activity
import android.content.Intent
import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.activities.ReadLaterActivity
import flipboard.gui.dialog.DialogListenerAdapter
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * On confirm, starts the ReadLater login activity and saves the item for later if the login
 * returned successfully.
 */
internal class ReadLaterLoginDialog(private val activity: FlipboardActivity, private val section: Section, private val item: FeedItem) : DialogListenerAdapter() {

    override fun onPositiveClick(dialog: DialogFragment) {
        val lp = Intent(activity, ReadLaterActivity::class.java).putExtra("finishOnSuccessfulLogin", true)
        activity.startActivityForCallback(lp, 1) { _, resultCode, _ ->
            if (resultCode == Activity.RESULT_OK) {
                SocialHelper.saveForLater(section, item, activity)
            }
        }
    }
}
