/*
 * Orders intent picker entries so that the most used come first, reading each entry's count from
 * the shared preferences under the key SocialHelper builds for it; missing counts read as 0.
 */
package flipboard.util

import com.flipboard.bottomsheet.commons.IntentPickerSheetView
import flipboard.service.FlipboardManager

object BottomSheetItemComparator : Comparator<IntentPickerSheetView.ActivityInfo> {
    override fun compare(item1: IntentPickerSheetView.ActivityInfo, item2: IntentPickerSheetView.ActivityInfo): Int = compareByUsage(item1, item2)

    private fun compareByUsage(item1: IntentPickerSheetView.ActivityInfo, item2: IntentPickerSheetView.ActivityInfo): Int {
        val usageCount1 = FlipboardManager.instance.preferences.getInt(SocialHelper.usageCountKey(item1), 0).toLong()
        val usageCount2 = FlipboardManager.instance.preferences.getInt(SocialHelper.usageCountKey(item2), 0).toLong()
        // For example, counts 3 and 0 give -1, so the used entry sorts first; counts 0 and 0 fall
        // back to label order; counts 2 and 2 tie at 0.
        return if (usageCount1 <= 0 && usageCount2 <= 0) {
            // neither item has been used yet, so sort by label
            item1.label.compareTo(item2.label)
        } else if (usageCount1 > usageCount2) -1 else if (usageCount1 < usageCount2) 1 else 0
    }
}
