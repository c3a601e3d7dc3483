/*
 * Gathers the actions offered from section and magazine menus. These are action sheets and dialogs
 * that share, favorite, delete, rename and change the privacy of magazines, plus the usage logging
 * for each. Entry points such as showSectionActionSheet build an ActionSheet whose entries open
 * further sheets or dialogs, and confirmed choices start network calls through Flap observables or
 * a Flap.Callback. Observable calls are subscribed on the IO scheduler and observed on the main
 * thread, so their handlers can touch views, dialogs and toasts. Most flows show a
 * ConfigurableDialogFragment while the request runs, dismiss it when the subscription or callback
 * ends, and report the outcome through logSectionEdit with success 1 or 0.
 */
package flipboard.gui.board

import android.net.Uri
import android.support.v4.app.DialogFragment
import android.support.v7.widget.SwitchCompat
import android.text.InputType
import android.view.View
import com.rengwuxian.materialedittext.validation.METValidator
import flipboard.activities.FlipboardActivity
import flipboard.createMagazine.CreateCustomMagazineActivity
import flipboard.gui.ProgressToast
import flipboard.gui.dialog.ConfigurableDialogFragment
import flipboard.gui.dialog.DialogListenerAdapter
import flipboard.gui.dialog.EditTextDialog
import flipboard.gui.dialog.OptionDialogFragment
import flipboard.gui.section.SectionLauncher
import flipboard.io.FavoritesRepository
import flipboard.model.BoardsResponse
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.resources.Resources2
import flipboard.service.FeedUpdater
import flipboard.service.Flap
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.MaxFavoritesReachedException
import flipboard.service.Section
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.Format
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.events.LoggingSubscriber
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageEvents
import flipboard.util.ActionSheet
import flipboard.util.MagazineActions
import flipboard.util.NavigationHelper
import flipboard.util.SocialHelper
import flipboard.util.bind
import rx.Observable
import rx.functions.Action0
import rx.functions.Action1
import rx.functions.Func1

// Actions that can be performed on boards, sections and/or magazines.

