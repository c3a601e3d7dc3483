/*
 * Measures one visit to a section and reports it as usage and analytics events. logEnter opens a
 * session and stamps its start, pause and resume add up the time spent away, and logView sends the
 * summary. logView then replaces all per-session values with fresh ones, which also ends the
 * session. Flip, tap and sub-activity time counters are set from outside through the properties,
 * while item impressions and taps are deduplicated per session in sets.
 */
package flipboard.gui.section

import android.os.Bundle
import android.os.SystemClock
import com.google.firebase.analytics.FirebaseAnalytics
import flipboard.model.FeedItem
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.events.EventRelay
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageEvents
import flipboard.util.Log

/**
 * trackingEnabled defaults to false, which leaves out both the success field and the end_of_feed
 * event.
 */
class SectionViewTracker(private val trackingEnabled: Boolean = false) {

    /**
     * Everything in here is reset after each logView; sessionActive starts false, so pause and
     * resume do nothing until logEnter runs.
     */
    private data class Values(var sessionStartTime: Long = 0,
                              var pausedTime: Long = 0,
                              var itemTappedCount: Int = 0,
                              var flipCount: Int = 0,
                              var subActivitiesTime: Long = 0,
                              var reachedEndOfFeed: Boolean = false,
                              var paused: Boolean = false,
                              var sessionActive: Boolean = false) {
        /**
         * The sets compare items with FeedItem's equals and hashCode, so each item counts once per
         * session.
         */
        val impressionItems: HashSet<FeedItem> = HashSet()
        val tappedItems: HashSet<FeedItem> = HashSet()
    }

    private var values = Values()
    /**
     * Kept outside Values, so it survives the reset in logView; resume only reads it while paused
     * is true.
     */
    private var pausedAt: Long = 0

    /**
     * For example, a start at 10,000 ms and a pause from 15,000 to 18,000, read at 25,000, gives
     * 25,000 - 10,000 - 3,000 = 12,000 ms. If logEnter has not run since the last reset, the start
     * is 0 and this is the time since boot.
     */
    private val activeTime: Long
        get() = SystemClock.elapsedRealtime() - values.sessionStartTime - values.pausedTime

    var flipCount: Int
        get() = values.flipCount
        set(flipCount) {
            values.flipCount = flipCount
        }

    var tapCount: Int
        get() = values.itemTappedCount
        set(tapCount) {
            values.itemTappedCount = tapCount
        }

    var subActivitiesTime: Long
        get() = values.subActivitiesTime
        set(subActivitiesTime) {
            values.subActivitiesTime = subActivitiesTime
        }

    var hasReachedEndOfFeed: Boolean
        get() = values.reachedEndOfFeed
        set(reached) {
            values.reachedEndOfFeed = reached
        }

    val isPaused: Boolean
        get() = values.paused

