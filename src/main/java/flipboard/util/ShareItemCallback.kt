/*
 * On success, the share is logged, a usage event in the section or item category is submitted with
 * navFrom attached, and the UI work is posted to the UI thread. On failure, the callback logs the
 * message and shows a warning whose title comes from CommentaryStrings and the config.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.gui.CommentaryStrings
import flipboard.gui.ProgressToast
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.Flap
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageEvents

/**
 * Handles the result of sharing an item: on success logs the share event and shows the success
 * message if available, on failure shows the error.
 */
internal class ShareItemCallback(
        private val item: FeedItem,
        private val section: Section,
        private val navFrom: String,
        private val config: ConfigService,
        private val activity: FlipboardActivity
) : Flap.Callback<Map<String, Any>> {

    override fun onSuccess(o: Map<String, Any>) {
        SocialHelper.log.info("successfully shared %6s", item.id!!)

        // log the event
        val event = UsageEvents.createItemEvent(if (item.isSection) UsageEvent.EventCategory.section else UsageEvent.EventCategory.item, UsageEvent.EventAction.share, section, item, null)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.submit(true)

        val pastTenseShareAlertTitle = config.pastTenseShareAlertTitle()
        // With no past-tense title, nothing is shown and the item is not marked shared, because
        // setShared runs only inside this branch.
        if (pastTenseShareAlertTitle != null) {
            SocialHelper.flipboardManager.runOnUiThread {
                activity.toast.showSuccess(pastTenseShareAlertTitle)
                item.setShared()
            }
        }
    }

    override fun onError(message: String) {
        SocialHelper.log.warn("failed to share %s: %s", item.id, message)
        ProgressToast.showWarning(activity, CommentaryStrings.shareErrorTitle(activity, config))
    }
}
