/*
 * Holds one group's title key and setting names; both start null and have private setters, so
 * outside code can only read them.
 */
package flipboard.model

import flipboard.json.JsonBean

class PushNotificationSettingGroup : JsonBean() {
    var titleKey: String? = null
        private set
    var settings: MutableList<String>? = null
        private set

    companion object {
        const val TITLE_KEY_CONTENT = "PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_CONTENT"
        const val TITLE_KEY_SOCIAL = "PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_SOCIAL"
    }
}