object BoardActions2 {

/**
 * Used both as the description dialog's title and as the key showEditTextDialog compares against
 * to decide whether the entered text replaces the description or the title, so both uses must keep
 * pointing at this one value.
 */
internal val editDescriptionTitleRes = Resources2.StringRes.magazine_editing_edit_description

/**
 * Shares a magazine through the signed-in Flipboard account.
 */
fun shareMagazine(magazine: Magazine, activity: FlipboardActivity, description: String?, navFrom: String) {
    // Magazines pass sendEmail true, so a screen image is captured for the invite, and pass no
    // partner id; the caller's description is forwarded as the email topic.
    shareToFlipboardAccount(activity, magazine.remoteid, magazine.title, magazine.image?.getLargestAvailableUrl(), null, true, description,
            navFrom)
}

/**
 * Shares a section through the signed-in Flipboard account.
 */
fun shareSection(activity: FlipboardActivity, section: Section, description: String?, navFrom: String) {
    // Sections share without a captured image and pass their partner id, which only ends up in the
    // invite usage event.
    shareToFlipboardAccount(activity, section.remoteId, section.displayTitle, section.imageUrl, section.partnerId2, false, description, navFrom)
}


/**
 * Sends an invite email. Without a topic, the topic is taken from the root topic
 * of the board that holds the magazine.
 */
private fun shareToFlipboardAccount(activity: FlipboardActivity, magRemoteID: String, magTitle: String?, magCoverURL: String?, partnerId: String?, sendEmail: Boolean, topicForEmail: String?, navFrom: String) {
    val flipboardAccount = FlipboardManager.instance.user.getAccountForService("flipboard")
    // Both an account for the "flipboard" service and a title are required; without either, a
    // generic warning toast is shown and no request is made.
    if (flipboardAccount == null || magTitle == null) {
        // No Flipboard account or nothing to share
        ProgressToast.showWarning(activity, activity.getString(Resources2.StringRes.share_error_generic))
        return
    }

    // A null or blank topic triggers a fetch of all boards first; the share then uses the root
    // topic id of the board containing this magazine, or null when no board matched or the fetch
    // failed, since findBoardByRemoteId turns both cases into a null board.
    if (topicForEmail.isNullOrBlank()) {
        findBoardByRemoteId(magRemoteID)
                .doOnNext(Action1<TocSection> { board ->
                    postBoardShare(activity, flipboardAccount.name, magRemoteID,
                            magTitle, magCoverURL, partnerId, sendEmail,
                            board?.rootTopic?.remoteid, navFrom)
                }).subscribe(EmptySubscriber<TocSection>())
    } else {
        postBoardShare(activity, flipboardAccount.name, magRemoteID, magTitle, magCoverURL, partnerId, sendEmail, topicForEmail, navFrom)
    }
}

/**
 * Fetches the invite content, sends the invite email and logs the invite.
 */
private fun postBoardShare(activity: FlipboardActivity, accountName: String, magRemoteID: String, magTitle: String, magCoverURL: String?,
                           partnerId: String?, sendEmail: Boolean, topicForEmail: String?, navFrom: String) {
    val clientRegistry = FlipboardManager.instance.flapClient
    // shareSection emits a pair whose first value becomes the invite description and whose second
    // becomes the extras; each emission opens the invite flow and logs one invite event.
    clientRegistry.shareSection(activity, magRemoteID, magTitle, magCoverURL, true, topicForEmail)
            .doOnNext(Action1<Pair<String, String>> { flipEmails ->
                val shareDescription = flipEmails.first
                val shareExtras = flipEmails.second
                // Only when sendEmail is true is the current screen captured as an image for the
                // invite; otherwise no image is attached.
                val imageUri: Uri? = if (sendEmail) {
                    SocialHelper.captureShareImage(activity)
                } else {
                    null
                }
                SocialHelper.inviteContributors(activity, accountName, magTitle, shareDescription, shareExtras, imageUri)

                logInviteContributor(magRemoteID, partnerId, navFrom)
            }).subscribe(EmptySubscriber<Pair<String, String>>())
}

/**
 * Builds the section sheet, prefixed by an edit entry only when the magazine found by the
 * section's magazine target is authored by the signed-in user; that entry opens the magazine
 * settings sheet.
 */
fun showSectionActionSheet(activity: FlipboardActivity, section: Section, methodEventData: UsageEvent.MethodEventData, navFrom: String) {
    val magazine = FlipboardManager.instance.user.findMagazine(section.meta.magazineTarget)
    val actionSheet = ActionSheet.create(activity)
    if (magazine?.author?.userid == FlipboardManager.instance.user.uid) {
        actionSheet.addAction(Format.format(activity.getString(Resources2.StringRes.action_sheet_edit_section_format), magazine!!.title)) {
            showMagazineActionSheet(activity, section, magazine, methodEventData, navFrom)
        }
    }

    // Favorite and delete entries are appended after the edit entry, with the delete option
    // enabled through the default session flag.
    showSectionSheet(actionSheet, activity, section, methodEventData, navFrom)
    actionSheet.show()
}

/**
 * The magazine settings action sheet.
 */
fun showMagazineActionSheet(activity: FlipboardActivity, section: Section, magazine: Magazine, methodEventData: UsageEvent.MethodEventData, navFrom: String) {
    val actionSheet = ActionSheet.create(activity)
    // Each entry routes to its own dialog or screen; every entry except contributors carries
    // methodEventData, so the resulting edit is logged with it.
    actionSheet.addAction(activity.getString(Resources2.StringRes.magazine_editing_edit_title)) { showTitleEditDialog(activity, section, magazine, methodEventData, navFrom) }
    actionSheet.addAction(activity.getString(editDescriptionTitleRes)) {
        showDescriptionEditDialog(activity, section, magazine, methodEventData, navFrom)
    }
    actionSheet.addAction(activity.getString(Resources2.StringRes.magazine_menu_edit_contributors)) { NavigationHelper.openEditContributors(activity, section.remoteId, navFrom) }
    actionSheet.addAction(activity.getString(Resources2.StringRes.action_sheet_reset_cover)) { resetMagazineCover(activity, section, magazine, methodEventData, navFrom) }
    actionSheet.addAction(activity.getString(Resources2.StringRes.magazine_menu_privacy)) {
        showPrivacyDialog(activity, section, magazine, methodEventData, navFrom)
    }
    actionSheet.addAction(activity.getString(Resources2.StringRes.action_sheet_delete_section),
            Format.format(activity.getString(Resources2.StringRes.action_sheet_delete_subtitle_format),
                    section.displayTitle), 0, activity.getColorCompat(Resources2.ColorRes.gray_medium)) {
        // Passes the magazine's own target, which replaces the lookup by remote id that
        // showDeleteSectionDialog would otherwise perform.
        showDeleteSectionDialog(activity, section, methodEventData, navFrom, magazine.magazineTarget)
    }

    actionSheet.show()

    // These events are logged when the sheet opens, before any entry is chosen.
    trackTopicEdit(methodEventData, navFrom)
    UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, UsageEvent.CommonEventData.magazine_settings)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .submit()
}

