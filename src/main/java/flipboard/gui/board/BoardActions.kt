/*
 * Runs board edit, delete and hide actions from action sheets, dialogs and a bottom sheet. Each
 * entry point shows UI first, then makes a network request on the IO scheduler, handles the result
 * on the main thread and either posts a user message-bus event or shows a toast. Loading dialogs
 * are shown before a request and dismissed in doOnTerminate, but only while the activity is
 * resumed. Deleting a favorited board removes the favorite first and deletes the board afterwards,
 * and edits fetch the board info first so the update can send the board's current version.
 */
package flipboard.gui.board

import android.support.v4.app.DialogFragment
import android.text.InputType
import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.BaseViewTransformer
import com.rengwuxian.materialedittext.validation.METValidator
import flipboard.activities.FlipboardActivity
import flipboard.gui.EducationSheet
import flipboard.gui.ProgressToast
import flipboard.gui.dialog.ConfigurableDialogFragment
import flipboard.gui.dialog.DialogListenerAdapter
import flipboard.gui.dialog.EditTextDialog
import flipboard.gui.dialog.OptionDialogFragment
import flipboard.gui.section.ActionMenus
import flipboard.gui.section.SectionSwitcher
import flipboard.io.FavoritesRepository
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.TocSection
import flipboard.resources.Resources2
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.Format
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet
import flipboard.util.bindActivity
import flipboard.gui.board.BoardActions2.editDescriptionTitleRes
import flipboard.gui.board.BoardActions2.logSectionEdit
import flipboard.gui.board.BoardActions2.showDeleteFailedError

