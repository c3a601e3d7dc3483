/*
 * Builds a section's action-menu items: one home item, chosen by whether the section is already a
 * favorite, and an optional delete item. Each item's handler first runs the caller's onSelect
 * callback. It then either shows a confirmation dialog or starts a favorites request through
 * BoardActions2, with a loading indicator.
 */
package flipboard.gui.section.component

import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.gui.ActionMenu
import flipboard.gui.board.BoardActions
import flipboard.gui.board.BoardActions2
import flipboard.gui.dialog.DialogListenerAdapter
import flipboard.gui.dialog.OptionDialogFragment
import flipboard.io.FavoritesRepository
import flipboard.resources.Resources2
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

object SectionActions {
    @JvmStatic
    val tocTilePlaceholders = intArrayOf(Resources2.ColorRes.toc_tile_placeholder_1, Resources2.ColorRes.toc_tile_placeholder_2, Resources2.ColorRes.toc_tile_placeholder_3, Resources2.ColorRes.toc_tile_placeholder_4)

    fun addSectionActions(presenter: ActionMenu, flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String,
                          canDelete: Boolean = true, canRemove: Boolean = true, onSelect: () -> Unit = {}) {
        if (FavoritesRepository.containsSection(section)) {
            // If the section is a favorite but canRemove is false, no home item is added at all.
            if (canRemove) {
                presenter.addTitledItem(flipboardActivity.getString(Resources2.StringRes.action_sheet_remove_from_home)) {
                    onSelect()
                    // Removal waits for the user to confirm; adding, in the else branch, starts
                    // the request as soon as the item is tapped.
                    val confirmRemoveDialog = OptionDialogFragment()
                    confirmRemoveDialog.setTitle(flipboardActivity.getString(Resources2.StringRes.action_sheet_remove_from_home))
                    confirmRemoveDialog.setPositiveTextRes(Resources2.StringRes.remove_button)
                    confirmRemoveDialog.setNegativeTextRes(Resources2.StringRes.cancel_button)
                    confirmRemoveDialog.setListener(object: DialogListenerAdapter() {
                        override fun onPositiveClick(dialog: DialogFragment) {
                            val call = FavoritesRepository.removeFavorites(listOf(section), navFrom)
                            BoardActions2.runSectionRequestWithLoading(call, flipboardActivity, section, UsageEvent.EventDataType.remove_from_home, navMethod, navFrom, false)
                        }
                    })
                    confirmRemoveDialog.showInActivity(flipboardActivity, "remove_from_home")
                }
            }
        } else {
            presenter.addItem(Resources2.StringRes.action_sheet_add_to_home) {
                onSelect()
                val call = FavoritesRepository.addFavorite(section, navFrom)
                BoardActions2.runSectionRequestWithLoading(call, flipboardActivity, section, UsageEvent.EventDataType.add_to_home, navMethod, navFrom, false)
            }
        }

        if (canDelete) {
            // Non-board sections can only be deleted by the author of their magazine
            if (!section.isBoard) {
                // If the magazine is not found, authorUserId becomes null and the check below
                // fails unless uid is null too.
                val magazine = FlipboardManager.instance.user.findMagazine(section.meta2.magazineTarget)
                val authorUserId = magazine?.author?.userid
                if (authorUserId != FlipboardManager.instance.user.uid) {
                    // This return is safe to use as a skip only because the delete item is the
                    // last step, so just that item is left out.
                    return
                }
            }
            presenter.addTitledItem(flipboardActivity.getString(Resources2.StringRes.action_sheet_delete_section)) {
                onSelect()
                // Boards are deleted by their board id or remote id; other sections go through the
                // delete dialog instead.
                if (section.isBoard) {
                    BoardActions.confirmDeleteSection(section, flipboardActivity, section.boardIdOrRemote, navMethod, navFrom)
                } else {
                    BoardActions2.showDeleteSectionDialog(flipboardActivity, section, navMethod, navFrom)
                }
            }
        }
    }
}