/**
 * The magazine settings sheet for a group magazine that just got its topical board; the magazine
 * is looked up by the section's magazine target, as showSectionActionSheet does.
 */
fun showMagazineActionSheet(activity: FlipboardActivity, section: Section, topicId: String, navFrom: String) {
    // Returns without showing anything when no magazine matches the section's target; edits made
    // from this sheet are logged with home_carousel as their method.
    val magazine = FlipboardManager.instance.user.findMagazine(section.meta.magazineTarget) ?: return
    showMagazineActionSheet(activity, section, magazine, UsageEvent.MethodEventData.home_carousel, navFrom)
}

fun showPrivacyDialog(activity: FlipboardActivity, section: Section, magazine: Magazine, methodEventData: UsageEvent.MethodEventData, navFrom: String) {
    var requestFailed = false // set when the update fails, so the failure is logged once the request ends
    val actionSheet = ActionSheet.create(activity)
    val privacySwitch = actionSheet.inflateView(Resources2.Layout2.privacy_item)
    val toggle = privacySwitch.findViewById<View>(Resources2.Id.magazine_action_privacy_toggle) as SwitchCompat
    toggle.isChecked = !magazine.isMagazineVisible // checked means private
    // An update is sent only when the switch moves to a state opposite the magazine's current
    // visibility. Example: a public magazine starts unchecked, and checking it makes isChecked
    // equal isMagazineVisible (both true), so a private update is sent. If that request errors,
    // the switch is flipped back and the listener fires again. The two values now differ, so the
    // early return prevents a second request.
    toggle.setOnCheckedChangeListener set@ { button, b ->
        if (magazine.isMagazineVisible != toggle.isChecked) {
            return@set
        }
        // Shown before the request and dismissed in doOnUnsubscribe, once the request has ended
        // either way.
        val loadingDialog = ConfigurableDialogFragment()
        loadingDialog.setMessageRes(Resources2.StringRes.editing_magazine_progress_text)
        loadingDialog.show(activity.supportFragmentManager, "editing_magazine")
        // Read from the switch at tap time, so the request and the local update on success use the
        // same visibility.
        val visibility = if (button.isChecked) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine
        // Title, description and the contributor invite setting are sent as they are, alongside
        // the new visibility key.
        FlipboardManager.instance.flapClient.client
                .updateMagazine(magazine.magazineTarget, visibility.key, magazine.title, magazine.description ?: "", magazine.magazineContributorsCanInviteOthers)
                .subscribeOnIo()
                .observeOnMain()
                .doOnNext(Action1<FlipboardBaseResponse> { response ->
                    if (response.success) {
                        requestFailed = false
                        // The local magazine changes only after the server reports success; it is
                        // then stored in the user's list and its feed is refreshed.
                        magazine.magazineVisibility = visibility
                        FlipboardManager.instance.user.replaceMagazine(magazine)
                        activity.toast.showSuccess(activity.getString(Resources2.StringRes.done_button))
                        FeedUpdater.refreshSection(section, true)
                        logSectionEdit(section, UsageEvent.EventDataType.edit_privacy, methodEventData, navFrom, 1)
                    } else {
                        // Marks the failure so doOnUnsubscribe logs it with success 0.
                        requestFailed = true
                        activity.toast.showFailure(activity.getString(Resources2.StringRes.edit_magazine_error_message))
                    }
                })
                .doOnError(Action1<Throwable> {
                    requestFailed = true
                    // Restores the switch after a thrown error; the listener sees the restored
                    // state and returns early, as traced above.
                    button.isChecked = !button.isChecked
                    activity.toast.showFailure(activity.getString(Resources2.StringRes.edit_magazine_error_message))
                }).doOnUnsubscribe(Action0 {
                    // Failures are logged here, when the request ends, because successes were
                    // already logged in doOnNext and requestFailed tells the two apart.
                    if (requestFailed) {
                        logSectionEdit(section, UsageEvent.EventDataType.edit_privacy, methodEventData, navFrom, 0)
                    }
                    // Dismissal is skipped unless the activity is resumed, since fragment
                    // transactions after the activity has saved its state raise an exception.
                    if (activity.resumed) {
                        loadingDialog.dismiss()
                    }
                })
                .subscribe(LoggingSubscriber())
    }
    actionSheet.addCustomView(privacySwitch)
    actionSheet.show()
}

