package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.gui.ActionMenu
import flipboard.resources.Resources2
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.NavigationHelper

/*
 * The editing entries of the board and magazine settings sheets, for an overflow menu. Every entry
 * calls onSelect before acting, so the caller can close what it shows first.
 */

/**
 * Adds the title and description editing entries of a topic board.
 */
fun addBoardMenuItems(menu: ActionMenu, activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String,
                      onSelect: () -> Unit = {}) {
    // Both entries open editBoard; true edits the title, false the description.
    menu.addItem(Resources2.StringRes.magazine_editing_edit_title) {
        onSelect()
        BoardActions.editBoard(activity, section, true, navMethod, navFrom)
    }
    menu.addItem(BoardActions2.editDescriptionTitleRes) {
        onSelect()
        BoardActions.editBoard(activity, section, false, navMethod, navFrom)
    }
}

/**
 * Adds the editing entries of a magazine (title, description, contributors, cover, privacy); only
 * for a magazine the signed-in user authored, else nothing.
 */
fun addMagazineMenuItems(menu: ActionMenu, activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String,
                         onSelect: () -> Unit = {}) {
    val user = FlipboardManager.instance.user
    // A magazine missing from the user's list adds no entries.
    val magazine = user.findMagazine(section.meta.magazineTarget) ?: return
    // Only the author gets these entries; a magazine with a different author userid adds nothing.
    if (magazine.author?.userid != user.uid) {
        return
    }
    // Entries appear in the order they are added here.
    menu.addItem(Resources2.StringRes.magazine_editing_edit_title) {
        onSelect()
        BoardActions2.showTitleEditDialog(activity, section, magazine, navMethod, navFrom)
    }
    menu.addItem(BoardActions2.editDescriptionTitleRes) {
        onSelect()
        BoardActions2.showDescriptionEditDialog(activity, section, magazine, navMethod, navFrom)
    }
    menu.addItem(Resources2.StringRes.magazine_menu_edit_contributors) {
        onSelect()
        NavigationHelper.openEditContributors(activity, section.remoteId, navFrom)
    }
    menu.addItem(Resources2.StringRes.action_sheet_reset_cover) {
        onSelect()
        BoardActions2.resetMagazineCover(activity, section, magazine, navMethod, navFrom)
    }
    menu.addItem(Resources2.StringRes.magazine_menu_privacy) {
        onSelect()
        BoardActions2.showPrivacyDialog(activity, section, magazine, navMethod, navFrom)
    }
}
