package flipboard.util

import com.flipboard.bottomsheet.commons.a
import flipboard.service.FlipboardManager

/**
 * Orders share targets by stored usage count, most used first.
 */
object BottomSheetItemComparator : Comparator<a.a> {
    override fun compare(item1: a.a, item2: a.a): Int = compareByUsage(item1, item2)

    private fun compareByUsage(item1: a.a, item2: a.a): Int {
        // Missing keys count as zero, so unused targets fall back to ordering by label.
        val usageCount1 = FlipboardManager.instance.preferences.getInt(SocialHelper.getShareUsageKey(item1), 0).toLong()
        val usageCount2 = FlipboardManager.instance.preferences.getInt(SocialHelper.getShareUsageKey(item2), 0).toLong()
        return if (usageCount1 <= 0 && usageCount2 <= 0) {
            // neither item has been used yet, so sort by label
            item1.b.compareTo(item2.b)
        } else if (usageCount1 > usageCount2) -1 else 1
    }
}