/**
 * @param session If true, show delete option. Defaults to true.
 */
fun showSectionSheet(actionSheet: ActionSheet, activity: FlipboardActivity, section: Section, methodEventData: UsageEvent.MethodEventData, navFrom: String, session: Boolean = true) {
    // Whether the section is already a favorite decides which entry is offered. Removal asks for
    // confirmation first, while adding starts the request at once; both report under the "toc"
    // source.
    if (FavoritesRepository.containsSection(section)) {
        actionSheet.addAction(
                activity.getString(Resources2.StringRes.action_sheet_remove_from_home),
                Format.format(activity.getString(Resources2.StringRes.action_sheet_remove_from_home_subtitle_format), section.displayTitle),
                0, activity.getColorCompat(Resources2.ColorRes.gray_medium)
        ) {
            val dialog = OptionDialogFragment()
            dialog.setTitle(activity.getString(Resources2.StringRes.action_sheet_remove_from_home))
            dialog.setPositiveTextRes(Resources2.StringRes.remove_button)
            dialog.setNegativeTextRes(Resources2.StringRes.cancel_button)
            dialog.listener = object : DialogListenerAdapter() {
                override fun onPositiveClick(dialog: DialogFragment) {
                    // Runs the removal with a loading dialog and logs remove_from_home with
                    // success 1 or 0.
                    runSectionRequestWithLoading(FavoritesRepository.removeFavorites(listOf(section), "toc"), activity, section,
                            UsageEvent.EventDataType.remove_from_home, methodEventData, navFrom)
                }
            }
            dialog.showInActivity(activity, "remove_from_home")
        }
    } else {
        actionSheet.addActionFromResources(Resources2.StringRes.action_sheet_add_to_home) {
            runSectionRequestWithLoading(FavoritesRepository.addFavorite(section, "toc"), activity, section,
                    UsageEvent.EventDataType.add_to_home, methodEventData, navFrom)
        }
    }
    if (session) {
        // Delete is offered for boards, and for other sections only when the user authors the
        // magazine found by the section's magazine target.
        if (section.isBoard || FlipboardManager.instance.user.findMagazine(section.meta.magazineTarget)?.author?.userid == FlipboardManager.instance.user.uid) {
            actionSheet.addAction(activity.getString(Resources2.StringRes.action_sheet_delete_section),
                    Format.format(activity.getString(Resources2.StringRes.action_sheet_delete_subtitle_format), section.displayTitle), 0, activity.getColorCompat(Resources2.ColorRes.gray_medium)
            ) {
                if (section.isBoard) {
                    // Boards go through BoardActions with their board id; other sections use the
                    // dialog below, which finds the magazine target by the section's remote id.
                    BoardActions.confirmDeleteSection(section, activity, section.boardId, methodEventData, navFrom)
                } else {
                    showDeleteSectionDialog(activity, section, methodEventData, navFrom)
                }
            }
        }
    }
}