object BoardActions {

/**
 * Builds a sheet with four actions: edit title, edit description, edit sources and delete. Both
 * edit actions go to editBoard and differ only in the editTitle flag. Tracking is recorded as soon
 * as the sheet is shown, before the user picks any action.
 */
fun showSectionOptions(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val sheet = ActionSheet.create(activity)

    sheet.addAction(
            activity.getString(Resources2.StringRes.magazine_editing_edit_title), onActionClickListener = { editBoard(activity, section, true, navMethod, navFrom) })

    sheet.addAction(
            activity.getString(editDescriptionTitleRes), onActionClickListener = { editBoard(activity, section, false, navMethod, navFrom) })

    sheet.addAction(
            activity.getString(Resources2.StringRes.action_sheet_edit_sources), onActionClickListener = { SectionSwitcher(activity, section, navFrom).show() })

    sheet.addAction(
            activity.getString(Resources2.StringRes.action_sheet_delete_section),
            subtitle = Format.format(activity.getString(Resources2.StringRes.action_sheet_delete_subtitle_format),
                    section.displayTitle), descriptionColor = activity.getColorCompat(Resources2.ColorRes.gray_medium), onActionClickListener = {confirmDeleteSection(section, activity,
                section.boardIdOrRemote, navMethod, navFrom)
    })

    sheet.show()

    trackTopicEdit(navMethod, navFrom, section.tocSection.subsections)
}

/**
 * Nothing is deleted until the user confirms. A positive click shows a loading dialog and then
 * takes one of two paths: if the section is a favorite, the favorite is removed and then the board
 * is deleted; otherwise the board is deleted directly. onFavoritesChanged defaults to a no-op and
 * receives the new favorites list only after the favorite is removed successfully.
 */
fun confirmDeleteSection(section: Section, activity: FlipboardActivity, boardId: String, navMethod: UsageEvent.MethodEventData, navFrom: String, onFavoritesChanged: (List<Section>) -> Unit = {}) {
    val optionDialog = OptionDialogFragment()
    optionDialog.setTitle(activity.getString(Resources2.StringRes.delete_section_alert_title))
    optionDialog.setMessage(Format.format(activity.getString(Resources2.StringRes.delete_section_alert_message_format), section.displayTitle))
    optionDialog.setPositiveTextRes(Resources2.StringRes.delete_button)
    optionDialog.setNegativeTextRes(Resources2.StringRes.cancel_button)
    optionDialog.listener = object : DialogListenerAdapter() {
        override fun onPositiveClick(dialog: DialogFragment) {
            super.onPositiveClick(dialog)
            // This loading dialog, not the option dialog passed to the callback, is the one later
            // dismissed by requestBoardDeletion or the error path.
            val dialog = ConfigurableDialogFragment()
            dialog.setMessageRes(Resources2.StringRes.loading)
            dialog.showInActivity(activity, "delete_board_loading")
            if (FavoritesRepository.containsSection(section)) {
                FavoritesRepository.removeFavorites(listOf(section), "profile").
                        subscribeOnIo().
                        observeOnMain().
                        bindActivity(activity).
                        doOnError { logSectionEdit(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 0)
                            // Dismissing a DialogFragment commits a fragment transaction, which
                            // Android rejects after the activity has saved its state. The resumed
                            // check avoids that, at the cost of leaving the dialog up if the
                            // activity is paused.
                            showDeleteFailedError(activity)
                            if(activity.isResumed) {
                                dialog.dismiss()
                            }
                        }.
                        doOnNext { newFavoritesList ->
                            logSectionEdit(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 1)
                            // Deletion of the board is requested only after the section has left
                            // the favorites; if removing the favorite fails, the board is never
                            // deleted.
                            requestBoardDeletion(boardId, activity, section, dialog)
                            // Runs right after the deletion request starts, not after it finishes,
                            // so listeners see the shrunken favorites list even if the board
                            // deletion later fails.
                            onFavoritesChanged(newFavoritesList)
                        }.
                        subscribe(EmptySubscriber())
            } else {
                // Non-favorite boards skip the favorites step and log no edit event on this path.
                requestBoardDeletion(boardId, activity, section, dialog)
            }
        }
    }

    optionDialog.showInActivity(activity, "delete_board")
}


/**
 * A response with success false is treated like a network error: both show the delete-failed
 * message. Only a successful response posts BOARD_REMOVED with the section. doOnTerminate fires on
 * both completion and error, so the loading dialog is dismissed on every outcome.
 */
private fun requestBoardDeletion(boardId: String, activity: FlipboardActivity, section: Section, dialog: ConfigurableDialogFragment) {
    FlipboardManager.instance.flapClient.
            client.
            deleteBoard(boardId).
            subscribeOnIo().
            observeOnMain().
            doOnNext { response ->
                if(response.success) {
                    FlipboardManager.instance.user.messageBus.post(User.UserEvent(User.Message.BOARD_REMOVED, FlipboardManager.instance.user, section))
                } else {
                    showDeleteFailedError(activity)
                }
            }.
            doOnError { _ ->
                showDeleteFailedError(activity)
            }.
            doOnTerminate {
                if(activity.isResumed) {
                    dialog.dismiss()
                }
            }.
            subscribe(EmptySubscriber())
}

/**
 * Fetches fresh board info before editing, so the dialog is prefilled with the server's current
 * title or description. Inside doOnNext, first() throws on an empty results list; RxJava routes
 * that exception to doOnError, so the user sees the failure toast instead of a dialog.
 */
fun editBoard(activity: FlipboardActivity, section: Section, editTitle: Boolean, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val loadingDialog = ConfigurableDialogFragment()
    loadingDialog.setMessageRes(Resources2.StringRes.loading)
    loadingDialog.showInActivity(activity, "edit_board")
    FlipboardManager.instance.flapClient.
            client.
            getBoardInfo(section.boardIdOrRemote).
            subscribeOnIo().
            observeOnMain().
            doOnNext { response ->
                val tocSection = response.results.first()
                val editDialog = EditTextDialog()
                if (editTitle) {
                    editDialog.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
                            InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                            InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                    // The length limits differ by one: the counter allows 140 characters, but the
                    // validator only accepts fewer than 140. A 139-character title passes, while a
                    // 140-character one fails validation, and an empty title always fails.
                    editDialog.setMaxCharacters(140)
                    editDialog.setSingleLine(true)
                    editDialog.setText(tocSection.title)
                    editDialog.addValidator(object : METValidator("") {
                        override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                            return !isEmpty && text.length < 140
                        }
                    })
                } else {
                    editDialog.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                    // Description mode adds no validator, so an empty description is accepted and
                    // sent.
                    editDialog.setMaxLines(8)
                    editDialog.setText(tocSection.description)
                }
                showEditDialog(editDialog, activity, section, tocSection, editTitle, navMethod, navFrom)
            }.
            doOnError { _ ->
                activity.toast.showFailure(activity.getString(Resources2.StringRes.edit_magazine_error_message))
            }.
            doOnTerminate {
                if(activity.isResumed) {
                    loadingDialog.dismiss()
                }
            }.
            subscribe(EmptySubscriber())
}

