/*
 * Keeps a few counters in shared preferences and combines them into one yes/no check. recordCrash
 * stamps the crash time and clears the detail-view count, and incrementDetailViews raises that
 * count. recordAppLaunch keeps a set of recent launch times. isHappyUser compares all three with
 * thresholds from ConfigStore. pendingFlag stands apart from the rest: it is a one-shot flag that
 * is reset whenever it is read.
 */
package flipboard.util

import android.annotation.SuppressLint
import android.content.SharedPreferences
import flipboard.model.ConfigSetting
import flipboard.service.ConfigStore
import flipboard.service.FlipboardManager
import flipboard.service.Preferences
import flipboard.toolbox.getStringSetPref

object CrashFlusher {
    /** Flag that is cleared whenever it is read.  */
    @JvmStatic
    var pendingFlag: Boolean = false
        @Synchronized set
        /**
         * Both accessors lock on the object, so the read-and-clear here can't interleave with a
         * set from another thread. A true value is seen by exactly one later read, and every read
         * after that returns false.
         */
        @Synchronized get() {
            val flag = field
            field = false
            return flag
        }

    @JvmStatic
    @SuppressLint("CommitPrefEdits")
    fun recordCrash() {
        // commit writes synchronously, unlike the apply used by the other writers here. Removing
        // the detail-view key resets the count that isHappyUser compares, because a missing key
        // reads as 0.
        FlipboardManager.instance.preferences.edit()
                .putLong("happy_user_key_last_crash", System.currentTimeMillis())
                .remove("happy_user_key_detail_views_since_last_crash")
                .commit()
    }

    @JvmStatic
    fun incrementDetailViews() {
        // A missing key reads as 0, so the first call after recordCrash stores 1.
        FlipboardManager.instance.preferences.edit()
                .putInt("happy_user_key_detail_views_since_last_crash", FlipboardManager.instance.preferences.getInt("happy_user_key_detail_views_since_last_crash", 0) + 1)
                .apply()
    }

    @JvmStatic
    fun recordAppLaunch() {
        // A missing set becomes an empty list. Each entry is a launch time in epoch milliseconds,
        // stored as text.
        var times: MutableList<String> = getStringSetPref(
                Preferences.globalSharedPrefs, "active_user_key_app_launches")?.toMutableList()
                ?: mutableListOf()
        // Remove launches outside the active user period.
        val period = ConfigStore.getConfig().activeUserMinimumAppUsesPeriod
        // period is in days. With a period of 7 the cutoff is 604,800,000 ms, so a launch 8 days
        // old is dropped and one 6 days old is kept. Each stored string must parse as a Long, or
        // toLong throws.
        times = times.map { it.toLong() }.filter {
            System.currentTimeMillis() - it < period * 86400000L // milliseconds in a day
        }.map { it.toString() }.toMutableList()
        // Add the current time as a record.
        times.add(System.currentTimeMillis().toString())
        // The list is stored as a set, so two launches recorded in the same millisecond collapse
        // into one entry.
        FlipboardManager.instance.preferences.edit().putStringSet("active_user_key_app_launches", times.toMutableSet()).apply()
    }

    @JvmStatic
    fun isHappyUser(): Boolean {
        val prefs: SharedPreferences = FlipboardManager.instance.preferences
        val configSetting: ConfigSetting = ConfigStore.getConfig()

        // When no crash was ever recorded, the current time is stored as if one had just happened.
        // The days-since-crash clock therefore starts at the first call, and the check fails until
        // the minimum days have passed.
        var lastCrash: Long = prefs.getLong("happy_user_key_last_crash", 0)
        if (lastCrash == 0L) {
            lastCrash = System.currentTimeMillis()
            FlipboardManager.instance.preferences.edit()
                    .putLong("happy_user_key_last_crash", lastCrash)
                    .apply()
        }
        // All four conditions must hold. With a minimum of 3 days, the crash must be at least
        // 259,200,000 ms old. The detail-view count must reach its minimum. If
        // happyUserHasOwnLocale is set, ShareHelper.shouldShowComposeClearWarning() must return
        // true. Finally, the stored launch count must reach its minimum.
        return !((System.currentTimeMillis() - lastCrash) < configSetting.happyUserMinimumDaysSinceLastCrash * 24L * 60L * 60L * 1000L)
                && !(prefs.getInt("happy_user_key_detail_views_since_last_crash", 0) < configSetting.happyUserMinimumDetailViewsSinceLastCrash)
                && !(configSetting.happyUserHasOwnLocale && !ShareHelper.shouldShowComposeClearWarning())
                && countRecentLaunches() >= configSetting.activeUserMinimumAppUsesLastPeriod
    }

    private fun countRecentLaunches(): Int {
        // Counts the entries as stored, without applying the time window again; pruning happens
        // only when recordAppLaunch runs.
        return getStringSetPref(Preferences.globalSharedPrefs, "active_user_key_app_launches")?.size ?: 0
    }
}