/**
 * The magazineTarget default is evaluated at each call by finding the user's magazine with the
 * section's remote id; callers that already hold the magazine pass its target instead.
 */
fun showDeleteSectionDialog(activity: FlipboardActivity, section: Section, methodEventData: UsageEvent.MethodEventData, navFrom: String,
                            magazineTarget: String? = FlipboardManager.instance.user.findMagazineByRemoteId(section.remoteId)?.magazineTarget) {
    val dialog = OptionDialogFragment()
    dialog.setTitle(activity.getString(Resources2.StringRes.delete_section_alert_title))
    dialog.setMessage(Format.format(activity.getString(Resources2.StringRes.delete_section_alert_message_format), section.displayTitle))
    dialog.setPositiveTextRes(Resources2.StringRes.delete_button)
    dialog.setNegativeTextRes(Resources2.StringRes.cancel_button)
    dialog.listener = object : DialogListenerAdapter() {
        override fun onPositiveClick(dialog: DialogFragment) {
            super.onPositiveClick(dialog)
            // A null or empty target identifies no magazine to delete, so the error toast is shown
            // instead.
            if (magazineTarget != null && !magazineTarget.isEmpty()) {
                // A favorited section is removed from favorites first, and the magazine is deleted
                // only after that succeeds; a failed removal leaves the magazine in place and
                // shows the error. An unfavorited section is deleted directly, with no usage event
                // logged here.
                if (FavoritesRepository.containsSection(section)) {
                    val loadingDialog = ConfigurableDialogFragment()
                    loadingDialog.setMessageRes(Resources2.StringRes.loading)
                    loadingDialog.showInActivity(activity, " delete_magazine")
                    FavoritesRepository.removeFavorites(listOf(section), "profile")
                            .subscribeOnIo()
                            .observeOnMain()
                            .bind(activity)
                            .doOnError(Action1<Throwable> {
                                logSectionEdit(section, UsageEvent.EventDataType.delete, methodEventData, navFrom, 0)
                                showDeleteFailedError(activity)
                            })
                            .doOnNext(Action1<List<Section>> {
                                logSectionEdit(section, UsageEvent.EventDataType.delete, methodEventData, navFrom, 1)
                                MagazineActions.deleteMagazineById(activity, magazineTarget)
                            })
                            .doOnUnsubscribe(Action0 {
                                // Runs once the removal ends, so the loading dialog closes whether
                                // it succeeded or failed.
                                loadingDialog.dismiss()
                            })
                            .subscribe(EmptySubscriber<List<Section>>())

                } else {
                    MagazineActions.deleteMagazineById(activity, magazineTarget)
                }
            } else {
                showDeleteFailedError(activity)
            }
        }
    }
    dialog.show(activity.supportFragmentManager, "delete_magazine_dialog")
}

/**
 * Lets Java code call this as a static method.
 */
@JvmStatic
fun showDeleteFailedError(activity: FlipboardActivity) {
    activity.toast.showFailure(activity.resources.getString(Resources2.StringRes.flip_error_delete_failed))
}

fun resetMagazineCover(activity: FlipboardActivity, section: Section,
                       magazine: Magazine, methodEventData: UsageEvent.MethodEventData, navFrom: String) {
    // The reset goes through MagazineActions.deleteMagazine for this magazine. The callback logs
    // change_cover and shows a done message only on success; an error is logged but not shown to
    // the user.
    MagazineActions.deleteMagazine(magazine, object : Flap.Callback<Map<String, Any>> {
        override fun onSuccess(result: Map<String, Any>) {
            MagazineActions.log.info("successfully reseted the cover - %s", result)
            logSectionEdit(section, UsageEvent.EventDataType.change_cover, methodEventData, navFrom, 1)
            ProgressToast.showMessage(activity, activity.getString(Resources2.StringRes.done_button))
        }

        override fun onError(error: String) {
            MagazineActions.log.info("reseting the magazine cover has failed %s", error)
            logSectionEdit(section, UsageEvent.EventDataType.change_cover, methodEventData, navFrom, 0)
        }
    })
}

