package flipboard.service

import flipboard.model.ConfigSetting

/**
 * Gives access to the current [ConfigSetting] held by [ConfigStore].
 */
object ConfigAccessor {
    /**
     * JvmStatic lets Java callers call this without going through INSTANCE.
     */
    @JvmStatic
    fun getConfig(): ConfigSetting {
        return ConfigStore.getConfig()
    }
}
