/*
 * Builds and shows the app's alert dialogs: an update prompt and a rate-me check, limited-access
 * alerts for subscription services, a session-expired relogin prompt, a make-profile-public prompt
 * and an email-confirmation flow. Each entry point reads the shared config from ConfigStore and
 * app or user state from FlipboardManager.instance. It then builds an OptionDialogFragment or
 * EducationSheet and attaches a DialogListenerAdapter whose callbacks start activities, update
 * preferences or flags, and submit UsageEvents. The update and rate-me checks share the
 * "rate_time" preference. The relogin flow uses FlipboardManager.hasAlternateFlow as a guard, so a
 * second relogin request returns early while one is in progress.
 */
package flipboard.service

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.gui.EducationSheet
import flipboard.gui.dialog.DialogListener
import flipboard.gui.dialog.DialogListenerAdapter
import flipboard.gui.dialog.OptionDialogFragment
import flipboard.resources.R
import flipboard.toolbox.Format
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.util.Callback
import flipboard.util.CrashFlusher
import flipboard.util.HelpshiftHelper
import flipboard.util.assertUiThread

/**
 * Holds no state of its own; everything it reads or writes lives in shared preferences, the config
 * or FlipboardManager.
 */
object AlertDialogs {

    /**
     * Shows the update alert when the app has been launched often enough and the configured latest or minimum
     * version is newer than the installed one, then decides whether the rate-me prompt may be displayed.
     */
    fun showUpdateAlertIfNeeded(activity: Activity) {
        val launchCount = FlipboardManager.instance.launchCount
        val setting = ConfigStore.getConfig()
        val currentTimeMillis = System.currentTimeMillis()
        val sharedPrefs = FlipboardManager.instance.preferences
        val lastRateTime = sharedPrefs.getLong("rate_time", 0)
        var updateAlertCount = sharedPrefs.getInt("update_alert_count", 0)
        // A maxUpdateAlerts of 0 or less means no cap; with a cap of 3 and a stored count of 3, no
        // further update alert is shown.
        val reachedMaxUpdateAlert = setting.maxUpdateAlerts > 0 && updateAlertCount >= setting.maxUpdateAlerts
        val oldVersion = getCurrentAppVersion()
        // Needs four things: the cap not reached, more than 24 * 60 * 60 * 1000 = 86,400,000 ms
        // since "rate_time", launchCount strictly above the configured minimum, and either the
        // latest or the minimum config version parsing higher than the installed one.
        if (!reachedMaxUpdateAlert && lastRateTime < currentTimeMillis - 24 * 60 * 60 * 1000
                && launchCount > setting.minLaunchesToDisplayUpdate
                && (isLatestVersionNewer(oldVersion) || isMinimumVersionNewer(oldVersion))) {
            // The counter and "rate_time" are saved before the dialog appears. The rate-me checks
            // below still use lastRateTime as it was read before this write, so the new time only
            // affects later calls.
            updateAlertCount++
            sharedPrefs.edit().putLong("rate_time", currentTimeMillis).putInt("update_alert_count", updateAlertCount).apply()
            showUpdateAlert(activity)
        }

        // Used only as the last gate for the rate-me flag, after all interval checks pass.
        val canShow = CrashFlusher.isHappyUser()

        var rateMeDisplayed = false
        if (setting.appRatingURL != null) {
            // A stored state of "yes" or "no", or any rateMeReply on the user, counts as answered;
            // "later" selects the separate later-interval check below.
            val state = sharedPrefs.getString("rate_state", null)
            var promptCount = sharedPrefs.getInt("rate_launch", 0)
            val alreadyAnswered = (state != null && (state == "no" || state == "yes")) || FlipboardManager.instance.user.rateMeReply != null
            if (!alreadyAnswered && !isRateMeShownTooOften(sharedPrefs)) {
                // On the first eligible run only a baseline is recorded, the current launch count
                // and time, and the flag stays false.
                if (lastRateTime == 0L) {
                    sharedPrefs.edit().putInt("rate_launch", launchCount).putLong("rate_time", currentTimeMillis).apply()
                } else if (state == "later" && currentTimeMillis < lastRateTime + setting.minTimeToDisplayRateMeAfterRateLater * 1000L
                        || currentTimeMillis < lastRateTime + setting.minTimeToDisplayRateMe * 1000L
                        || launchCount < promptCount + setting.minLaunchesToDisplayRateMe) {
                    // Respect user's choice to be asked later, and enforce a minimun interval between prompts.
                } else if (!canShow) {
                    // The rate-me prompt is not allowed at the moment.
                } else {
                    // No dialog is shown here; the flag's only effect is setting
                    // CrashFlusher.pendingFlag below.
                    rateMeDisplayed = true
                }
            }
        }

        if (rateMeDisplayed) {
            // Nothing in this method sets pendingFlag back to false.
            CrashFlusher.pendingFlag = true
        }
    }