fun showDescriptionEditDialog(activity: FlipboardActivity, section: Section, magazine: Magazine, methodEventData: UsageEvent.MethodEventData, navFrom: String) {
    val dialog = EditTextDialog()
    // Multi-line with sentence capitalization and up to eight lines; unlike the title dialog, it
    // adds no validator.
    dialog.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
    dialog.setMaxLines(8)
    dialog.setText(magazine.description)
    showEditTextDialog(dialog, activity, magazine, section, editDescriptionTitleRes, methodEventData, navFrom)
}

fun showTitleEditDialog(activity: FlipboardActivity, section: Section, magazine: Magazine, methodEventData: UsageEvent.MethodEventData, navFrom: String) {
    val dialog = EditTextDialog()
    dialog.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
    // The counter shows 140, but the validator below accepts only non-empty text shorter than 140.
    // A title of exactly 140 characters therefore shakes the field, and 139 is the longest
    // accepted.
    dialog.setMaxCharacters(140)
    dialog.setSingleLine(true)
    dialog.setText(magazine.title)
    dialog.addValidator(object : METValidator("") {
        override fun isValid(text: CharSequence, empty: Boolean): Boolean {
            return !empty && text.length < 140
        }
    })

    showEditTextDialog(dialog, activity, magazine, section, Resources2.StringRes.edit_magazine_title, methodEventData, navFrom)
}

/**
 * Shared by the title and description dialogs; titleRes both labels the dialog and selects which
 * magazine field the entered text replaces.
 */
private fun showEditTextDialog(dialog: EditTextDialog, activity: FlipboardActivity, magazine: Magazine, section: Section, titleRes: Int, methodEventData: UsageEvent.MethodEventData, navFrom: String) {
    dialog.setTitleRes(titleRes)
    // Auto-dismiss is off so an invalid entry keeps the dialog open; the positive handler
    // dismisses it itself, only after a valid save has started.
    dialog.setAutoDismiss(false)
    dialog.setPositiveTextRes(Resources2.StringRes.ok_button)
    dialog.setNegativeTextRes(Resources2.StringRes.cancel_button)
    dialog.listener = object : DialogListenerAdapter() {
        override fun onPositiveClick(dialogFragment: DialogFragment) {
            val et = dialog.editText
            if (et != null) {
                if (et.isValid) {
                    // The other field is passed from the magazine unchanged, so each dialog edits
                    // exactly one of title or description.
                    if (titleRes == editDescriptionTitleRes) {
                        applyMagazineDetails(activity, magazine, section, magazine.title, et.text.toString(), methodEventData, navFrom)
                    } else {
                        applyMagazineDetails(activity, magazine, section, et.text.toString(), magazine.description, methodEventData, navFrom)
                    }
                    dialogFragment.dismiss()
                } else {
                    DisplayUtil.shake(et).start()
                }
            }
        }

        override fun onNegativeClick(dialogFragment: DialogFragment) {
            dialogFragment.dismiss()
        }

        override fun onDismiss(dialogFragment: DialogFragment) {
            // Hides the keyboard when the dialog closes, whether through OK or cancel.
            DisplayUtil.hideKeyboard(activity)
        }
    }
    dialog.showInActivity(activity, "edit_dialog")
}

/**
 * Saves the edited title and description, showing a progress dialog if the request takes a while.
 */
private fun applyMagazineDetails(activity: FlipboardActivity,
                                 magazine: Magazine, section: Section, title: String, description: String?,
                                 methodEventData: UsageEvent.MethodEventData, navFrom: String) {
    // The user can cancel the loading dialog, which only dismisses it; the save keeps running and
    // its callback still reports the result.
    val loadingDialog = ConfigurableDialogFragment()
    loadingDialog.setMessageRes(Resources2.StringRes.editing_magazine_progress_text)
    loadingDialog.listener = object : DialogListenerAdapter() {
        override fun onCancel(dialog: DialogFragment) {
            dialog.dismiss()
        }
    }

    val showProgress = Runnable { loadingDialog.show(activity.supportFragmentManager, "editing_magazine") }

    // The callback receives the runnable and the dialog so it can cancel the pending show and
    // dismiss the dialog when the save ends.
    val callback = EditMagazineCallback(section, methodEventData, navFrom, magazine, activity, showProgress, loadingDialog)

    // The magazine object is changed before saving; EditMagazineCallback stores it with
    // replaceMagazine on success.
    magazine.title = title
    magazine.description = description
    FlipboardManager.instance.user.saveMagazine(magazine, callback)
    // Progress appears only if the save is still running after 500 ms; a callback arriving earlier
    // removes the runnable, so quick saves show no dialog.
    FlipboardManager.instance.postDelayed(showProgress, 500)
}

