/*
 * Handles invitations to contribute to a group magazine, plus leaving a magazine's contributors
 * and linking a board to a magazine. handleInvite either sends a user who is not set up yet to the
 * home screen, or offers the invite in one of two ways: an education sheet for public magazines,
 * or a cover view in the activity's bottom sheet for other magazines. On the education-sheet path,
 * acceptance goes through acceptContributorInvite. That function calls the server on an IO thread,
 * syncs user state, waits for an empty section to refresh and reports the outcome on the main
 * thread. Each successful join adds the magazine's remote ID to a JSON list in preferences, which
 * showGroupMagazinePrompt later reads and trims to show a one-time snackbar.
 */
package flipboard.gui.section

import android.app.Activity
import android.content.Intent
import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.core.R
import flipboard.gui.EducationSheet
import flipboard.gui.MagazineInviteCoverView
import flipboard.gui.ProgressToast
import flipboard.gui.board.BoardActions
import flipboard.gui.board.BoardActions2
import flipboard.gui.board.BoardSheetContent
import flipboard.gui.dialog.DialogListenerAdapter
import flipboard.gui.dialog.OptionDialogFragment
import flipboard.io.FavoritesRepository
import flipboard.json.Json
import flipboard.json.TypeReference
import flipboard.model.BoardsResponse
import flipboard.model.Invite
import flipboard.model.flapresponse.AcceptInviteResponse
import flipboard.service.Flap
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.Preferences
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.Format
import flipboard.toolbox.Observer
import flipboard.toolbox.getStringPref
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountHelper
import flipboard.util.NavigationHelper
import flipboard.util.ShareHelper

/**
 * Request code for the account-creation screen launched from showAccountRequiredDialog.
 */
private const val ACCEPT_INVITE_ACCOUNT_REQUEST_CODE = 10026
/**
 * Preference key for a JSON array of magazine remote IDs that still await their join prompt; in
 * this file it is read and written only through loadPromptList and savePromptList.
 */
private const val SPF_KEY_GROUP_MAGAZINE_PROMPT_LIST = "group_magazine_prompt_list"

/**
 * Shows the invite, or sends the user to the home screen to show it there when the user is not set up yet.
 */
fun handleInvite(activity: FlipboardActivity, section: Section, invite: Invite) {
    // Returns without any dialog or navigation when the activity is not resumed.
    if (!activity.isResumed) {
        return
    }
    // An uninitialized user cannot accept yet, so the home intent carries extra_show_invite_dialog
    // and this activity finishes; the show_firstlaunch_smartlink_message preference is set to
    // false first.
    if (!FlipboardManager.instance.user.isInitialized()) {
        FlipboardManager.instance.preferences.edit().putBoolean("show_firstlaunch_smartlink_message", false).apply()
        val intent = NavigationHelper.createHomeIntent(activity)
        // REORDER_TO_FRONT brings an existing instance of the home activity forward instead of
        // stacking a new one on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        intent.putExtra("extra_show_invite_dialog", true)
        activity.startActivity(intent)
        activity.finish()
    } else {
        activity.showAcceptInviteDialog(section, invite)
    }
}

private fun FlipboardActivity.showAcceptInviteDialog(section: Section, invite: Invite) {
    if (section.isPublicMagazine) {
        val acceptInviteTitle = getString(R.string.group_magazine_accept_invite_dialog_title)
        val acceptInviteMessage = Format.format(getString(R.string.group_magazine_accept_invite_dialog_message), invite.authorDisplayName, invite.title)
        val dialog = EducationSheet.create(this, acceptInviteTitle, acceptInviteMessage, true, false)

        dialog.setPrimaryAction(R.string.accept_button, {
            // With a pending account the user must first create one, and acceptInviteWithDialog
            // runs only if that login returns RESULT_OK; otherwise it runs directly.
            if (AccountHelper.hasPendingAccount()) {
                showAccountRequiredDialog(this, section, invite, {
                    acceptInviteWithDialog(section, invite, dialog)
                })
            } else {
                acceptInviteWithDialog(section, invite, dialog)
            }
        })

        dialog.setSecondaryAction(R.string.not_now_button)
        dialog.show()

    } else {
        // Captured by both the cover view's callback and the dismissal listener; the callback sets
        // it before dismissing the sheet, so the listener can tell an accepted invite from a sheet
        // that was simply closed.
        var accepted = false
        val invitationView = MagazineInviteCoverView(this)
        invitationView.bindInvite(section, invite, { it ->
            accepted = it
            bottomSheetLayout.dismissSheet()
            if (it) {
                addPromptRemoteId(section.remoteId)
                announceJoinSuccess()
            }
        })

        val sheetLayout = bottomSheetLayout
        sheetLayout.setPeekSheetTranslation(DisplayUtil.peekSheetTranslation())
        sheetLayout.showWithSheetView(invitationView, BoardSheetContent())
        sheetLayout.addOnSheetDismissedListener(object : com.flipboard.bottomsheet.OnSheetDismissedListener {
            override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
                // A dismissal without acceptance restarts the app at LaunchActivity; NEW_TASK
                // together with CLEAR_TASK removes every activity in the current task, including
                // this one.
                if (!accepted) {
                    // The sheet was dismissed without accepting the invite.
                    val intent = LaunchActivity.createLaunchIntent(sheetLayout.context, "group_magazine_not_now")
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                }
                bottomSheetLayout.b(this)
            }
        })
    }
}

