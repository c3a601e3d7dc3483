/*
 * Keeps one FlipboardWidgetSection per section the home-screen widgets show. It maps each widget
 * id to a section id in the "widget_state" preferences and schedules the periodic refresh alarm.
 * The constructor publishes itself as the shared instance and registers an observer on
 * FlipboardManager. A sections reset rebuilds the list so that every widget points at the user's
 * cover stories section. getSectionForWidget returns or creates a wrapper, and
 * removeSectionsForWidgets drops wrappers no remaining widget uses, unregistering the observer
 * once none are left. AlarmReceiver reads the shared instance, decides whether an update is due,
 * and refreshes every tracked section.
 */
package flipboard.widget

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.SystemClock

import flipboard.app.CoreInitializer
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.toolbox.Observer
import flipboard.toolbox.getStringPref
import flipboard.util.Log

class FlipboardWidgetManager(context: Context) {
    private val context: Context
    val log = Log.getLog("widget")
    /**
     * True while sectionsObserver is not registered. init and observeSections register it and set
     * this false; removeSectionsForWidgets unregisters it and sets this back to true, so repeated
     * calls don't add the observer twice.
     */
    private var observing = true
    /**
     * One wrapper per section in use, matched by section remoteId. getSectionForWidget adds to it,
     * and rebuildSections and removeSectionsForWidgets remove from it.
     */
    private val widgetSections = mutableListOf<FlipboardWidgetSection>()

    /**
     * Registers the observer again after removeSectionsForWidgets dropped it; does nothing while
     * it is still registered.
     */
    fun observeSections() {
        if (observing) {
            log.debug("addSectionsObserver")
            FlipboardManager.instance.addObserver(sectionsObserver)
            observing = false
        }
    }

    private val sectionsObserver: Observer<FlipboardManager, FlipboardManager.SectionsAndAccountMessage, Any?> =
        object : Observer<FlipboardManager, FlipboardManager.SectionsAndAccountMessage, Any?> {
            override fun onChanged(
                manager: FlipboardManager,
                sectionsAndAccountMessage: FlipboardManager.SectionsAndAccountMessage,
                o: Any?
            ) {
                // Only a sections reset triggers a rebuild; every other message is ignored.
                if (sectionsAndAccountMessage == FlipboardManager.SectionsAndAccountMessage.RESET_SECTIONS) {
                    rebuildSections()
                    log.debug("switch user / reset section")
                }
            }
        }

    /**
     * Unsubscribes and drops every current wrapper. If any widget exists, it creates a single
     * wrapper for the cover stories section and rewrites each widget's stored section id to that
     * section's remoteId, so later lookups find the new wrapper. With no widgets the list stays
     * empty.
     */
    private fun rebuildSections() {
        for (widgetSection in widgetSections) {
            widgetSection.unsubscribe()
        }
        widgetSections.clear()
        val ids = widgetIds
        if (ids.isNotEmpty()) {
            val section = FlipboardManager.instance.user.coverStoriesSection
            widgetSections.add(FlipboardWidgetSection(context, section))
            var appWidgetId: Int
            for (id in ids) {
                appWidgetId = id
                getPreferences(context)
                    .edit()
                    .putString(
                        "${appWidgetId}Section",
                        FlipboardManager.instance.user.coverStoriesSection.remoteId
                    )
                    .apply()
            }
        }
    }

    init {
        this.context = context
        // Published before the observer is registered. FlipboardWidgetSection reads instance.log
        // in its constructor, so a manager must exist before any section wrapper is created.
        instance = this
        if (observing) {
            log.debug("addSectionsObserver")
            FlipboardManager.instance.addObserver(sectionsObserver)
            observing = false
        }
    }

    /**
     * Keeps only wrappers whose section is still stored for a widget that is not being removed.
     * Example: widgets 5 and 7 are placed and 7 is removed; only widget 5's section id survives,
     * so a wrapper used only by 7 is unsubscribed and removed. Ids already gone from
     * AppWidgetManager drop out as well.
     */
    fun removeSectionsForWidgets(context: Context, removedWidgetIds: IntArray) {
        val widgetIds = widgetIds
        val toList1 = widgetIds.toList()
        val toList2 = removedWidgetIds.toList()
        // List subtraction removes every occurrence of each removed id.
        val cachedList = toList1 - toList2
        val remainingSectionIds = cachedList.map { appWidgetId: Int ->
            getSectionIdForWidget(
                context,
                appWidgetId
            )
        }
        // An explicit iterator allows removing entries while walking the list.
        val e = widgetSections.listIterator()
        while (e.hasNext()) {
            val widgetSection = e.next()
            if (!remainingSectionIds.contains(widgetSection.section.remoteId)) {
                widgetSection.unsubscribe()
                e.remove()
            }
        }
        // With no wrappers left, no section reset needs handling, so the observer is unregistered
        // and the flag permits registering again.
        if (widgetSections.isEmpty()) {
            log.debug("removeSectionsObserver")
            FlipboardManager.instance.removeObserver(sectionsObserver)
            observing = true
        }
    }