/**
 * Perform a network operation that updates a section state, with loading dialog
 * displayed.
 *
 * @param observable observable for networking operation
 * @param section section
 * @param eventType type
 * @param session If true, show an error dialog when the operation fails. Defaults to true.
 */
fun runSectionRequestWithLoading(observable: Observable<*>, activity: FlipboardActivity, section: Section, eventType: UsageEvent.EventDataType, methodEventData: UsageEvent.MethodEventData, navFrom: String, session: Boolean = true) {
    // Shown at once and closed in doOnUnsubscribe, after the request completes or fails.
    val loadingDialog = ConfigurableDialogFragment()
    loadingDialog.setMessageRes(Resources2.StringRes.loading)
    loadingDialog.showInActivity(activity, "loading")
    // Each emitted item logs one success event, and an error logs a single failure event with
    // success 0.
    observable.subscribeOnIo()
            .observeOnMain()
            .bind(activity)
            .doOnNext(Action1<Any> { logSectionEdit(section, eventType, methodEventData, navFrom, 1) })
            .doOnError(Action1<Throwable> { error ->
                logSectionEdit(section, eventType, methodEventData, navFrom, 0)
                // With session false, a failure is only logged. Otherwise, a full favorites list
                // gets its own alert naming the section, and any other error gets a generic
                // try-again dialog.
                if (session) {
                    if (error is MaxFavoritesReachedException) {
                        FavoritesFullAlert.showFavoritesFullAlert(activity, section.displayTitle)
                    } else {
                        val dialog = OptionDialogFragment()
                        dialog.setTitleRes(Resources2.StringRes.compose_upload_failed_title)
                        dialog.setMessageRes(Resources2.StringRes.please_try_again_later)
                        dialog.showInActivity(activity, "error")
                    }
                }
            })
            .doOnUnsubscribe(Action0 { loadingDialog.dismiss() })
            .subscribe(EmptySubscriber<Any>())
}


/**
 * Offers three kinds of new magazine; each launches the create screen with its own type and the
 * same request code, source flag, navFrom and default image.
 */
fun showCreateMagazineOptions(activity: FlipboardActivity, sourceURL: Boolean, navFrom: String, defaultImage: String? = null) {
    val sheet = ActionSheet(activity)
    sheet.addActionFromResources(Resources2.StringRes.make_a_magazine_for_specific_sources_title, Resources2.StringRes.make_a_magazine_for_specific_source_subtitle) {
        CreateCustomMagazineActivity.launch(activity, CreateCustomMagazineActivity.Type.Board, sourceURL, navFrom, 1338, defaultImage)
    }

    sheet.addActionFromResources(Resources2.StringRes.make_a_magazine_for_sharing_in_group_title, Resources2.StringRes.make_a_magazine_for_sharing_in_group_subtitle) {
        CreateCustomMagazineActivity.launch(activity, CreateCustomMagazineActivity.Type.GroupMagazine, sourceURL, navFrom, 1338, defaultImage)
    }


    sheet.addActionFromResources(Resources2.StringRes.make_a_magazine_for_collecting_title, Resources2.StringRes.make_a_magazine_for_collecting_subtitle) {
        CreateCustomMagazineActivity.launch(activity, CreateCustomMagazineActivity.Type.Magazine, sourceURL, navFrom, 1338, defaultImage)
    }
    sheet.show()
}

/**
 * Fetches every board and emits the first one whose magazines include one with the given remote
 * id, or null when none matches. A fetch error also becomes null instead of an error, so callers
 * only handle the null case. Results arrive on the main thread.
 */