/**
 * The positive button opens account creation for a result, and performActionAfterLogin runs only
 * on RESULT_OK, so a cancelled or failed login does nothing more. The negative button finishes the
 * activity only when the section has no items; otherwise the user stays where they are.
 */
fun showAccountRequiredDialog(activity: FlipboardActivity, section: Section, invite: Invite, performActionAfterLogin: () -> Unit) {
    // The user needs to create an account first
    val dialogFragment = OptionDialogFragment()
    dialogFragment.setTitleRes(R.string.accept_invite_flipboard_account_required_alert_title)
    dialogFragment.setMessage(Format.format(activity.getString(R.string.first_launch_required_to_accept_invite_message), invite.title))
    dialogFragment.setPositiveTextRes(R.string.fl_account_create_button_title)
    dialogFragment.setNegativeTextRes(R.string.cancel_button)
    dialogFragment.listener = object : DialogListenerAdapter() {
        override fun onPositiveClick(dialog: android.support.v4.app.DialogFragment) {
            AccountLoginActivity.launchForResult(activity = activity, isLoginOnly = false, inFirstLaunch = false, navFrom = "invite", requestCode = ACCEPT_INVITE_ACCOUNT_REQUEST_CODE, initializedFromBriefing = false, handleLoginResult = { resultCode, _ ->
                if (resultCode == Activity.RESULT_OK) {
                    performActionAfterLogin()
                }
            })
        }

        override fun onNegativeClick(dialog: android.support.v4.app.DialogFragment) {
            if (!section.hasItems()) {
                activity.finish()
            }
        }
    }
    dialogFragment.show(activity.supportFragmentManager, "create_for_invite")
}

/**
 * The primary button shows an "accepting" label while the request runs, and resetPrimaryAction
 * restores it when the callback fires, whether the join succeeded or failed; only success records
 * the prompt ID and announces the join.
 */
private fun FlipboardActivity.acceptInviteWithDialog(section: Section, invite: Invite, dialog: EducationSheet) {
    dialog.setPrimaryActionText(resources.getString(R.string.accepting_contributor_invite))
    acceptContributorInvite(this, section, invite, {
        dialog.resetPrimaryAction()
        if (it) {
            addPromptRemoteId(section.remoteId)
            announceJoinSuccess()
        }
    })
}

private fun FlipboardActivity.announceJoinSuccess() {
    // The snackbar appears one second later on the bottom sheet layout, and tablets get their own
    // message string.
    FlipboardManager.instance.postDelayed(1000, {
        val message = if (FlipboardManager.instance.isTablet) R.string.group_magazine_join_success_message_tablet else R.string.group_magazine_join_success_message
        ShareHelper.showSnackbar(bottomSheetLayout, this, message, 0)
    })
}

/**
 * Shows the prompt once for each stored entry: with a stored list ["a","b"] and section "a", the
 * snackbar with its View action appears and ["b"] is saved back, so a later visit to "a" shows
 * nothing.
 */
fun showGroupMagazinePrompt(activity: FlipboardActivity, section: Section) {
    val promptList = loadPromptList();
    if (promptList.contains(section.remoteId)) {
        ShareHelper.showSnackbarAction(activity.bottomSheetLayout, activity, R.string.group_magazine_prompt_message,
                R.string.view,
                View.OnClickListener {
                    BoardActions2.openMagazineView(activity, section)
                    BoardActions2.logMagazineView(section)
                })
        promptList.remove(section.remoteId)
        savePromptList(promptList)
    }
}