/**
 * Shows the dialog only if the activity is still resumed when board info arrives; otherwise the
 * edit is dropped silently. The dialog cannot be cancelled, so only its buttons close it. On OK,
 * the edited field is sent together with the other field exactly as it was fetched.
 */
private fun showEditDialog(editDialog: EditTextDialog, activity: FlipboardActivity, section: Section, tocSection: TocSection, editTitle: Boolean, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    if (activity.isResumed) {
        editDialog.setTitleRes(if (editTitle) Resources2.StringRes.edit_magazine_title else Resources2.StringRes.magazine_editing_edit_description)
        editDialog.setDialogCancelable(false)
        editDialog.setPositiveTextRes(Resources2.StringRes.ok_button)
        editDialog.setNegativeTextRes(Resources2.StringRes.cancel_button)
        editDialog.setListener(object : DialogListenerAdapter() {
            override fun onPositiveClick(dialog: DialogFragment) {
                val editView = editDialog.editText
                // If the dialog has no edit text yet, OK does nothing and the dialog stays open.
                if (editView != null) {
                    if (editView.validate()) {
                        if (editTitle) {
                            updateBoardTitleAndDescription2(activity, section, tocSection, editView.text.toString(), tocSection.description, navMethod, navFrom)
                        } else {
                            updateBoardTitleAndDescription2(activity, section, tocSection, tocSection.title, editView.text.toString(), navMethod, navFrom)
                        }
                        dialog.dismiss()
                    } else {
                        // Invalid input plays a shake animation and keeps the dialog open so the
                        // user can correct it.
                        DisplayUtil.errorAnimation(editView).start()
                    }
                }
            }

            override fun onNegativeClick(dialog: DialogFragment) {
                dialog.dismiss()
            }

            override fun onDismiss(dialog: DialogFragment) {
                // Runs on every dismissal, whether from OK or Cancel, so the soft keyboard never
                // stays on screen after the dialog closes.
                DisplayUtil.hideSoftKeyboard(activity)
            }
        })
        editDialog.showInActivity(activity, "edit_dialog")
    }
}

/**
 * Sends tocSection.version from the earlier getBoardInfo call along with the new values. On
 * success it logs result 1, posts BOARDS_CHANGED, shows a success toast and refreshes the section
 * feed with the flag set to true. On error it logs result 0 and shows a failure toast.
 */
private fun updateBoardTitleAndDescription2(activity: FlipboardActivity, section: Section, tocSection: TocSection, title: String?, description: String?, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val progressDialog = ConfigurableDialogFragment()
    progressDialog.setMessageRes(Resources2.StringRes.editing_magazine_progress_text)
    // Cancelling only hides the progress dialog; the subscription is not disposed, so the update
    // request keeps running.
    progressDialog.setListener(object : DialogListenerAdapter() {
        override fun onCancel(dialog: DialogFragment) {
            dialog.dismiss()
        }
    })
    progressDialog.showInActivity(activity, "edit_board_progress")
    FlipboardManager.instance.flapClient.
            client.
            updateBoardTitleAndDescription(tocSection.boardId, title, description, tocSection.version).
            subscribeOnIo().
            observeOnMain().
            doOnNext { response ->
                logSectionEdit(section, UsageEvent.EventDataType.edit_title_description, navMethod, navFrom, 1)
                FlipboardManager.instance.user.messageBus.post(User.UserEvent(User.Message.BOARDS_CHANGED, FlipboardManager.instance.user, section))
                activity.toast.showSuccess(activity.getString(Resources2.StringRes.done_button))
                FeedUpdater.refreshSection(section, true)
            }.
            doOnError { _ ->
                logSectionEdit(section, UsageEvent.EventDataType.edit_title_description, navMethod, navFrom, 0)
                activity.toast.showFailure(activity.getString(Resources2.StringRes.edit_magazine_error_message))
            }.
            doOnTerminate {
                if(activity.isResumed) {
                    progressDialog.dismiss()
                }
            }.
            subscribe(EmptySubscriber())
}