fun findBoardByRemoteId(remoteId: String): Observable<TocSection> {
    return FlipboardManager.instance.flapClient.fetchAllBoards()
            .subscribeOnIo()
            .observeOnMain()
            .map(Func1<BoardsResponse, TocSection> { boardsResponse ->
                boardsResponse.results.firstOrNull { board ->
                    board.magazines.any { sectionLink -> Section.sameRemoteId(remoteId, sectionLink.remoteid) }
                }
            })
            .onErrorReturn(Func1<Throwable, TocSection> { null })

}

/**
 * Opens the board holding this magazine, or the home screen when no board is found or the lookup
 * failed.
 */
fun openMagazineView(activity: FlipboardActivity, section: Section) {
    findBoardByRemoteId(section.remoteId)
            .doOnNext(Action1<TocSection> { tocSection ->
                if (tocSection != null) {
                    SectionLauncher.forTocSection(tocSection).openSection(activity, "magazine_view")
                } else {
                    NavigationHelper.openFlipboardHome(activity, "magazine_view")
                }
            }).subscribe(EmptySubscriber<TocSection>())
}

fun logMagazineView(section: Section) {
    // Counts items that are not section covers; for example, five items of which one is a cover
    // give number_items 4.
    UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, section.feedType)
            .set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.magazine_view)
            .set(UsageEvent.CommonEventData.number_items, section.items.filter { item -> !item.isSectionCover }.size)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId).submit()
}

fun logMagazineEvent(type: String, success: Int, navFrom: String?, magazineTocSection: TocSection? = null) {
    // Calls the String overload with the section's id and title, then adds its id as section_id
    // and its subsections' remote ids joined by commas as target_id, such as "a,b" for subsections
    // a and b. A null section leaves all of these null.
    logMagazineEvent(type, success, navFrom, magazineTocSection?.remoteid, magazineTocSection?.title).set(UsageEvent.CommonEventData.section_id, magazineTocSection?.remoteid)
            .set(UsageEvent.CommonEventData.target_id, magazineTocSection?.subsections?.joinToString(",") { it.remoteid }).submit()
}

fun logVisibilityEvent(magazineVisibility: MagazineVisibility, success: Int, navFrom: String?, magazineRemoteId: String? = null, magazineTitle: String? = null) {
    // Private visibility is logged as type "private_mag" and any other visibility as "public_mag".
    logMagazineEvent(if (magazineVisibility == MagazineVisibility.privateMagazine) "private_mag" else "public_mag", success, navFrom, magazineRemoteId, magazineTitle).submit()
}

/**
 * Returns the event unsent so callers can add fields; each caller must call submit itself.
 */
fun logMagazineEvent(type: String, success: Int, navFrom: String?, magazineRemoteId: String?, magazineTitle: String?): UsageEvent {
    return UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.magazine)
            .set(UsageEvent.CommonEventData.type, type)
            .set(UsageEvent.CommonEventData.magazine_id, magazineRemoteId)
            .set(UsageEvent.CommonEventData.magazine_name, magazineTitle)
            .set(UsageEvent.CommonEventData.success, success)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
}

/**
 * succes is 1 for a completed edit and 0 for a failed one, the convention every caller in this
 * file follows.
 */
fun logSectionEdit(section: Section, type: UsageEvent.EventDataType, methodEventData: UsageEvent.MethodEventData, navFrom: String, succes: Int) {
    with(UsageEvents.createSectionEvent(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.edit, section)) {
        set(UsageEvent.CommonEventData.type, type)
        set(UsageEvent.CommonEventData.method, methodEventData)
        set(UsageEvent.CommonEventData.nav_from, navFrom)
        set(UsageEvent.CommonEventData.success, succes)
        submit()
    }
}

/**
 * Each invite is recorded with email as its target.
 */
fun logInviteContributor(magazineId: String, partnerId: String?, navFrom: String) {
    UsageEvent.create(UsageEvent.EventAction.tap_invite_contributor, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.magazine_id, magazineId)
            .set(UsageEvent.CommonEventData.partner_id, partnerId)
            .set(UsageEvent.CommonEventData.target_id, UsageEvent.InviteTarget.email)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
}
}