    fun logEnter(section: Section, navFrom: String) {
        values.sessionActive = true
        values.sessionStartTime = SystemClock.elapsedRealtime()
        val event = UsageEvents.instance.createSectionEvent(flipboard.toolbox.usage.UsageEvent.EventCategory.section, flipboard.toolbox.usage.UsageEvent.EventAction.enter, section)
        event.set(flipboard.toolbox.usage.UsageEvent.CommonEventData.nav_from, navFrom)
        event.submit(true)

        val analytics = FlipboardManager.instance.firebaseAnalytics
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.ITEM_ID, section.remoteId)
        params.putString(FirebaseAnalytics.Param.SOURCE, navFrom)
        section.displayTitle?.let { displayTitle ->
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, displayTitle)
        }
        section.feedType?.let { feedType ->
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, feedType)
        }

        analytics.logEvent("section_enter", params)
    }

    /**
     * Adds time spent in sub-activities, so 12,000 ms active plus 2,000 ms away gives 14,000 ms.
     */
    private fun getTotalTime() = activeTime + values.subActivitiesTime

    fun logView(section: Section, navFrom: String, callback: ((UsageEvent) -> Unit)? = null) {
        // A view logged while paused first closes the pause, so the paused stretch is subtracted
        // from activeTime.
        if (values.paused) {
            resume()
        }
        val event = UsageEvent.create(flipboard.toolbox.usage.UsageEvent.EventAction.viewed, flipboard.toolbox.usage.UsageEvent.EventCategory.section)
        event.set(flipboard.toolbox.usage.UsageEvent.CommonEventData.section_id, section.remoteId)
        event.set(flipboard.toolbox.usage.UsageEvent.CommonEventData.partner_id, section.partnerId)
        event.set(flipboard.toolbox.usage.UsageEvent.CommonEventData.item_density_override, section.prominenceOverrideType)
        event.set(flipboard.toolbox.usage.UsageEvent.CommonEventData.ad_type, section.output)
        event.set(flipboard.toolbox.usage.UsageEvent.CommonEventData.referring_section_id, section.outputKey)
        event.set(flipboard.toolbox.usage.UsageEvent.CommonEventData.nav_from, navFrom)
        event.set(flipboard.toolbox.usage.UsageEvent.CommonEventData.type, UsageEvents.sectionTypeName(section))
        event.set(flipboard.toolbox.usage.UsageEvent.CommonEventData.layout_time_spent, activeTime)
        event.set(flipboard.toolbox.usage.UsageEvent.CommonEventData.tap_count, values.itemTappedCount)
        // number_items counts distinct tapped items, while tap_count is whatever was set through
        // tapCount.
        event.set(flipboard.toolbox.usage.UsageEvent.CommonEventData.number_items, values.tappedItems.size)
        event.set(flipboard.toolbox.usage.UsageEvent.CommonEventData.flip_count, values.flipCount + 1) // + 1 for first page
        if (trackingEnabled) event.set(flipboard.toolbox.usage.UsageEvent.CommonEventData.success, if (hasReachedEndOfFeed) 1 else 0)

        val totalTime = getTotalTime()
        // Outside this range only time_spent is left off and a warning is logged; every other
        // field is still sent.
        if (totalTime <= 43200000L && totalTime >= 0) { // at most 12 hours and not negative
            event.set(flipboard.toolbox.usage.UsageEvent.CommonEventData.time_spent, totalTime)
        } else {
            Log.MAIN.warn("time_spent in section is too high/low to be accurate")
        }

        // The paywall status and access level are only added for paywalled content services.
        if (Account.isPaywalledService(section.contentService)) {
            val user = FlipboardManager.instance.user
            event.set(flipboard.toolbox.usage.UsageEvent.CommonEventData.partner_paywall_status, user.getAuthState(section.contentService))
            event.set(flipboard.toolbox.usage.UsageEvent.CommonEventData.partner_paywall_access_level, user.getAccountHandle(section.contentService))
        }

        // The callback runs before submit, so any field it adds or overrides goes out with the
        // event.
        callback?.invoke(event)

        event.submit(true)

        // The end-of-feed event needs both the feed end to have been reached and tracking to be
        // enabled.
        if (hasReachedEndOfFeed && trackingEnabled) {
            val eventEnd = UsageEvents.instance.createSectionEvent(flipboard.toolbox.usage.UsageEvent.EventCategory.general, flipboard.toolbox.usage.UsageEvent.EventAction.end_of_feed, section)
            eventEnd.set(flipboard.toolbox.usage.UsageEvent.CommonEventData.method, "never_load_more")
            eventEnd.submit()
        }

        // Fresh Values clear counters, sets and sessionActive, so the next session needs logEnter
        // again.
        values = Values()
    }

    fun pause() {
        // Ignored before logEnter or after logView, since sessionActive is false then.
        if (values.sessionActive) {
            pausedAt = SystemClock.elapsedRealtime()
            values.paused = true
        }
    }

    fun resume() {
        // Only a paused session resumes, so a pause is never counted twice.
        if (values.sessionActive && values.paused) {
            // pausedAt stays 0 until the first pause, and no span is added from it in that case.
            if (pausedAt > 0) {
                values.pausedTime += SystemClock.elapsedRealtime() - pausedAt
            }
            values.paused = false
        }
    }

    fun logItemImpression(section: Section?, item: FeedItem, displayStyle: String, type: String, i: Int) {
        // Logs a pagebox display once per item per session; a null section passes a null id.
        if (!values.impressionItems.contains(item)) {
            values.impressionItems.add(item)
            UsageEvents.instance.logPageboxDisplay(section?.remoteId, displayStyle, type, i)
        }
    }

    fun logItemTapped(section: Section, item: FeedItem, navFrom: String) {
        // Only the first tap on an item in a session is logged and counted.
        if (!values.tappedItems.contains(item)) {
            values.tappedItems.add(item)

            UsageEvents.instance.logDisplayItem(section, item, navFrom)
            if (item.isRateMe) {
                // The rate-me counter lives in preferences, so it keeps growing across sessions; a
                // stored 2 is reported and saved as 3.
                val alreadyShownCount = FlipboardManager.instance.preferences.getInt("rate_me_shown_count", 0)
                val newShownCount = alreadyShownCount + 1
                val event = UsageEvent.create(flipboard.toolbox.usage.UsageEvent.EventAction.enter, flipboard.toolbox.usage.UsageEvent.EventCategory.alert)
                event.set(flipboard.toolbox.usage.UsageEvent.CommonEventData.type, "rate_app")
                event.set(flipboard.toolbox.usage.UsageEvent.CommonEventData.number_items, newShownCount)
                event.submit()

                FlipboardManager.instance.preferences.edit().putInt("rate_me_shown_count", newShownCount).apply()
            }
        }
    }

    companion object {
        @JvmField
        val events = EventRelay<SectionKey>()
    }
}
