/*
 * Drives the dialogs and usage tracking around first launch. showStartupDialogs shows at most one
 * of two notices, triggered by an intent extra or a preference flag, or none. Each path ends in
 * scheduleDialog, whose delayed check may show an incompatible-device warning. That warning is
 * rate-limited by shouldShowWarning through timestamps kept in preferences. The dialogShown flag
 * lives as long as the singleton object and allows only one pending check at a time; once a check
 * runs on a resumed activity, no further check is scheduled. The track methods and createEvent
 * build firstlaunch UsageEvents and share userMethod to classify the current user.
 */
package flipboard.util

import android.support.v4.app.DialogFragment
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import flipboard.activities.FlipboardActivity
import flipboard.gui.dialog.DialogListenerAdapter
import flipboard.gui.dialog.OptionDialogFragment
import flipboard.resources.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.terms.TermsOfUse
import flipboard.toolbox.usage.UsageEvent

object FirstLaunchHelper2 {
    /**
     * Set before the delayed check is posted and cleared only when that check finds the activity
     * not resumed, so after one check runs on a resumed activity, later calls to scheduleDialog do
     * nothing.
     */
    private var dialogShown = false
    /**
     * Computed on every read: unknown when the uid is not valid, otherwise anonymous_user if
     * isFlipboardAccountAbsent is true and existing_user if not.
     */
    val userMethod: UsageEvent.MethodEventData
        get() {
            var userStatus = UsageEvent.MethodEventData.unknown
            val user = FlipboardManager.instance.user
            if (user.isValidUid) {
                userStatus = if (user.isFlipboardAccountAbsent) UsageEvent.MethodEventData.anonymous_user else UsageEvent.MethodEventData.existing_user
            }
            return userStatus
        }

    @JvmStatic
    fun showStartupDialogs(activity: FlipboardActivity) {
        val intent = activity.intent
        if (intent.getBooleanExtra("extra_show_invite_dialog", false)) {
            // The extra is removed right away, so a later read of the same intent on this activity
            // does not show the dialog again.
            intent.removeExtra("extra_show_invite_dialog")
            val dialog = OptionDialogFragment()
            dialog.setTitleRes(R.string.first_launch_required_title)
            dialog.setMessageRes(R.string.first_launch_required_message)
            dialog.setPositiveTextRes(R.string.ok_button)
            dialog.setCanceledOnTouchOutside(false)
            // Only a positive tap schedules the follow-up check here, and it uses the short 300
            // delay.
            dialog.setListener(object : DialogListenerAdapter() {
                override fun onPositiveClick(dialog: DialogFragment) {
                    scheduleDialog(activity, 300L)
                }
            })
            dialog.show(activity.supportFragmentManager, "account_required")
        } else {
            val sm = FlipboardManager.instance.preferences
            // A one-shot preference flag: it is removed before the dialog shows, so the message
            // appears at most once even if the dialog is never confirmed.
            if (sm.getBoolean("show_firstlaunch_smartlink_message", false)) {
                val editor = FlipboardManager.instance.preferences.edit()
                editor.remove("show_firstlaunch_smartlink_message")
                editor.apply()
                val dialog = OptionDialogFragment()
                dialog.setTitleRes(R.string.first_launch_get_started_button)
                dialog.setMessageRes(R.string.first_launch_after_smartlink_message)
                dialog.setPositiveTextRes(R.string.ok_button)
                dialog.setCanceledOnTouchOutside(false)
                dialog.setListener(object : DialogListenerAdapter() {
                    override fun onPositiveClick(dialog: DialogFragment) {
                        scheduleDialog(activity, 300L)
                    }
                })
                dialog.show(activity.supportFragmentManager, "smartlink_message")
            } else {
                // With no notice to show, the check is scheduled directly with the longer 1500
                // delay.
                scheduleDialog(activity, 1500L)
            }
        }
    }

    private fun scheduleDialog(activity: FlipboardActivity, delay: Long) {
        // Keeps a second check from being queued when showStartupDialogs runs again while one is
        // pending or has already run.
        if (dialogShown) {
            return
        }
        dialogShown = true
        FlipboardManager.instance.postDelayed(delay) {
            // An activity that is not resumed when the delay ends gets no dialog, and clearing the
            // flag lets the next showStartupDialogs call schedule a new check.
            if (!activity.isResumed) {
                dialogShown = false
                return@postDelayed
            }

            // warn about an incompatible device, at most once a week
            if (!FlipboardManager.instance.isAppAllowed() && shouldShowWarning("compat")) {
                val dialog = OptionDialogFragment()
                dialog.setPositiveTextRes(R.string.ok_button)
                dialog.setMessageRes(R.string.incompatible_device)
                dialog.show(activity.supportFragmentManager, "incompatible")
            }
        }
    }

    /**
     * Returns true when neither limit applies: the same key waits a week and any key waits a day.
     * For example, warned_compat set 3 days ago makes the week check return false; with no
     * warned_compat but warned_last set 2 hours ago, the day check returns false. A stored 0, the
     * default when a key is absent, counts as never warned.
     */
    private fun shouldShowWarning(key: String): Boolean {
        val now = System.currentTimeMillis()
        val weekMillis = 604800000
        val dayMillis = 86400000
        var lastWarned = FlipboardManager.instance.preferences.getLong("warned_$key", 0)
        if (lastWarned > 0 && now < lastWarned + weekMillis) {
            // we warned them within the last week, don't warn again
            return false
        }
        lastWarned = FlipboardManager.instance.preferences.getLong("warned_last", 0)
        if (lastWarned > 0 && now < lastWarned + dayMillis) {
            // we warned them some other reason within the last day, don't warn again
            return false
        }

        // Both timestamps are written only on the true path, so a suppressed warning does not move
        // its own window further out.
        val editor = FlipboardManager.instance.preferences.edit()
        editor.putLong("warned_last", now)
        editor.putLong("warned_$key", now)
        editor.apply()
        return true
    }