    /**
     * Reads the stored shown count, defaulting to 0. With maxTimesToDisplayRateMe at 0 the check
     * is 0 >= 0, so it always reports too often.
     */
    fun isRateMeShownTooOften(sharedPrefs: SharedPreferences): Boolean {
        return sharedPrefs.getInt("rate_me_shown_count", 0) >= ConfigStore.getConfig().maxTimesToDisplayRateMe
    }

    /**
     * Parsed to a Long so it compares directly with the config versions, which go through the same
     * parseVersionNumber.
     */
    private fun getCurrentAppVersion(): Long {
        return FlipboardManager.instance.parseVersionNumber(FlipboardManager.instance.appVersionNumber)
    }

    /**
     * A missing latest version in config counts as not newer.
     */
    private fun isLatestVersionNewer(currentVersion: Long): Boolean {
        val latestVersion = ConfigStore.getConfig().appLatestVersion
        return latestVersion != null && FlipboardManager.instance.parseVersionNumber(latestVersion) > currentVersion
    }

    /**
     * A newer minimum version makes the update forced: showUpdateAlert then omits the cancel
     * button, and cancelling finishes the activity.
     */
    private fun isMinimumVersionNewer(currentVersion: Long): Boolean {
        val minVersion = ConfigStore.getConfig().appMinimumVersion
        return minVersion != null && FlipboardManager.instance.parseVersionNumber(minVersion) > currentVersion
    }

