package flipboard.usage

import android.content.Context
import android.os.Bundle
import android.telephony.TelephonyManager
import flipboard.abtest.ExperimentManager
import flipboard.app.AppInfo
import flipboard.io.NetworkAvailable
import flipboard.json.JsonSerializationWrapper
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
import okhttp3.x

class FlipboardUsageManager(appContext: Context, httpClient: x) : UsageManager(appContext, httpClient, { event ->
    sendToFirebase(event)
}, { throwable, message ->
    logToServer(throwable, message)
}) {

    private var sessionId: String? = null

    companion object {
        @JvmStatic
        lateinit var instance: FlipboardUsageManager

        fun reportCrash(thread: Thread, ex: Throwable) {
            val crashEvent = UsageEvent.create(UsageEvent.EventAction.crash_report, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.section_id, FlipboardManager.instance.crashInfo.lastSectionId)
                    .set(UsageEvent.CommonEventData.item_id, FlipboardManager.instance.crashInfo.lastItemId)
                    .set(UsageEvent.CommonEventData.url, FlipboardManager.instance.crashInfo.lastItemSourceUrl)
                    .set(UsageEvent.CommonEventData.nav_from, FlipboardManager.instance.crashInfo.lastEnteredScreen)
                    .set(UsageEvent.CommonEventData.type, ex.javaClass.name)
                    .set(UsageEvent.CommonEventData.target_id, thread.name)
            // Crash events go into the cache instead of being sent, since the process is likely
            // about to die.
            instance.addToCache(listOf(crashEvent))
        }

        fun sendToFirebase(event: UsageEvent) {
            val firebaseAnalytics = FlipboardManager.instance.firebaseAnalytics2
            // The event name is category and action joined by an underscore, for example
            // "general_crash_report".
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
                        // Any value that is not Int, Long, String, Float or Double is sent as its
                        // toString() text.
                        bundle.putString(key, value.toString())
                    }
                }
            }
            firebaseAnalytics.logEvent(name, bundle)
        }
    }

    private val appVersionLazy: Lazy<String> = lazy {
        // The version and build number are fixed per product, and the lazy makes them computed
        // once on first use.
        val version = if (FlipboardManager.instance.isInBriefing) "3.1.0" else "4.2.5"
        val buildNum = if (FlipboardManager.instance.isInBriefing) 3063 else 4532
        constructAppVersionString(version, buildNum, false, false)
    }

    init {
        // This must be set before anything below runs, because reportCrash and the timer reach the
        // object through instance. Calling reportCrash before any construction fails because the
        // lateinit is unset.
        instance = this
        val c = Calendar.getInstance()
        // Start a new session id around the end of each day
        val remaining = 24 * 60 * 60 * 1000 - (c.get(Calendar.HOUR_OF_DAY) * 3600000L + c.get(Calendar.MINUTE) * 60000L + 60000L)
        // After the first run it repeats every 24 hours on the "usage" timer thread, so
        // recordLaunch also runs off the main thread.
        Timer("usage").schedule(object : TimerTask() {
            override fun run() {
                recordLaunch()
            }
        }, remaining, 24 * 60 * 60 * 1000L)
        // This call makes sure sessionId is set as soon as construction finishes, long before the
        // first timer run.
        recordLaunch()
        // Every switch to an available network triggers networkBecameAvailable. The subscription
        // is kept for the life of this object.
        FlipboardManager.instance.networkManager2.observeNetworkState().filter { it is NetworkAvailable }.subscribe { networkBecameAvailable() }
    }

    fun recordLaunch() {
        val prefs = FlipboardManager.instance.prefs
        // Both counters go up on every call, including the daily timer runs, not only on real app
        // launches.
        val launchCount = prefs.getInt("launchCount", 0) + 1
        val currentVersionLaunchCount = prefs.getInt("currentVersionLaunchCount", 0) + 1
        prefs.edit().putInt("launchCount", launchCount).putInt("currentVersionLaunchCount", currentVersionLaunchCount).apply()
        val c = Calendar.getInstance()
        // The session id is "yy-ddd-nn". For example, day 45 of 2024 with launchCount 123 gives
        // "24-045-23". The last part wraps every 100 launches.
        setSessionId(Format.format("%02d-%03d-%02d", c.get(Calendar.YEAR) % 100, c.get(Calendar.DAY_OF_YEAR), launchCount % 100))
    }

    private fun setSessionId(sessionId: String) {
        this.sessionId = sessionId
    }

    override fun getActivatedVersion(): String {
        return FlipboardManager.instance.installedVersion
    }

    override fun getAppMode(): String {
        return FlipboardManager.instance.flap.appMode
    }

    override fun getVersion(): String {
        return getAppVersion()
    }

    override fun getContentGuideEdition(): String? {
        return FlipboardManager.instance.contentGuideEdition?.locale ?: AppInfo.getLocale()
    }

    override fun getFromBriefing(): Boolean? {
        // This returns true or null and never false.
        return if (FlipboardManager.instance.prefs.getBoolean("from_briefing", false)) true else null
    }

    override fun getNetwork(): String {
        return FlipboardManager.instance.networkManager2.currentNetwork
    }

    override fun getNetworkOperatorName(): String {
        val telephonyManager = FlipboardManager.instance.appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return telephonyManager.networkOperatorName
    }

    override fun getProductType(): UsageEvent.ProductType {
        return if (FlipboardManager.instance.isInBriefing) UsageEvent.ProductType.briefing_plus else UsageEvent.ProductType.android
    }

    override fun getReferringCampaign(): String? {
        return FlipboardManager.instance.prefs.getString("campaign", null)
    }

    override fun getRunningExperiments(): String {
        return ExperimentManager.getAllExperiments()
    }

    override fun finishedUpload() {
        // This must pair with startingUpload so the shared upload counter goes back to its earlier
        // value.
        FlipboardManager.instance.networkManager2.uploadCounter.decrementAndGet()
    }

    override fun getSessionId(): String? {
        return sessionId
    }

    override fun getUdid(): String {
        return FlipboardManager.instance.udid
    }

    override fun getUsageUrl(): String {
        return ConfigStore.getConfig().usageV2Host
    }

    override fun getUserId(): Long {
        return FlipboardManager.instance.user.uid.toLong()
    }

    override fun isChina(): Boolean {
        return false
    }

    override fun readValues(inputStream: InputStream): List<UsageEvent> {
        return JsonSerializationWrapper.lineIterator(inputStream, UsageEvent::class.java).toList()
    }

    override fun serialize(usageEvent: Any): String {
        return JsonSerializationWrapper.toJson(usageEvent)
    }

    override fun serialize(usageEvent: Any, outputStream: OutputStream) {
        JsonSerializationWrapper.writeStream(usageEvent, outputStream)
    }

    override fun startingUpload() {
        // Each increment here is undone by finishedUpload.
        FlipboardManager.instance.networkManager2.uploadCounter.incrementAndGet()
    }

    private fun getAppVersion(): String {
        return appVersionLazy.value
    }
}
