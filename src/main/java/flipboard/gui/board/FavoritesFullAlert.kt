/*
 * Shows an education sheet with the favorites-full title and a message formatted around the given
 * item count string. The primary action opens a FavoritesReorderDialog tagged favorites_full, and
 * the secondary action is a not-now button with no handler.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.gui.EducationSheet
import flipboard.resources.R
import flipboard.toolbox.Format
import flipboard.toolbox.usage.UsageEvent

object FavoritesFullAlert {

@JvmStatic
fun showFavoritesFullAlert(activity: FlipboardActivity, itemCountString: String?) {
    val title = activity.getString(R.string.favorites_full_alert_title)
    val message = Format.format(activity.getString(R.string.favorites_full_alert_message_format), itemCountString)
    val educationSheet = EducationSheet.create(activity, title, message)
    educationSheet.setPrimaryAction(R.string.favorites_full_edit_home_button_title, {
        FavoritesReorderDialog(activity, UsageEvent.MethodEventData.favorites_full).show()
    })
    educationSheet.setSecondaryAction(R.string.not_now_button)
    educationSheet.show()
}
}
