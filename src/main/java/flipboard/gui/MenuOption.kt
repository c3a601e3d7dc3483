/*
 * Menu entries, each carrying the action to run, with account or sized display data.
 */
package flipboard.gui

sealed class MenuOption(val action: () -> Unit) {

    class AccountOption(val optionName: String, val accountAvatarUrl: String, optionAction: () -> Unit) : MenuOption(optionAction)

    class SizedOption(val primary: Int, val secondary: Int, optionAction: () -> Unit) : MenuOption(optionAction)
}