/**
 * A missing or blank preference yields a new empty ArrayList; otherwise the stored JSON is parsed
 * into a mutable list that callers edit and then pass to savePromptList.
 */
private fun loadPromptList(): MutableList<String> {
    val pref: String? = getStringPref(Preferences.globalSharedPrefs, SPF_KEY_GROUP_MAGAZINE_PROMPT_LIST)
    return if (pref != null && !pref.isBlank())
        Json.fromJson(pref, TypeReference<MutableList<String>>())
    else
        ArrayList()
}

/**
 * Serializes the whole list and replaces the stored string, and apply() writes it asynchronously.
 */
private fun savePromptList(promptList: List<String>) {
    val promptListStr = Json.toJson(promptList)
    FlipboardManager.instance.preferences.edit().putString(SPF_KEY_GROUP_MAGAZINE_PROMPT_LIST, promptListStr).apply()
}

private fun addPromptRemoteId(remoteId: String) {
    // Appends without checking for an existing entry, and remove drops only the first match, so an
    // ID added twice produces two prompts before it is cleared.
    val promptList = loadPromptList()
    promptList.add(remoteId)
    savePromptList(promptList)
}

/**
 * Remove the supplied remote ID from the prompt list.
 */
fun removePromptRemoteId(remoteId: String) {
    // If the ID is absent the list is unchanged, but it is still written back.
    val promptList = loadPromptList()
    promptList.remove(remoteId)
    savePromptList(promptList)
}

/**
 * Accepts an invite. Runs callback with `true` once the invite was accepted and the magazine is up to date,
 * or `false` if it failed.
 */
fun acceptContributorInvite(activity: FlipboardActivity, section: Section, invite: Invite, callback: ((Boolean) -> Unit)?) {
    // Logged before the request starts, so the event is recorded for every attempt, including ones
    // that fail.
    UsageEvent.create(UsageEvent.EventAction.accept_contributor_invite, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.magazine_id, invite.magazineTarget)
            .submit()

    // The request runs on the IO scheduler, and every handler below runs on the main thread, which
    // lets them show dialogs and touch sections.
    FlipboardManager.instance.flapClient.client.acceptInviteToContribute(invite.magazineTarget, invite.inviteToken)
            .subscribeOn(rx.schedulers.Schedulers.io())
            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())

            .doOnNext({
                // On first launch the first-launch state is cleared and the user state reset
                // before the sync.
                if (FlipboardManager.instance.isFirstLaunch) {
                    // if first launch, go ahead and clear the state
                    FlipboardManager.instance.clearFirstLaunch()
                    FlipboardManager.instance.user.resetState()
                }
                FlipboardManager.instance.user.syncState(null)
                // A section that holds only a cover is refreshed, and the callback waits for the
                // refresh's end message and then for the app to become idle. The observer removes
                // itself on that first end message, so the callback fires once. A section that
                // already has items gets the callback at once.
                if (!section.hasItemsExcludingCover()) {
                    section.addObserver(object : Observer<Section, Section.Message, Any?> {
                        override fun onChanged(section: Section, msg: Section.Message, obj: Any?) {
                            if (msg.isEndMessage) {
                                section.removeObserver(this)
                                FlipboardManager.instance.runWhenIdle({
                                    callback?.invoke(true)
                                })
                            }
                        }
                    })
                    FeedUpdater.refreshSection(section, true)
                } else {
                    callback?.invoke(true)
                }
            })

            .doOnNext({ response ->
                // Magazine could be new, so add it to the user's magazines
                val tocSection = (response as AcceptInviteResponse).results?.firstOrNull()
                // A response without results, or with created false, adds nothing; otherwise the
                // first TOC section becomes a new Section that is added to favorites with a
                // loading indicator. In the immediate-callback case, this runs after the callback
                // has already reported true.
                if (tocSection != null && response.created) {
                    val magazine = Section(tocSection)
                    BoardActions2.runSectionRequestWithLoading(FavoritesRepository.addFavorite(magazine, "toc"), activity, magazine, UsageEvent.EventDataType.group_magazine_invite_accept, UsageEvent.MethodEventData.group_magazine_invite_accept, "group_magazine_invite_accept", false)
                }
            })

            .doOnError({
                // Errors from the request, and exceptions thrown inside the doOnNext handlers
                // above, reach this handler. The callback gets false only when the alert is
                // dismissed, not when it appears.
                val dialog = OptionDialogFragment()
                dialog.setTitleRes(R.string.accept_invite_alert_title)
                dialog.setMessageRes(R.string.accept_invite_alert_message)
                dialog.setPositiveTextRes(R.string.ok_button)
                dialog.listener = object : DialogListenerAdapter() {
                    override fun onDismiss(dialog: android.support.v4.app.DialogFragment?) {
                        callback?.invoke(false)
                    }
                }
                dialog.show(activity.supportFragmentManager, "accept_invite")
            })
            .subscribe(EmptySubscriber<AcceptInviteResponse>())
}

