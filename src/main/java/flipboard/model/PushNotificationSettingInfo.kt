/*
 * Holds setting groups and returns the settings of the group whose title key matches.
 */
package flipboard.model

import flipboard.json.JsonBean

class PushNotificationSettingInfo : JsonBean() {
    var groups: List<PushNotificationSettingGroup>? = null
        private set

    fun getSettingsForGroup(groupTitleKey: String): List<String>? {
        val groups = groups ?: return null

        // The first equal key wins; null groups, no match, or a match with null settings all give
        // null.
        val group = groups.firstOrNull { it.titleKey == groupTitleKey }
        return group?.settings
    }
}