    /**
     * Show an `OptionDialogFragment` telling the user that a new version of the app is available.
     */
    fun showUpdateAlert(activity: Activity) {
        val updateDialog = OptionDialogFragment()
        val oldVersionNumber = getCurrentAppVersion()
        // The event starts with success 0. A positive click raises it to 1, and it is submitted
        // once on dismiss, so it records whether update was tapped.
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert)
        usageEvent.set(UsageEvent.CommonEventData.type, "update_app")
        usageEvent.set(UsageEvent.CommonEventData.success, 0)
        updateDialog.setListener(object : DialogListenerAdapter() {
            override fun onPositiveClick(dialog: DialogFragment) {
                super.onPositiveClick(dialog)
                val updateUrl = ConfigStore.getConfig().appDownloadURL
                if (updateUrl != null) {
                    // The special intent is still only sent when appDownloadURL is non-null, even
                    // though it does not use the URL.
                    if (FlipboardManager.isBarnesDevice) {
                        val showUpdateIntent = Intent()
                        showUpdateIntent.action = "com.bn.sdk.shop.details"
                        showUpdateIntent.putExtra("product_details_ean", "2940043906816")
                        activity.startActivity(showUpdateIntent)
                    } else {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)))
                    }
                }
                // Set on every positive click, whether or not an activity was started.
                usageEvent.set(UsageEvent.CommonEventData.success, 1)
            }

            override fun onDismiss(dialog: DialogFragment) {
                super.onDismiss(dialog)
                usageEvent.submit()
            }

            override fun onCancel(dialog: DialogFragment) {
                super.onCancel(dialog)
                // In the forced case, cancelling the dialog closes the calling activity.
                if (isMinimumVersionNewer(oldVersionNumber)) {
                    activity.finish()
                }
            }
        })
        updateDialog.setPositiveTextRes(R.string.update_button)
        // Forced mode adds no negative button and tags the event display_style "forced"; otherwise
        // a cancel button is offered.
        if (isMinimumVersionNewer(oldVersionNumber)) {
            usageEvent.set(UsageEvent.CommonEventData.display_style, "forced")
        } else {
            updateDialog.setNegativeTextRes(R.string.cancel_button)
        }
        updateDialog.setMessageRes(R.string.cn_upgrade_hidden_version_alert_message)
        // The cast requires the activity to be a FlipboardActivity; any other Activity throws
        // ClassCastException here.
        updateDialog.show((activity as FlipboardActivity).supportFragmentManager, "upgrade")
    }

    /**
     * Shows an `OptionDialogFragment` if the current user needs to subscribe or upgrade their account
     * to access premium content for the specified service.
     */
    @JvmStatic
    fun tryShowLimitedAccessAlert(activity: FlipboardActivity, service: String, upgrade: Boolean, response: DialogListener): Boolean {
        // Must be called on the UI thread.
        assertUiThread("FlipboardManager:tryShowLimitedAccessAlertForService")
        val configService = FlipboardManager.instance.findService(service)
        var titleRes = 0
        var messageRes = 0
        // Only services that come from the server and are subscription services can produce an
        // alert. Any other service leaves both ids at 0, so the method returns false.
        if (configService != null && configService.fromServer && configService.isSubscriptionService) {
            val serviceAccount = FlipboardManager.instance.user.getAccountForService(service)
            // No account and an account without a subscription get the same title and message. An
            // account with an active subscription gets nothing unless upgrade is true.
            if (serviceAccount == null) {
                titleRes = getLimitedAccessTitle(service)
                messageRes = getLimitedAccessMessage(service)
            } else if (serviceAccount!!.hasSubscription()) { // Depending on the type of user, be more precise with the type of limited access.
                if (!serviceAccount!!.hasActiveSubscription() || upgrade) {
                    titleRes = getLimitedAccessUpgradeTitle(service, upgrade)
                    messageRes = getStandardLimitedAccessMessage(service)
                }
            } else {
                titleRes = getLimitedAccessTitle(service)
                messageRes = getLimitedAccessMessage(service)
            }
        }


        // An id of 0 means there is no text for this service, since only "nytimes" and "ft" map to
        // strings. Example: "ft" with an active subscription and upgrade false leaves 0, so
        // nothing is shown and false is returned. A non-resumed activity also returns false.
        if (titleRes > 0 && messageRes > 0 && activity.isResumed) {
            val dialogFragment = activity.createOkDialog(titleRes, messageRes)
            // The caller's listener receives the OK dialog's callbacks.
            dialogFragment.setListener(response)
            dialogFragment.show(activity.supportFragmentManager, "limited_access")
            return true
        }
        return false
    }

    /**
     * Returns 0 for any service id other than the two handled.
     */
    private fun getLimitedAccessMessage(serviceId: String): Int {
        if ("nytimes" == serviceId) {
            return R.string.nyt_limited_access_alert_message
        } else if ("ft" == serviceId) {
            return R.string.ft_login_free_user_limited_access_alert_message
        }
        return 0

    }

    private fun getLimitedAccessTitle(serviceId: String): Int {
        if ("nytimes" == serviceId) {
            return R.string.subscription_required_alert_title
        } else if ("ft" == serviceId) {
            return R.string.upgrade_alert_title
        }
        return 0

    }

    private fun getStandardLimitedAccessMessage(serviceId: String): Int {
        if ("nytimes" == serviceId) {
            return R.string.nyt_limited_access_alert_message
        } else if ("ft" == serviceId) {
            return R.string.ft_login_standard_user_limited_access_alert_message
        }
        return 0

    }

    /** Some limited access situations require titles that are more appropriate depending on the type of user.  */
    private fun getLimitedAccessUpgradeTitle(serviceId: String, upgrade: Boolean): Int {
        // Branches on the hash and then re-checks the exact string, so another id with the same
        // hash falls through to 0. The "nytimes" branch ignores upgrade and always gives the
        // upgrade title.
        when (serviceId.hashCode()) {
            -1879318437 -> {
                run {
                    if (serviceId == "nytimes") {
                        return R.string.upgrade_alert_title
                    }
                }
            }

            3278 -> {
                if (serviceId == "ft") {
                    return if (upgrade) {
                        R.string.upgrade_alert_title
                    } else {
                        R.string.ft_login_standard_user_limited_access_alert_title
                    }
                }
            }
        }
        return 0
    }

    fun showReloginAlert(serviceName: String?) {
        val fm = FlipboardManager.instance
        // Logged before any check, so it also appears for calls that return early.
        fm.serviceLog.info("relogin %s, isReloggingIn=%s", serviceName, fm.hasAlternateFlow)
        if (serviceName != null) {
            // A true flag means a relogin dialog or login is already running, so this request is
            // dropped.
            if (fm.hasAlternateFlow) {
                return
            }

            val service = fm.findService(serviceName)
            // If the current activity is null or not visible, nothing is shown and the flag stays
            // false. A non-null activity that is not a FlipboardActivity makes the cast throw.
            val activity = fm.currentActivity as FlipboardActivity?
            if (activity != null && activity.isVisible) {
                // The relogin flag is set only when the dialog is shown; every way out of it clears
                // the flag.
                fm.hasAlternateFlow = true
                val optionDialog = OptionDialogFragment()
                // Both strings are format patterns filled with the service's display name.
                optionDialog.setTitle(Format.format(fm.appContext.getString(R.string.session_expired_title_format), service.name))
                optionDialog.setMessage(Format.format(fm.appContext.getString(R.string.session_expired_message_format), service.name))
                optionDialog.setNegativeTextRes(R.string.cancel_button)
                optionDialog.setPositiveTextRes(R.string.ok_button)
                optionDialog.setListener(object : DialogListenerAdapter() {
                    override fun onNegativeClick(dialog: DialogFragment) {
                        super.onNegativeClick(dialog)
                        fm.hasAlternateFlow = false
                    }

                    override fun onCancel(dialog: DialogFragment) {
                        super.onCancel(dialog)
                        fm.hasAlternateFlow = false
                    }

                    // The positive path leaves the flag set; it is cleared only when the login
                    // activity returns a result.
                    override fun onPositiveClick(dialog: DialogFragment) {
                        super.onPositiveClick(dialog)
                        val user = fm.user
                        val loginIntent = Intent(activity, ServiceLoginActivity::class.java)
                        loginIntent.putExtra("service", serviceName)
                        loginIntent.putExtra("viewSectionAfterSuccess", true)
                        loginIntent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin")
                        // Captured before login so its account key can be compared with the
                        // account that exists afterwards.
                        val oldAccount = user.getAccountForService(serviceName)
                        // The result comes back through the listener under request code 200,
                        // whether or not the login succeeded.
                        activity.startActivityForCallback(loginIntent, 200, object : FlipboardActivity.ActivityResultListener {
                            override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
                                fm.hasAlternateFlow = false
                                if (resultCode == Activity.RESULT_OK) {
                                    val newAccount = user.getAccountForService(serviceName)
                                    fm.serviceLog.debug("relogin succeeded: old=%s, new=%s", oldAccount, newAccount)
                                    // Different keys on both sides mean a different account signed
                                    // in, so the service's sections are removed. Otherwise,
                                    // including when either account is null, the sections are
                                    // marked for newAccount.
                                    if (oldAccount != null && newAccount != null && oldAccount!!.accountKey != newAccount!!.accountKey) {
                                        user.removeSectionsForService(serviceName)
                                    } else {
                                        user.markSectionsForAccount(newAccount)
                                    }
                                    // After a successful relogin every open SectionActivity is
                                    // finished.
                                    FlipboardActivity.forEachInstance(SectionActivity::class.java, object : Callback<SectionActivity> {
                                        override fun onResult(arg: SectionActivity) {
                                            arg.finish()
                                        }
                                    })
                                } else {
                                    fm.serviceLog.debug("relogin failed: %s", serviceName)
                                }
                            }
                        })
                    }
                })
                optionDialog.show(activity.supportFragmentManager, "relogin")
            }

        }
    }

    /**
     * forReason picks only the title; the message is the same in every case.
     */
    fun showMakeProfilePublicAlert(activity: FlipboardActivity, forReason: String) {
        val optionDialog = OptionDialogFragment()

        when (forReason) {
            "comment" -> optionDialog.setTitleRes(R.string.public_profile_to_comment_title)
            "flip" -> optionDialog.setTitleRes(R.string.public_profile_to_flip_title)
            else -> optionDialog.setTitleRes(R.string.public_profile_to_post_title)
        }
        optionDialog.setMessageRes(R.string.public_profile_to_comment_message)
        optionDialog.setPositiveTextRes(R.string.public_profile_to_comment_make_public)
        optionDialog.setNegativeTextRes(R.string.not_now_button)
        optionDialog.setListener(object : DialogListenerAdapter() {
            override fun onPositiveClick(dialog: DialogFragment) {
                // Started from the dialog fragment itself, and the dialog is then dismissed.
                optionDialog.startActivity(Intent(optionDialog.context, UpdateAccountActivity::class.java))
                dialog.dismiss()
            }

            override fun onNegativeClick(dialog: DialogFragment) {
                dialog.dismiss()
            }
        })
        optionDialog.showInActivity(activity, "make_profile_public")
    }

    /**
     * Shows an alert prompting the current user to confirm their email address, with an option to resend
     * the confirmation email. Without an email address the user is asked to contact support instead.
     */
    fun showEmailConfirmationAlert(activity: FlipboardActivity, sectionId: String?, username: String?, emailAddress: String?, forReason: String, navFrom: String) {
        // Null and empty addresses both take the contact-support path.
        if (emailAddress == null || emailAddress.isEmpty()) {
            // No email address on the account: offer to contact support.
            val optionDialog = OptionDialogFragment()

            when (forReason) {
                "comment" -> optionDialog.setMessageRes(R.string.require_email_address_to_comment)
                "flip" -> optionDialog.setMessageRes(R.string.require_email_address_to_flip)
                else -> optionDialog.setMessageRes(R.string.require_email_address_to_post)
            }
            optionDialog.setPositiveTextRes(R.string.settings_contact_support)
            optionDialog.setNegativeTextRes(R.string.not_now_button)
            optionDialog.setListener(object : DialogListenerAdapter() {
                override fun onPositiveClick(dialog: DialogFragment) {
                    HelpshiftHelper.openHelpshiftChat(activity, "detail")
                    dialog.dismiss()
                }

                override fun onNegativeClick(dialog: DialogFragment) {
                    dialog.dismiss()
                }
            })
            optionDialog.showInActivity(activity, "require_email")

            // The display event is submitted right after the dialog is shown, not when the user
            // answers.
            UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general).run {
                set(CommonEventData.type, "require_email")
                set(CommonEventData.section_id, sectionId)
                set(CommonEventData.nav_from, navFrom)
                submit()
            }
        } else {
            // Normal case, the user has a Flipboard account with an email address, just need to ask the user to confirm it.
            val title = activity.getString(R.string.confirm_email_header_title)
            // Assigned exactly once in every branch of the when below.
            val message: String

            when (forReason) {
                "comment" -> message = activity.getString(R.string.confirm_email_to_comment_message, emailAddress, username)
                "flip" -> message = activity.getString(R.string.confirm_email_to_flip_message, emailAddress, username)
                else -> message = activity.getString(R.string.confirm_email_to_post_message, emailAddress, username)
            }

            // Primary action resends the confirmation email; secondary only logs "tap_not_now".
            val dialog = EducationSheet.create(activity, title, message)
            dialog.setPrimaryAction(R.string.verify_email_resend_email_button) {
                // Runs the request on an IO thread and handles the result on the main thread. Each
                // tap starts a new request and returns its subscription unused.
                FlipboardManager.instance.flapClient.client.updateEmail(emailAddress)
                        .subscribeOnIo()
                        .observeOnMain()
                        .doOnNext { _ ->
                            val followUp = OptionDialogFragment().apply {
                                // This follow-up prompt is built only after updateEmail emits. A
                                // failed request shows a generic toast instead.
                                setTitleRes(R.string.confirm_email_follow_up_prompt_alert_title)
                                setMessage(activity.getString(R.string.confirm_email_follow_up_prompt_alert_message, emailAddress))
                                setPositiveTextRes(R.string.open_mail_button)
                                setNegativeTextRes(R.string.not_now_button)
                                setListener(object : DialogListenerAdapter() {
                                    override fun onPositiveClick(dialog: DialogFragment) {
                                        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert).run {
                                            set(CommonEventData.type, "confirm_email_prompt")
                                            set(CommonEventData.method, "open_mail")
                                            submit()
                                        }
                                        // Asks for the main activity of an email app. If none is
                                        // installed the exception is swallowed and the tap does
                                        // nothing beyond the event.
                                        val intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL)
                                        try {
                                            // this@apply is the follow-up OptionDialogFragment,
                                            // which starts the intent.
                                            this@apply.startActivity(intent)
                                        } catch (e: ActivityNotFoundException) {
                                            // no mail app installed
                                        }
                                    }

                                    // Cancel is logged as "not_now".
                                    override fun onCancel(dialog: DialogFragment) {
                                        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert).run {
                                            set(CommonEventData.type, "confirm_email_prompt")
                                            set(CommonEventData.method, "not_now")
                                            submit()
                                        }
                                    }
                                })
                            }
                            // The enter event is submitted right after the follow-up prompt is
                            // shown.
                            followUp.showInActivity(activity, "confirm_success_dialog")
                            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert).run {
                                set(CommonEventData.type, "confirm_email_prompt")
                                submit()
                            }
                        }
                        .doOnError { _ ->
                            activity.toast.showMessage(activity.getString(R.string.something_wrong_error_message))
                        }
                        .subscribe(EmptySubscriber())
                // Logged as soon as the button is tapped, before the email request finishes.
                UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general).run {
                    set(CommonEventData.method, "tap_send")
                    set(CommonEventData.type, "confirm_email")
                    set(CommonEventData.section_id, sectionId)
                    set(CommonEventData.nav_from, navFrom)
                    submit()
                }
            }

            dialog.setSecondaryAction(R.string.not_now_button) {
                UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general).run {
                    set(CommonEventData.method, "tap_not_now")
                    set(CommonEventData.type, "confirm_email")
                    set(CommonEventData.section_id, sectionId)
                    set(CommonEventData.nav_from, navFrom)
                    submit()
                }
            }
            dialog.show()

            // Submitted after the sheet is shown, with the same section and nav_from values as the
            // click events.
            UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general).run {
                set(CommonEventData.type, "confirm_email")
                set(CommonEventData.section_id, sectionId)
                set(CommonEventData.nav_from, navFrom)
                submit()
            }
        }
    }
}
