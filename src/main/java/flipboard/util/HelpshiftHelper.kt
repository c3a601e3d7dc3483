package flipboard.util

import android.app.Activity
import android.content.Context
import flipboard.core.R
import flipboard.service.ConfigStore
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

/**
 * Entry points of the in-app support service (FAQ, chat and its pushes). No support SDK is part
 * of the build, so the FAQ and the chat open the configured help pages in the app's web view.
 */
object HelpshiftHelper {
    @JvmStatic
    fun showHelpshiftFaq(activity: Activity) {
        // The plain FAQ opens with "faq" as its nav-from.
        openHelpPage(activity, "faq")
    }

    /** Opens the help pages at the FAQ with this id. */
    @JvmStatic
    fun showHelpshiftFaqSection(activity: Activity, faqPublishId: String?) {
        openHelpPage(activity, "faq", faqPublishId)
    }

    @JvmStatic
    fun openHelpshiftChat(activity: Activity, navFrom: String) {
        // The event is logged before the page opens, with the same navFrom the page is given.
        UsageEvent.create(UsageEvent.EventAction.open_helpshift_chat, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
        openHelpPage(activity, navFrom)
    }

    /**
     * Takes the push if the support service sent it (its "origin" is "helpshift"); such pushes
     * show nothing here. Returns whether the push was taken.
     */
    @JvmStatic
    fun handleHelpshiftPush(context: Context, data: Map<String, String?>): Boolean = data["origin"] == "helpshift"

    /** No support SDK takes pushes here, so the token is not kept. */
    @JvmStatic
    fun registerHelpshiftDeviceToken(context: Context, token: String?) {
    }

    private fun openHelpPage(activity: Activity, navFrom: String, faqPublishId: String? = null) {
        // A null help URL is passed on as null.
        val url = FlipboardManager.instance.resolveUrl(ConfigStore.getConfig().accountHelpURLString)
        // A non-empty FAQ id becomes the URL fragment, e.g. "help" with id "42" gives "help#42". A
        // null or empty id leaves the URL as it is.
        NavigationHelper.openWebUrl(activity, activity.getString(R.string.help_button), url?.let { if (faqPublishId.isNullOrEmpty()) it else "$it#$faqPublishId" }, navFrom)
    }
}