/**
 * Shows a dialog to confirm before removing the current user from a magazine's contributors.
 */
fun removeSelfFromContributors(activity: FlipboardActivity, section: Section) {
    // Puts the ID into the "auth/" form used by findMagazine: "x" becomes "auth/x", and "auth/x"
    // stays the same.
    val magazineRemoteId = section.remoteId.let {
        if (!it.startsWith("auth/")) {
            "auth/" + it
        } else {
            it
        }
    }

    // If the user has no matching magazine, the magazine has no target, or the user is not among
    // its contributors, the function returns silently without a dialog.
    val myMagazine = FlipboardManager.instance.user.findMagazine(magazineRemoteId) ?: return
    val magazineTarget = myMagazine.magazineTarget ?: return
    val myUserId  = FlipboardManager.instance.user.uid
    val self = section.contributors?.firstOrNull { it.userid == myUserId } ?: return

    val dialogFragment = OptionDialogFragment()
    dialogFragment.setTitleRes(R.string.action_sheet_remove_self_from_contributors)
    dialogFragment.setMessage(String.format(activity.getString(R.string.remove_self_from_contributors_alert_message_format), section.displayTitle))
    dialogFragment.setPositiveTextRes(R.string.remove_button)
    dialogFragment.setNegativeTextRes(R.string.cancel_button)
    dialogFragment.listener = object : DialogListenerAdapter() {
        override fun onPositiveClick(dialog: android.support.v4.app.DialogFragment) {
            // On success the user state is synced. A magazine that is still visible has its
            // section refreshed in place; otherwise a resumed activity is finished once the app is
            // idle. Errors show a retry warning only while the activity is resumed.
            section.removeContributorRemote(magazineTarget, self, object : Flap.Callback<Map<String, Any>> {
                override fun onSuccess(result: Map<String, Any>) {
                    FlipboardManager.instance.user.syncState(null)
                    if (myMagazine.isMagazineVisible) {
                        FeedUpdater.refreshSection(section, false)
                    } else if (activity.isResumed) {
                        FlipboardManager.instance.runWhenIdle({
                            activity.finish()
                        })
                    }
                }

                override fun onError(errorMessage: String?) {
                    if (activity.isResumed) {
                        ProgressToast.showWarning(activity, activity.getString(R.string.please_try_again_later))
                    }
                }
            })
        }
    }
    dialogFragment.showInActivity(activity, "remove_self_from_contributors")
}

/**
 * Sends the board's ID or remote ID, the magazine's remote ID and the board's TOC version. Success
 * maps to 1 and any error to 0, so the Observable emits one of these values instead of failing,
 * and the usage event records that same value as success.
 */
fun associateBoardWithMagazine(smartMagazine: Section, magazineSection: Section, rootTopicId: String): rx.Observable<Int> {
    return subscribeOnIo(FlipboardManager.instance.flapClient.client
            .updateBoardAddMagazines(
                    smartMagazine.boardIdOrRemote,
                    listOf(magazineSection.remoteId),
                    smartMagazine.tocSection.version))
            .map { _: BoardsResponse -> 1 }
            .onErrorReturn { _: Throwable -> 0 }
            .doOnNext({
                val associatedEvent = UsageEvent.create(UsageEvent.EventAction.associate_board, UsageEvent.EventCategory.magazine)
                        .set(UsageEvent.CommonEventData.type, if (magazineSection.isPrivate) UsageEvent.EventDataType.private_mag else UsageEvent.EventDataType.public_mag)
                        .set(UsageEvent.CommonEventData.magazine_id, magazineSection.remoteId)
                        .set(UsageEvent.CommonEventData.target_id, rootTopicId)
                        .set(UsageEvent.CommonEventData.section_id, smartMagazine.remoteId)
                        .set(UsageEvent.CommonEventData.success, it)
                associatedEvent.submit()
            })
}
