/*
 * Adds section entries to an ActionMenu. For a board without a root topic, the entry is titled
 * with the section name and opens section options. Any other section gets a personalize entry that
 * opens a bottom sheet. The owned variant adds a magazine edit entry only when the current user
 * authored the magazine that the section targets. Each entry calls onSelect before opening its
 * screen.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.gui.ActionMenu
import flipboard.resources.Resources2
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.usage.UsageEvent

fun ActionMenu.addSectionActions(
    flipboardActivity: FlipboardActivity,
    section: Section,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String,
    onSelect: () -> Unit
) {
    if (section.isBoardWithoutRootTopic) {
        addTitledItem(Format.format(flipboardActivity.getString(Resources2.StringRes.action_sheet_edit_section_format), section.title)) {
            onSelect()
            BoardActions.showSectionOptions(flipboardActivity, section, navMethod, navFrom)
        }
    } else {
        addItem(Resources2.StringRes.magazine_menu_personalize) {
            onSelect()
            BoardActions.showSectionBottomSheet(flipboardActivity, section, navMethod, navFrom)
        }
    }
}

fun ActionMenu.addOwnedSectionActions(
    flipboardActivity: FlipboardActivity,
    section: Section,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String,
    onSelect: () -> Unit
) {
    // The magazine is looked up by the target in the section's metadata. A null result adds no
    // entry.
    val magazine = FlipboardManager.instance.user.findMagazine(section.meta.getMagazineTarget())

    // Comparing the author's user id with the current uid keeps the edit entry off magazines the
    // user does not own.
    if (magazine != null && FlipboardManager.instance.user.uid == magazine.author.userid) {
        // add magazine edit option
        addTitledItem(Format.format(flipboardActivity.getString(Resources2.StringRes.action_sheet_edit_section_format), section.title)) {
            onSelect()
            BoardActions2.showMagazineActionSheet(flipboardActivity, section, magazine, navMethod, navFrom)
        }
    }
}
