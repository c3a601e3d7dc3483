/*
 * Tracks app usage: it counts launches, keeps a session id, builds crash events and sends each
 * usage event to Firebase Analytics, while the inherited UsageManager handles caching and
 * uploading. Construction sets the shared singleton, sets the first session id and starts a daily
 * timer that sets a new one. The overridden properties are read on demand from FlipboardManager,
 * the preferences and the config. startingUpload and finishedUpload move the network manager's
 * background-request counter up and down around each upload.
 */
package flipboard.usage

import android.content.Context
import android.os.Bundle
import android.telephony.TelephonyManager
import flipboard.abtest.ExperimentManager
import flipboard.app.AppInfo
import flipboard.io.NetworkAvailable
import flipboard.json.Json
import flipboard.json.toList
import flipboard.service.ConfigStore
import flipboard.service.FlipboardManager
import flipboard.toolbox.Format
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageManager
import flipboard.util.logToServer
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import okhttp3.OkHttpClient

/**
 * The superclass gets two callbacks: one forwards each event to sendToFirebase, the other sends a
 * throwable and message to logToServer.
 */
class FlipboardUsageManager(appContext: Context, httpClient: OkHttpClient) : UsageManager(appContext, httpClient, { event ->
    sendToFirebase(event)
}, { throwable, message ->
    logToServer(throwable, message)
}) {

    // Stays null only until the init block's recordLaunch call sets it; the sessionId property
    // returns it as is.
    private var currentSessionId: String? = null

    companion object {
        @JvmStatic
        lateinit var instance: FlipboardUsageManager

        /**
         * Builds the crash event from the last section, item, URL and screen recorded in
         * crashInfo, plus the exception class and thread name. It caches the event instead of
         * uploading it. It throws if no instance has been constructed yet, because instance is
         * lateinit.
         */
        fun reportCrash(thread: Thread, ex: Throwable) {
            val crashEvent = UsageEvent.create(UsageEvent.EventAction.crash_report, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.section_id, FlipboardManager.instance.crashInfo.lastSectionId)
                    .set(UsageEvent.CommonEventData.item_id, FlipboardManager.instance.crashInfo.lastItemId)
                    .set(UsageEvent.CommonEventData.url, FlipboardManager.instance.crashInfo.lastItemSourceUrl)
                    .set(UsageEvent.CommonEventData.nav_from, FlipboardManager.instance.crashInfo.lastEnteredScreen)
                    .set(UsageEvent.CommonEventData.type, ex.javaClass.name)
                    .set(UsageEvent.CommonEventData.target_id, thread.name)
            instance.addToCache(listOf(crashEvent))
        }

        fun sendToFirebase(event: UsageEvent) {
            val firebaseAnalytics = FlipboardManager.instance.firebaseAnalytics
            // The event name joins category and action with an underscore, for example category
            // general with action crash_report gives general_crash_report.
            val name = "${event.event_category}_${event.event_action}"
            val bundle = Bundle()
            for ((key, value) in event.event_data) {
                when (value) {
                    is Int -> bundle.putInt(key, value)
                    is Long -> bundle.putLong(key, value)
                    is String -> bundle.putString(key, value)
                    is Float -> bundle.putFloat(key, value)
                    is Double -> bundle.putDouble(key, value)
                    else -> {
                        // Any other value type, a Boolean included, is stored as its toString()
                        // text.
                        bundle.putString(key, value.toString())
                    }
                }
            }
            firebaseAnalytics.logEvent(name, bundle)
        }
    }

    // Built once, on first access, so whatever inBriefing holds at that moment fixes the version
    // and build pair for the life of this object.
    private val appVersionLazy: Lazy<String> = lazy {
        val version = if (FlipboardManager.instance.inBriefing) "3.1.0" else "4.2.5"
        val buildNum = if (FlipboardManager.instance.inBriefing) 3063 else 4532
        constructAppVersionString(version, buildNum, false, false)
    }

    init {
        instance = this
        val c = Calendar.getInstance()
        // Start a new session id around the end of each day
        val remaining = 24 * 60 * 60 * 1000 - (c.get(Calendar.HOUR_OF_DAY) * 3600000L + c.get(Calendar.MINUTE) * 60000L + 60000L)
        // The first run is scheduled from the hour and minute only, minus one extra minute. At
        // 13:30 this gives 86,400,000 − (46,800,000 + 1,800,000 + 60,000) = 37,740,000 ms, so it
        // fires at about 23:59. After that it repeats every 24 hours.
        Timer("usage").schedule(object : TimerTask() {
            override fun run() {
                recordLaunch()
            }
        }, remaining, 24 * 60 * 60 * 1000L)
        // Runs once right away, so a session id exists before any event is built.
        recordLaunch()
        // Each NetworkAvailable state event calls the inherited networkBecameAvailable.
        FlipboardManager.instance.networkManager.networkStateEvents.filter { it is NetworkAvailable }.subscribe { networkBecameAvailable() }
    }

    fun recordLaunch() {
        val prefs = FlipboardManager.instance.preferences
        // Both counters go up on every call, the daily timer runs included, so they count sessions
        // as well as process starts.
        val launchCount = prefs.getInt("launchCount", 0) + 1
        val currentVersionLaunchCount = prefs.getInt("currentVersionLaunchCount", 0) + 1
        prefs.edit().putInt("launchCount", launchCount).putInt("currentVersionLaunchCount", currentVersionLaunchCount).apply()
        val c = Calendar.getInstance()
        // The id is the two-digit year, the three-digit day of year and the launch count modulo
        // 100. For day 5 with launchCount 137 it ends in "-005-37".
        setSessionId(Format.format("%02d-%03d-%02d", c.get(Calendar.YEAR) % 100, c.get(Calendar.DAY_OF_YEAR), launchCount % 100))
    }

    private fun setSessionId(sessionId: String) {
        this.currentSessionId = sessionId
    }

    override val activatedVersion: String? get() {
        return FlipboardManager.instance.installedVersion
    }

    override val appMode: String? get() {
        return FlipboardManager.instance.flap.appMode
    }

    override val version: String get() {
        return getAppVersion()
    }

    override val contentGuideEdition: String? get() {
        return FlipboardManager.instance.currentEdition?.locale ?: AppInfo.getLocaleTag()
    }

    override val fromBriefing: Boolean? get() {
        // Gives true or null, never false, so a cleared flag comes back as null.
        return if (FlipboardManager.instance.preferences.getBoolean("from_briefing", false)) true else null
    }

    override val network: String? get() {
        return FlipboardManager.instance.networkManager.networkTypeName
    }

    override val networkOperatorName: String? get() {
        val telephonyManager = FlipboardManager.instance.appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return telephonyManager.networkOperatorName
    }

    override val productType: UsageEvent.ProductType get() {
        return if (FlipboardManager.instance.inBriefing) UsageEvent.ProductType.briefing_plus else UsageEvent.ProductType.android
    }

    override val referringCampaign: String? get() {
        return FlipboardManager.instance.preferences.getString("campaign", null)
    }

    override val runningExperiments: String? get() {
        return ExperimentManager.getAllExperiments()
    }

    // Must pair with startingUpload; a missing call leaves the shared counter too high.
    override fun finishedUpload() {
        FlipboardManager.instance.networkManager.backgroundRequests.decrementAndGet()
    }

    override val sessionId: String? get() {
        return currentSessionId
    }

    override val udid: String? get() {
        return FlipboardManager.instance.udid
    }

    override val usageUrl: String get() {
        return ConfigStore.getConfig().usageV2Host
    }

    override val userId: Long get() {
        return FlipboardManager.instance.user.uid.toLong()
    }

    override val isChina: Boolean get() {
        return false
    }

    override fun readValues(inputStream: InputStream): List<UsageEvent> {
        return Json.lineIterator(inputStream, UsageEvent::class.java).toList()
    }

    override fun serialize(usageEvent: Any): String {
        return Json.toJson(usageEvent)
    }

    override fun serialize(usageEvent: Any, outputStream: OutputStream) {
        Json.writeStream(usageEvent, outputStream)
    }

    // Increments the same counter that finishedUpload decrements.
    override fun startingUpload() {
        FlipboardManager.instance.networkManager.backgroundRequests.incrementAndGet()
    }

    private fun getAppVersion(): String {
        return appVersionLazy.value
    }
}
