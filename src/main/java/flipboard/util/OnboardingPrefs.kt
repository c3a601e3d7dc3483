/*
 * Stores the onboarding state as one int in FlipboardManager's preferences, using top-level
 * functions, with OnboardingPrefs forwarding each call to them.
 */
package flipboard.util

import flipboard.service.FlipboardManager

private const val PREF_KEY_ONBOARDING_STATE = "flipboard.app.PREF_KEY_ONBOARDING_STATE"
private const val ONBOARDING_STATE_NEW = 1

/**
 * Onboarding state kept in the app's shared preferences; a negative stored value is reset.
 */
val onboardingState: Int
    get() {
        // A missing key reads as 1. A negative value such as -1 is replaced by 1 and written back,
        // so later reads also get 1.
        var onboardingState = getIntPref(PREF_KEY_ONBOARDING_STATE, ONBOARDING_STATE_NEW)
        if (onboardingState <= -1) {
            onboardingState = ONBOARDING_STATE_NEW
            putIntPref(PREF_KEY_ONBOARDING_STATE, onboardingState)
        }
        return onboardingState
    }

/**
 * Stores any value as given, including negatives, which the getter resets on its next read.
 */
fun setOnboardingState(onboardingState: Int) {
    putIntPref(PREF_KEY_ONBOARDING_STATE, onboardingState)
}

fun clearOnboardingState() {
    // Removing the key makes the next read return the default of 1 without writing it.
    removePref(PREF_KEY_ONBOARDING_STATE)
}

private fun getIntPref(key: String, defaultValue: Int): Int {
    return FlipboardManager.instance.preferences.getInt(key, defaultValue)
}

private fun putIntPref(key: String, value: Int) {
    // apply() writes to disk asynchronously, but later reads in this process see the new value at
    // once.
    FlipboardManager.instance.preferences.edit().putInt(key, value).apply()
}

private fun removePref(key: String) {
    FlipboardManager.instance.preferences.edit().remove(key).apply()
}

/**
 * The onboarding state functions of this file, for callers that write OnboardingPrefs.x.
 */
object OnboardingPrefs {
    @JvmStatic
    val onboardingState: Int
        get() = flipboard.util.onboardingState

    @JvmStatic
    fun setOnboardingState(onboardingState: Int) {
        flipboard.util.setOnboardingState(onboardingState)
    }

    @JvmStatic
    fun clearOnboardingState() {
        flipboard.util.clearOnboardingState()
    }
}
