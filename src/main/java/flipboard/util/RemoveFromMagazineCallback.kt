/*
 * Success marks the section as empty-state, posts an item-hidden message on the UI thread and
 * lowers the flip count. Failure only logs and shows an error toast on the UI thread.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.resources.Resources2
import flipboard.service.Flap
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User

/**
 * Handles the result of removing an item from the user's magazine.
 */
internal class RemoveFromMagazineCallback(private val section: Section, private val item: FeedItem, private val activity: FlipboardActivity) : Flap.Callback<Map<String, Any>> {
    override fun onSuccess(result: Map<String, Any>) {
        MagazineActions.log.debug("item succesfully removed from magazine: %s", result)
        section.isEmptyState = true
        // Only the message post is moved to the UI thread; adjustFlipCount below runs on whichever
        // thread delivers the callback.
        FlipboardManager.instance.runOnUiThread {
            FlipboardManager.instance.user.userBus.post(User.ItemHiddenMessage(item, Resources2.StringRes.hidden_item_text_removed))
        }
        FlipboardManager.instance.user.adjustFlipCount(false)
    }

    override fun onError(message: String) {
        MagazineActions.log.debug("failure removing item from magazine: %s", message)
        SocialHelper.flipboardManager.runOnUiThread {
            activity.toast.showWithIcon(0, activity.resources.getString(Resources2.StringRes.flip_error_delete_failed))
        }
    }
}
