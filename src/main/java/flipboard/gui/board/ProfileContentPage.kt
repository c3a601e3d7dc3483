/*
 * Profile content pages, each pairing a page index with its metric key and tap usage action.
 */
package flipboard.gui.board

import flipboard.toolbox.usage.UsageEvent

enum class ProfileContentPage(val index: Int, val metricType: String, val usageType: UsageEvent.EventAction) {
    MAGAZINES(0, "magazineCount", UsageEvent.EventAction.tap_magazines),
    GROUPS(1, "groupCount", UsageEvent.EventAction.tap_groups);
}