    /**
     * Resolves the stored section id. If no wrapper matches, it uses the user's section with that
     * id, or the cover stories section when the user has none. The second search covers the
     * fallback case where a cover stories wrapper already exists, so no duplicate wrapper is
     * created for the same remoteId.
     */
    fun getSectionForWidget(context: Context, appWidgetId: Int): FlipboardWidgetSection {
        val sectionId = getSectionIdForWidget(context, appWidgetId)
        val user = FlipboardManager.instance.user
        var widgetSection = widgetSections.find { it.section.remoteId == sectionId }
        if (widgetSection == null) {
            val section = user.findSection(sectionId) ?: user.coverStoriesSection
            widgetSection = widgetSections.find { it.section.remoteId == section.remoteId }
                ?: FlipboardWidgetSection(context, section).also { widgetSections.add(it) }
        }
        return widgetSection
    }

    /**
     * Ids of both the medium and the small provider, medium first; empty when no widget is placed.
     */
    val widgetIds: IntArray
        get() {
            val medium = AppWidgetManager.getInstance(context).getAppWidgetIds(
                ComponentName(context, FlipboardWidgetMedium::class.java.name)
            )
            val small = AppWidgetManager.getInstance(context).getAppWidgetIds(
                ComponentName(context, FlipboardWidgetSmall::class.java.name)
            )
            return medium + small
        }

    /**
     * Widget ids with no stored entry resolve to the cover stories section.
     */
    fun getSectionIdForWidget(context: Context, appWidgetId: Int): String {
        return getPreferences(context).getStringPref("${appWidgetId}Section")
            ?: FlipboardManager.instance.user.coverStoriesSection.remoteId
    }

    /**
     * Milliseconds, read from the int preference "widget_updates". The default -1, and any value
     * up to 0, turns off both scheduling and alarm updates.
     */
    val updateInterval: Long
        get() {
            return getPreferences(context).getInt("widget_updates", -1)
                .toLong()
        }

    fun scheduleUpdates(minimumInitialInterval: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, AlarmReceiver::class.java)
        intent.action = "widget_alarm_update"
        // Context, request code, action and component are the same on every call, so this
        // PendingIntent matches the earlier one and the cancel below removes the earlier alarm.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            8276,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        val interval: Long = updateInterval
        // Cancelled before rescheduling so only one repeating alarm exists; with a non-positive
        // interval the alarm stays cancelled.
        alarmManager.cancel(pendingIntent)
        if (interval > 0) {
            // Fires first after minimumInitialInterval, then roughly every interval ms;
            // ELAPSED_REALTIME alarms do not wake a sleeping device.
            alarmManager.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + minimumInitialInterval,
                interval,
                pendingIntent
            )
        }
    }

    /**
     * Handles the widget alarm plus the boot and user-present broadcasts; nothing happens unless a
     * widget exists and the interval is positive.
     */
    class AlarmReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Runs before instance is read, because instance is lateinit and throws if no manager
            // has been constructed.
            CoreInitializer.initialize(context)
            val manager = instance
            val action = intent.action
            var updateInterval = manager.updateInterval
            val widgetCount = manager.widgetIds.size
            if (widgetCount != 0 && updateInterval > 0) {
                var shouldUpdate: Boolean
                // Null or blank actions lead to no work.
                if (!action.isNullOrBlank()) {
                    if (action == Intent.ACTION_BOOT_COMPLETED || action == Intent.ACTION_USER_PRESENT) {
                        val now = System.currentTimeMillis()
                        // Defaulting to now gives delta 0 when no update time is stored, so the
                        // first boot or unlock only schedules a full interval.
                        val last: Long =
                            getPreferences(context)
                                .getLong("pref_key_last_widget_alarm_update", now)
                        val delta = now - last
                        if (delta >= updateInterval) {
                            shouldUpdate = true
                        } else {
                            // not due yet; keep only the time that is left
                            shouldUpdate = false
                            // Example: interval 3600000 and last update 1000000 ms ago gives a
                            // first alarm after 2600000 ms; repeats still use the full stored
                            // interval.
                            updateInterval -= delta
                            manager.scheduleUpdates(updateInterval)
                        }
                    } else {
                        // Any other non-blank action goes on only if it is the alarm action
                        // itself.
                        shouldUpdate = false
                    }
                    if (shouldUpdate || action == "widget_alarm_update") {

                        // Stamped before the refresh, so boot and unlock checks measure from this
                        // attempt whether or not refreshCoverStories returns true.
                        getPreferences(context)
                            .edit()
                            .putLong(
                                "pref_key_last_widget_alarm_update",
                                System.currentTimeMillis()
                            )
                            .apply()
                        // Sections are refreshed and the alarm restarted only when this returns
                        // true.
                        if (FlipboardManager.instance.user.refreshCoverStories(updateInterval)) {
                            for (widgetSection in manager.widgetSections) {
                                FeedUpdater.refreshSection(
                                    widgetSection.section,
                                    true,
                                    0,
                                    null,
                                    emptyMap(),
                                    true
                                )
                            }
                            // Restarts the alarm with a full interval, counted from now, as the
                            // first delay.
                            manager.scheduleUpdates(updateInterval)
                        }
                    }
                }
            }
        }
    }

    companion object {
        @get:JvmName("getInstance")
        @get:JvmStatic
        @SuppressLint("StaticFieldLeak")
        lateinit var instance: FlipboardWidgetManager
            private set

        @JvmStatic
        fun getPreferences(context: Context): SharedPreferences {
            return context.getSharedPreferences("widget_state", 0)
        }
    }
}