/**
 * Any sheet already showing is dismissed first. The new sheet's peek translation is two thirds of
 * the layout height, for example 600 for a height of 900.
 */
fun showSectionBottomSheet(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, onSheetDismissedCallback: () -> Unit = { }) {
    activity.bottomSheetLayout.dismissSheet()
    val topicCustomizeView = BoardTopicCustomizeView(section, activity, activity.bottomSheetLayout, navMethod, navFrom, onSheetDismissedCallback)
    val doneButton = topicCustomizeView.doneButton
    activity.bottomSheetLayout.setPeekSheetTranslation(2f * activity.bottomSheetLayout.height / 3f)
    activity.bottomSheetLayout.showWithSheetView(topicCustomizeView.contentView, object : BaseViewTransformer() {
        override fun transformView(x: Float, y: Float, v: Float, parent: BottomSheetLayout, view: View?) {
            // Keeps the done button's bottom edge on the sheet's top edge as it moves. For
            // example, a translation of 600 and a button height of 48 give y = 552.
            doneButton.y = x - doneButton.height
        }
    })

    trackTopicEdit(navMethod, navFrom, section.tocSection.subsections)
}

@JvmStatic
fun hideFranchise(activity: FlipboardActivity, section: Section, item: FeedItem, featureSectionLink: FeedSectionLink, franchiseTitle: String) {
    val sheet = ActionSheet.create(activity)

    // A reason header is added only when the item has a reason and the built text is non-blank.
    if(item.hasReason()) {
        val reasonText = ActionMenus.buildReasonText(activity, item, section, "franchise_opt_out")
        if(reasonText != null && reasonText.isNotBlank()) {
            sheet.addHeader(reasonText)
        }
    }

    // Picking this action only shows an education sheet; the exclusion request is sent only when
    // the user presses its OK action. The undo action gets no callback here.
    sheet.addAction(Format.format(activity.resources.getString(Resources2.StringRes.hide_franchise_title_format),
            franchiseTitle),
             onActionClickListener = {
                val title = activity.resources.getString(Resources2.StringRes.franchise_hidden_success_title)
                val subtitle = Format.format(activity.resources.getString(Resources2.StringRes.franchise_hidden_success_subtitle_format),
                        franchiseTitle,
                        section.displayTitle)
                val educationSheet = EducationSheet.create(activity, title,subtitle)
                educationSheet.setPrimaryAction(Resources2.StringRes.ok_button, {
                    FlipboardManager.instance.flapClient.client.getBoardInfo(section.boardIdOrRemote).
                            subscribeOnIo().flatMap {
                        // Reads the board version from fresh board info, using 0 when no result
                        // comes back, then chains the exclusion request with flatMap so it runs
                        // only after that version is known.
                        val v = it.results.firstOrNull()?.version ?: 0
                        FlipboardManager.instance.flapClient.client.updateBoardAddExclusion(section.boardIdOrRemote, featureSectionLink.remoteid, v)
                    }.
                            observeOnMain().
                            doOnNext { response ->
                                FlipboardManager.instance.user.postItemHidden(item)
                            }.
                            doOnError { e ->
                                ProgressToast(activity).showFailure(activity.getString(Resources2.StringRes.compose_url_shorten_error))
                            }.
                            subscribe(EmptySubscriber())
                })
                educationSheet.setSecondaryAction(Resources2.StringRes.undo_button)

                educationSheet.show()
            }
    )

    sheet.show()
}
}