    /**
     * Returns true only when the no-network dialog was shown; when the network is available
     * nothing is shown and the result is false.
     */
    fun showNoNetworkDialog(flipboardActivity: FlipboardActivity): Boolean {
        if (!FlipboardManager.instance.networkManager.isNetworkAvailable) {
            val dialog = OptionDialogFragment()
            dialog.setTitleRes(R.string.network_not_available)
            dialog.setMessageRes(R.string.audio_error_message_check_internet_connection)
            dialog.setPositiveTextRes(R.string.ok_button)
            dialog.show(flipboardActivity.supportFragmentManager, "no_network")
            return true
        }
        return false
    }

    /**
     * Does nothing if the config or its section list is null. Only the last section passes true as
     * the fourth argument of addSectionAtIndex: with three sections, index runs 0, 1, 2 and only 2
     * equals count - 1.
     */
    fun showFirstLaunchSections() {
        val firstLaunchConfig = TermsOfUse.ConfigProvider.firstLaunchConfig
        if (firstLaunchConfig != null) {
            val sectionsToInitWith = firstLaunchConfig.TopicPickerDefaultSections
            if (sectionsToInitWith != null) {
                val user = FlipboardManager.instance.user
                val count = sectionsToInitWith.size
                var index = 0
                for (section in sectionsToInitWith) {
                    user.addSectionAtIndex(Section(section, section.title), -2, true, index == count - 1, "firstlaunch", null)
                    index++
                }
            }
        }
    }

    /**
     * When continued is true, nav_from is the fixed string continue and method is unknown, in
     * place of navFrom and userMethod; trackEnter and trackExit follow the same rule.
     */
    fun trackConnect(continued: Boolean, navFrom: String, signInMethod: AccountHelper.SignInMethod) {
        val event = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.firstlaunch)
        event.set(UsageEvent.CommonEventData.nav_from, if (continued) "continue" else navFrom)
        event.set(UsageEvent.CommonEventData.method, if (continued) UsageEvent.MethodEventData.unknown else userMethod)
        event.set(UsageEvent.CommonEventData.target_id, signInMethod)
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.connect)
        event.submit()
    }

    /**
     * Unlike trackConnect and trackExit, this records the page as url and calls submit with true.
     */
    fun trackEnter(continued: Boolean, page: String, navFrom: String) {
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
        event.set(UsageEvent.CommonEventData.nav_from, if (continued) "continue" else navFrom)
        event.set(UsageEvent.CommonEventData.method, if (continued) UsageEvent.MethodEventData.unknown else userMethod)
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.connect)
        event.set(UsageEvent.CommonEventData.url, page)
        event.submit(true)
    }

    fun trackExit(continued: Boolean, skipAdjust: Boolean, page: String, navFrom: String, method: AccountHelper.SignInMethod?, existingUser: Boolean, credential: AccountHelper.UserCredential?, result: Int) {
        val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
        event.set(UsageEvent.CommonEventData.nav_from, if (continued) "continue" else navFrom)
        // The result comes first: any non-zero result gives existing_user or new_user from
        // existingUser, and only a result of 0 falls back to the continued rule. For example,
        // result 1 with existingUser false and continued true gives new_user, not unknown.
        val userStatus = if (result != 0) {
            (if (existingUser) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user)
        } else if (continued) {
            UsageEvent.MethodEventData.unknown
        } else {
            userMethod
        }
        event.set(UsageEvent.CommonEventData.method, userStatus)
        event.set(UsageEvent.CommonEventData.target_id, method)
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.connect)
        event.set(UsageEvent.CommonEventData.success, result)
        // Smart lock details are added only for result 1 with a smartLock credential; item_type
        // separates a saved credential from a sign-in hint.
        if (result == 1 && credential != null && credential.smartLock) {
            event.set(UsageEvent.CommonEventData.partner_id, "smartlock")
            event.set(UsageEvent.CommonEventData.item_type, if (credential.savedCredential) "saved_credential" else "sign_in_hint")
        }
        event.set(UsageEvent.CommonEventData.url, page)
        event.submit()
        // The Adjust event fires only for result 1, and only when skipAdjust is false.
        if (!skipAdjust && result == 1) {
            Adjust.trackEvent(AdjustEvent("YOUR_ADJUST_EVENT_TOKEN"))
        }
    }

    /**
     * Returns the event unsubmitted. Onboarding state 2 forces method to new_user, otherwise
     * userMethod is used; state 3 sets nav_from to home_carousel, otherwise it is firstlaunch.
     */
    fun createEvent(action: UsageEvent.EventAction): UsageEvent {
        val onboardingState = OnboardingPrefs.onboardingState
        val event = UsageEvent.create(action, UsageEvent.EventCategory.firstlaunch)
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
        event.set(UsageEvent.CommonEventData.method, (if (onboardingState == 2) UsageEvent.MethodEventData.new_user else userMethod))
        event.set(UsageEvent.CommonEventData.nav_from, (if (onboardingState == 3) "home_carousel" else "firstlaunch"))
        return event
    }
}
